package pds.io;

import synerio.types.Utc;

import java.io.DataInput;
import java.io.IOException;
import java.util.NoSuchElementException;

import pds.util.IssueVersion;

import sama.dataset.AsciiDataSet;
import sama.dataset.DataFile;
import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.MetaIndex;
import sama.dataset.types.AsciiString;
import sama.util.Ascii;
import sama.util.Debug;
import sama.util.HtmlPage;

/**
 * Class for decoding Main Product Header records.
 */

public class MphRecord extends DataSetRecord {

//***********************************************************************************************
// Fields.

	private String productType;
        /**
         * Trimmed in loadData, so its last two characters are the version digit and the issue
         * character read by the getters below.
         */
        private String documentRef;
	public String fileName;
	public long fileSize;
	public int sphSize;
	public int dsdCount;
	public int dsdSize;
	public int dataSetCount;
	public Utc sensingStart;
	public Utc sensingStop;
        private IssueVersion issueVersion;

        private static final char VERSION_ISSUE_DELIMITER='/';
//***********************************************************************************************
// Static fields.

	static final String mphContentFileName = "synerio/MPH.xml";
	static DataSetRecordFormat mphRecordFormat;
	
	/** Entry in MetaIndex, linked to a MPH DataRecord, a record specialized class (this)
	 * and a content file (same metaFile)*/
	public static final 
	DataFileFormatEntry mphDataSetEntry = 
            new PdsDataFileFormatEntry("MPH", MphRecord.class.getName(),
        			mphContentFileName, "", "Main Product Header");
       
	static MetaIndex metaIndex;
	static Class mphRecordClass, asciiIntegerAulClass;

//*************************************************************************************************
// GetName Method.

	protected static String getRecordName() {
		return "MPH Main Product Header";
	}

//*************************************************************************************************
// GetDescription Method.

	public static String getDescription() {
		return "Main Product Header";
	}

//***********************************************************************************************
// Static method to access resources.

	// XML document to define this record into DataSet schema
        public static String getDataSetRecordMetaFileName() {
		return mphContentFileName;
	}

//**********************************************************************************************
// Constructor.

	// Create a MphRecord from a pre-loaded mphRecordFormat &Class
	public MphRecord (DataSetRecordFormat recordFormat, DataSet dataSet) {
		super(recordFormat, dataSet);
	}

	// If parsing of the format file of MPH is needed, try to parse it
	// at construction. get MphDataSet will use it
	private MphRecord(MetaIndex metaIndex) throws IOException {
		super(MphRecord.getFormat(metaIndex),null);
	}
//***********************************************************************************************************************
// issue char method

        public char getIssueChar(){
            // The issue is read once from the last character of documentRef and then cached.
            // documentRef must already be loaded and non-empty. Later changes to documentRef are
            // ignored.
            if(issueVersion==null){

              issueVersion=new IssueVersion();

            }
            if(!issueVersion.isIssueInitialized()){

              issueVersion.setIssue(documentRef.charAt(documentRef.length()-1));
            }
            
            return issueVersion.getIssue();
        }

        public int getVersionNumber(){

            if(issueVersion==null){

              issueVersion=new IssueVersion();

            }
            if(!issueVersion.isVersionInitialized()){

              // The version is the second-to-last character minus '0'. For example, a reference
              // ending in "4A" gives version 4. A non-digit yields a value outside 0..9 without
              // any error. At least two characters are required.
              issueVersion.setVersion((documentRef.charAt(documentRef.length()-2))-'0');
            }


            return issueVersion.getVersion();
 

        }

        public String getVersionString(){

            Debug.println(" getVersionString "+documentRef+" :: "+
                                                   "PO-RS-MDA-GS-2009");
            // This guard covers both charAt calls. Calling getIssueChar or getVersionNumber
            // directly has no such check.
            if(documentRef!=null&&documentRef.length()>=3){


                // For example, a reference ending in "4A" gives "4/A".
                return (""+getVersionNumber()+VERSION_ISSUE_DELIMITER+getIssueChar());


            }

            return null;

        }

        public String getProductName(){

            return fileName;
        }

        /**
         * An already initialized IssueVersion overrides the values taken from documentRef. Passing
         * null makes the next getter rebuild them from documentRef.
         */
        public void setIssueVersion(IssueVersion _issueVersion){

            this.issueVersion=_issueVersion;
        }
        
//***********************************************************************************************************************
// Accessor methods.

	public final String getProductType() {
		return productType;
	}

        protected void setProductType(String s){

            this.productType=s;
        }
//***********************************************************************************************************************
// Parse methods.

	/** Factory method that return the DataSetEntry for this kind of data*/
	static DataFileFormatEntry getDataSetEntry() {
		return mphDataSetEntry;
	}

	/** Factory method that load format file once and return it*/
	private static DataSetRecordFormat getFormat(MetaIndex metaIndex) throws IOException{
		// The format is cached statically on first success. Later calls with a different metaIndex
		// still get the first format.
		if (mphRecordFormat != null) return mphRecordFormat;
		if (metaIndex == null) metaIndex = MphRecord.metaIndex;
		// A format is built only when the index differs from the stored one. Passing the stored
		// index (or null, with none stored) before any format exists leads to the IOException
		// below.
		if (metaIndex != MphRecord.metaIndex) {
			mphRecordFormat = new DataSetRecordFormat(metaIndex, mphDataSetEntry);
			MphRecord.metaIndex = metaIndex;
		}
		if (mphRecordFormat == null) throw new IOException("Error loading MPH format");
		return mphRecordFormat;
	}
	
	/** Helper method to create a DataSet (conceptually one record of a product).*/
	public static DataSet getDataSet(MetaIndex metaIndex, DataFile f) throws IOException {
		// Any failure, checked or not, reaches the caller as an IOException.
		try {getFormat(metaIndex); } 
		catch (Exception e) { throw new IOException("Error loading data formats :"+e);}
		DataSet ds;
		try {
			// The location is offset 0 of the file, one record, sized to the format's minimum
			// length. The record class is resolved once and then reused.
			ds = new AsciiDataSet(
				new PdsDataFileFormatEntry("MPH", "pds.io.MphRecord", mphContentFileName,"", "Main Product Header"),
				new DataSetLocation(f, 0L, 1, mphRecordFormat.getMinimumLength()),
				mphRecordFormat,
				(mphRecordClass == null)?(mphRecordClass = classForName("pds.io.MphRecord")):mphRecordClass);
		} catch (Exception e) {
			Debug.printStackTrace(e);
			throw new IOException("Error reading Main Product header :\n"+e);
		}
		return ds;
	}

//************************************************************************************************************************
// Reading Methods.

	/** Load bytes of the record from specified DataInput and initialize 
	 * fields that are used in methods not called by Java Reflection (eg. toText() or toHtml())*/
	public void loadData(DataInput in) throws IOException {
		super.loadData(in);
		// Both strings start at offset 9 of the record data, so productType is the first 10
		// characters of the 62-character fileName.
		productType = Ascii.replaceEscapes(AsciiString.toString(data, 9, 10), '_');
		fileName = Ascii.replaceEscapes(AsciiString.toString(data, 9, 62), '_');
		documentRef = Ascii.replaceEscapes(AsciiString.toString(data, 95, 23), '_');
                documentRef=documentRef.trim();

              
                try{

                    // Newer field names are tried first. If any one is missing, all five are read
                    // again under the older names. A failure there propagates.
                    fileSize = ((Number)getFieldValue("tot_size")).longValue();
                    sphSize = ((Number)getFieldValue("sph_size")).intValue();
                    dsdCount = ((Number)getFieldValue("num_dsd")).intValue();
                    dsdSize = ((Number)getFieldValue("dsd_size")).intValue();
                    dataSetCount = ((Number)getFieldValue("num_data_sets")).intValue();


                }catch(NoSuchElementException nsee){

                    // Fall back to the older field names
                    fileSize = ((Number)getFieldValue("total_size")).longValue();
                    sphSize = ((Number)getFieldValue("sph_size")).intValue();
                    dsdCount = ((Number)getFieldValue("number_of_dsd")).intValue();
                    dsdSize = ((Number)getFieldValue("size_of_dsd")).intValue();
                    dataSetCount = ((Number)getFieldValue("number_of_ds_attached")).intValue();

                }
            
		// Sensing times default to zero when they cannot be read
		try{
			// Any failure, including a wrong type, resets both times to Utc(0.0), even when the
			// start time was read.
			sensingStart = (Utc)getFieldValue("sensing_start");
			sensingStop = (Utc)getFieldValue("sensing_stop");
		} catch (Exception e) {
			sensingStart = new Utc(0.0);
			sensingStop = new Utc(0.0);
		}
	}

	/** Force special treatment of some fields */
	protected void updateFieldMap() throws IOException {
		Field.Reference field = getField("clock_step");
		// The AsciiIntegerAul type with width 11 is set before delegating, so the superclass map
		// sees the changed type. The class is resolved once and then cached.
		setFieldType(field, (asciiIntegerAulClass == null)?(asciiIntegerAulClass = classForName("synerio.types.AsciiIntegerAul")):asciiIntegerAulClass, 11);
		super.updateFieldMap();
	}

//************************************************************************************************************************
// Element Display Methods.

	/** Return a Mnemonic description of all the elements declared in the class */
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("Product Type : " + productType + "\n");
		sb.append("File Size : " + fileSize + " bytes\n");
		sb.append("Sph Size : " + sphSize + " bytes\n");
		sb.append("Dsd Size : " + dsdSize + " bytes\n");
		sb.append("Dsd Count : " + dsdCount + "\n");
		sb.append("D S Count : " + dataSetCount + "\n");
		return sb.toString();
	}

	/** formatted display of the datasetrecord, 
	 * specific check of the fileSize*/
	public void toHtml(HtmlPage page, boolean hexDump) throws InterruptedException{
		super.toHtml(page, hexDump);
		// A data file that is not a PdsProductFile throws ClassCastException here. With no file,
		// only the superclass output is shown.
		PdsProductFile prod = (PdsProductFile)getLocation().getDataFile();
		if (prod==null){
			return;
		}
		page.addBreak();
		// If the actual size cannot be read, the comparison is skipped silently.
		try{
			if(prod.getFileSize()!=this.fileSize){
				page.beginFontColor(0xff0000);
				page.addHeading("File Size : "+prod.getFileSize()+" (bytes)",4);
				page.addHeading("WARNING ! inconsistent with value reported in MPH : "+fileSize+" (bytes)",4);
				page.endTag();
			}
		} catch(IOException ioe){}
		// These checks only add warnings to the page. Rendering always continues to the DSD
		// section.
		if(dsdSize!=280){
			page.beginFontColor(0xff0000);
			page.addHeading("WARNING ! DSD_SIZE reported in MPH is not 280 (bytes)",4);
			page.endTag();
		}
		if(sphSize==0){
			page.beginFontColor(0xff0000);
			page.addHeading("WARNING ! SPH_SIZE reported in MPH is 0 (bytes)",4);
			page.endTag();
		}
		if(dsdCount==0){
			page.beginFontColor(0xff0000);
			page.addHeading("WARNING ! NUM_DSD reported in MPH is 0 (bytes)",4);
			page.endTag();
		}
		if(dataSetCount==0){
			page.beginFontColor(0xff0000);
			page.addHeading("WARNING ! NUM_DATASET reported in MPH is 0 (bytes)",4);
			page.endTag();
		}
		page.addBreak();
		page.addRule();
		page.addHeading("Extracted from the SPH :",4);
		prod.dsdToHtml(page);
	} 

	// Helper method for FindClass at runtime
	static Class classForName(String className) {
		try {
			// The checked exception becomes an unchecked error, so this can be used inside the
			// conditional caching expressions.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
