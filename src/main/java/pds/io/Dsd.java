package pds.io;

import synerio.types.AsciiIntegerAd;
import synerio.types.AsciiIntegerAl;
import synerio.types.AsciiIntegerAul;

import java.io.DataInput;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.types.AsciiString;
import sama.lang.ByteRepresentation;
import sama.util.HtmlPage;

/**
 * An Synerio DSD Record
 */
public class Dsd
        implements ByteRepresentation.Mutable, Cloneable {

    private static final boolean DEBUG = false;
    /**
     * The fixed length in bytes of a DSD record
     */
    public static int length = 280;
    /**
     * The DSD name
     */
    public String name;
    private Dsd unpatchedDsd = null;
    private DataSet dataSet = null;
    public boolean isAds, isMds, isGAds, isAttached;
    public long offset, totalSize;
    public int dsrCount,  dsrSize;
    private char type;
    private String fileName;
    private PdsProductFile product;

    /**
     * Copy constructor used to save copies
     * of an unpatched DSD
     *
     * @param clone the DSD to copy
     */
    private Dsd(Dsd clone) {

        this.product = clone.product;
        this.name = clone.name;
        this.type = clone.type;
        this.fileName = clone.fileName;
        this.offset = clone.offset;
        this.totalSize = clone.totalSize;
        this.dsrCount = clone.dsrCount;
        this.dsrSize = clone.dsrSize;
        this.isAds = clone.isAds;
        this.isMds = clone.isMds;
        this.isGAds = clone.isGAds;
        this.isAttached = clone.isAttached;
    }

    /**
     * DSD constructor
     * <p>
     * Creates an empty DSD for the given product
     *
     * @param product the data file holding this DSD
     */
    public Dsd(PdsProductFile product) {
        // The type is left unset here, so the DSD renders as an unknown type until one of the
        // setTypeX methods is called.
        this.product = product;
        name = "";
        fileName = "";
        offset = 0;
        totalSize = 0;
        dsrCount = 0;
        dsrSize = 0;
        isAds = false;
        isMds = false;
        isAttached = false;
    }

    /**
     * DSD constructor
     * <p>
     * Create a new DSD object read from the file input
     *
     * @param product the data file holding this DSD
     * @param in the data file input
     *
     * @throws java.io.IOException
     * @throws ClassNotFoundException
     */
    public Dsd(PdsProductFile product, DataInput in)
            throws IOException, ClassNotFoundException {
        // Reading may throw BlankException when the record is all spaces and line ends.
        this.product = product;
        readExternal(in);
    }

    /**
     * Create a new DSD object from a byte array
     * @param product the data file holding this DSD
     * @param rawData the bytes to get it from
     * @throws ClassNotFoundException
     */
    public Dsd(PdsProductFile product, byte[] rawData)
            throws ClassNotFoundException {
        this.product = product;
        setValueFromBytes(rawData);
    }

    /** Find a DSD that matches the DataSet name
     * @param dsds the DSDs
     * @param name the name of the data set
     * @return the DSD or null if none found
     */
    protected static Dsd find(Dsd[] dsds, String name) {
        // Compares by name with name.equals, so a null name throws NullPointerException; a null
        // array element does too.
        for (int i = 0; i < dsds.length; i++) {
            if (name.equals(dsds[i].name)) {
                return dsds[i];
            }
        }
        return null;
    }

    /** Find a DSD that matches the DataSet.
     * @param dsds the DSDs
     * @param ds the data set
     * @return the DSD or null if none found
     */
    protected static Dsd find(Dsd[] dsds, DataSet ds) {
        return find(dsds, ds.getLocation());
    }

    /** Find a DSD that matches the DataSetLocation.
     * @param dsds the DSDs
     * @param location the location in the data file
     * @return the DSD or null if none found
     */
    protected static Dsd find(Dsd[] dsds, DataSetLocation location) {
        // Matches on file offset only and returns the first hit. DSDs set missing or not used have
        // offset 0, so a location at offset 0 can match them.
        long offset = location.getFileOffset();
        for (int i = 0; i < dsds.length; i++) {
            if (offset == dsds[i].offset) {
                return dsds[i];
            }
        }
        return null;
    }

    /**
     * Write a blank DSD to the RAF
     */
    public static void writeBlankDsd(RandomAccessFile outFile)
            throws IOException {
        // 279 spaces plus a newline make the 280-byte length, and setValueFromBytes reads such a
        // record as a blank.
        for (int i = 0; i < 279; i++) {
            outFile.writeByte(32);
        }
        outFile.writeByte('\n');
    }

    /**
     * @return the minimum record length of this data set's record format
     */
    public int getDataSetRecordFormatLength()
            throws IOException, NoSuchElementException {

        // throw exception if not found
        DataSetRecordFormat meta =
                product.getDataSetRecordFormat(name);
        // Fails with NoSuchElementException when the product has no record format for this name,
        // rather than returning a length.
        if (meta == null) {
            throw new NoSuchElementException("Error locating record format : \n" +
                    name);
        }

        return meta.getMinimumLength();
    }

    /**
     * throw exception if not found
     */
    public boolean isVariableLengthFormat()
            throws IOException, NoSuchElementException {

        DataSetRecordFormat meta =
                product.getDataSetRecordFormat(name);
        if (meta == null) {
            throw new NoSuchElementException("Error locating record format : \n" +
                    name);
        }
        return meta.isVariableLength();
    }

    /**
     * Allows testing of a record length in the DSD
     *
     * @return boolean true if variable record length for that data set
     */
    public boolean isVariableLength() {
        // A record size of -1 is the marker for variable-length records; setVariableLength sets it
        // and toHtml prints it as "Variable".
        return dsrSize == -1;
    }

    /**
     * Check that DSD belongs to the Data Set passed in
     *
     * @param ds
     *
     * @return true if this DSD is for the Data Set passed in
     */
    public boolean isDsdOf(DataSet ds) {
        return offset == ds.getLocation().getFileOffset();
    }

    /**
     * Check that DSD belongs to the Data Set Location passed in
     *
     * @param location
     *
     * @return true if the location of this DSD matches the one passed in
     */
    public boolean isDsdOf(DataSetLocation location) {
        return offset == location.getFileOffset();
    }

    /**
     * Create/modify Global ADS dsd
     */
    public void setTypeGAds() {
        // A global ADS is also an ADS, so both flags are set; this keeps isAds true for 'G' just
        // as the byte parser does.
        isAds = true;
        isGAds = true;
        isMds = false;
        type = 'G';
    }

    /**
     * Create/modify ADS dsd
     */
    public void setTypeAds() {
        isAds = true;
        isMds = false;
        isGAds = false;
        type = 'A';
    }

    public void setFileName(String input) {
        fileName = input;
    }

    /**
     * Change the type to make it an Mds dsd.
     */
    public void setTypeMds() {
        isMds = true;
        isAds = false;
        isGAds = false;
        type = 'M';
    }

    /**
     * Zeroes the location and size and records the state only through the filename text; the type
     * and its flags are left unchanged.
     */
    public void setMissing() {
        totalSize = 0;
        dsrCount = 0;
        offset = 0;
        dsrSize = 0;
        fileName = "MISSING";
        isAttached = false;
    }

    /**
     * Same as setMissing apart from the filename text.
     */
    public void setNotUsed() {
        totalSize = 0;
        dsrCount = 0;
        offset = 0;
        dsrSize = 0;
        fileName = "NOT USED";
        isAttached = false;
    }

    public void setVariableLength() {
        dsrSize = -1;
    }

    /**
     * Get DataSet Location from this Dsd
     *
     * @return a DataSet Location
     */
    public DataSetLocation getLocation() {
        return new DataSetLocation(product, offset, dsrCount, dsrSize);
    }

    /**
     * Get DataSet from this Dsd
     *
     * @return a DataSet
     */
    public DataSet getDataSet()
            throws IOException {
        // The data set is built once and cached; changing offset, dsrCount or dsrSize afterwards
        // does not alter the cached instance.
        if (dataSet != null) {
            return dataSet;
        } else {

            return dataSet = DataSet.getInstance(name, getLocation());
        }
    }

    /**
     * Get the type of the DataSet without instantiating
     * the dataset.
     *
     * @return the <code>Class</code> readout from the product's file format
     */
    public Class getDataSetClass() {
        // Uses the cached data set's class if one exists, otherwise the class the file format
        // gives for this name, so no data set is created.
        if (dataSet != null) {
            return dataSet.getClass();
        }
        DataFileFormatEntry entry =
                (DataFileFormatEntry) product.getFileFormat().getEntry(name);
        return product.getFileFormat().getClass(entry);
    }

    public PdsProductFile getProduct() {
        return this.product;
    }

    public DataSetRecordFormat getDataSetRecordFormat()
            throws IOException {
        return product.getDataSetRecordFormat(name);
    }

    /**
     * Shallow copy: the clone shares the unpatched snapshot and any cached data set. Since the
     * class implements Cloneable, the null branch is not reached.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    /**
     * Keeps a copy of this Dsd as it was before
     * the first patch.
     */
    public void patch() {
        // Only the first call takes a snapshot, so later patches still compare against the values
        // as originally read.
        if (unpatchedDsd == null) {
            unpatchedDsd = new Dsd(this);
        }
    }

    /**
     * Patches the data set name, keeping a copy
     * of the unpatched Dsd.
     */
    public void patchName(String newName) {
        patch();
        name = newName;
    }

    /**
     * @return true is this is a patched DSD
     */
    public final boolean isPatched() {
        return unpatchedDsd != null;
    }

    /**
     * @return the unpatched DSD or null
     */
    public Dsd getUnpatchedDsd() {
        return unpatchedDsd;
    }

    /**
     * For debug
     */
    public String toString() {
        // For each field the original value and " patched to " are shown only when a snapshot
        // exists and that field differs from it.
        boolean patched = unpatchedDsd != null;
        return "DS_NAME=\"" +
                (patched && (!unpatchedDsd.name.equals(this.name)) ?
                unpatchedDsd.name + "\"\n patched to :" : "") +
                this.name + "\"\n" + "DS_TYPE=" + this.type + "\n" + "FILENAME=\"" +
                this.fileName + "\"\n" +
                "DS_OFFSET=" + (patched && unpatchedDsd.offset != offset ? AsciiIntegerAd.toString(unpatchedDsd.offset) + " patched to " : "") +
                AsciiIntegerAd.toString(this.offset) + "<bytes>\n" +
                "DS_SIZE=" + (patched && unpatchedDsd.totalSize != totalSize ? AsciiIntegerAd.toString(unpatchedDsd.totalSize) + " patched to " : "") +
                AsciiIntegerAd.toString(this.totalSize) + "<bytes>\n" +
                "NUM_DSR=" + (patched && unpatchedDsd.dsrCount != dsrCount ? AsciiIntegerAul.toString(unpatchedDsd.dsrCount) + " patched to " : "") +
                AsciiIntegerAul.toString(this.dsrCount) + "\n" +
                "DSR_SIZE=" + (patched && unpatchedDsd.dsrSize != dsrSize ? AsciiIntegerAl.toString(unpatchedDsd.dsrSize) + " patched to " : "") +
                AsciiIntegerAl.toString(this.dsrSize) +
                "<bytes>\n" +
                "\n";
    }

    /**
     * Writes this Dsd as an HTML table
     */
    void toHtml(HtmlPage page) {
        boolean patched = unpatchedDsd != null;
        page.beginTable(null, null, 1, null, "100%", 0, 2, false);
        page.beginTableRow();
        page.beginTableCell(null, null, null, null, 2, 1, null, false);
        page.beginBoldText();
        if (patched && !unpatchedDsd.name.equals(this.name)) {
            page.beginFontColor(16711680);
            page.add("Unrecognised Data Set Name :");
            page.addBreak();
            page.add("<tt>\"");
            page.add(unpatchedDsd.name);
            page.add("\"</tt>");
            page.addBreak();
            page.add("Patched to :");
            page.addBreak();
            page.endTag();
        }
        page.add(this.name);
        page.endTag(3);
        if (isAds || isMds) {
            page.beginTableRow();
            page.beginTableCell(null, null, null, "45%", 0, 0, null, false);
            page.beginBoldText();
            page.add("Record count");
            page.endTag(2);
            page.beginTableCell(null, null, null, null, 0, 0, null, true);
            if (patched && unpatchedDsd.dsrCount != this.dsrCount) {
                page.beginFontColor(16711680);
                page.add(Integer.toString(unpatchedDsd.dsrCount));
                page.add(" patched to :");
                page.endTag();
            }
            page.add(Integer.toString(this.dsrCount));
            page.endTag(2);

            page.beginTableRow();
            page.beginTableCell(null, null, null, "45%", 0, 0, null, false);
            page.beginBoldText();
            page.add("Record size");
            page.endTag(2);
            page.beginTableCell(null, null, null, null, 0, 0, null, true);
            if (patched && unpatchedDsd.dsrSize != this.dsrSize) {
                page.beginFontColor(16711680);
                if (unpatchedDsd.dsrSize == -1) {
                    page.add("Variable");
                } else {
                    page.add(Integer.toString(unpatchedDsd.dsrSize));
                }
                page.add(" patched to :");
                page.endTag();
            }
            if (this.dsrSize == -1) {
                page.add("Variable");
            } else {
                page.add(Integer.toString(this.dsrSize));
                page.add(" (bytes)");
            }
            page.endTag(2);

            page.beginTableRow();
            page.beginTableCell(null, null, null, "45%", 0, 0, null, false);
            page.beginBoldText();
            page.add("Total size");
            page.endTag(2);
            page.beginTableCell(null, null, null, null, 0, 0, null, true);
            if (patched && unpatchedDsd.totalSize != this.totalSize) {
                page.beginFontColor(16711680);
                page.add(Long.toString(unpatchedDsd.totalSize));
                page.add(" patched to :");
                page.endTag();
            }
            page.add(Long.toString(this.totalSize));
            page.add(" (bytes)");
            // Skipped for variable-length records, where dsrSize is -1 and the product would be
            // meaningless.
            if (!isVariableLength()) {
                // The cast to long keeps dsrCount * dsrSize from overflowing int. For example,
                // 100000 records of 50000 bytes is 5,000,000,000. A nonzero remainder, such as
                // totalSize 1010 against 10 records of 100 bytes giving 10, is flagged.
                long v = totalSize - (long) dsrCount * dsrSize;
                if (v != 0) {
                    page.addBreak();
                    page.beginFontColor(16711680);
                    page.add("WARNING ! TotalSize - DsrCount*DsrSize = ");
                    page.add(Long.toString(v));
                    page.add(" (bytes)");
                    page.endTag();
                }
            }
            page.endTag(2);

            page.beginTableRow();
            page.beginTableCell(null, null, null, "45%", 0, 0, null, false);
            page.beginBoldText();
            page.add("Data offset");
            page.endTag(2);
            page.beginTableCell(null, null, null, null, 0, 0, null, true);
            if (patched && unpatchedDsd.offset != this.offset) {
                page.beginFontColor(16711680);
                page.add(Long.toString(unpatchedDsd.offset));
                page.add(" patched to :");
                page.endTag();
            }
            page.add(Long.toString(this.offset));
            page.add(" (bytes)");
            page.endTag(2);

            // Skipped for an empty data set, where offset + totalSize - 1 would point before the
            // offset. Example: offset 1000 and size 500 end at 1499.
            if (totalSize > 0) {
                page.beginTableRow();
                page.beginTableCell(null, null, null, "45%", 0, 0, null, false);
                page.beginBoldText();
                page.add("Data end (inclusive)");
                page.endTag(2);
                page.beginTableCell(null, null, null, null, 0, 0, null, true);
                if (patched &&
                        (unpatchedDsd.offset != this.offset |
                        unpatchedDsd.totalSize != this.totalSize)) {
                    page.beginFontColor(16711680);
                    page.add(Long.toString(unpatchedDsd.offset + unpatchedDsd.totalSize - 1));
                    page.add(" patched to :");
                    page.endTag();
                }
                page.add(Long.toString(this.offset + this.totalSize - 1));
                page.add(" (bytes)");
                page.endTag(2);
            }
        } else {
            // Reached when neither isAds nor isMds is set. Type 'R' adds no type row; any
            // unrecognised type, including the unset char left by the empty-DSD constructor, is
            // shown as unknown.
            switch (type) {
                case 'G':
                    page.beginTableRow();
                    page.beginTableCell(null, null, null, "45%", 0, 0, null, false);
                    page.beginBoldText();
                    page.add("Data Set Type");
                    page.endTag(2);
                    page.beginTableCell(null, null, null, null, 0, 0, null, true);
                    page.add("Global ADS Data Set");
                    page.endTag(2);
                    break;
                case 'A':
                    page.beginTableRow();
                    page.beginTableCell(null, null, null, "45%", 0, 0, null, false);
                    page.beginBoldText();
                    page.add("Data Set Type");
                    page.endTag(2);
                    page.beginTableCell(null, null, null, null, 0, 0, null, true);
                    page.add("Annotation Data Set");
                    page.endTag(2);
                    break;
                case 'M':
                    page.beginTableRow();
                    page.beginTableCell(null, null, null, "45%", 0, 0, null, false);
                    page.beginBoldText();
                    page.add("Data Set Type");
                    page.endTag(2);
                    page.beginTableCell(null, null, null, null, 0, 0, null, true);
                    page.add("Measurement Data Set");
                    page.endTag(2);
                    break;
                case 'R':
                    break;
                default:
                    page.beginTableRow();
                    page.beginTableCell(null, null, null, "45%", 0, 0, null, false);
                    page.beginBoldText();
                    page.add("Data Set Type");
                    page.endTag(2);
                    page.beginTableCell(null, null, null, null, 0, 0, null, true);
                    page.add("Unknown Data Set Type");
                    page.endTag(2);
            }
        }
        // The parser trims the filename, so an all-space filename field leaves this row out.
        if (!fileName.equals("")) {
            page.beginTableRow();
            page.beginTableCell(null, null, null, "45%", 0, 0, null, false);
            page.beginBoldText();
            page.add("External Product Reference");
            page.endTag(2);
            page.beginTableCell(null, null, null, null, 0, 0, null, true);
            page.add(fileName);
            page.endTag(2);
        }
        page.endTag();
        page.addBreak();
        page.flush();
    }

    // =======================================================================
    //                   Dsd BUILD FROM BYTE ARRAY
    // =======================================================================
    /**
     * Exception for "blank" dsd's.
     */
    public class BlankException
            extends IllegalArgumentException {
    }

    public void readExternal(DataInput in)
            throws IOException, IllegalArgumentException {
        byte[] buffer = new byte[length];
        // Needs all 280 bytes; a shorter input makes readFully throw rather than return a partial
        // record.
        in.readFully(buffer, 0, length);
        setValueFromBytes(buffer);
    }

    public int getByteValueLength() {
        return length;
    }

    public byte[] getValueAsBytes() {
        final char NL = '\n';
        final String QuoteNL = "\"" + NL;
        final String dsdString =
                "DS_NAME=\"" + pad(name, 28) + QuoteNL +
                "DS_TYPE=" + type + NL +
                "FILENAME=\"" + pad(fileName, 62) + QuoteNL +
                "DS_OFFSET=" + AsciiIntegerAd.toString(offset) + "<bytes>" + NL +
                "DS_SIZE=" + AsciiIntegerAd.toString(totalSize) + "<bytes>" + NL +
                "NUM_DSR=" + AsciiIntegerAul.toString(dsrCount) + NL +
                "DSR_SIZE=" + AsciiIntegerAl.toString(dsrSize) + "<bytes>" + NL +
                "                                " + NL;
        try {
            // Non-ASCII characters in the name or filename would encode to more than one byte
            // each, and the overload below rejects any result that is not exactly 280 bytes.
            return dsdString.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unable to convert String to UTF 8");
        }
    }

    public int getValueAsBytes(byte[] data, int offset, int maxLength)
            throws IllegalArgumentException {
        // Returns -1 without writing anything when the target space is shorter than a full record.
        if (maxLength < length) {
            return -1;
        }
        byte[] dsdData = getValueAsBytes();
        // This length holds only if the integer texts keep the widths the parser reads (21 and 11
        // characters) and every character encodes to one byte.
        if (dsdData.length != length) {
            throw new IllegalArgumentException("New DSD byte array is wrong length : " +
                    dsdData.length);
        }
        System.arraycopy(dsdData, 0, data, offset, length);
        return length;
    }

    /** Initialise a Dsd from stored bytes
     * @param buffer the byte array holding the dsd
     * @throws IllegalArgumentException
     */
    public void setValueFromBytes(byte[] buffer)
            throws IllegalArgumentException {
        // Always reads the fixed 280-byte record starting at index 0.
        setValueFromBytes(buffer, 0, length);
    }

    /** Initialise a Dsd from stored bytes
     * @param buffer the byte array containing the dsd
     * @param bufferOffset the position of the dsd in the buffer
     * @throws IllegalArgumentException
     */
    public void setValueFromBytes(byte[] buffer, int bufferOffset, int bufferLength)
            throws IllegalArgumentException {

        // A record that does not open with DS_NAME=" is accepted only as a blank: all 280 bytes
        // must be newline, carriage return or space, or this throws IllegalArgumentException. A
        // blank record throws BlankException instead, which extends IllegalArgumentException, so a
        // catch of the latter also catches blanks.
        String match = AsciiString.toString(buffer, bufferOffset, 9);

        if (!match.equals("DS_NAME=\"")) {

            int a = 0; // Number of NL
            int d = 0; // Number of CR
            int sp = 0; // Number of spaces

            for (int i = 0; i < length; i++) {
                switch (buffer[i + bufferOffset]) {
                    case '\n':
                        a++;
                        break;
                    case '\r':
                        d++;
                        break;
                    case ' ':
                        sp++;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid DSD format. Match'" + match + "'");
                }
            }
            throw new BlankException();
        }

        // These offsets follow the layout built by getValueAsBytes: 9-byte DS_NAME=" label,
        // 28-byte name, quote and newline, 8-byte DS_TYPE= label, so the type char sits at
        // 9+28+2+8 = 47. The filename field starts at 48+1+10 = 59.
        name = AsciiString.toString(buffer, 9 + bufferOffset, 28).trim();
        type = (char) buffer[47 + bufferOffset];
        isAds = type == 'A' || type == 'G';
        isGAds = type == 'G';
        isMds = type == 'M';

        // Get the filename
        fileName = AsciiString.toString(buffer, 59 + bufferOffset, 62).trim();

        // The offset field starts at 59+62+2+10 = 133; the size field starts at 133+21+7+1+8 =
        // 170, after the "<bytes>" suffix and newline.
        offset =
                new AsciiIntegerAd(buffer, 133 + bufferOffset, 21).longValue();
        totalSize =
                new AsciiIntegerAd(buffer, 170 + bufferOffset, 21).longValue();
        // The count starts at 170+21+7+1+8 = 207, and the record size at 207+11+1+9 = 228. With
        // its "<bytes>" suffix, newline and 32 spaces plus newline, that ends at byte 279.
        dsrCount =
                new AsciiIntegerAul(buffer, 207 + bufferOffset, 11).intValue();
        // A DSD counts as attached only when it declares at least one record.
        isAttached = dsrCount > 0;
        dsrSize =
                new AsciiIntegerAl(buffer, 228 + bufferOffset, 11).intValue();
    }

    /**
     *
     * @return the Dsd type
     */
    public char getType() {
        return type;
    }

    /**
     * Right-pads with spaces to exactly pad characters; a longer value throws, so the name is
     * limited to 28 characters and the filename to 62.
     */
    private String pad(String val, int pad) {

        // Check it
        if (val.length() > pad) {
            throw new IllegalArgumentException("DSD value is too long : " + val.length() + " (" + pad + ")");
        }
        if (val.length() == pad) {
            return val;
        }

        StringBuffer buf = new StringBuffer(pad);
        final int N = pad - val.length();

        buf.append(val);
        for (int i = 0; i < N; i++) {
            buf.append(' ');
        }

        return buf.toString();
    }
}
