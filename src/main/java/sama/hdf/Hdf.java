package sama.hdf;

import java.util.Hashtable;

import ncsa.hdf.hdflib.HDFConstants;
import ncsa.hdf.hdflib.HDFException;
import ncsa.hdf.hdflib.HDFLibrary;
import ncsa.hdf.hdflib.HDFNativeData;

import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.lang.IntegerNumber;
import sama.lang.NumberValue;
import sama.util.Debug;

/**
    This class wraps the native HDF library and maps data set
    types to the corresponding HDF data types.

    If the system property sama.hdf.little.endian is "true" and the
    platform is little endian, the little endian flag is added to the
    multi-byte HDF data types.
*/
public final class Hdf {

/* group: Constants */
/** The HDFLibrary instance, or null if the library is unavailable.
*/
public static final HDFLibrary lib = initLib();

/** A hashtable of concrete data types mapped to a corresponding
    of HDF type.
*/
public static Hashtable hdfTypes;

// HDF number type flags
private static final int DFNT_NATIVE = 4096;
/**
 * Only ORed into multi-byte types; the one-byte types HDF_BYTE and HDF_UBYTE never carry it.
 */
private static final int DFNT_LITEND = 16384;

/**
 * Evaluated once at class load. It relies on lib being assigned above, because isLittleEndian()
 * consults isAvailable(); when the library is unavailable the flags are always 0.
 */
private static final int HDF_TYPE_FLAGS = (
    (System.getProperty("sama.hdf.little.endian","false").equals("true")
     && isLittleEndian()) ? DFNT_LITEND : 0);

private static final int DFE_NONE = 0;

/** The HDF data type flags for a float.
*/
public static final int HDF_FLOAT = 5 | HDF_TYPE_FLAGS;

/** The HDF data type flags for a double.
*/
public static final int HDF_DOUBLE = 6 | HDF_TYPE_FLAGS;

/** The HDF data type flags for a signed byte (8 bit integer).
*/
public static final int HDF_BYTE = 20;

/** The HDF data type flags for an unsigned byte (8 bit integer).
*/
public static final int HDF_UBYTE = 21;

/** The HDF data type flags for a signed short (16 bit integer).
*/
public static final int HDF_SHORT = 0x16 | HDF_TYPE_FLAGS;

/** The HDF data type flags for an unsigned short (16 bit integer).
*/
public static final int HDF_USHORT = 0x17 | HDF_TYPE_FLAGS;

/** The HDF data type flags for a signed int (32 bit signed integer).
*/
public static final int HDF_INTEGER = 0x18 | HDF_TYPE_FLAGS;

/** The HDF data type flags for an unsigned int (32 bit unsigned integer).
*/
public static final int HDF_UINTEGER = 0x19 | HDF_TYPE_FLAGS;


/* group: State */
private static boolean checkedEndian = false;
private static boolean isLittleEndian = false;

private static Swapper swap2 = new B2Swapper();
private static Swapper swap4 = new B4Swapper();
private static Swapper swap8 = new B8Swapper();

/* group: Initialisation */
static {

    // Register the HDF types of the data set type classes,
    // loading each class by name on first use.

    hdfTypes = new Hashtable();
    // The class fields are declared without initialisers at the end of the class, so the values
    // assigned here are not reset afterwards. A missing class ends initialisation of Hdf with
    // NoClassDefFoundError.
    hdfTypes.put(Hdf.integerS1Class==null?(integerS1Class=loadClass("sama.dataset.types.IntegerS1")):Hdf.integerS1Class, new Integer(HDF_BYTE));
    hdfTypes.put(Hdf.integerS2Class==null?(integerS2Class=loadClass("sama.dataset.types.IntegerS2")):Hdf.integerS2Class, new Integer(HDF_SHORT));
    hdfTypes.put(Hdf.integerS4Class==null?(integerS4Class=loadClass("sama.dataset.types.IntegerS4")):Hdf.integerS4Class, new Integer(HDF_INTEGER));
    hdfTypes.put(Hdf.integerU1Class==null?(integerU1Class=loadClass("sama.dataset.types.IntegerU1")):Hdf.integerU1Class, new Integer(HDF_UBYTE));
    hdfTypes.put(Hdf.integerU2Class==null?(integerU2Class=loadClass("sama.dataset.types.IntegerU2")):Hdf.integerU2Class, new Integer(HDF_USHORT));
    hdfTypes.put(Hdf.integerU4Class==null?(integerU4Class=loadClass("sama.dataset.types.IntegerU4")):Hdf.integerU4Class, new Integer(HDF_UINTEGER));
    hdfTypes.put(Hdf.floatFlClass==null?(floatFlClass=loadClass("sama.dataset.types.FloatFl")):Hdf.floatFlClass, new Integer(HDF_FLOAT));
    hdfTypes.put(Hdf.floatDoClass==null?(floatDoClass=loadClass("sama.dataset.types.FloatDo")):Hdf.floatDoClass, new Integer(HDF_DOUBLE));

    hdfTypes.put(Hdf.booleanFlagClass==null?(booleanFlagClass=loadClass("sama.dataset.types.BooleanFlag")):Hdf.booleanFlagClass,               new Integer(HDF_BYTE));
    // DFNT_UCHAR8 is one of the types getHdfEndianSwapper never swaps.
    hdfTypes.put(Hdf.asciiStringClass==null?(asciiStringClass=loadClass("sama.dataset.types.AsciiString")):Hdf.asciiStringClass,                 new Integer(HDFConstants.DFNT_UCHAR8));
    hdfTypes.put(Hdf.asciiCharacterClass==null?(asciiCharacterClass=loadClass("sama.dataset.types.AsciiCharacter")):Hdf.asciiCharacterClass,  new Integer(HDFConstants.DFNT_UCHAR8));

}
private Hdf()
{}

/* group: Monitoring */

/** Tests if the HDF library is available for use.
    @return  True if the library is available.
    @see     #lib
*/
public static final boolean isAvailable() {
    // lib is fixed at class load, so availability never changes afterwards.
    return (lib != null);
}

/** Tests if the HDF library maps to a little endian platform.
*/
public static final boolean isLittleEndian() {
    if(!checkedEndian && isAvailable()) {
        int test = 1;
        // The native byte order of 1 is read back as big endian. On a little endian platform the
        // bytes 01 00 00 00 read as 16777216, which is not 1.
        isLittleEndian = (test != IntegerNumber.fromBigEndianInteger(HDFNativeData.intToByte(test),0));
        return isLittleEndian;
    }
    return isLittleEndian;
}

/* group: Comparison */

/** Extracts and returns the library identity string. On a little
    endian platform " (LE)" is appended to the identity.

    @return The string, or null if it cannot be read
*/
public static String getVersion() {
    checkAvailability();
    String[] vers = {""};
    int[]    vern = new int[3];
    try {
        if(!HDFLibrary.Hgetlibversion(vern,vers))
            return null;
    } catch(HDFException ex) {
        Debug.printStackTrace(ex);
        return null;
    }

    if(isLittleEndian())
        vers[0] += " (LE)";

    return vers[0];
}

/* group: Debugging */

/** Prints the contents of the HDF error stack via Debug.
*/
public static void printHdfErrorStack() {
    int indent = 0;
    int code;
    Debug.println("HDF Error Stack :");
    try {
        // Walks the stack from index 0 until the HDF code for no error.
        while((code=HDFLibrary.HEvalue(indent))!=DFE_NONE) {
            Debug.print(" - "+(indent++)+" : "+code+" ");
            Debug.println(HDFLibrary.HEstring(code));
        }
    } catch(HDFException ex) {Debug.printStackTrace(ex);}
    Debug.println("HDF Error Stack : Done");
}

/* group: HDF type utilities */

/** Adds an entry to the hashtable of HDF Types.
*/
public static void addHdfDataType(Class dataClass, int hdfDataType) {
    // Replaces any existing mapping for the class.
    hdfTypes.put(dataClass,new Integer(hdfDataType));
}

/** Maps the concrete implementation class of a datatype to the
    appropriate HDF type or throws.

    @see     #hdfTypes
    @return  the HDF data type constant.
*/
public static int hdfDataType(Class dataClass) {
    Integer i = (Integer)(hdfTypes.get(dataClass));
    if(i!=null)
        return i.intValue();
    // A null dataClass makes Hashtable.get throw NullPointerException before this point.
    throw new IllegalArgumentException("No hdf type equivelent for "+dataClass.getName());
}

/* group: Endian
    General purpose method for mapping Big Endian arrays of HDF primitives
    to little endian.
*/

/** Returns a Swapper to be applied to Big Endian HDF data orientated to
    read on a Little Endian platform.

    The return is null if the platform is Big Endian or the type
    needs no swapping.

    @return Swapper to apply to Big Endian data.
*/
public static final Swapper getHdfEndianSwapper(int hdfType) {
    if(!isLittleEndian())
        return null;

    // Mask off the type flags, keeping the base number type
    switch(hdfType & 0xFFF) {
        case HDFConstants.DFNT_UCHAR8:
        case HDFConstants.DFNT_CHAR8:
        case HDFConstants.DFNT_INT8:
        case HDFConstants.DFNT_UINT8: return null;

        case HDFConstants.DFNT_FLOAT32:
        case HDFConstants.DFNT_INT32:
        case HDFConstants.DFNT_UINT32: return swap4;

        case HDFConstants.DFNT_FLOAT64:
        case HDFConstants.DFNT_INT64:
        case HDFConstants.DFNT_UINT64: return swap8;

        case HDFConstants.DFNT_FLOAT128:
        case HDFConstants.DFNT_INT128:
        case HDFConstants.DFNT_UINT128: throw new IllegalArgumentException("128 bit data types unsupported");

        case HDFConstants.DFNT_INT16:
        case HDFConstants.DFNT_UINT16:
        case HDFConstants.DFNT_CHAR16:
        case HDFConstants.DFNT_UCHAR16: return swap2;

        // Unknown types come back unswapped rather than raising an error.
        default: return null;
    }
}

/* group: Column Type handling */

/** This is a general method to get the HDF data type of a NumberValue instance.

    @param nv The instance.
    @see    #hdfDataType(Class).
    @see    #hdfIntegerDataType(boolean,int)
*/
public static int hdfDataType(NumberValue nv) {
    // Only integer lengths 1, 2 and 4 and float lengths 4 and 8 map to a type; anything else
    // throws.
    int length = NumberValue.ByteRepresentation.getByteLength(nv);
    if(nv.isIntegerType())
        return hdfIntegerDataType(nv.isSigned(),length);
    if(nv.isFloatingPointType()) {
        if(length==4)
            return HDF_FLOAT;
        if(length==8)
            return HDF_DOUBLE;
    }
    throw new IllegalArgumentException("No hdf type equivelent for "+nv.getClass().getName());
}

/** This is a general method to get the HDF data type of an integer
    field based on signed flag and length in bytes.
*/
public static int hdfIntegerDataType(boolean signed, int byteLength) {
    if(signed) {
        switch(byteLength) {
            case 1: return HDF_BYTE;
            case 2: return HDF_SHORT;
            case 4: return HDF_INTEGER;
        }
    }
    else {
        switch(byteLength) {
            case 1: return HDF_UBYTE;
            case 2: return HDF_USHORT;
            case 4: return HDF_UINTEGER;
        }
    }
    throw new IllegalArgumentException("No such HDF integer data type. Byte length :"+byteLength+" bytes.");
}

/* group: Record Format utility method */

/** Utility method to identify fields that map to an HDF DataSet.
    The field (or the single subfield of a complex field) must be a
    <UL>
    <LI> Scalar or
    <LI> Array (size > scalarSizeThreshold := 5) of scalar.
    </UL>
    Note: spare fields return FALSE

*/
protected static boolean isSdsField(DataSetRecordFormatEntry fe) {
    if(fe.isSpareField())
        return false;

    // get array size of complex item
    if(fe.isComplexField())
        if(fe.getSubfieldCount() == 1)
            fe = fe.getSubfieldEntry(1);
        else
            return false;

    int arraySize = fe.getArraySize();
    // Sizes 1 to 5 are rejected; 0 and sizes above 5 are accepted.
    return (arraySize > 5 || arraySize == 0);
}

/** Utility method to identify fields that map to a Structure field (non-Spare)
*/
protected static boolean isStructureField(DataSetRecordFormatEntry fe) {
    // True for complex fields with several subfields, or with one subfield of array size 1 to 5.
    return (fe.isComplexField() && !fe.isSpareField() && !isSdsField(fe));
}

/* group: Implementation */

/**
    Attempts to obtain and return the lib instance.
    Returns Null if not available.
*/
private static HDFLibrary initLib() {
    try {
        HDFLibrary lib = new HDFLibrary();

        // check library mapps by extracting lib version details
        String[] vers = {""};
        int[]    vern = new int[3];
        // A native call that succeeds confirms the library links. An HDFException here is caught
        // below as a Throwable.
        if(!HDFLibrary.Hgetlibversion(vern,vers))
            return null;

        return lib;
    } catch(UnsatisfiedLinkError ex) {
        return null;
    } catch(ExceptionInInitializerError ex) {
        Throwable ie = ex.getException();
        Debug.printStackTrace(ex);
        Debug.printStackTrace(ie);
    } catch(Throwable ex) {Debug.printStackTrace(ex);}
    return null;
}

private static void checkAvailability() {
    // Uses the same error type as a missing native library.
    if(!isAvailable())
        throw new UnsatisfiedLinkError("HDF Library is unavailable");
}

static Class loadClass(String className) {
    try {
        return Class.forName(className);
    } catch(ClassNotFoundException ex) {
        // Rethrown as an Error so the failure escapes the static initialiser.
        throw new NoClassDefFoundError(ex.getMessage());
    }
}

/* group: Inner classes */

/** Interface for classes that used to implement
    an endian swap.
*/
public interface Swapper {
    void swap(byte[] buff, int off, int count);
}

/**
    Class that reverses the byte order of each 2 byte word.
*/
protected final static class B2Swapper implements Swapper {
    /**
     * count is the number of 2-byte words, not bytes. The swap is in place, and b must hold off +
     * 2*count bytes. Each word is read before it is written, so 01 02 becomes 02 01.
     */
    public final void swap(byte[] b, int off, int count) {
        int p = off;
        byte t0;
        for(int i=0;i<count;i++) {
            t0           = b[p++];
            b[off++]  = b[p++];
            b[off++]  = t0;
        }
    }
}

/**
    Class that reverses the byte order of each 4 byte word.
*/
protected final static class B4Swapper implements Swapper {
    /**
     * count is the number of 4-byte words; b must hold off + 4*count bytes. 01 02 03 04 becomes 04
     * 03 02 01.
     */
    public final void swap(byte[] b, int off, int count) {
        int p  = off;
        byte t0; byte t1; byte t2;
        for(int i=0;i<count;i++) {
            t0           = b[p++];
            t1           = b[p++];
            t2           = b[p++];
            b[off++]  = b[p++];
            b[off++]  = t2;
            b[off++]  = t1;
            b[off++]  = t0;
        }
    }
}

/**
    Class that reverses the byte order of each 8 byte word.
*/
protected final static class B8Swapper implements Swapper {
    /**
     * count is the number of 8-byte words; b must hold off + 8*count bytes.
     */
    public final void swap(byte[] b, int off, int count) {
        int p  = off;
        byte t0; byte t1; byte t2; byte t3; byte t4; byte t5; byte t6;
        for(int i=0;i<count;i++) {
            t0           = b[p++];
            t1           = b[p++];
            t2           = b[p++];
            t3           = b[p++];
            t4           = b[p++];
            t5           = b[p++];
            t6           = b[p++];
            b[off++]  = b[p++];
            b[off++]  = t6;
            b[off++]  = t5;
            b[off++]  = t4;
            b[off++]  = t3;
            b[off++]  = t2;
            b[off++]  = t1;
            b[off++]  = t0;
        }
    }
}

// Lazy class support

static Class integerS1Class;
static Class integerS2Class;
static Class integerS4Class;
static Class integerU1Class;
static Class integerU2Class;
static Class integerU4Class;
static Class floatFlClass;
static Class floatDoClass;
static Class booleanFlagClass;
static Class asciiStringClass;
static Class asciiCharacterClass;

}
