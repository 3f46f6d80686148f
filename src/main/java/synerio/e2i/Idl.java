package synerio.e2i;

import synerio.io.SynerioDataFormat;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.lang.NumberValue;
import sama.util.Ascii;
import sama.util.Debug;

/**
 * Provides constants and functions for IDL.
 */
public final class Idl {
    private Idl() {}

    // Table used to find IDL type equivelents for novell types.
    public static Hashtable idlTypes  = new Hashtable();

    public static final int IDL_TYP_UNDEF    =    0;    // Undefined type
    public static final int IDL_TYP_BYTE   =    1;    // Byte type
    public static final int IDL_TYP_INT   =    2;    // Integer
    public static final int IDL_TYP_LONG   =    3;    // Longword integer
    public static final int IDL_TYP_FLOAT   =    4;    // Floating point
    public static final int IDL_TYP_DOUBLE   =    5;    // Double-precision
    // floating
    public static final int IDL_TYP_COMPLEX   =    6;    // Complex floating
    public static final int IDL_TYP_STRING   =    7;    // String
    public static final int IDL_TYP_STRUCT   =    8;    // Structure
    public static final int IDL_TYP_DCOMPLEX   =    9;    // Double-precision
    // complex
    public static final int IDL_TYP_PTR   =    IDL_TYP_DCOMPLEX+1; // Pointer
    public static final int IDL_TYP_OBJREF   =    11;   // Object reference
    public static final int IDL_TYP_UINT =  12;   // Unsigned Integer
    public static final int IDL_TYP_ULONG =   13;   // Unsigned Longword Integer
    public static final int IDL_TYP_LONG64 =    14;   // 64-bit Integer
    public static final int IDL_TYP_ULONG64  =  15;   // Unsigned 64-bit Integer

    private static boolean checkedEndian = false;
    private static boolean isLittleEndian = false;

    /**
     * Determines the endian for IDL data. By default the endian is
     * assumed to be big-endian. However if the program is run on a
     * little-endian machine (currently x86, alpha.. and possibly others)
     * the the output is swapped to little-endian before returning it to
     * the user. Users of IDL on Solaris/Sparc/Rios/HPUX will have to swap
     * out the byte implicit in the 2nd parmeter to isLittleEndian().
     *
     * @param idlFormat the value 1. passed in as a 32-bit integer. i.e. As read
     * by Java.
     * @param firstByte the byte value of an integer of value 1 an the first byte
     * of a 32-bit (Long word) integer.
     *
     * For x86, this method is invoked as followes :
     *     int  one = 1;
     *     byte bb  = (byte)1;
     *     checkLittleEndian(one, bb);
     *
     *     for Solaris/sparc/rios/hpux this method is invoked as followes :
     *     int  one = 1;
     *     byte bb  = 0;
     *     checkLittleEndian(one, bb);
     */
    public static final boolean checkLittleEndian(int idlFormat, byte firstByte) {
        // The byte widens to int before the compare. checkLittleEndian(1, (byte)1) gives true and
        // (1, 0) gives false. Until this is called, isLittleEndian stays false and every swapper
        // lookup returns null.
        isLittleEndian = idlFormat==firstByte;
        checkedEndian = true;
        return isLittleEndian;
    }

    /**
     * Returns the endian for this machine. Returns true if this machine is
     * little-endian and IDL data values need to be swapped before presenting
     * them to the user.
     */
    public static final boolean isLittleEndian() {
        return isLittleEndian;
    }

    /**
     * We provide this method to provide dot seperated field names
     * to access for acessing the fields of complex types.
     */
    public static DataSetRecordFormatEntry getFieldFormat(DataSetRecordFormat recordFormat, String idlFieldName) {
        String fieldName = null;
        String parentName = null;
        String atomName = null;

        // Only the first dot splits, and only when it is not at position 0: "a.b.c" gives parent
        // "a" and field "b.c". A leading dot stays part of the field name.
        int dot = idlFieldName.indexOf('.');
        if (dot > 0) {
            parentName = idlFieldName.substring(0, dot);
            fieldName =  idlFieldName.substring(dot + 1);
        } else fieldName = idlFieldName;
        // The first '$' after a non-empty prefix splits off an atom name: "rec.sub$x" gives parent
        // "rec", field "sub" and atom "x". This matches getFieldNames, which writes dots inside
        // names as '$'.
        int dollar = fieldName.indexOf('$');
        if (dollar > 0) {
            atomName = fieldName.substring(dollar + 1);
            fieldName = fieldName.substring(0, dollar);
        }

        DataSetRecordFormatEntry fe;
        try {
            if (parentName != null) {
                fe = (DataSetRecordFormatEntry)recordFormat.getEntry(parentName);
                fe = fe.getSubfieldEntry(fieldName);
            } else {
                fe = (DataSetRecordFormatEntry)recordFormat.getEntry(fieldName);
            }
        } catch (Exception e) {
            Debug.printStackTrace(e);

            NoSuchElementException nsee = new NoSuchElementException(idlFieldName);
            throw nsee;
        }

        if (atomName != null) {
            int atomCount = fe.getAtomCount();
            for (int i = 0; i < atomCount; i++) {
                DataSetRecordFormatEntry.Atom ae = fe.getAtom(i);
                // The matching atom is returned in place of its field entry.
                if (atomName.equals(ae.getAtomName())) return ae;
            }
            throw new NoSuchElementException(idlFieldName);
        }
        return fe;
    }

    /**
     * Returns the field names for this record format
     */
    public static String[] getFieldNames(DataSetRecordFormat recordFormat) {
        // First pass only sizes the array. The second pass must enumerate the same entries, and
        // getAtomisedSubfieldCount must equal the number of enumerated subfields. Otherwise the
        // array is overrun or left with trailing nulls.
        Enumeration fieldFormats = recordFormat.getAtomisedEntries();
        int fieldCount = 0;
        while (fieldFormats.hasMoreElements()) {
            DataSetRecordFormatEntry formatEntry =
                (DataSetRecordFormatEntry)fieldFormats.nextElement();
            if (formatEntry.isComplexField()) {
                fieldCount += formatEntry.getAtomisedSubfieldCount();
            } else {
                fieldCount++;
            }
        }

        String[] fieldNames = new String[fieldCount];
        fieldFormats = recordFormat.getAtomisedEntries();
        fieldCount = 0;
        while (fieldFormats.hasMoreElements()) {
            DataSetRecordFormatEntry formatEntry =
                (DataSetRecordFormatEntry)fieldFormats.nextElement();
            if (formatEntry.isComplexField()) {
                Enumeration subFieldFormats =
                    formatEntry.getAtomisedSubfieldEntries();
                // Only the parent keeps a real dot. Dots inside names become '$', which
                // getFieldFormat reads as an atom separator.
                String parentName = formatEntry.getFieldName()+'.';
                while (subFieldFormats.hasMoreElements()) {
                    DataSetRecordFormatEntry sf =
                        (DataSetRecordFormatEntry)subFieldFormats.nextElement();
                    fieldNames[fieldCount++] = parentName +
                                               sf.getFieldName().replace('.', '$');
                }
            } else {
                fieldNames[fieldCount++] = formatEntry.getFieldName().replace('.', '$');
            }
        }
        return fieldNames;
    }

    /**
     * Replaces any earlier mapping for the same class in the shared table.
     */
    public static void addIdlDataType(Class dataClass, int idlDataType) {
        idlTypes.put(dataClass, new Integer(idlDataType));
    }

    /**
     * Obtains the IDL datatype for supplied class. This is the IDL input/output
     * methods. (defined in idl_export.h)
     */
    public static int idlDataType(Class dataClass) {
        // Hashtable rejects null keys, so a null class throws NullPointerException here, not
        // IllegalArgumentException.
        Integer i = (Integer)idlTypes.get(dataClass);
        if (i == null)
            throw new IllegalArgumentException("No IDL type equivelent for " +
                                               dataClass.getName());

        return i.intValue();
    }

    /**
     * The following classes are used to swap data on little-endian machines.
     * The data read to or from Java is assumed to have the same format as the
     * C/C++ equivelent. Shorts are 16 bits, ints are 32 bits and longs are
     * 64 bits.
     */

    public interface Swapper {
        public void swap(byte data[], int index, int count);
    }

    protected static final class B2Swapper implements Swapper {
        public final void swap(byte data[], int index, int count) {
            // Swaps in place, reading ahead with a and writing behind with index, so a write never
            // lands on a byte not yet read. count is the number of 2-byte values, not bytes: index
            // 4 and count 3 covers bytes 4 to 9, and data must hold index+count*2 bytes.
            final int end = index + count * 2;
            int a = index;
            for (; a < end ; ) {
                byte t0 = data[a++];
                data[index++] = data[a++];
                data[index++] = t0;
            }
        }
    }

    protected static final class B4Swapper implements Swapper {
        public final void swap(byte data[], int index, int count) {
            // Same in-place scheme for 4-byte values: bytes A B C D become D C B A. The end offset
            // is index+count*4.
            final int end = index + count*4;
            int a = index;
            for (; a < end ; ) {
                byte t0 = data[a++];
                byte t1 = data[a++];
                byte t2 = data[a++];
                data[index++] = data[a++];
                data[index++] = t2;
                data[index++] = t1;
                data[index++] = t0;
            }
        }
    }

    protected static final class B8Swapper implements Swapper {
        public final void swap(byte data[], int index, int count) {
            // The loop runs count times rather than to an end offset; each pass reverses 8 bytes,
            // so index+count*8 bytes must exist.
            int a = index;
            for (int i=0; i<count; i++) {
                byte t0 = data[a++];
                byte t1 = data[a++];
                byte t2 = data[a++];
                byte t3 = data[a++];
                byte t4 = data[a++];
                byte t5 = data[a++];
                byte t6 = data[a++];
                data[index++] = data[a++];
                data[index++] = t6;
                data[index++] = t5;
                data[index++] = t4;
                data[index++] = t3;
                data[index++] = t2;
                data[index++] = t1;
                data[index++] = t0;
            }
        }
    }

    private static Swapper swap2 = new B2Swapper();
    private static Swapper swap4 = new B4Swapper();
    private static Swapper swap8 = new B8Swapper();

    /**
     * This method returns the correct swapper, B2, B4 or B8,
     * according to the IDL type. If the bytes do not need swaping
     * then returns null.
     */
    public static final Swapper getIdlEndianSwapper(int idlType) {
        // short circuit if this machine does not need swapping
        if (!isLittleEndian()) {
            return null;
        }

        // We want to determine swaping according to the word size ignoring
        // the other type info
        switch (idlType&0xff) {
        case IDL_TYP_LONG:
        case IDL_TYP_FLOAT:
        // Pointers and object references are swapped as 4-byte words here.
        case IDL_TYP_PTR:
        case IDL_TYP_ULONG:
        case IDL_TYP_OBJREF:
            return swap4;

        case IDL_TYP_BYTE:
        case IDL_TYP_UNDEF:
        case IDL_TYP_STRUCT:
        case IDL_TYP_STRING:
            return null;

        case IDL_TYP_INT:
        case IDL_TYP_UINT:
            return swap2;

        case IDL_TYP_ULONG64:
        case IDL_TYP_LONG64:
        case IDL_TYP_DOUBLE:
            return swap8;

        case IDL_TYP_COMPLEX:
        case IDL_TYP_DCOMPLEX:
            throw new IllegalArgumentException("Complex data types unsupported");

        default:
            return null; // Default to no swapping
        }

    }

    public static int idlDataType(NumberValue nv) {
        int length = NumberValue.ByteRepresentation.getByteLength(nv);

        if (nv.isIntegerType())
            return idlIntegerDataType(nv.isSigned(), length);

        // Only 4- and 8-byte floating values map. Any other length falls through to the exception
        // below.
        if (nv.isFloatingPointType()) {
            if (length == 4) return IDL_TYP_FLOAT;
            if (length == 8) return IDL_TYP_DOUBLE;
        }

        throw new IllegalArgumentException("No IDL type equivelent for " +
                                           nv.getClass().getName());
    }

    public static int idlIntegerDataType(boolean signed, int length) {
        if (signed) {
            switch (length) {
            case 1:  return IDL_TYP_BYTE;
            case 2:  return IDL_TYP_INT;
            case 4:  return IDL_TYP_LONG;
            case 8:  return IDL_TYP_LONG64;
            default:
                throw new IllegalArgumentException("No such IDL integer data type. Byte length :" + length + " bytes.");
            }
        }

        switch (length) {
        // Unsigned 1-byte values share IDL_TYP_BYTE with signed ones, because no separate unsigned
        // byte code is defined above.
        case 1:  return IDL_TYP_BYTE;
        case 2:  return IDL_TYP_UINT;
        case 4:  return IDL_TYP_ULONG;
        case 8:  return IDL_TYP_ULONG64;
        default:
            throw new IllegalArgumentException("No such IDL integer data type. Byte length :" + length + " bytes.");
        }
    }

    static Class integerS1Class;
    static Class integerS2Class;
    static Class integerS4Class;
    static Class integerS8Class;
    static Class integerU1Class;
    static Class integerU2Class;
    static Class integerU4Class;
    static Class integerU8Class;

    static Class floatFlClass;
    static Class floatDoClass;

    static Class booleanFlagClass;

    static Class asciiStringClass;
    static Class asciiCharacterClass;


    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    static {
        idlTypes.put(integerS1Class = loadClass("sama.dataset.types.IntegerS1"),
                     new Integer(IDL_TYP_BYTE));

        idlTypes.put(integerS2Class = loadClass("sama.dataset.types.IntegerS2"),
                     new Integer(IDL_TYP_INT));

        idlTypes.put(integerS4Class = loadClass("sama.dataset.types.IntegerS4"),
                     new Integer(IDL_TYP_LONG));

        idlTypes.put(integerS8Class = loadClass("sama.dataset.types.IntegerS8"),
                     new Integer(IDL_TYP_LONG64));

        idlTypes.put(integerU1Class = loadClass("sama.dataset.types.IntegerU1"),
                     new Integer(IDL_TYP_BYTE));

        idlTypes.put(integerU2Class = loadClass("sama.dataset.types.IntegerU2"),
                     new Integer(IDL_TYP_UINT));

        idlTypes.put(integerU4Class = loadClass("sama.dataset.types.IntegerU4"),
                     new Integer(IDL_TYP_ULONG));

        idlTypes.put(integerU8Class = loadClass("sama.dataset.types.IntegerU8"),
                     new Integer(IDL_TYP_ULONG64));

        idlTypes.put(floatFlClass = loadClass("sama.dataset.types.FloatFl"),
                     new Integer(IDL_TYP_FLOAT));

        idlTypes.put(floatDoClass = loadClass("sama.dataset.types.FloatDo"),
                     new Integer(IDL_TYP_DOUBLE));

        // Should be HEAP POINTER
        idlTypes.put(booleanFlagClass = loadClass("sama.dataset.types.BooleanFlag"),
                     new Integer(IDL_TYP_BYTE));

        idlTypes.put(asciiStringClass = loadClass("sama.dataset.types.AsciiString"),
                     new Integer(IDL_TYP_STRING));
        idlTypes.put(asciiCharacterClass = loadClass("sama.dataset.types.AsciiCharacter"),
                     new Integer(IDL_TYP_STRING));
    }


    public final static class ExtractedFieldData {
        /** The name of this field */
        public String name;

        /** The data type for this field. */
        public int idlType;

        /* The dimensionality of this field. */
        public int[] dimensions;

        /* The fields for complex type */
        public ExtractedFieldData[] subfields;

        /* data buffer containing all data for this field. */
        public byte[] data;

        private IdlFieldExtractor fex;

        public ExtractedFieldData(DataSet ds,
                                  DataSetRecordFormatEntry field,
                                  int recordIndex)
        throws IOException, ChangeInVariableLengthFieldSize {
            field.getAtomisedSubfieldCount();
            name = field.getFieldName().replace('.', '$');

            if (field.isComplexField()) {
                idlType = IDL_TYP_STRUCT;
                int nonSpareCount = 0;
                Enumeration subFieldFormats =
                    field.getAtomisedSubfieldEntries();
                while (subFieldFormats.hasMoreElements()) {
                    DataSetRecordFormatEntry sf =
                        (DataSetRecordFormatEntry)subFieldFormats.nextElement();
                    if (!sf.isSpareField()) nonSpareCount++;
                }

                subFieldFormats = field.getAtomisedSubfieldEntries();

                // A structure with exactly one non-spare subfield collapses to that subfield. name
                // was already taken from the outer field, but type, data and dimensions come from
                // the inner one.
                if (nonSpareCount == 1) {
                    while (subFieldFormats.hasMoreElements()) {
                        field = (DataSetRecordFormatEntry)subFieldFormats.nextElement();
                        if (!field.isSpareField()) break;
                    }
                    fex = new IdlFieldExtractor(ds, field, recordIndex);
                    idlType = fex.getIdlType();
                    extractFromRecord(recordIndex);
                    return;
                }

                // Spare subfields are skipped, so positions in subfields do not match positions in
                // the record format.
                subfields = new ExtractedFieldData[nonSpareCount];
                int j = 0;
                while (subFieldFormats.hasMoreElements()) {
                    DataSetRecordFormatEntry sf =
                        (DataSetRecordFormatEntry)subFieldFormats.nextElement();
                    if (sf.isSpareField()) continue;

                    subfields[j++] =
                        new ExtractedFieldData(ds, sf, recordIndex);
                }

                // See if we need to determine the dimensions of this
                // thing. If its minimum dimensions show greater than 1
                // then we are "good"

                int dimension = field.getMinimumElementCount();
                // Indexing subfields[1] needs at least two non-spare subfields. A count of one has
                // already returned above. A minimum element count of 1 leaves dimensions null.
                if (dimension == 0) {
                    dimensions = new int[1];
                    dimensions[0] = subfields[1].dimensions[0];

                    // If the second field is a structure with 0
                    // dimensions then indicate that by virtue of
                    // the idlType being zero.. This usually occurs
                    // due to a nesting of 0 dimensional structures

                    if (dimensions[0] == 0) idlType = IDL_TYP_UNDEF;
                } else if (dimension > 1) {
                    dimensions = new int[1];
                    dimensions[0] = dimension;
                }

            } else {
                fex = new IdlFieldExtractor(ds, field, recordIndex);
                idlType = fex.getIdlType();
                extractFromRecord(recordIndex);
            }
        }

        /**
         * Needs fex, which is set only for plain fields and collapsed one-subfield structures. It
         * stays null for multi-subfield structures.
         */
        public void extractFromRecord(int recordIndex)
        throws IOException, ChangeInVariableLengthFieldSize {
            dimensions = fex.getDimensions();

            int bsize = fex.getTotalIdlSize();

            // A zero size returns early and keeps whatever data held before, while dimensions are
            // already updated.
            if (bsize == 0) return;

            // The buffer is reused when the size is unchanged, so records of equal size overwrite
            // the same array.
            if (data == null || data.length != bsize)
                data = new byte[bsize];

                fex.extractFieldData(recordIndex, data, 0);

            // Dimensions are read again after extraction so they match the data just extracted.
            dimensions = fex.getDimensions();
        }

        public String toString() {
            final StringBuffer s = new StringBuffer();

            int length = 0;
            if (data != null) length = data.length;

            s.append("Name:");
            s.append(name);
            s.append(" Length:");
            s.append(length);
            s.append(" bytes");
            s.append(" Type:");
            s.append(idlType);

            if (dimensions != null) {
                s.append(" Dims:");
                s.append(IdlFieldExtractor.prArray(dimensions));
            }

            if (subfields != null) {
                int subfieldCount = subfields.length;
                s.append(" Elements:");
                s.append(subfieldCount);
                s.append('\n');
                for (int i = 0; i < subfieldCount; i++) {
                    s.append("Struct:");
                    s.append(name);
                    s.append(". ");
                    s.append(subfields[i].toString());
                    s.append('\n');
                }
            } else {
                s.append("\n DATA:");
                int j = 0;
                // Each group of up to 16 bytes starts with " 0x" and gets an extra space after
                // every 4 bytes. No line break is added between groups.
                while (j<length) {
                    s.append(" 0x");
                    for (int i = 0; i < 16 && j < length; i++,j++) {
                        s.append(Ascii.toHexString(data[j]&0xff, 2));
                        s.append(" ");
                        if (i%4==3) s.append(" ");
                    }
                }
            }
            return s.toString();
        }
    }

protected static class ChangeInVariableLengthFieldSize extends Exception {
protected ChangeInVariableLengthFieldSize(IdlFieldExtractor fi, int record, int newArraySize) {
// Reads fi.arraySize for the old size, so it must be built before arraySize takes the new value.
super("Field : " + fi.getFieldName()
+ " Record : " + record
+ " OldSize : " + fi.arraySize
+ " New Size : " + newArraySize);
}
}

    public static void main(String[] args) throws Exception {
        SynerioDataFormat fmt = loadFormats();

        String formatVersion = fmt.getVersion();
        System.out.println(formatVersion);

        // Needs the product path as the first argument. The fields below are extracted from record
        // 1.
        String pdsFile = args[0];
        PdsProductFile prod = fmt.openProduct(pdsFile);

        DataSet ds = prod.getMds("NADIR");

        DataSetRecordFormat recordFormat =
            ds.getDataSetRecordFormat();

        String[] fieldNames = getFieldNames(recordFormat);
        for (int i=0; i<fieldNames.length; i++) {
            DataSetRecordFormatEntry fe =
                getFieldFormat(recordFormat, fieldNames[i]);

            System.out.println(i + ":" + fieldNames[i] + " " +
                               fe.getFullIndexString() +
                               " (" + fe.getUnits() + ")");
        }

        Enumeration fieldFormats = recordFormat.getAtomisedEntries();
        while (fieldFormats.hasMoreElements()) {
            DataSetRecordFormatEntry fe =
                (DataSetRecordFormatEntry)fieldFormats.nextElement();
            ExtractedFieldData efd = new ExtractedFieldData(ds, fe, 1);
            System.out.println(efd.toString());
        }
    }

    public static SynerioDataFormat loadFormats() {
        String formatRoot = "//formats/";
        Debug.println("Format root = " + formatRoot);
        try {
             return new SynerioDataFormat(formatRoot);
        } catch (IOException ioe) {
            // The IOException itself is not passed on, only this fixed message.
            throw new RuntimeException(
                "Unable to open data format database. " +
                "Please verify the installation.");
        }
     }

}
