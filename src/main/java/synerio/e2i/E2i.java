/*
 * Opens product files and hands callers integer references to them and to the data sets they
 * attach, so every later query passes only ints and field names. Products and data sets live in
 * two static stores shared by all instances, and each data set is filed under its product's
 * reference. The usual order is openProduct, then attachDataSet with the product reference, then
 * field and record queries with the data set reference, and finally detachDataSet or closeProduct.
 * Field metadata and values are converted through Idl helpers into ExtractedFieldData.
 */
package synerio.e2i;

import synerio.EnviViewVersion;
import synerio.io.SynerioDataFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;

import pds.io.Dsd;
import pds.io.MphRecord;
import pds.io.PdsProductFile;
import pds.lang.UnknownFileFormatException;

import sama.dataset.DataSet;
import sama.dataset.DataSetRecord;
import sama.dataset.SharedDataSet;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;

public final class E2i {

    private static final String javaVersion = System.getProperty("java.version");
    /**
     * Read once when the class loads, so a path set after that has no effect; when null, the
     * constructor loads no configuration file.
     */
    private static final String e2iPath = System.getProperty("synerio.e2i.path");
    private static final String E2I_VERSION = "4.0";
    private static final String MIN_ENVIVIEW_VERSION = "2.1.0";
    private static final String MIN_JAVA_VERSION = "1.3.1";

    /**
     * Per instance, while the stores below are static, so references issued by one instance stay
     * valid through any other instance.
     */
    private SynerioDataFormat format = new SynerioDataFormat("//formats/");
    private static final ProductStore prod_store = new ProductStore();
    private static final DataSetStore data_store = new DataSetStore();

    /**
     * Loads e2i.cfg from the configured directory into the JVM-wide system properties, overwriting
     * keys already set; a missing file or any other failure while reading or closing is swallowed,
     * so construction continues with whatever properties exist.
     */
    public E2i() throws IOException {
	if (e2iPath != null) {
	    try {
		FileInputStream preferences = new FileInputStream(e2iPath+File.separator+"e2i.cfg");
		try {
		    System.getProperties().load(preferences);
		} finally {
		    preferences.close();
		}  
	    } catch (FileNotFoundException fnfe) {
		// The e2i.cfg file could not be found.  This is not
		// treated as a fatal error.
	    } catch (Throwable throwable) {
		// Can ignore throwable
	    }
	}
    }

    /**
     * Returns null when all checks pass, otherwise the message for the first failing check.
     * Minimum versions are compared as Strings, character by character: "1.3.1" against "1.4.2"
     * differs first at '3' < '4', giving a negative result, so it is accepted.
     */
    public String checkVersions(String reportedVersion) {
	if (!E2I_VERSION.equals(reportedVersion)) {
	    return	"An incompatible version of E2I in EnviView.jar ("+E2I_VERSION+")\n"+
		"is being used with the E2I sharable library lib_e2i.so ("+reportedVersion+").\n"+
		"Please reinstall E2I and/or EnviView.";
	}
	if (MIN_ENVIVIEW_VERSION.compareTo(EnviViewVersion.versionString()) > 0) {
	    return	"The version of EnviView being used ("+EnviViewVersion.versionString()+") is unsupported.\n"+
		"This tool requires the use of at least EnviView version "+MIN_ENVIVIEW_VERSION;
	}
	if (MIN_JAVA_VERSION.compareTo(javaVersion) > 0) {
	    return	"The version of java being used ("+javaVersion+") is unsupported.\n"+
		"This tool requires the use of at least java version "+MIN_JAVA_VERSION;
	}
	return null;
    }

    public String getE2iVersion() {
	return E2I_VERSION;
    }

    /**
     *  Returns the E2I reference to the newly opened product.
     */
    public int openProduct(String filePath) throws IOException, UnknownFileFormatException {
	PdsProductFile prod = format.openProduct(filePath);
	DataSet mphDataSet = prod.getMphDataSet();
	MphRecord mph = (MphRecord)mphDataSet.newDataSetRecord(1);
	// The reference is issued only after the product and its MPH record were read, so an exception
	// from those steps leaves nothing in the store.
	int ref = prod_store.storeProduct(prod);
	return ref;
    }

    /**
     * Looks the product up before removing it, then drops every data set reference filed under it,
     * so those references become invalid before the file is closed.
     */
    public void closeProduct(int prodRef) throws IOException {
	PdsProductFile prod = prod_store.getProductFromRef(prodRef);
	prod_store.removeProductFromStore(prodRef);
	data_store.removeAllDataSetsFromStore(prodRef);
	prod.close();
    }

    public String getProductType(int prodRef) throws IOException {
	PdsProductFile prod = prod_store.getProductFromRef(prodRef);
	DataSet mphDataSet = prod.getMphDataSet();
	MphRecord mph = (MphRecord)mphDataSet.newDataSetRecord(1);
	return mph.getProductType();
    }

    /**
     * Names are ordered MDS first and then ADS, with j carrying on across both loops; with 2 MDS
     * and 1 ADS the MDS names fill slots 0 and 1 and the ADS name fills slot 2.
     */
    public String[] getAttachedDataSetNames(int prodRef) {
	PdsProductFile prod = prod_store.getProductFromRef(prodRef);
	Dsd[] mds = prod.mdsDsd;
	Dsd[] ads = prod.adsDsd;
	String[] dsNames = new String[mds.length+ads.length];
	int i = 0, j = 0;
	while (i < mds.length) {
	    dsNames[j] = mds[i].name;
	    ++i;
	    ++j;
	}
	i = 0;
	while (i < ads.length) {
	    dsNames[j] = ads[i].name;
	    ++i;
	    ++j;
	}
	return dsNames;
    }

    public Dsd[] getAllDataSetDescriptors(int prodRef) {
	PdsProductFile prod = prod_store.getProductFromRef(prodRef);
	// Null slots in the copy are filled with an empty Dsd bound to the product, so the returned
	// array holds no null entries.
	Dsd[] allDsds = prod.copyAllDsd();
	for (int i = 0, N = allDsds.length; i < N; i++) {
	    if (allDsds[i] == null) {
		allDsds[i] = new Dsd(prod);
	    }
	}
	return allDsds;
    }

    public int getAttachedDataSetCount(int prodRef) {
	PdsProductFile prod = prod_store.getProductFromRef(prodRef);
	// Equals the length of the array from getAttachedDataSetNames.
	return prod.adsDsd.length + prod.mdsDsd.length;
    }

    /**
     *  Returns the E2I reference of an attached dataSet.
     *
     *  dsdName may be the name of one of the dataSets
     *  pointed to from the MPH, "MPH" for the MPH dataSet,
     *  or "SPH" for the SPH dataset.
     */
    public int attachDataSet(int prodRef, String dsdName) throws IOException {
	// Returns -1 for an unknown name instead of throwing. Each call wraps the data set in a new
	// SharedDataSet and gets a new reference, even for a name already attached.
	PdsProductFile prod = prod_store.getProductFromRef(prodRef);
	DataSet dataSet;
	if ("MPH".equals(dsdName)) {
	    dataSet = prod.getMphDataSet();
	} else if ("SPH".equals(dsdName)) {
	    dataSet = prod.getSphDataSet();
	} else {
	    Dsd dsd = prod.getDsd(dsdName);
	    if (dsd == null) {
		return -1;
	    }
	    dataSet = dsd.getDataSet();
	}
	dataSet = new SharedDataSet(dataSet);
	// Filed under prodRef so that closeProduct can remove it together with the product.
	int dataSetRef = data_store.storeDataSet(prodRef, dataSet);
	return dataSetRef;
    }

    public void detachDataSet(int dataSetRef) {
	DataSet dataSet = data_store.getDataSetFromRef(dataSetRef);
	// Removed from the store before disposal, so the reference no longer resolves.
	data_store.removeDataSetFromStore(dataSetRef);
	dataSet.dispose();
    }

    public int getDataSetRecordCount(int dataSetRef) {
	DataSet dataSet = data_store.getDataSetFromRef(dataSetRef);
	return dataSet.getRecordCount();
    }

    public int getRecordFieldCount(int dataSetRef) {
	DataSetRecord dsr = data_store.getDataSetRecordFromRef(dataSetRef);
	return dsr.getFieldCount();
    }

    public String[] getFieldNames(int dataSetRef) {
	DataSetRecord dsr = data_store.getDataSetRecordFromRef(dataSetRef);
	DataSetRecordFormat recFormat = dsr.getDataSetRecordFormat();
	return Idl.getFieldNames(recFormat);
    }

    public int getFieldDimensions(int dataSetRef, String fieldName) {
	DataSetRecord dsr = data_store.getDataSetRecordFromRef(dataSetRef);
	DataSetRecordFormat recFormat = dsr.getDataSetRecordFormat();
	DataSetRecordFormatEntry field = Idl.getFieldFormat(recFormat, fieldName);
	// For a field whose size can vary this is the smallest element count, not the count in a given
	// record.
	return field.getMinimumElementCount();
    }

    public int getFieldIdlType(int dataSetRef, String fieldName) throws IOException, Idl.ChangeInVariableLengthFieldSize {
	DataSetRecord dsr = data_store.getDataSetRecordFromRef(dataSetRef);
	DataSetRecordFormat recFormat = dsr.getDataSetRecordFormat();
	DataSetRecordFormatEntry recFormatEntry = Idl.getFieldFormat(recFormat, fieldName);
	// The type is taken from extracting the field in record 1, so the data set must have that
	// record.
	Idl.ExtractedFieldData data = new Idl.ExtractedFieldData(dsr.getDataSet(), recFormatEntry, 1);
	return data.idlType;
    }

    public String getFieldUnits(int dataSetRef, String fieldName) {
	DataSetRecord dsr = data_store.getDataSetRecordFromRef(dataSetRef);
	DataSetRecordFormat recFormat = dsr.getDataSetRecordFormat();
	DataSetRecordFormatEntry field = Idl.getFieldFormat(recFormat, fieldName);
	return field.getUnits();
    }

    public String getFieldDescription(int dataSetRef, String fieldName) {
	DataSetRecord dsr = data_store.getDataSetRecordFromRef(dataSetRef);
	DataSetRecordFormat recFormat = dsr.getDataSetRecordFormat();
	DataSetRecordFormatEntry field = Idl.getFieldFormat(recFormat, fieldName);
	return field.getDescription();
    }

    public Idl.ExtractedFieldData getFieldValue(int dataSetRef, String field, int recNum) throws IOException, Idl.ChangeInVariableLengthFieldSize {
	DataSetRecord dsr = data_store.getDataSetRecordFromRef(dataSetRef);
	DataSetRecordFormat recFormat = dsr.getDataSetRecordFormat();
	DataSetRecordFormatEntry e = Idl.getFieldFormat(recFormat, field);
	return new Idl.ExtractedFieldData(dsr.getDataSet(), e, recNum);
    }

    public Idl.ExtractedFieldData[] readRecord(int dataSetRef, int recNum) throws IOException, Idl.ChangeInVariableLengthFieldSize {
	DataSetRecord dsr = data_store.getDataSetRecordFromRef(dataSetRef);
	DataSet ds = dsr.getDataSet();
	DataSetRecordFormat recFormat = dsr.getDataSetRecordFormat();
	Idl.ExtractedFieldData[] fields = new Idl.ExtractedFieldData[dsr.getFieldCount()];
	Enumeration e = recFormat.getAtomisedEntries();
	int i = 0;
	while (e.hasMoreElements()) {
	    DataSetRecordFormatEntry fe = (DataSetRecordFormatEntry)e.nextElement();
	    // Fields with no fixed array size in a data set whose layout varies per record are
	    // skipped, as are spare fields.
	    boolean isVariableLength = (fe.getArraySize() == 0 && ds.isVariableLengthPerRecord());
	    if (fe.isSpareField() || isVariableLength) {
		continue;
	    }
	    fields[i++] = new Idl.ExtractedFieldData(ds, fe, recNum);
	}
	// The array was sized by the field count, so skipped entries leave unused slots at the end;
	// with 5 fields and one spare, the result is trimmed to 4.
	if (fields.length != i) {
	    Idl.ExtractedFieldData[] tmpFields = new Idl.ExtractedFieldData[i];
	    System.arraycopy(fields, 0, tmpFields, 0, i);
	    fields = tmpFields;
	}
	return fields;
    }

    public String getDataSetStructureName(int dataSetRef) {
	DataSetRecord dsr = data_store.getDataSetRecordFromRef(dataSetRef);
	return getDataSetStructureName(dsr);
    }

    public String getDataSetStructureName(DataSetRecord dsr) {
	String fmt = dsr.getDataSetRecordFormat().getDataSetEntry().getMetaFileName();
	int L = fmt.length();
	// Drops the directory part and the last four characters, which are taken to be an extension:
	// "fmt/rec.abc" gives "rec". With no '/', lastIndexOf returns -1 and the name starts at index
	// 0.
	fmt = fmt.substring(fmt.lastIndexOf('/')+1, L-4);
	return fmt;
    }

    public String getJavaProperty(String key) {
	// Also returns values that the constructor loaded from e2i.cfg, because they were merged into
	// the system properties.
	return System.getProperty(key);
    }

}
