/*
 * Turns an array of product filters into per-measurement-type processing choices, then writes them
 * as one fixed-layout record into an output file and records where it starts in the CAL_OPTIONS
 * entry of the DSD table. The constructor sorts the filters by class (cluster filters also by
 * their type code) and derives measurement-type flags, 64-entry cluster masks with counts, option
 * flags and calibration flags. It then calls writeUserSelection, which appends the record at the
 * file's current position. The derived values stay in fields read through protected getters; the
 * setters change fields only after the record has already been written.
 */
package synerio.scia.level1c;

import synerio.io.SciaAuxFileFilter;
import synerio.io.SciaCalibrationFilter;
import synerio.io.SciaCategoryFilter;
import synerio.io.SciaClusterFilter;
import synerio.io.SciaOptionsFilter;
import synerio.io.SciaTypeFilter;
import synerio.types.BooleanFlag;
import synerio.types.GeoCoordinate;
import synerio.types.UtcTransport;

import java.io.RandomAccessFile;

import pds.io.DataSetFilter;
import pds.io.Dsd;
import pds.io.GeoLocationRangeFilter;
import pds.io.MphRecord;
import pds.io.PdsProductFile;
import pds.io.ProductFilter;
import pds.io.TimeRangeFilter;

import sama.dataset.geo.GeographicArea;
import sama.dataset.types.IntegerU1;
import sama.dataset.types.IntegerU2;

/**
 * Holds the selection state derived from the filters; building an instance also writes the
 * CAL_OPTIONS record, so construction has a side effect on the output file and the DSD array.
 */
public class UserSelection {

    /**
     * Overall cluster mask: entry p stands for cluster number p+1, since filters give cluster
     * numbers starting at 1.
     */
    protected boolean clus_indexs[]  = new boolean[64];
    /**
     * The per-type masks may be the very same array object as clus_indexs rather than a copy, so
     * writing into one of them can change the others.
     */
    protected boolean nadirclus_indexs[] ;
    protected boolean limbclus_indexs[] ;
    protected boolean occultationclus_indexs[] ;
    protected boolean monitoringclus_indexs[] ;
    /**
     * Counts of selected clusters per type; each is written as a two-byte field in the record,
     * next to the matching 64-entry mask.
     */
    protected int no_of_clusters = 0;
    protected int no_of_limbclusters = 0;
    protected int no_of_nadirclusters = 0;
    protected int no_of_occultationclusters = 0;
    protected int no_of_monitoringclusters = 0;
    private boolean onMemEff;
    private boolean onStraylight;
    private boolean onPPG;
    private boolean onSpectral;
    private boolean onLeakage;
    private boolean onPolarisation;
    private boolean onRadiometric;
    private boolean onElaton;
    private boolean nadir;
    private boolean limb;
    private boolean occulation;
    private boolean monitoring;
    private boolean onFracPol;
    private boolean onPMD;
    private boolean onclus;
    /**
     * Auxiliary products stay null unless a SciaAuxFileFilter is among the filters.
     */
    PdsProductFile lkAuxProduct = null;
    PdsProductFile peAuxProduct = null;
    PdsProductFile spAuxProduct = null;

    public UserSelection(
            ProductFilter filters[],
            RandomAccessFile outFile,
            Dsd dsd [],
            PdsProductFile product
        ) throws Exception {

        SciaClusterFilter clusfil = null;
        SciaClusterFilter nadirclusfil = null;
        SciaClusterFilter limbclusfil = null;
        SciaClusterFilter occultationclusfil = null;
        SciaClusterFilter monitoringclusfil = null;
        SciaOptionsFilter optfil = null;
        SciaCalibrationFilter calfil = null;
        SciaCategoryFilter catfil = null;
        TimeRangeFilter timefil = null;
        DataSetFilter datasetfil = null;
        GeoLocationRangeFilter geofil = null;
        SciaTypeFilter typefil = null;
        SciaAuxFileFilter auxFileFil = null;

        // cluster filter types: 5 = all, 0 = nadir, 1 = limb, 3 = occultation, 4 = monitoring
        for (int i = 0; i < filters.length; i ++) {
            // Null entries are skipped. When several filters of one kind are given, the later one
            // overwrites the earlier one.
            if (filters[i] != null) {
                if (filters[i] instanceof SciaClusterFilter && ((SciaClusterFilter)filters[i]).getType() == 5) {
                    clusfil = (SciaClusterFilter)filters[i];
                } else if ( filters[i] instanceof SciaClusterFilter && ((SciaClusterFilter)filters[i]).getType() == 0) {
                    nadirclusfil = (SciaClusterFilter)filters[i];
                } else if ( filters[i] instanceof SciaClusterFilter && ((SciaClusterFilter)filters[i]).getType() == 1) {
                    limbclusfil = (SciaClusterFilter)filters[i];
                } else if (filters[i] instanceof SciaClusterFilter && ((SciaClusterFilter)filters[i]).getType() == 3) {
                    occultationclusfil = (SciaClusterFilter)filters[i];
                }else if (filters[i] instanceof SciaClusterFilter && ((SciaClusterFilter)filters[i]).getType() == 4) {
                    monitoringclusfil = (SciaClusterFilter)filters[i];
                } else if (filters[i] instanceof SciaOptionsFilter) {
                    optfil = (SciaOptionsFilter)filters[i];
                } else if (filters[i] instanceof SciaCalibrationFilter) {
                    calfil = (SciaCalibrationFilter)filters[i];
                } else if (filters[i] instanceof SciaCategoryFilter) {
                    catfil = (SciaCategoryFilter)filters[i];
                } else if (filters[i] instanceof TimeRangeFilter) {
                    timefil = (TimeRangeFilter)filters[i];
                } else if (filters[i] instanceof DataSetFilter) {
                    datasetfil = (DataSetFilter)filters[i];
                } else if (filters[i] instanceof GeoLocationRangeFilter) {
                    geofil = (GeoLocationRangeFilter)filters[i];
                } else if (filters[i] instanceof SciaTypeFilter) {
                    typefil = (SciaTypeFilter)filters[i];
                }else if (filters[i] instanceof SciaAuxFileFilter){
                    auxFileFil = (SciaAuxFileFilter)filters[i];
                }
            }
        }
        // Only a present aux-file filter fills the three aux products; otherwise their getters
        // return null.
        if( auxFileFil != null ){
            lkAuxProduct = auxFileFil.getLkauxProduct();
            peAuxProduct = auxFileFil.getPeauxProduct();
            spAuxProduct = auxFileFil.getSpauxProduct();
        }

        // With no type filter, only nadir is selected, unless a geolocation, time or category
        // filter is given; then all four measurement types are selected.
        if (typefil == null) {
            if (geofil == null  && timefil == null && catfil == null) {
                nadir   = true;
                limb    = false;
                monitoring = false;
                occulation = false;
            } else  {
                nadir   = true;
                limb    = true;
                monitoring = true;
                occulation = true;
            }
        } else {
            nadir   = typefil.isNadir();
            limb    = typefil.isLimb();
            monitoring = typefil.isMonitoring();
            occulation = typefil.isOcculation();
        }
        // No overall cluster filter means all 64 clusters by default. Each per-type cluster filter
        // can then narrow its own type's mask, and a type without one shares the all-true
        // clus_indexs array and count 64.
        if ( clusfil == null) {
            for(int p=0;p<64;p++)
                clus_indexs[p] = true; //set all to true, default is all clusters processed
            no_of_clusters = 64;
            if(nadirclusfil==null){
                nadirclus_indexs = clus_indexs;
                no_of_nadirclusters = 64;
            }else {
                // Cluster numbers are 1-based. For example, {1, 3} sets entries 0 and 2 and gives
                // a count of 2. A number of 0 or above 64 throws ArrayIndexOutOfBoundsException. A
                // duplicate number marks the same entry again but still raises the count.
                int clus_indexes[] = nadirclusfil.getClus_array();
                nadirclus_indexs = new boolean[64];
                // The freshly allocated array is already all false in Java; the loop only makes
                // the starting state explicit.
                for(int p=0; p<64;p++){
                    nadirclus_indexs[p]=false;
                }
                for(int p=0; p<clus_indexes.length; p++){
                    nadirclus_indexs[clus_indexes[p]-1] = true;
                    no_of_nadirclusters++;
                }
            }
            if(limbclusfil==null){
                limbclus_indexs = clus_indexs;
                no_of_limbclusters = 64;
            }else {
                int clus_indexes[] = limbclusfil.getClus_array();
                limbclus_indexs = new boolean[64];
                for(int p=0; p<64;p++){
                    limbclus_indexs[p]=false;
                }
                for(int p=0; p<clus_indexes.length; p++){
                    limbclus_indexs[clus_indexes[p]-1] = true;
                    no_of_limbclusters++;
                }
            }
            if(occultationclusfil==null){
                occultationclus_indexs = clus_indexs;
                no_of_occultationclusters = 64;
            }else {
                int clus_indexes[] = occultationclusfil.getClus_array();
                occultationclus_indexs = new boolean[64];
                for(int p=0; p<64;p++){
                    occultationclus_indexs[p]=false;
                }
                for(int p=0; p<clus_indexes.length; p++){
                    occultationclus_indexs[clus_indexes[p]-1] = true;
                    no_of_occultationclusters++;
                }
            }
            if(monitoringclusfil==null){
                monitoringclus_indexs = clus_indexs;
                no_of_monitoringclusters = 64;
            }else {
                int clus_indexes[] = monitoringclusfil.getClus_array();
                monitoringclus_indexs = new boolean[64];
                for(int p=0; p<64;p++){
                    monitoringclus_indexs[p]=false;
                }
                for(int p=0; p<clus_indexes.length; p++){
                    monitoringclus_indexs[clus_indexes[p]-1] = true;
                    no_of_monitoringclusters++;
                }
            }
        } else if (!clusfil.isNo_clusters()){
            int clus_indexes[] = clusfil.getClus_array();
            for(int p = 0;p<64;p++){
                clus_indexs[p] = false; //set all to false default is no clusters processed
            }
            // The same 1-based mapping and duplicate counting apply here as in the per-type
            // branches.
            for(int p = 0;p<clus_indexes.length;p++){
                clus_indexs[clus_indexes[p]-1] = true;
                no_of_clusters++;
            }
            no_of_monitoringclusters = no_of_clusters;
            no_of_nadirclusters = no_of_clusters;
            no_of_limbclusters = no_of_clusters;
            no_of_occultationclusters = no_of_clusters;
            nadirclus_indexs = clus_indexs;
            limbclus_indexs = clus_indexs;
            occultationclus_indexs = clus_indexs;
            monitoringclus_indexs = clus_indexs;
        } else {
            for(int p=0;p<64;p++)
                clus_indexs[p]=false; //set all to false no clusters processed
            //no clusters selected, simulate with zero clusters
            no_of_monitoringclusters = 0;
            no_of_nadirclusters = 0;
            no_of_limbclusters = 0;
            no_of_occultationclusters = 0;
            nadirclus_indexs = clus_indexs;
            limbclus_indexs = clus_indexs;
            occultationclus_indexs = clus_indexs;
            monitoringclus_indexs = clus_indexs;
        }
        // Without an options filter, neither the polarisation fraction nor the PMD projection is
        // requested.
        if ( optfil != null) {
            onFracPol = optfil.getFrac_pol(); //Get information whether the fraction of polarisation is to be written
            onPMD = optfil.getPMD();//Get information whether the pmd values are to be projected on ground pixels
        } else {
            onFracPol = false;
            onPMD = false;
        }
        if (calfil == null) {
            onMemEff= false;
            onStraylight = false;
            onPPG = false;
            onElaton = false;
            onSpectral = false;
            onLeakage = false;
            onPolarisation = false;
            onRadiometric = false;
        } else {
            // All calibration flags are reset first so that only the codes listed in the filter
            // end up true.
            onMemEff= false;
            onStraylight = false;
            onPPG = false;
            onElaton = false;
            onSpectral = false;
            onLeakage = false;
            onPolarisation = false;
            onRadiometric = false;
            int cal[] = calfil.getCal_array();
            for (int i = 0; i < cal.length; i ++) {
                // Codes map 0 memory effect, 1 leakage, 2 straylight, 3 PPG, 4 etalon, 5 spectral,
                // 6 polarisation, 7 radiometric. Any other code is ignored, and a repeated code
                // only sets its flag again.
                switch (cal[i]) {
                case 0:
                    onMemEff= true;
                    break;
                case 1:
                    onLeakage = true;
                    break;
                case 2:
                    onStraylight = true;
                    break;
                case 3:
                    onPPG = true;
                    break;
                case 4:
                    onElaton = true;
                    break;
                case 5:
                    onSpectral = true;
                    break;
                case 6:
                    onPolarisation = true;
                    break;
                case 7:
                    onRadiometric = true;
                    break;
                }
            }
        }
        // Runs last, after every field it reads has been set above.
        writeUserSelection(
                clusfil
                , optfil
                , calfil
                , catfil
                , timefil
                , datasetfil
                , geofil
                , outFile
                , dsd
                , product);
    }



    /**
     * Writes the user-selection record field by field at the file's current position. The order
     * is: product name, region-of-interest flag and four coordinates, time flag and two times,
     * category flag and five categories, four type flags, two option flags, seven data-set flags,
     * four cluster counts, four 64-byte masks and eight calibration flags. Traced with at most
     * five categories this gives 62+17+25+11+4+2+7+8+256+8 = 400 bytes.
     */
    private void writeUserSelection (
            // user selection information
            SciaClusterFilter clus
            , SciaOptionsFilter  opt
            , SciaCalibrationFilter cal
            , SciaCategoryFilter cat
            , TimeRangeFilter time
            , DataSetFilter sets
            , GeoLocationRangeFilter geo
            // write directly into this file, do not use stream writer
            , RandomAccessFile outFile
            // dsd table aka. summary
            , Dsd dsd[]
            , PdsProductFile product
            ) throws Exception {

        // The DSD offset is taken before anything is written, so it points at the start of this
        // record. The caller must have placed the file pointer where the record belongs.
        long filepoint = outFile.getFilePointer();
        for (int i = 0; i < dsd.length; i ++) {
            if (dsd[i] != null && "CAL_OPTIONS".equals(dsd[i].name)) {
                dsd[i].offset = filepoint;
                // 400 is the record length traced above; a category array with more than five
                // entries writes extra bytes beyond it.
                dsd[i].totalSize = 400;
                dsd[i].dsrCount = 1;
                dsd[i].dsrSize = 400;
            }
        }
        int offset = 0;
        new IntegerU1();
        IntegerU2 tempU2 = new IntegerU2();
        GeoCoordinate tempgeoc = new GeoCoordinate();
        UtcTransport temputc = new UtcTransport();
        BooleanFlag tempBool = new BooleanFlag();
        MphRecord mph = product.getMph();
        //PDS String(62 bytes)
        byte [] buffer = new byte[62];
        System.arraycopy(mph.getProductName().getBytes(), 0, buffer, 0, mph.getProductName().getBytes().length);
        outFile.write(buffer, 0, 62);
        offset += 62;
        // Without a geolocation filter, the flag is false and the four coordinates are written as
        // 0.0.
        if (geo == null) {
            //set the region of interest flag (PDS boolean)
            tempBool.setValue(0);
            // Only the first byte of each flag's byte form is written, so each PDS boolean takes
            // one byte in the record.
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
            tempgeoc.setValue(0.0F);
            outFile.write(tempgeoc.getValueAsBytes(), 0, 4);
            offset += 4;
            tempgeoc.setValue(0.0F);
            outFile.write(tempgeoc.getValueAsBytes(), 0, 4);
            offset += 4;
            tempgeoc.setValue(0.0F);
            outFile.write(tempgeoc.getValueAsBytes(), 0, 4);
            offset += 4;
            tempgeoc.setValue(0.0F);
            outFile.write(tempgeoc.getValueAsBytes(), 0, 4);
            offset += 4;
        } else {
            //set the region of interest flag (PDS boolean)
            tempBool.setValue(0xFFFFFFFF);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
            // Coordinates are written in the order bottom-right latitude, top-left latitude,
            // bottom-right longitude, top-left longitude, four bytes each.
            GeographicArea.Bounds tempgeo =  geo.getGeoArea();
            tempgeoc.setValue(tempgeo.getBottomRight().getLatitude().getValue());
            outFile.write(tempgeoc.getValueAsBytes(), 0, 4);
            offset += 4;
            tempgeoc.setValue(tempgeo.getTopLeft().getLatitude().getValue());
            outFile.write(tempgeoc.getValueAsBytes(), 0, 4);
            offset += 4;
            tempgeoc.setValue(tempgeo.getBottomRight().getLongitude().getValue());
            outFile.write(tempgeoc.getValueAsBytes(), 0, 4);
            offset += 4;
            tempgeoc.setValue(tempgeo.getTopLeft().getLongitude().getValue());
            outFile.write(tempgeoc.getValueAsBytes(), 0, 4);
            offset += 4;
        }
        // Each time takes twelve bytes; without a time filter, both are written from 0.0 with the
        // flag false.
        if (time == null) {
            //set the time filter flag (PDS boolean)
            tempBool.setValue(0);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
            temputc.setValue(0.0);
            outFile.write(temputc.getValueAsBytes(), 0, 12);
            offset += 12;
            temputc.setValue(0.0);
            outFile.write(temputc.getValueAsBytes(), 0, 12);
            offset += 12;
        } else {
            //set the time filter flag (PDS boolean)
            tempBool.setValue(0xFFFFFFFF);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
            temputc.setValue(time.getStartTime());
            outFile.write(temputc.getValueAsBytes(), 0, 12);
            offset += 12;
            temputc.setValue(time.getStopTime());
            outFile.write(temputc.getValueAsBytes(), 0, 12);
            offset += 12;
        }

        // The category flag is true exactly when a category filter is present.
        tempBool.setValue(getPDSBoolean(cat != null));
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        // Five two-byte category slots are always filled, so an absent filter gives 10 zero bytes.
        if (cat == null) {
             for (int i=0;i<5;i++){
                tempU2.setValue(0);
                outFile.write(tempU2.getValueAsBytes(), 0, 2);
                offset += 2;
            }
         } else {
            // Given categories come first and the rest are padded with zeros. For example, two
            // categories give 2 value slots plus 3 zero slots, still 10 bytes.
            for (int i=0; i<cat.getCategoryArray().length; i++){
                tempU2.setValue(cat.getCategoryArray()[i]);
                outFile.write(tempU2.getValueAsBytes(), 0, 2);
                offset += 2;
            }
            for (int i=cat.getCategoryArray().length; i<5; i++) {
                tempU2.setValue(0);
                outFile.write(tempU2.getValueAsBytes(), 0, 2);
                offset += 2;
            }
        }
        //write the information whether nadir(PDS boolean) is to be processed
        tempBool.setValue(getPDSBoolean(nadir));
        outFile.write(tempBool.getValueAsBytes(), 0, 1);
        offset += 1;
        //write the information whether limb(PDS boolean) is to be processed
        tempBool.setValue(getPDSBoolean(limb));
        outFile.write(tempBool.getValueAsBytes(), 0, 1);
        offset += 1;
        //write the information whether occulation (PDS boolean)is to be processed
        tempBool.setValue(getPDSBoolean(occulation));
        outFile.write(tempBool.getValueAsBytes(), 0, 1);
        offset += 1;
        //write the information whether monitoring (PDS boolean)is to be processed
        tempBool.setValue(getPDSBoolean(monitoring));
        outFile.write(tempBool.getValueAsBytes(), 0, 1);
        offset += 1;

        //write the information whether the fraction of polarisation is to be written
        if (onFracPol) {
            tempBool.setValue(0xFFFFFFFF);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        } else {
            tempBool.setValue(0);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        }
        //write the information whether the pmd values are to be projected on ground pixels
        if (onPMD) {
            tempBool.setValue(0xFFFFFFFF);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        } else {
            tempBool.setValue(0);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        }
        // write the information whether slit function is to be written (PDS boolean)
        tempBool.setValue(getPDSBoolean(containsDsd(sets, "SLIT_FUNCTION")));
        outFile.write(tempBool.getValueAsBytes(), 0, 1);
        offset += 1;
        //write the information whether the solar reference spectrum is to be written(PDS boolean)
        tempBool.setValue(getPDSBoolean(containsDsd(sets, "SUN_REFERENCE")));
        outFile.write(tempBool.getValueAsBytes(), 0, 1);
        offset += 1;
        //write the information whether the leak-free pixel is to be written(PDS boolean)
        tempBool.setValue(getPDSBoolean(containsDsd(sets, "LEAKAGE_CONSTANT")));
        outFile.write(tempBool.getValueAsBytes(), 0, 1);
        offset += 1;
        // write the information whether the spectral correction is to be written(PDS boolean)
        tempBool.setValue(getPDSBoolean(containsDsd(sets, "SPECTRAL_CALIBRATION")));
        outFile.write(tempBool.getValueAsBytes(), 0, 1);
        offset += 1;
        // write the information whether the polarisation correction should be written out
        tempBool.setValue(getPDSBoolean(containsDsd(sets, "POL_SENS_NADIR") ));
        outFile.write(tempBool.getValueAsBytes(), 0, 1);
        offset += 1;
        // write the information whether the radiometric correction is to be written(PDS boolean)
        tempBool.setValue(getPDSBoolean(containsDsd(sets, "RAD_SENS_NADIR")));
        outFile.write(tempBool.getValueAsBytes(), 0, 1);
        offset += 1;
        //write the information whether the PPG/etalon data set is to be written(PDS boolean)

        tempBool.setValue(getPDSBoolean(containsDsd(sets, "PPG_ETALON")));
        outFile.write(tempBool.getValueAsBytes(), 0, 1);
        offset += 1;

        // The counts reflect the constructor's mask building, including any duplicates counted
        // there.
        tempU2.setValue(no_of_nadirclusters);
        outFile.write(tempU2.getValueAsBytes(), 0, 2);
        offset +=2;

        tempU2.setValue(no_of_limbclusters);
        outFile.write(tempU2.getValueAsBytes(), 0, 2);
        offset +=2;

        tempU2.setValue(no_of_occultationclusters);
        outFile.write(tempU2.getValueAsBytes(), 0, 2);
        offset +=2;

        tempU2.setValue(no_of_monitoringclusters);
        outFile.write(tempU2.getValueAsBytes(), 0, 2);
        offset +=2;

        //write the information which clusters are to be processed, one byte per cluster (PDS boolean)
        for(int w = 0; w < 64;w++){
            tempBool.setValue(getPDSBoolean(nadirclus_indexs[w]));
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        }
        //write the information which clusters are to be processed, one byte per cluster (PDS boolean)
        for(int w = 0; w < 64;w++){
            tempBool.setValue(getPDSBoolean(limbclus_indexs[w]));
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        }
        //write the information which clusters are to be processed, one byte per cluster (PDS boolean)
        for(int w = 0; w < 64;w++){
            tempBool.setValue(getPDSBoolean(occultationclus_indexs[w]));
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        }
        //write the information which clusters are to be processed, one byte per cluster (PDS boolean)
        for(int w = 0; w < 64;w++){
            tempBool.setValue(getPDSBoolean(monitoringclus_indexs[w]));
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        }

        //write the information whether memory effect(PDS boolean) is to be simulated
        if (onMemEff) {
            tempBool.setValue(0xFFFFFFFF);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        } else {
            tempBool.setValue(0);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        }
        //write the information whether the leakage correction(PDS boolean) is to be calculated
        if (onLeakage) {
            tempBool.setValue(0xFFFFFFFF);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        } else {
            tempBool.setValue(0);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        }
        //write the information whether straylight(PDS boolean) is to be applied
        if (onStraylight) {
            tempBool.setValue(0xFFFFFFFF);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        } else {
            tempBool.setValue(0);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        }
        //write the information whether the ppg(PDS boolean) is to be applied
        if (onPPG) {
            tempBool.setValue(0xFFFFFFFF);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        } else {
            tempBool.setValue(0);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        }
        //write the information whether the PPG Elaton(PDS boolean) are to be applied
        if (onElaton) {
            tempBool.setValue(0xFFFFFFFF);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        } else {
            tempBool.setValue(0);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        }
        //write the information whether the spectral correction(PDS boolean) is to be applied
        if (onSpectral) {
            tempBool.setValue(0xFFFFFFFF);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        } else {
            tempBool.setValue(0);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        }
        //write the information whether the polarisation correction(PDS boolean) is to be applied
        if (onPolarisation) {
            tempBool.setValue(0xFFFFFFFF);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        } else {
            tempBool.setValue(0);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        }
        //write the information whether the radiometric correction(PDS boolean) is to be applied
        if (onRadiometric) {
            tempBool.setValue(0xFFFFFFFF);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        } else {
            tempBool.setValue(0);
            outFile.write(tempBool.getValueAsBytes(), 0, 1);
            offset += 1;
        }
    }

    /**
     * Decides whether a named data set is wanted. A missing filter or a null selection counts as
     * selecting every data set. Otherwise names are compared exactly, and a null entry in the
     * selection array would throw NullPointerException.
     */
    private boolean containsDsd(DataSetFilter sets, String name) {
        if (sets == null) {
            return true;
        }
        if (sets.getSelectedDataSets() == null) {
            return true;
        }
        Dsd dsds[] = sets.getSelectedDataSets();
        for (int i = 0; i < dsds.length; i ++) {
            if (dsds[i].name.equals(name)) {
                return true;
            }
        }
        return false;
    }
    /**
     * The setters only update fields for later getter calls; they do not touch the record already
     * written by the constructor.
     */
    protected void setMemEff(boolean input) {
        this.onMemEff= input;
    }
    /**
     * Maps true to all bits set and false to zero, the two values fed into BooleanFlag.setValue
     * before its first byte is written.
     */
    private final int getPDSBoolean(boolean flag) {
        return (flag) ? 0xffffffff : 0x0000000;
    }
    protected void setStraylight(boolean input) {
        this.onStraylight = input;
    }
    protected void setPPG(boolean input) {
        this.onPPG= input;
    }
    protected void setSpectral(boolean input) {
        this.onSpectral = input;
    }
    protected void setLeakage(boolean input){
        this.onLeakage = input;
    }
    protected void setPolarsiation(boolean input) {
        this.onPolarisation = input;
    }
    protected void setRadiometric(boolean input) {
        this.onRadiometric = input;
    }
    protected void setFracPol(boolean input) {
        this.onFracPol = input;
    }
    protected void setPMD(boolean input) {
        this.onPMD = input;
    }

    /**
     * The getters return the values derived in the constructor unless a setter has changed them
     * since.
     */
    protected final boolean isMemEff() {
        return onMemEff;
    }
    protected final boolean isNadir() {
        return nadir;
    }
    protected final boolean isLimb() {
        return limb;
    }
    protected final boolean isMonitoring(){
        return monitoring;
    }
     protected final boolean isOcculation(){
        return occulation;
    }
    protected final boolean isStraylight() {
        return onStraylight;
    }
    protected final boolean isPPG() {
        return onPPG;
    }
    protected final boolean isElaton() {
        return onElaton;
    }
    protected final boolean isSpectral() {
        return onSpectral;
    }
    protected final boolean isLeakage(){
        return onLeakage;
    }
    protected final boolean isPolarisation() {
        return onPolarisation;
    }
    protected final boolean isRadiometric() {
        return onRadiometric;
    }
    protected final boolean isFracPol() {
        return onFracPol;
    }
    protected final boolean isPMD() {
        return onPMD;
    }
    /**
     * Returns null when no aux-file filter was supplied.
     */
    protected final PdsProductFile getLkAuxProduct() {
        return lkAuxProduct;
    }
    protected final PdsProductFile getPeAuxProduct() {
        return peAuxProduct;
    }
    protected final PdsProductFile getSpAuxProduct() {
        return spAuxProduct;
    }
}
