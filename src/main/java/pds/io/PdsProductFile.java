/*
 * Opens a product file for random access, checks its start (at least MPH_SIZE bytes, the
 * "PRODUCT=" prefix, no CR directly followed by LF in the header region), reads the main product
 * header (MPH), and uses its product type and version string to pick a format from the supplied
 * format index. It then reads data set descriptors one after another from the header area. Blank
 * ones are counted, and attached ones are sorted into measurement, annotation (global or not) and
 * other arrays. The specific product header (SPH) is built lazily on first request. Lookups, HTML
 * output, child product naming and the seek-then-read primitives all use the state the constructor
 * sets up; Writable opens the same file in "rw" mode.
 */
package pds.io;

import synerio.types.Utc;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.NoSuchElementException;

import pds.lang.UnknownFileFormatException;
import pds.util.DocumentOpeningPolicy;
import pds.util.IssueVersion;

import sama.dataset.AsciiDataSet;
import sama.dataset.DataFile;
import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.MetaIndex;
import sama.dataset.types.AsciiNumber;
import sama.lang.StringValue;
import sama.util.Debug;
import sama.util.HtmlPage;

/**
 * Parses an Synerio File, filling the following objects :<br>
 * - a Main Product Header (MPH)<br>
 * - a list of Data Set Descriptors (DSD)
 *
 */
public class PdsProductFile extends DataFile {

    private MphRecord mph;
    private SphRecord sph;
    private DataSet mphDataSet;
    private DataSet sphDataSet;
    /**
     * Attached ADS descriptors, split further into gAdsDsd and aAdsDsd; otherDsd holds every valid
     * descriptor that is not an attached MDS or ADS.
     */
    public Dsd[] adsDsd;
    public Dsd[] gAdsDsd;
    public Dsd[] aAdsDsd;
    public Dsd[] mdsDsd;
    public Dsd[] otherDsd;
    /**
     * Counts only descriptors that were stored; blank ones go to blankDsdCount, and dsdToHtml
     * compares their sum with the MPH count.
     */
    public int dsdCount=0;
    public int blankDsdCount=0;
    /**
     * File offset where descriptor reading stopped; readSphAndDsds reads everything between
     * MPH_SIZE and this offset.
     */
    public long firstDataSetOffset=0;
    /**
     * Keeps the read order, with null slots where blank descriptors were skipped.
     */
    private Dsd[] allDsd;
    public final int MPH_SIZE = 1247;
    /**
     * Set when any CR byte appears in the header scan, even when no LF follows it.
     */
    private boolean detectedCR = false;


    /**
     * Factory form used through the DataFile type; the cast means metaIndex must be a
     * PdsDataFormat.
     */
    public DataFile getInstance(File in, MetaIndex metaIndex) throws IOException, UnknownFileFormatException {
        return new PdsProductFile(in,null, (PdsDataFormat)metaIndex);
    }
    
    public PdsProductFile(File file, PdsDataFormat metaIndex) throws IOException, UnknownFileFormatException {        
        this(file,null,metaIndex,"r");
    }

    
    public PdsProductFile(File file, String asProductType, PdsDataFormat metaIndex) throws IOException, UnknownFileFormatException {        
        this(file,asProductType,metaIndex,"r");
    }

    /**
     * Every failure path below closes the RandomAccessFile before throwing, so a rejected file
     * never leaves a handle open.
     */
    protected PdsProductFile(File file, String asProductType, PdsDataFormat metaIndex, String fileMode) throws IOException, UnknownFileFormatException {
        super(file,metaIndex);
        in = new RandomAccessFile(file,fileMode);
        // check that file is long enough
        if (in.length()<MPH_SIZE) {
            in.close();
            throw new IOException("This is not a valid PDS Product file.\nThe file is too small\n");
        }
		// read 'PRODUCT=' at beginning of file
        try {
		    // Cannot hit end of file here, because the length check above already guaranteed at
		    // least MPH_SIZE bytes.
		    byte[] magic = new byte[8];
    		in.readFully(magic);
            if (!"PRODUCT=".equals(new String(magic))) {
                // Thrown as an Error so the first catch can pass its specific message on
                // unchanged; any other Throwable gets the generic header-read message instead.
                throw new Error("This is not a valid PDS Product file.\nIt doesn't begin with the characters 'PRODUCT='\n");
            }
        }
        catch (Error e) {
			Debug.printStackTrace(e);
            in.close();
            throw new IOException(e.getMessage());
        }
        catch (Throwable e) {
			Debug.printStackTrace(e);
            in.close();
            throw new IOException("This is not a valid PDS Product file.\nAn error occured when trying to read the Main Product Header :\n"+e.getMessage());
        }
        // check that no <cr><lf> are present in MPH
        try {
            // Rewinds so the scan covers the header from byte zero, including the magic just read.
            in.seek(0);
            byte b;
    		for (int i=0; i<MPH_SIZE; i++) {
    		    b = in.readByte();
                if (b==13) {
                    detectedCR = true;
                    // The byte after each CR is consumed here to test for LF, so the scan moves
                    // one extra byte for every CR it meets.
                    b = in.readByte();
                    if (b==10) {
                        throw new Error("This is not a valid PDS Product file.\nIt may have been corrupted during an ftp transfer\nor when unpacking from a ZIP or tar archive on a PC.\nAllways transfer Synerio data in binary mode,\nand extract from archives without CR/LF translation.");
                    }
                }
    		}
        }
        catch (Error e) {
			Debug.printStackTrace(e);
            in.close();
            throw new IOException(e.getMessage());
        }
        catch (Throwable e) {
			Debug.printStackTrace(e);
            in.close();
            throw new IOException("This is not a valid PDS Product file.\nAn error occured when trying to read the Main Product Header :\n"+e.getMessage());
        }
        // read MPH        
        mphDataSet = MphRecord.getDataSet(metaIndex, this);
        try {
            // Any failure to build the MPH record is reported as an IOException after closing the
            // file.
            mph = (MphRecord)mphDataSet.newDataSetRecord(1);
        }
        catch(Throwable e) {
			Debug.printStackTrace(e);
            in.close();
            throw new IOException("This is not a valid PDS Product file.\nAn error occured when trying to read the Main Product Header :\n"+e.getMessage());
        }
        // The caller's type replaces the one in the file before the "C" rewrite below, so an
        // override ending in "C" is rewritten too.
        if (asProductType!=null) {
            mph.setProductType(asProductType);
        }
        // Keeps the first nine characters and appends "P", e.g. "ABCDEFGHIC" becomes "ABCDEFGHIP";
        // any characters after the tenth are dropped.
        if (mph.getProductType().endsWith("C")) { // change "C" product  to "P"
            mph.setProductType(mph.getProductType().substring(0,9)+"P");
        }
        // The user's issue version is applied before the format lookup below, which uses
        // mph.getVersionString().
        if (metaIndex.getDocumentOpeningPolicy().equals(DocumentOpeningPolicy.OVERRIDE_VALUE)) {
            Object userValue = metaIndex.getDocumentOpeningPolicy().getUserValue();
            mph.setIssueVersion((IssueVersion)userValue);
        }
        // retrieve meta index for the specified product
        meta = metaIndex.getDataFileFormat(mph.getProductType(),mph.getVersionString());
        // parse all data set descriptors
        int expDsd = meta.entryCount(); // expected count
        // Without an SPH size from the MPH, the number of read attempts is limited to the format's
        // entry count.
        int maxDsd = expDsd; // maximum
        // With no SPH size, the reader skips the SPH format's minimum length. Otherwise the SPH
        // area is treated as whole descriptors plus a leading remainder: with sphSize 1050 and
        // dsdSize 100, maxDsd is 10 and 50 bytes are skipped from the current position.
        if (mph.sphSize==0) {
            in.seek(in.getFilePointer()+meta.getDataSetRecordFormat(meta.getDataSetEntry("SPH")).getMinimumLength());
        }
        else {
            int dsdSize = mph.dsdSize;
            if (dsdSize<=0) dsdSize=0x118; // default should be 0x118
            maxDsd = mph.sphSize / dsdSize;
            in.seek(in.getFilePointer()+mph.sphSize%dsdSize);
        }
        // The MPH may report more descriptors than the format lists; that count is only accepted
        // as far as whole descriptors fit in the rest of the file.
        if (mph.dsdCount>expDsd) {
            // the descriptors reported in the MPH must fit in the remainder of the file
            long fileDsdSize = mph.dsdSize>0 ? mph.dsdSize : 0x118;
            long fileDsdCount = (in.length()-in.getFilePointer())/fileDsdSize;
            // Capped at Integer.MAX_VALUE/2 because the descriptor array below is sized expDsd*2.
            // Example: MPH count 50, expDsd 10, 3000 bytes left with size 100 gives fileDsdCount
            // 30, so expDsd becomes 30 and the array holds 60.
            long reportedDsd = Math.min((long)mph.dsdCount, Math.min(fileDsdCount, (long)(Integer.MAX_VALUE/2)));
            if (reportedDsd>expDsd) {
                expDsd = (int)reportedDsd;
            }
        }
        dsdCount=0; // number of valid dsd (ie not blank)
        blankDsdCount=0;
        int mdsCount=0;
        int adsCount=0;
        int aAdsCount=0;
        int gAdsCount=0;
        int dsCount=0;
        boolean mayBeMoreDsds = true;
        // Twice the expected size leaves room for blank slots and for extra descriptors read by
        // the second loop.
        Dsd[] newDsd = new Dsd[expDsd*2]; // list of all descriptors
        int allDsdCount = 0; // number of all descriptors (valid or not)
        long lastOffset = 0; // offset of start of first data set record
        // Stops after maxDsd read attempts or once expDsd valid descriptors are stored, whichever
        // comes first.
        for (int i=0; i<maxDsd && dsdCount<expDsd; i++) {
            try {
                lastOffset = in.getFilePointer();
                Dsd dsd = new Dsd(this);
                dsd.readExternal(in);
                // Runs before classification, so a descriptor that patchDsd detaches ends up in
                // otherDsd; dsCount is the count of MDS or ADS descriptors read before this one.
                patchDsd(dsd,dsCount);
                newDsd[allDsdCount++]=dsd;
                dsdCount++;
                if (dsd.isMds|dsd.isAds) {
                    dsCount++; // number of MDS or ADS descriptors read so far
                }
                if (dsd.isAttached) {
                    if (dsd.isMds) {
                        mdsCount++;
                    }
                    else if (dsd.isAds) {
                        adsCount++;
                        if (dsd.isGAds) {
                            gAdsCount++;
                        }
                        else {
                            aAdsCount++;
                        }
                    }
                }
            }
            catch (Dsd.BlankException e) {
                // A null slot is kept only while enough room remains for the valid descriptors
                // still expected. With expDsd 3 and length 6, blanks take slots only while
                // allDsdCount is below 6-(3-dsdCount).
                if (allDsdCount<newDsd.length-(expDsd-dsdCount)) allDsdCount++;
                blankDsdCount++;
            }
            // check for PDS consistance error
            catch (IllegalArgumentException e) {
                // An invalid descriptor before any valid one is skipped and reading goes on; after
                // at least one valid descriptor it ends reading and also skips the loop below.
                if (dsdCount!=0) {
                    mayBeMoreDsds = false;
                    break;
                }
            }
            catch (EOFException e) {
                mayBeMoreDsds = false;
                break;
            }
        }
        // Runs until an EOFException or IllegalArgumentException ends it. Descriptors read once
        // the array is full still advance the file but are neither stored nor counted, and no name
        // patching happens here.
        while (mayBeMoreDsds) { // read any descriptors beyond the expected count
            try {
                lastOffset = in.getFilePointer();
                Dsd dsd = new Dsd(this);
                dsd.readExternal(in);
                if (allDsdCount<newDsd.length) {
                    newDsd[allDsdCount++]=dsd;
                    dsdCount++;
                    if (dsd.isMds|dsd.isAds) {
                        dsCount++;
                    }
                    if (dsd.isAttached) {
                        if (dsd.isMds) {
                            mdsCount++;
                        }
                        else if (dsd.isAds) {
                            adsCount++;
                            if (dsd.isGAds) {
                                gAdsCount++;
                            }
                            else {
                                aAdsCount++;
                            }
                        }
                    }
                }
            }
            catch (Dsd.BlankException e) {
                // Blank descriptors are counted even when no slot is left for them.
                if (allDsdCount<newDsd.length) allDsdCount++;
                blankDsdCount++;
            }
            catch (IllegalArgumentException e) {
                break; // assume invalid file then
            }
            catch (EOFException e) {
                break;
            }
        }
        // lastOffset is the position taken before the read that ended descriptor parsing.
        firstDataSetOffset = lastOffset;
        adsDsd = new Dsd[adsCount];
        mdsDsd = new Dsd[mdsCount];
        aAdsDsd = new Dsd[aAdsCount];
        gAdsDsd = new Dsd[gAdsCount];
        // Matches the final else branch below: valid descriptors minus attached MDS and ADS.
        otherDsd = new Dsd[dsdCount-(mdsCount+adsCount)];
        allDsd = new Dsd[allDsdCount];
        int m=0,a=0,ga=0,aa=0,o=0;
        for (int i=0; i<allDsdCount; i++) {
            Dsd dsd = newDsd[i];
            allDsd[i] = dsd;
            // Null slots from blank descriptors stay in allDsd but are left out of every typed
            // array.
            if (dsd != null) {
                if (dsd.isMds & dsd.isAttached) {
                    mdsDsd[m++]=dsd;
                }
                else if (dsd.isAds & dsd.isAttached) {
                    adsDsd[a++]=dsd;
                    if (dsd.isGAds) {
                        gAdsDsd[ga++]=dsd;
                    }
                    else {
                        aAdsDsd[aa++]=dsd;
                    }
                }
                else {
                    otherDsd[o++]=dsd;
                }
            }
        }
    }

    /**
     * Releases the file through the superclass, then drops the header records, their data sets and
     * the ADS, MDS and other descriptor arrays.
     */
    public void close() throws IOException {
        super.close();
        mph = null;
        sph = null;
        mphDataSet = null;
        sphDataSet = null;
        adsDsd = null;
        mdsDsd = null;
        otherDsd = null;
    }
    
    /**
     * Substitutes a Dsd name when it is not found in the product format.
     */
    public void patchDsd(Dsd dsd, int index) {
        // Every error is logged and swallowed, so a patch failure leaves the descriptor as read.
        try {
            // Only attached descriptors whose name is missing from the product format get renamed;
            // a lookup that throws NoSuchElementException counts as missing.
            if (!dsd.isAttached) return;
            DataFileFormatEntry dse = null;
            try {
                dse = meta.getDataSetEntry(dsd.name);
            }
            catch (NoSuchElementException e){}
            if (dse!=null) return;
            
            // The data set position is shifted by two entries to get past the SPH entry. Past the
            // format's last entry the descriptor is renamed and detached; otherwise it takes the
            // type name of the format entry at that position.
            index += 2; //(skip SPH)
            if (index>=meta.entryCount()) {
                Debug.println(dsd.name);
                dsd.patchName("UNKNOWN DATA SET");
                dsd.isAttached=false;
                Debug.println("->"+dsd.name);
                return;
            }
            dse = meta.getDataSetEntry(index);
            if (dse==null) return;
            Debug.println(dsd.name);
            dsd.patchName(dse.getDataSetTypeName());
            Debug.println("->"+dsd.name);
        }
        catch(Throwable e) {
            Debug.printStackTrace(e);
        }
        
    }

    /**
     * Returns null both when no attached ADS has this name and when building its data set throws.
     */
    public DataSet getAds(String name) {
        Dsd dsd = Dsd.find(adsDsd,name);
        if (dsd==null) return null;
        try {
            return dsd.getDataSet();
        }
        catch (Exception e) {}
        return null;
    }
    
    /**
     * Searches attached MDS first, then attached ADS; descriptors in otherDsd are never found by
     * any getDsd overload.
     */
    public Dsd getDsd(DataSet ds) {
        Dsd dsd = Dsd.find(mdsDsd,ds);
        if (dsd==null) {
            return Dsd.find(adsDsd,ds);
        }
        else return dsd;
    }

    public Dsd getDsd(String name) {
        Dsd dsd = Dsd.find(mdsDsd,name);
        if (dsd==null) {
            return Dsd.find(adsDsd,name);
        }
        else return dsd;
    }
    
    public Dsd getDsd(DataSetLocation location) {
        Dsd dsd = Dsd.find(mdsDsd,location);
        if (dsd==null) {
            return Dsd.find(adsDsd,location);
        }
        else return dsd;
    }
    
    /**
     * Returns null both when no attached MDS has this name and when building its data set throws.
     */
    public DataSet getMds(String name) {
        Dsd dsd = Dsd.find(mdsDsd,name);
        if (dsd==null) return null;
        try {
            return dsd.getDataSet();
        }
        catch (Exception e) {}
        return null;
    }
    
    public boolean canExportChild() {
        // Only product types starting with "SCI_NL__1" allow child export.
        if (mph.getProductType().startsWith("SCI_NL__1")) return true;
        else return false;
    }

    /**
     * Clones each stored descriptor so callers can change the copies, while blank slots stay null
     * at the same positions.
     */
    public Dsd[] copyAllDsd() {
        int count = allDsd.length;
        Dsd[] copyDsd = new Dsd[count];
        for (int i=0; i<count; i++) {
            Dsd dsd = allDsd[i];
            if (dsd!=null) {
                copyDsd[i] = (Dsd)dsd.clone();
            }
        }
        return copyDsd;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer(1000);
        sb.append(mph.getProductType()+" : \n");
        sb.append(mph.toString());
        // Printing triggers the lazy SPH load; if loading fails, the SPH part is left out.
        if (sph==null) getSph();
        if (sph!=null) sb.append(sph.toString());
        sb.append("\nAds\n---\n");
        // Lists only ADS and MDS descriptors; otherDsd is not printed.
        for (int i=0; i<adsDsd.length; i++) {
            sb.append(adsDsd[i].toString());
        }
        sb.append("\n\nMds\n---\n");
        for (int i=0; i<mdsDsd.length; i++) {
            sb.append(mdsDsd[i].toString());
        }
        return sb.toString();
    }
    
    public boolean detectedCR() {
        return detectedCR;
    }
    
    public DataSet getMphDataSet() {
        return mphDataSet;
    }

    /**
     * Passes the lookup straight to the product format chosen in the constructor.
     */
    public DataSetRecordFormat getDataSetRecordFormat(String dataSetName) throws IOException, NoSuchElementException {
        return meta.getDataSetRecordFormat(dataSetName);
    }

    /**
     * Resolved once and then reused by every instance.
     */
    static Class sphRecordClass;
    
    public DataSet getSphDataSet() {
        // Built once and cached. On failure the error is logged and null is returned, so a later
        // call tries again.
        if (sphDataSet==null) {
            try {
                DataFileFormatEntry sphFormatEntry = meta.getDataSetEntry("SPH");
                // setup specific class for SPH
                meta.setDefaultClass(sphFormatEntry,sphRecordClass==null?(sphRecordClass=classForName("pds.io.SphRecord")):sphRecordClass);
                DataSetRecordFormat sphFormat = meta.getDataSetRecordFormat(sphFormatEntry);
                // The SPH data set is located from the MPH record length and the SPH format's
                // minimum length.
                sphDataSet = new AsciiDataSet(sphFormatEntry,new DataSetLocation(this,mph.getRecordLength(),1,sphFormat.getMinimumLength()));
            }
            catch (Exception e) {
                Debug.println("Error loading sph description: "+e);
            }
        }
        return sphDataSet;
    }

    public final MphRecord getMph() {
        return mph;
    }

    /**
     * Returns null when the SPH data set or its record cannot be built, including when
     * getSphDataSet returned null; the next call retries.
     */
    public SphRecord getSph() {
        if (sph==null) {
            try {
                getSphDataSet();
                sph = (SphRecord)sphDataSet.newDataSetRecord(1);
            }
            catch (Exception e) {
                Debug.println("Error reading sph : "+e);
            }
        }
        return sph;
    }

    public byte[] readSphAndDsds() throws IOException {
        // Example: with firstDataSetOffset 5000 the buffer holds 3753 bytes. An offset below
        // MPH_SIZE gives a negative length and the array allocation throws.
        int dataLen = (int)(firstDataSetOffset-MPH_SIZE);
        Debug.println("SPHLEN:"+dataLen);
        byte[] data = new byte[dataLen];
        in.seek(MPH_SIZE);
        in.readFully(data);
        return data;
    }

    public boolean isAuxiliaryFile() {
        // Tests the suffix "AX", while generateChildProductName tests "_AX".
        return mph.getProductType().endsWith("AX");
    }
    
    public static String generateChildProductName(MphRecord mph, Utc startTime, Utc stopTime) throws IOException {
        String productType = mph.getProductType();
        StringBuffer buf = new StringBuffer();
        // For auxiliary types the name uses the current local clock for both stamps and ignores
        // startTime and stopTime. It ends with a fixed end stamp and a trailing space.
        if (productType.endsWith("_AX")) { //auxiliary file
            buf.append(productType); //SSS__AX
            // A single space in proc_stage is shown as "X"; the same rule applies to phase below.
            String v = ((StringValue)mph.getFieldValue("proc_stage")).stringValue();
            if (" ".equals(v)) v = "X";
            buf.append(v); // T
            // Copies the characters at positions 11 to 13 of the MPH product name, so the name
            // must be at least 14 characters long.
            buf.append(mph.getProductName().substring(11,14)); // CI
            Calendar dt = Calendar.getInstance();
            buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.YEAR),10,4)); //Date
            buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.MONTH)+1,10,2));
            buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.DAY_OF_MONTH),10,2));
            buf.append('_');
            buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.HOUR_OF_DAY),10,2)); //Time
            buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.MINUTE),10,2));
            buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.SECOND),10,2));
            buf.append('_');
            buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.YEAR),10,4)); //Date
            buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.MONTH)+1,10,2));
            buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.DAY_OF_MONTH),10,2));
            buf.append('_');
            buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.HOUR_OF_DAY),10,2)); //Time
            buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.MINUTE),10,2));
            buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.SECOND),10,2));
            buf.append('_');
            buf.append("20781231_235959");
            buf.append(" ");
            return buf.toString();
        }
        else { //station file
            int duration = 0;
            buf.append(productType); //SSS SSS C
            // The character at position 9 of the product type becomes "C".
            buf.replace(9,10,"C");
            String v = ((StringValue)mph.getFieldValue("proc_stage")).stringValue();
            if (" ".equals(v)) v = "X";
            buf.append(v); // T
            buf.append(mph.getProductName().substring(11,14)); // CI
            // Without a start time a literal placeholder stands in for the date and the duration
            // stays 0.
            if (startTime==null) {
                buf.append("YYYYMMDD_hhmmss");
            }
            else {
                Calendar dt = Calendar.getInstance();
                startTime.getCalendarDate(dt);
                buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.YEAR),10,4)); //Date
                buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.MONTH)+1,10,2));
                buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.DAY_OF_MONTH),10,2));
                buf.append('_');
                buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.HOUR_OF_DAY),10,2)); //Time
                buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.MINUTE),10,2));
                buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.SECOND),10,2));
                // get the duration
                if (stopTime!=null) {
                    // Utc values are differences in days, so seconds are days times 86400,
                    // truncated. Example: a difference of 0.5 gives 43200, written into an 8-wide
                    // decimal field.
                    duration = (int)((stopTime.doubleValue()-startTime.doubleValue())*86400.);
                }
            }
            buf.append('_');
            buf.append(AsciiNumber.toUnsignedString(duration,10,8)); //duration
            v = ((StringValue)mph.getFieldValue("phase")).stringValue();
            if (" ".equals(v)) v = "X";
            buf.append(v); // Phase
            try {
                // A missing or non-numeric cycle, or any formatting error, writes "XXX"; the orbit
                // fields below use "XXXXX" in the same way.
                int cycle = ((Number)mph.getFieldValue("cycle")).intValue();
                buf.append(AsciiNumber.toUnsignedString(cycle,10,3)); // Cycle
            }
            catch (Throwable e) {
                buf.append("XXX");
            }
            buf.append('_');
            try {
                int rel_orbit = ((Number)mph.getFieldValue("rel_orbit")).intValue();
                buf.append(AsciiNumber.toUnsignedString(rel_orbit,10,5)); // rel_orbit
            }
            catch (Throwable e) {
                buf.append("XXXXX");
            }
            buf.append('_');
            try {
                int abs_orbit = ((Number)mph.getFieldValue("abs_orbit")).intValue();
                buf.append(AsciiNumber.toUnsignedString(abs_orbit,10,5)); // abs_orbit
            }
            catch (Throwable e) {
                buf.append("XXXXX");
            }
            buf.append('_');
            // Copies the characters at positions 55 to 61 of the MPH product name, so the name
            // must be at least 62 characters long.
            buf.append(mph.getProductName().substring(55,62)); // time stamp
            return buf.toString();
        }
    }
    
    //********************* HTML SUPPORT ********************************************************************
    protected void dataSetHtmlHead(HtmlPage page) {
        // Writes a header table holding a title image, a rule and the MPH file name as a small
        // coloured heading; the endTag counts close the nested tags opened before them.
        page.begin("Data Set Record",null,"#FFFFFF");
        page.beginTable(null,null,0,null,null,2,1,false);
        page.beginTableRow();
        page.addTableCell(HtmlPage.img("html/synerio/images/esa_synerio_title.gif",157,31,0));
        page.endTag();
        page.beginTableRow();
        page.beginTableCell();
        page.addRule();
        page.endTag(2);
        page.beginTableRow();
        page.beginTableCell();
        page.beginHeading(5);
        page.beginFontColor(0x77);
        page.add(mph.fileName);
        page.endTag(2);
        page.endTag(2);
        page.endTag();
    }

    public String getFileTitle() {
        return mph.fileName;
    }
    
    public void dsdToHtml(HtmlPage page) throws InterruptedException {
        page.addHeading("Data Set Descriptors",2);
        if (blankDsdCount>0) {
            page.addHeading("Blank Descriptors : "+blankDsdCount,4);
        }
        // Valid plus blank descriptors should equal the MPH count; a mismatch is shown in red
        // together with both numbers.
        int t = dsdCount+blankDsdCount;
        if (t!=mph.dsdCount) {
            page.beginFontColor(0xFF0000);
            page.addHeading("Total Descriptors : "+t,4);
            page.addHeading("WARNING ! inconsistent with value reported in MPH : "+mph.dsdCount,4);
            page.endTag();
        }
        else {
            page.addHeading("Total Descriptors : "+t,4);
        }
        page.addHeading("Annotated Data Sets",3);
        for (int i=0; i<adsDsd.length; i++) {
            adsDsd[i].toHtml(page);
        }
        if (adsDsd.length==0) {
            page.addHeading("None",4);
        }
        page.addHeading("Measurement Data Sets",3);
        for (int i=0; i<mdsDsd.length; i++) {
            mdsDsd[i].toHtml(page);
        }
        if (mdsDsd.length==0) {
            page.addHeading("None",4);
        }
        // The "Other" section is written only when such descriptors exist, while ADS and MDS
        // always get a section, with "None" when empty.
        if (otherDsd.length>0) {
            page.addHeading("Other Data Sets (un-available)",3);
            for (int i=0; i<otherDsd.length; i++) {
                otherDsd[i].toHtml(page);
            }
        }
    }
    //---------------------------------------------
    // Primitive Types support
    //---------------------------------------------
    public synchronized int readInt(long fileOffset) throws IOException {
        in.seek(fileOffset);
        return in.readInt();
    }

    public synchronized short readShort(long fileOffset) throws IOException {
        in.seek(fileOffset);
        return in.readShort();
    }

    //---------------------------------------------
    // Class with writable access to data set
    //---------------------------------------------
    public static class Writable extends PdsProductFile {
        /**
         * Same parsing as the read-only constructors, but the file is opened in "rw" mode.
         */
        public Writable(File file, PdsDataFormat metaIndex) throws IOException, UnknownFileFormatException {
            super(file,null,metaIndex,"rw");
        }

        public Writable(File file, String asProductType, PdsDataFormat metaIndex) throws IOException, UnknownFileFormatException {
            super(file,asProductType,metaIndex,"rw");
        }
    }


    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError so it can be called in
     * a field initialiser expression.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }


}
