/*
 * Reads ASAR product header values from this record: image size, pixel sign, pixel width and
 * complex flag, plus lookups of related ADS records in the same product file. getTiePointDataSet
 * prefers the product's geolocation grid ADS and falls back to the corner coordinates held in this
 * header. getPixelClass maps a sign and a byte width to a lazily loaded pixel type class, which it
 * caches in static fields.
 */
package synerio.io;

import java.io.IOException;

import pds.io.Dsd;
import pds.io.PdsProductFile;
import pds.io.SphRecord;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.ImageTiePointDataSet;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.types.AsciiString;
import sama.util.Debug;

public class AsarSphRecord extends SphRecord {
    
    private int pixelsPerLine = -1;
    private int bytesPerSample = -1;
    private boolean complexData = false;
    private boolean signedData = false;
    private Class pixelClass = null;
    
    public AsarSphRecord(DataSetRecordFormat recordFormat, DataSet dataSet) {
        super(recordFormat, dataSet);
    }
    
    protected String getProcessingParametersAdsrName() {
        return "MAIN PROCESSING PARAMS ADS";
    }

    /**
     * Always asks for processing-parameter record index 1; the image argument does not change the
     * result.
     */
    public DataSetRecord getProcessingParametersAdsr(AsarImageDataSet image) throws IOException {
        return getProcessingParametersAdsr(1);
    }

    /**
     * Looks up the ADS by the name from getProcessingParametersAdsrName, so subclasses can
     * redirect it by overriding that method; returns null when the product has no such ADS.
     */
    public DataSetRecord getProcessingParametersAdsr(int index) throws IOException {
        PdsProductFile product = (PdsProductFile)dataSet.getDataFile();
        DataSet mainAds = product.getAds(getProcessingParametersAdsrName());
        if (mainAds == null) return null;
        return mainAds.newDataSetRecord(index);
    }
    
    /**
     * Uses the geolocation grid ADS when present, otherwise builds a coarse grid from this header;
     * returns null only if both attempts fail.
     */
    public ImageTiePointDataSet getTiePointDataSet(AsarImageDataSet image) {
        PdsProductFile product = (PdsProductFile)dataSet.getDataFile();
        AsarTiePointDataSet tp;
        // Any exception here, including a ClassCastException if the ADS is not an
        // AsarTiePointDataSet, is treated as having no grid and leads to the header fallback.
        try{
            tp = (AsarTiePointDataSet)product.getAds("GEOLOCATION GRID ADS");
        }catch(Exception e){
            tp = null;
        }
        if(tp != null){
            return tp;
        }

        try {
            Debug.println("USING SPH TIE POINTS");
            tp = new AsarTiePointDataSet(image,this);
            Debug.println(tp.toString());
        } catch (Exception e) {
            Debug.printStackTrace(e);
            tp = null;
        }
        return tp;
    }
    
    public boolean isComplexPixels(DataSetLocation location) throws IOException {
        String s = ((AsciiString)getFieldValue("sample_type")).toString();
        // The literal includes a trailing space, so the stored field must match it exactly,
        // padding included.
        return "COMPLEX ".equals(s);
    }

    public int getPixelsPerLine(DataSetLocation location) throws IOException {
        return ((Number)getFieldValue("line_length")).intValue();
    }

    public boolean isSignedPixels(DataSetLocation location) throws IOException {
        String s = ((AsciiString)getFieldValue("data_type")).toString();
        // The first character of data_type carries the sign, and 'S' means signed.
        return (s.charAt(0) == 'S');
    }

    public int getBytesPerSample(DataSetLocation location) throws IOException {
        String s = ((AsciiString)getFieldValue("data_type")).toString();
        // The rest of data_type after the sign character gives the width; for example "UBYTE"
        // gives "BYTE" and 1 byte, and anything else is taken as 2 bytes.
        if("BYTE".equals(s.substring(1))){
            return 1;
        }else{
            return 2;
        }
    }

    static Class integerS1Class;
    static Class integerS2Class;
    static Class integerU1Class;
    static Class integerU2Class;
    
    /**
     * Each of the four class references is loaded on first use and reused afterwards; any width
     * other than 1 selects the 2-byte class.
     */
    public static Class getPixelClass(boolean signed, int bytesPerSample) {
        if (signed) {
            if (bytesPerSample == 1) {
                return integerS1Class == null ? (integerS1Class = classForName("sama.dataset.types.IntegerS1")) : integerS1Class;
            } else {
                return integerS2Class == null ? (integerS2Class = classForName("sama.dataset.types.IntegerS2")) : integerS2Class;
            }
        } else {
            if (bytesPerSample == 1) {
                return integerU1Class == null ? (integerU1Class = classForName("sama.dataset.types.IntegerU1")) : integerU1Class;
            } else {
                return integerU2Class == null ? (integerU2Class = classForName("sama.dataset.types.IntegerU2")) : integerU2Class;
            }
        }
    }
    
    /**
     * Returns the record count of the first non-null MDS descriptor whose data set class is an
     * ImageDataSet. Returns 0 when there is no such descriptor or when the ImageDataSet class
     * cannot be loaded.
     */
    public int getNumberOfLines(DataSetLocation location) {
        Dsd[] dsds = ((PdsProductFile)location.getDataFile()).mdsDsd;
        try {
            Class imageClass = Class.forName("sama.dataset.ImageDataSet");
            for (int i = 0; i < dsds.length; i++) {
                if (dsds[i] == null) continue;
                Class dsdClass = dsds[i].getDataSetClass();
                if(imageClass.isAssignableFrom(dsdClass)) {
                    return dsds[i].dsrCount;
                }
            }
            return 0;
        } catch (ClassNotFoundException e) {
            Debug.println(e.getMessage());
            return 0;
        }
    }
    
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
     * ternary caches in getPixelClass need no try block.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch(ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
