/*
 * Changes an instrument's element tree in two passes, both run by the constructor. The first pass
 * renames the struct names of the elements three links below the instrument. The second pass finds
 * each of those records that has an ExtraInfo entry, walks its subtree and copies descriptions
 * onto Field elements. The protected lookups rebuild their lists from the same tree on every call,
 * so after construction they see the renamed names.
 */
package export1.update.synerioXhtml;

import export1.types.TypeElement;
import export1.types.synerio.Field;
import export1.types.synerio.Instrument;
import export1.types.synerio.Product;
import export1.types.synerio.Record;
import export1.types.extra.ExtraInfo;
import export1.update.DefaultUpdateObject;
import export1.util.Utilities;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Renames the struct names of the Synerio records of an instrument and updates
 * their fields using the extra information.
 *
 */
public class SynerioUpdateObject extends DefaultUpdateObject {

    /**
     * Root of the tree; the elements three links below it are treated as the records.
     */
    private final Instrument _ins;
    /**
     * Source of descriptions, looked up first by record struct name and then by field name.
     */
    private final ExtraInfo _info;

    public SynerioUpdateObject(Instrument ins, ExtraInfo info) {
        _ins = ins;
        _info = info;

        // All work happens here, so constructing the object changes the instrument's records; the
        // instrument must be non-null.
        update();
    }

    private void update() {

        // Level 3 means the children of the children of the instrument's children, because
        // getListAtLevel descends one link per level.
        Vector recordVec = Utilities.getListAtLevel(_ins,3); // Vector of Records.
        Enumeration er = recordVec.elements();
        Record rec;

        while(er.hasMoreElements()) {
            rec = (Record) er.nextElement();
            // The chain is if-else, so each record gets at most one rename. The second test
            // applies only when the struct name is not file_mph, and it changes the record's name
            // rather than its struct name. Struct names not listed here are left unchanged.
            if ("file_mph".equals(rec.getStructName())) {
                rec.setStructName("MPH");
            } else if ("file_mph".equals(rec.getName())) {
                rec.setName("MPH");
            } else if("file_sph".equals(rec.getStructName())) {
                rec.setStructName("SPH");
            } else if("lev_0_sph".equals(rec.getStructName())) {
                rec.setStructName("Level_0_SPH");
            }else if("Level_0_MDS".equals(rec.getStructName())) {
                rec.setStructName("Level_0_MDSR");
            }else if("ASAR_Antenna_ADS".equals(rec.getStructName())) {
                rec.setStructName("ASAR_Antenna_ADSR");
            }else if("ASAR_Chirp_ADS".equals(rec.getStructName())) {
                rec.setStructName("ASAR_Chirp_ADSR");
            }else if("ASAR_Dop_Cen_ADS".equals(rec.getStructName())) {
                rec.setStructName("ASAR_Dop_Cen_ADSR");
            }else if("ASAR_Geo_Grid_ADS".equals(rec.getStructName())) {
                rec.setStructName("ASAR_Geo_Grid_ADSR");
            }else if("ASAR_Image_MDS1".equals(rec.getStructName())) {
                rec.setStructName("ASAR_Image_MDSR_Gen");
            }else if("ASAR_Main_ADS".equals(rec.getStructName())) {
                rec.setStructName("ASAR_Main_ADSR");
            }else if("ASAR_Spectra_MDS".equals(rec.getStructName())) {
                rec.setStructName("ASAR_Spectra_MDSR");
            }else if("ASAR_SQ1_Image_ADS".equals(rec.getStructName())) {
                rec.setStructName("ASAR_SQ1_Image_ADSR");
            }else if("ASAR_SRGR_ADS".equals(rec.getStructName())) {
                rec.setStructName("ASAR_SRGR_ADSR");
            }else if("ASAR_Wave_Geolocation_ADS".equals(rec.getStructName())) {
                rec.setStructName("ASAR_Wave_Geolocation_ADSR");
            }else if("ASAR_Wave_Param_ADS".equals(rec.getStructName())) {
                rec.setStructName("ASAR_Wave_Param_ADSR");
            }else if("ASAR_Wave_SQ_ADS".equals(rec.getStructName())) {
                rec.setStructName("ASAR_Wave_SQ_ADSR");
            }
        }

        // Runs after every rename. Extra info is keyed by the new struct names, for example "SPH"
        // from "synerio/SPH.html".
        er = recordVec.elements();
        while(er.hasMoreElements()) {
            rec = (Record) er.nextElement();

            // Records whose struct name has no entry are skipped.
            ExtraInfo.RecordInfo info = _info.getRecordInfo(rec.getStructName());
            if (info != null) updateFieldInfo(rec, info);
        }

    }


    /**
     * Depth-first walk that looks up every descendant, at any depth, by its own name in the single
     * RecordInfo of its record. Nested fields that share a name therefore get the same
     * descriptions.
     */
    protected void updateFieldInfo(TypeElement ele, ExtraInfo.RecordInfo info) {
        ExtraInfo.FieldInfo fInfo = info.getFieldInfo(ele.getName());
        // Only Field elements take the descriptions, but every element's children are still
        // visited.
        if (fInfo != null && ele instanceof Field) {
            ((Field) ele).setExtra(fInfo.getDescription(),  fInfo.getExtraDescription());
        }

        // list this elements children
        for (int i=0; i<ele.getNoChildren(); i++) {
            updateFieldInfo(ele.getChildAt(i), info);
        }

    }

    protected Vector getRecordsForProduct(String prodName) {

        // prodName must be the struct name of a structure two levels below the instrument.
        Product prod = getProduct(prodName);
        Vector recordsVec = new Vector();

        // list this (record) elements children
        for (int i=0; i<prod.getSize(); i++) recordsVec.add(prod.get(i));
        // The children are copied in index order into a new Vector, so adding to or removing from
        // it does not change the product.
        return recordsVec;
    }

    protected Product getProduct(String prodName) {
        // Keyed by struct name; when two products share one, Hashtable.put keeps the later one in
        // list order.
        Hashtable prodHash = Utilities.getStructsAtLevel(_ins,2);
        return  (Product) prodHash.get(prodName);

    }

    protected Record getRecord(String recName) {
        // Same lookup one level deeper; a null result means no record has that struct name.
        Hashtable prodHash = Utilities.getStructsAtLevel(_ins,3);
        return  (Record) prodHash.get(recName);

    }

    protected Record getRecordByName(String structName, String recName) {
        Vector recordsVec = Utilities.getListAtLevel(_ins,3);
        Enumeration er = recordsVec.elements();
        TypeElement ele;
        while (er.hasMoreElements()) {
            ele = (TypeElement) er.nextElement();
            // Both names must match, and the first match in list order is returned; structName
            // must be non-null.
            if (structName.equals(ele.getStructName()) && recName.equals(ele.getInstanceName())) return (Record) ele;

        }

        return null;

    }

    protected Vector getRecords() {
        // Built fresh from the tree on each call.
        return Utilities.getListAtLevel(_ins,3);
    }
}
