/*
 * Locates and decodes the values of one record-format entry inside a DataSetRecord's byte array,
 * and writes string or object values back into it. The constructor picks a Ref variant from the
 * format. setOffset then lays out byte offsets recursively through the SubRef children and must
 * run before offsets are read; on variable-length structures, setElementCount must come first to
 * size the per-element arrays that setOffset fills. A read turns an index into a byte offset, then
 * getFieldInstance builds a ByteRepresentation through a cached (byte[], int, int) constructor of
 * the field's class. Bit fields first copy their bits into a private buffer through
 * leftBitShiftData, and the text and HTML renderers walk the same Ref tree.
 */
package sama.dataset;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.dataset.types.UnknownObject;
import sama.lang.ByteRepresentation;
import sama.lang.DoubleValue;
import sama.lang.IntegerNumber;
import sama.lang.StringValue;
import sama.util.Ascii;
import sama.util.Debug;
import sama.util.HtmlPage;

/**
 * Each instance pairs one record with one root Ref. The Ref classes are inner, non-static classes,
 * so they reach the record, the root fRef and the value builders of their enclosing Field.
 */
public class Field {

    /**
     * Record whose data array the non-bit Refs read and write; it is assigned only in the
     * constructors, and freshField rebinds to another record by copying the Field.
     */
    private DataSetRecord          record;
    /**
     * Root locator; every SubRef of this Field computes its absolute offsets from this object's
     * element offsets, so its setOffset must run before any subfield read.
     */
    private Ref fRef;

    /**
     * Shared by all Fields: maps each value class to its (byte[], int, int) constructor so the
     * reflection lookup happens once per class.
     */
    private static ConstructorCache constructorCache = new ConstructorCache();

    /**
     * Fallback value class for unknown or unusable types. It is computed during class
     * initialisation, before the later static field unknownObjectClass is reached; because that
     * field has no initialiser, the class cached into it here is kept.
     */
    private static final Class defaultClass = getUnknownObjectClass();
    /**
     * Non-final switch: when set to true, every guarded Debug.println in this class prints layout
     * and lookup traces.
     */
    private static boolean     DEBUG         = false;

    /**
     * A Field represents an Atomic or a Complex field. It provides ways of
     * reading values from within a DataSetRecord data array, and methods to
     * generate Fields of a record type.
     **/
    public Field( DataSetRecord record, DataSetRecordFormatEntry format ) {
        // Only the record is stored here; all layout state lives in the Ref, whose offsets stay 0
        // until setOffset is called.
        this.record = record;
        // The variable-length test comes first, so an entry that is both a variable-length
        // structure and a BitField becomes a VarLenRef; every other entry gets the plain
        // fixed-stride Ref.
        if ( format.isVariableLength() && format.isVariableLengthComplexField() ) {
            fRef = new VarLenRef( format );
        } else if ( format instanceof DataSetRecordFormatEntry.BitField ) {
            fRef = new BitRef( format );
        } else {
            fRef = new Ref( format );
        }
    }

    /**
     * Copy used by freshField to read the same layout against another record of the same format;
     * offsets, counts and type overrides are copied, so no new layout pass is needed.
     */
    protected Field( DataSetRecord record, Field field ) {
        // Compares record formats by identity: two equal but distinct format objects are rejected
        // with IllegalArgumentException.
        if ( record.recordFormat != field.record.recordFormat )
            throw new IllegalArgumentException( "A field can only refer to a single record type" );
        this.record = record;
        // Chooses the copy constructor that matches the runtime Ref variant, so per-element offset
        // arrays and bit positions survive the copy; BitRef and VarLenRef are unrelated subclasses
        // of Ref, so the order of these tests does not change the result.
        if ( field.fRef instanceof VarLenRef )
            fRef = new VarLenRef( (VarLenRef) field.fRef );
        else if ( field.fRef instanceof BitRef )
            fRef = new BitRef( (BitRef) field.fRef );
        else
            fRef = new Ref( field.fRef );
    }

    /**
     * Public read API over one field location. index selects an element of the field and subIndex
     * an element inside its single subfield; offsets are byte positions in the array returned by
     * the implementation's data source.
     */
    public static abstract class Reference {
        public abstract ByteRepresentation getValue();
        public abstract ByteRepresentation getValue(int index);
        public abstract ByteRepresentation getValue(int index, int subIndex);
        public abstract double getDoubleValue();
        public abstract double getDoubleValue(int index);
        public abstract double getDoubleValue(int index, int subIndex);
        public abstract int getOffset(); // in bytes of start of array
        public abstract int getElementCount();
        public abstract int getArraySize();
        public abstract String getName();
        public abstract String getFullName();
        public abstract String getFullIndexString();
        public abstract DataSetRecord getDataSetRecord();
        public abstract DataSetRecordFormatEntry getFormat();
        /**
         * The implementations shown number subfields from 1 and return null when the number is out
         * of range.
         */
        public abstract Reference getSubField(int i);
        public abstract String getUnits();
        public abstract String toString();
        public abstract String getValueAsHexString(int index);
        public abstract Class getDataType();
        public abstract int getDataTypeSize();
        public abstract boolean hasDoubleValue();

        /**
         * Gives implementations, including the static ProxyRef, the enclosing Field whose instance
         * methods build the values.
         */
        protected abstract Field internals();
        public abstract int getOffset(int index);
        protected abstract int getOffset(int index, int subIndex);
        public abstract Class getClassForName(String className);
    }

    /**
     * Adds writers: the ByteRepresentation forms serialise an object into the record bytes, and
     * the String forms first parse text into the field's value class.
     */
    public static abstract class MutableReference extends Reference {
        public abstract void setValue(ByteRepresentation value);
        public abstract void setValue(ByteRepresentation value, int index);
        public abstract void setValue(ByteRepresentation value, int index, int subIndex);
        public abstract void setValue(String value);
        public abstract void setValue(String value, int index);
        public abstract void setValue(String value, int index, int subIndex);
    }

    /**
     * @return The name of the field.
     */
    public String getName() {
        return fRef.format.getFieldName();
    }

    /**
     * Returns the number of instances of this field in the data array.
     */
    public int getElementCount() {
        // Count held by the root Ref: the format's minimum until setElementCount changes it.
        return fRef.elementCount;
    }

    public Reference getField() {
        return fRef;
    }
    /**
     * Numbers subfields from 1, so subfield 1 is the first entry. A value of 0 or one past the
     * count throws ArrayIndexOutOfBoundsException, unlike Ref.getSubField, which returns null.
     */
    public Reference getSubfield( int subfield ) {
        return fRef.subfields[subfield - 1];
    }
    public DataSetRecordFormatEntry getFormat() {
        return fRef.format;
    }
    /**
     * Plain-text rendering built by the static toString(Ref) helper.
     */
    public String toString() {
        return toString( fRef );
    }

    /**
     * Appends table rows for this field to page. Spare entries get a placeholder row unless a hex
     * dump is requested, large repeated structures get only a notice, other structures get one
     * inner table per element, and atomic fields get a description-and-value row. The
     * InterruptedException comes from the interrupt check in fieldToHtml.
     */
    public void toHtml( HtmlPage page, boolean hexDump ) throws InterruptedException {

        if ( fRef.format.isSpareField() && !hexDump ) {
            spareFieldToHtml( fRef, page );
            return;
        }

        // Large-structure test: more than one subfield, more than one instance, and more than five
        // values in the first subfield. For example, 10 instances of a 3-subfield structure whose
        // first subfield holds 6 values are not decoded here, while the same structure with 5
        // values is.
        if ( fRef.format.isComplexField() ) {
            int N = fRef.format.getMinimumElementCount(); // Number of instances
            int Ne = fRef.format.getSubfieldCount(); // Number of sub-elements (i)
            // Subfield entries are numbered from 1 in the format.
            int Nn = fRef.format.getSubfieldEntry( 1 ).getMinimumElementCount(); // Number of values (i[n])

            if ( Ne > 1 && N > 1 && Nn > 5 ) {
                page.beginTableRow();
                page.beginTableCell( null, null, null, null, 2, 0, null, false );
                page.beginTable( null, null, 0, null, "100%", 0, 2, false );
                page.beginTableRow();
                page.beginTableCell();
                page.beginHeading( 4 );
                page.beginItalicText();
                addHtmlDescription( fRef, page );
                // Each endTag count matches the tags opened above it: italic and heading here,
                // then cell and row on the next call.
                page.endTag( 2 );

                page.endTag( 2 );
                page.beginTableRow();
                page.beginTableCell();

                page
                        .add( "<BR><P><I>This field is too large for decoding in entirety. Use the Graph Viewer for analysing values.</I>" );
                // Closes the cell, row, inner table, outer cell and outer row opened for the
                // notice.
                page.endTag( 5 );
                return;
            }
        }

        // Structures render as a heading row followed by one bordered table per element;
        // fieldAt(j) binds each subfield to element j so its offsets are computed inside that
        // element.
        if ( fRef.format.isComplexField() ) {
            int subElementCount = fRef.subfields.length;
            page.beginTableRow();
            page.beginTableCell( null, null, null, null, 2, 0, null, false );

            page.beginTable( null, null, 0, null, "100%", 0, 2, false );
            page.beginTableRow();
            page.beginTableCell();
            page.beginHeading( 4 );
            page.beginItalicText();
            addHtmlDescription( fRef, page );
            page.endTag( 2 );

            page.endTag( 2 );
            page.beginTableRow();
            page.beginTableCell();

            for ( int j = 0; j < fRef.elementCount; j++ ) {
                // Element labels are numbered from 1 and shown only when there is more than one
                // element; a single element gets a blank line instead.
                if ( fRef.elementCount > 1 ) {
                    page.add( new StringBuffer().append( "<BR><P><I>Element : " ).append( j + 1 ).append( "</I>" )
                            .toString() );
                } else {
                    page.add( "<BR>&nbsp;" );
                }
                page.beginTable( null, null, 1, null, "100%", 0, 2, false );
                for ( int i = 0; i < subElementCount; i++ ) {
                    Ref vfRef = fRef.subfields[i].fieldAt( j );
                    if ( vfRef.format.isSpareField() && !hexDump ) {
                        spareFieldToHtml( vfRef, page );
                    } else {
                        fieldToHtml( vfRef, page, hexDump );
                    }
                }
                // Closes this element's table before the next element opens its own.
                page.endTag();
            }
            // Closes the cell, row, table, outer cell and outer row opened before the loop.
            page.endTag( 5 );
            return;
        }
        // Atomic fields, including spare entries when hexDump is set.
        fieldToHtml( fRef, page, hexDump );
    }

    //=============================================
    /**
     * Sub-field of a repeated complex field.
     * 
     * @param index
     *            The index.
     * @return The specified sub-fields.
     */
    public static Reference newIndexedSubField( Reference ref, int index ) {
        // Binds a subfield to one parent element. Only SubRef instances, such as those returned by
        // Ref.getSubField, qualify; any other Reference fails the cast with ClassCastException.
        return ( (SubRef) ref ).fieldAt( index );
    }

    /**
     * Returns the bytes the field occupies, pre- and post-padding included, so a caller can place
     * the next field at offset plus the result.
     */
    protected int setOffset( int offset ) {
        return fRef.setOffset( offset );
    }

    /**
     * Has no effect unless the root is a BitRef, since byte-aligned fields keep no bit position.
     */
    protected void setBitOffset( int bitOffset ) {
        if ( fRef instanceof BitRef )
            ( (BitRef) fRef ).setBitOffset( bitOffset );
    }

    /**
     * Works only on Ref-based references; a ProxyRef or AtomRef fails the cast. A VarLenRef also
     * resizes its per-element arrays here, and the layout must be redone with setOffset
     * afterwards.
     */
    protected static void setElementCount( Reference fieldRef, int elementCount ) {
        ( (Ref) fieldRef ).setElementCount( elementCount );
    }

    /**
     * Records how many values a variable-length subfield holds inside parent element parentIndex;
     * the parent's setElementCount must already have sized the arrays.
     */
    protected static void setElementCount( Reference fieldRef, int parentIndex, int elementCount ) {
        ( (VarLenSubRef) fieldRef ).setElementCount( parentIndex, elementCount );
    }

    /**
     * Replaces the class chosen from the format and the per-element byte length; the cached type
     * checks are reset so later reads re-examine the new class.
     */
    protected static void setFieldType( Reference fieldRef, Class fieldClass, int dataLength ) {
        ( (Ref) fieldRef ).setFieldType( fieldClass, dataLength );
    }

    //=============================================
    // Return a field from a given record
    private Reference getField( DataSetRecord record ) {
        Field field = freshField( record );
        return field.getField();
    }

    private Reference getSubfield( DataSetRecord record, int subfield ) {
        Field field = freshField( record );
        return field.getSubfield( subfield );
    }

    /**
     * Returns this Field when it is already bound to record, so a copy is made only when switching
     * records; the copy requires record to share this Field's record format.
     */
    protected final Field freshField( DataSetRecord record ) {
        if ( record == this.record )
            return this;
        return new Field( record, this );
    }

    //==================================================
    private ByteRepresentation getFieldInstance( int offset, BaseRef r ) {
        if ( DEBUG ) Debug.println( new StringBuffer().append( " Field :: getFieldInstance :: " ).append( r.getFullName() ).toString() );

        DataSetRecordFormatEntry format = r.getFormat();
        Class fieldClass = r.getDataType();
        byte[] data = r.getData();
        int dataOffset = offset;
        int dataLength = r.getDataLength();

        // A record without data cannot be decoded, and this fails before any reflection.
        if ( data == null )
            throw new IllegalArgumentException( new StringBuffer().append( "Error reading field: " ).append( format.getFieldName() ).append( ": Missing record data" ).toString() );

        // Structures decode as a ComplexField over the element bytes; a subfield that resolves to
        // ComplexField is rejected with ClassCastException.
        Class complexClass = getComplexFieldClass();
        if ( fieldClass == complexClass ) {
            if ( format.isSubfield() )
                throw new ClassCastException( "A subfield cannot be a ComplexField" );
            return new ComplexField( data, dataOffset, dataLength );
        }

        // Only classes implementing ByteRepresentation.Constructor are built by reflection; any
        // other class is replaced by UnknownObject, which is then constructed the same way.
        Class byteRepConstructorCls = getByteRepresentationConstructorClass();
        if ( !byteRepConstructorCls.isAssignableFrom( fieldClass ) ) {
            if ( DEBUG ) Debug.println( new StringBuffer().append( "Use UnknownObject: (" ).append( fieldClass.getName() ).append( ") is Not Valid Class\n" ).toString() );
            fieldClass = defaultClass;
        }

        try {
            // The cache looks up fieldClass(byte[], int, int) once per class; the call passes the
            // whole data array plus an offset and length rather than a slice.
            Constructor constructor = constructorCache.getConstructor( fieldClass );
            Object[] args = new Object[] { data, new Integer( dataOffset ), new Integer( dataLength ) };
            return (ByteRepresentation) constructor.newInstance( args );
        } catch (InvocationTargetException iE) {
            Throwable e = iE.getTargetException();
            Debug.printStackTrace( e );
            throw new IllegalArgumentException( new StringBuffer().append( "Error reading field: " ).append( format.getFieldName() ).append( ":\n" ).append( e.getMessage() ).toString() );
        } catch (Exception e) {
            if ( DEBUG ) Debug.println( new StringBuffer().append( "Use UnknownObject: (" ).append( fieldClass.getName() ).append( ") " ).append( e ).append( "\n" ).toString() );
            return new UnknownObject( data, dataOffset, dataLength );
        }
    }

    /**
     * Builds a value by calling fieldClass(String). Reflection failures propagate as checked
     * exceptions so that setFieldValue can fall back to the no-argument constructor; an exception
     * from the constructor itself becomes IllegalArgumentException.
     */
    private ByteRepresentation getObjectInstance( String value, Ref r ) throws NoSuchMethodException,
            InstantiationException,
            IllegalAccessException {
        DataSetRecordFormatEntry format = r.format;
        Class fieldClass = r.getDataType();
        Class complexClass = getComplexFieldClass();
        // A structure cannot be written as a single value.
        if ( fieldClass == complexClass )
            throw new IllegalArgumentException( new StringBuffer().append( "Error setting field: " ).append( format.getFieldName() ).append( " This is a structure, not a single field." ).toString() );

        Class byteRepClass = getByteRepresentationClass();
        // The class must be a ByteRepresentation so the result can serialise itself into the
        // record.
        if ( !byteRepClass.isAssignableFrom( fieldClass ) )
            throw new IllegalArgumentException( new StringBuffer().append( "Error setting field: " ).append( format.getFieldName() ).append( " Unable to write data type " ).append( fieldClass ).append( " to a byte array." )
                    .toString() );

        try {
            Class[] cs = new Class[1];
            Class strClass = getStringClass();
            cs[0] = strClass;

            Constructor constructor = fieldClass.getConstructor( cs );
            Object[] args = new Object[] { value };
            return (ByteRepresentation) constructor.newInstance( args );
        } catch (InvocationTargetException iE) {
            Throwable e = iE.getTargetException();
            Debug.printStackTrace( e );
            throw new IllegalArgumentException( new StringBuffer().append( "Error creating field value: " ).append( format.getFieldName() ).append( ":\n" ).append( e.getMessage() ).toString() );
        }
    }

    /**
     * Builds an empty value with the no-argument constructor, for setFieldValue to fill through
     * one of the Mutable setters; it applies the same structure and ByteRepresentation checks as
     * the String form.
     */
    private ByteRepresentation getObjectInstance( Ref r ) throws NoSuchMethodException,
            InstantiationException,
            IllegalAccessException {
        DataSetRecordFormatEntry format = r.format;
        Class fieldClass = r.getDataType();
        Class complexClass = getComplexFieldClass();
        if ( fieldClass == complexClass )
            throw new IllegalArgumentException( new StringBuffer().append( "Error setting field: " ).append( format.getFieldName() ).append( " This is a structure, not a single field." ).toString() );

        Class byteRepClass = getByteRepresentationClass();
        if ( !byteRepClass.isAssignableFrom( fieldClass ) )
            throw new IllegalArgumentException( new StringBuffer().append( "Error setting field: " ).append( format.getFieldName() ).append( " Unable to write data type " ).append( fieldClass ).append( " to a byte array." )
                    .toString() );

        return (ByteRepresentation) fieldClass.newInstance();
    }

    /**
     * Asks value to write r.dataLength bytes into the array returned by r's getData, starting at
     * offset.
     */
    private void setFieldValue( ByteRepresentation value, int offset, Ref r ) {
        byte[] data = r.getData();
        int dataLength = r.dataLength;
        value.getValueAsBytes( data, offset, dataLength );
    }
    /**
     * Right-pads with spaces up to padLen and leaves longer strings untouched: "AB" with padLen 4
     * becomes "AB  ", while "ABCDE" stays as it is.
     */
    private String padString( String str, int padLen ) {
        int L = str.length();
        if ( L < padLen ) {
            StringBuffer buf = new StringBuffer( padLen );
            buf.append( str );
            for ( int i = L; i < padLen; i++ )
                buf.append( ' ' );
            return str = buf.toString();
        }
        return str;
    }

    private void setFieldValue( String value, int offset, Ref r ) {
        // Padding to the field width happens before parsing, so each numeric parse below must cope
        // with trailing spaces.
        value = padString( value, r.dataLength );
        ByteRepresentation obj;
        // When getDataAsDouble has already cached a mutable value instance, that instance is
        // reused and refilled from the string instead of building a new one.
        if ( r.doubleValue != null ) {
            obj = r.doubleValue;
        } else {
            // First choice: a String constructor on the value class, whose result is written
            // straight away.
            try {
                obj = getObjectInstance( value, r );
                setFieldValue( obj, offset, r );
                return;
            } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
                // no String constructor: fall back to the no-argument constructor below
            }
            // Second choice: an empty instance filled through a Mutable setter; any failure here
            // becomes IllegalArgumentException naming the field.
            try {
                obj = getObjectInstance( r );
            } catch (Exception e) {
                throw new IllegalArgumentException( new StringBuffer().append( "Error creating field value: " ).append( r.format.getFieldName() ).append( ":\n" ).append( e.getMessage() ).toString() );
            }
        }

        // Setters are tried in this order: string, double, then integer. Double.valueOf ignores
        // the padding spaces by itself, while Long.valueOf does not, so the integer text is
        // trimmed: "42" padded to "42  " is parsed from "42". Text that cannot be parsed throws
        // NumberFormatException.
        if ( obj instanceof StringValue.Mutable ) {
            ( (StringValue.Mutable) obj ).setValue( value );
        } else if ( obj instanceof DoubleValue.Mutable ) {
            ( (DoubleValue.Mutable) obj ).setValue( Double.valueOf( value ) );
        } else if ( obj instanceof IntegerNumber.Mutable ) {
            ( (IntegerNumber.Mutable) obj ).setValue( Long.valueOf( value.trim() ).longValue() );
        } else {
            // A value class with none of these Mutable interfaces cannot be set from text.
            throw new IllegalArgumentException( new StringBuffer().append( "Error setting field: " ).append( r.format.getFieldName() ).append( " Unable to set data type " ).append( r.getDataType() ).append( " from a String." )
                    .toString() );
        }

        // Serialised only after the setter has updated obj.
        setFieldValue( obj, offset, r );
    }

    //==================================================
    // Return the data value as a hex string
    private String getDataAsHexString( int offset, int length, BaseRef r ) {
        // Hex dump of length bytes from offset. Each byte becomes two hex digits padded with '0',
        // eight bytes per line, with an extra space after every fourth byte; ten bytes give one
        // line of eight and a second line of two.
        int i;
        byte[] data = r.getData();
        // Returned as text rather than thrown, so a dump of a record without data still renders.
        if ( data == null )
            return "No Data";
        StringBuffer s = new StringBuffer();
        for ( int j = 0; j < length; ) {
            if ( j > 0 ) s.append( '\n' );
            for ( i = 0; i < 8 && j < length; i++, j++ ) {
                // Masking with 0xff turns the signed byte into 0..255, so byte -1 prints as ff
                // instead of a sign-extended value.
                s.append( Ascii.alignRight( Integer.toHexString( data[j + offset] & 0xff ), 2, '0' ) );
                s.append( " " );
                // i counts bytes within the current line, so after the fourth and eighth byte of a
                // line a second space separates the groups.
                if ( i % 4 == 3 )
                    s.append( " " );
            }
        }

        return s.toString();
    }

    //=============================================
    // Convert this field to a descriptive string
    private static String toString( Ref fieldRef ) {
        StringBuffer s = new StringBuffer();
        String units;

        if ( fieldRef.format.isSpareField() ) {
            s.append( "Spare\n" );
            return s.toString();
        }

        if ( fieldRef.format.isComplexField() )
            return s.toString();

        s.append( fieldRef.format.getDescription() );
        s.append( "\n" );

        for ( int j = 0; j < fieldRef.elementCount; j++ ) {
            if ( j > 0 )
                s.append( " ---\n  " );
            if ( fieldRef.format.isComplexField() ) {
                for ( int k = 0; k < fieldRef.subfields.length; k++ )
                    s.append( toString( fieldRef.subfields[k].fieldAt( j ) ) );
            } else {
                s.append( "  " );
                // Reads through getValue, so a decoding error propagates out of toString.
                s.append( fieldRef.getValue( j ).toString() );
                s.append( "\n" );
            }
            // Units are looked up once per element; for types that carry natural units this
            // decodes element 0 or reuses the cached double value.
            if ( ( units = fieldRef.getUnits() ) != null ) {
                s.append( " (" );
                s.append( units );
                s.append( ")" );
            }
            s.append( "\n" );
        }

        return s.toString();
    }

    //=================================================
    // Add this field to the html document
    private static void fieldToHtml( Ref vfRef, HtmlPage page, boolean hexDump ) throws InterruptedException {
        // Thread.interrupted clears the interrupt flag as it tests it, so a cancelled render stops
        // at the next field and the caller sees InterruptedException instead of the flag.
        if ( Thread.interrupted() ) {
            throw new InterruptedException();
        }

        page.beginTableRow();
        // The left cell holds the description; the right cell receives the value, or a summary for
        // long arrays.
        page.beginTableCell( null, null, null, "45%", 0, 1, null, false );

        addHtmlDescription( vfRef, page );
        page.endTag();

        page.beginTableCell( null, null, null, null, 0, 0, null, true );

        valueToHtml( vfRef, page, hexDump, "" );
        // Closes the value cell and the row.
        page.endTag( 2 );
    }

    private static void valueToHtml( Ref vfRef, HtmlPage page, boolean hexDump, String indexString ) throws InterruptedException {
        // Arrays of more than 32 elements are summarised instead of listed, so 33 elements already
        // take the summary path. In hex mode a length line of the form count * bytes precedes the
        // values.
        if ( vfRef.elementCount > 32 ) {
            summariseArraytoHtml( vfRef, page, hexDump, indexString );
            return;
        }
        boolean isArray = vfRef.elementCount > 1;

        if ( hexDump ) {
            if ( vfRef.elementCount > 1 ) {
                page.add( new StringBuffer().append( "Length : " ).append( vfRef.elementCount ).append( " * " ).append( vfRef.dataLength ).append( " (bytes)" ).toString() );
            } else {
                page.add( new StringBuffer().append( "Length : " ).append( vfRef.dataLength ).append( " (bytes)" ).toString() );
            }
            page.addBreak();
        }
        // Each element goes on its own line; index j is zero-based here and shown one-based by the
        // per-element renderer.
        for ( int j = 0; j < vfRef.elementCount; j++ ) {
            valueToHtml( vfRef, j, page, hexDump, indexString );
            page.addBreak();
        }
    }

    /**
     * Renders element j of vfRef. Any exception while decoding is caught and written into the page
     * as a paragraph, so one bad field does not stop the rest of the page.
     */
    private static void valueToHtml( Ref vfRef, int j, HtmlPage page, boolean hexDump, String indexString ) throws InterruptedException {
        boolean isArray = vfRef.elementCount > 1;
        try {
            // Array elements extend the inherited index string with their one-based position:
            // zero-based j of 1 at the outer level and 3 at a nested level gives [2][4].
            if ( isArray )
                indexString = new StringBuffer().append( indexString ).append( "[" ).append( j + 1 ).append( "]" ).toString();
            if ( hexDump ) {
                page.add( indexString );
                page.add( "<tt>" );
                // The closing tt tag is added even when the hex conversion throws, which keeps the
                // markup balanced before the catch below writes the error.
                try {
                    page.addFormattedText( vfRef.getValueAsHexString( j ) );
                } finally {
                    page.add( "</tt>" );
                }
            } else {
                Class dataType = vfRef.getDataType();
                Class complexClass = getComplexFieldClass();
                // A value typed as ComplexField is shown through its first subfield bound to
                // element j, recursing with the accumulated index string.
                if ( dataType == complexClass ) {
                    valueToHtml( vfRef.subfields[0].fieldAt( j ), page, hexDump, indexString );
                } else {
                    page.add( indexString );
                    page.add( " " );
                    Object val = vfRef.getValue( j );
                    // Values that can write their own HTML do so. Otherwise an HTML string form is
                    // preferred over trimmed plain text, and empty text shows as Blank.
                    if ( val instanceof HtmlPage.Output ) {
                        ( (HtmlPage.Output) val ).toHtml( page );
                    } else {
                        String v = val instanceof StringValue.Html ? ( (StringValue.Html) val ).toHtmlStringValue() : val.toString().trim();
                        if ( v.length() > 0 ) {
                            page.addFormattedText( v );
                        } else {
                            page.add( "<I>Blank</I>" );
                        }
                    }
                }
            }
            // Hex mode shows only the units declared in the format; normal mode uses getUnits,
            // which can also take units from the value's natural units.
            if ( hexDump ) {
                if ( vfRef.format.hasUnits() ) {
                    page.add( " (" );
                    page.addText( vfRef.format.getUnits() );
                    page.add( ")" );
                }
            } else {
                unitsToHtml( vfRef, page );
            }
        } catch (Exception e) {
            page.beginFontColor( 0xFF0000 );
            page.addParagraph( HtmlPage.filterText( e.getMessage(), true ) );
            page.endTag();
            if ( DEBUG ) Debug.println( new StringBuffer().append( "Error accessing field : " ).append( vfRef.format.getFieldName() ).toString() );
            if ( DEBUG ) Debug.println( vfRef.format.toString() );
            Debug.printStackTrace( e );
        }
    }
    /**
     * Appends the units in parentheses, but the unit "ascii" is never shown.
     */
    private static void unitsToHtml( Ref vfRef, HtmlPage page ) {
        String units;
        if ( ( units = vfRef.getUnits() ) != null ) {
            if ( "ascii".equals( units ) ) {
                return;
            }
            page.add( " (" );
            page.addText( units );
            page.add( ")" );
        }
    }
    /**
     * Summary for arrays above 32 elements: a length or count line, then the minimum and maximum
     * for numeric fields under 200 elements outside hex mode, then three elements each from the
     * start, middle and end.
     */
    private static void summariseArraytoHtml( Ref vfRef, HtmlPage page, boolean hexDump, String indexString ) throws InterruptedException
    {

        if ( hexDump ) {
            page.add( new StringBuffer().append( "Length : " ).append( vfRef.elementCount ).append( " * " ).append( vfRef.dataLength ).append( " (bytes)" ).toString() );
            page.addBreak();
        } else {
            page.add( new StringBuffer().append( "Total Elements :" ).append( vfRef.elementCount ).toString() );
            page.addBreak();
        }
        Class fieldClass = vfRef.getDataType();

        try {

            if ( vfRef.elementCount < 200 && !hexDump ) {
                if ( vfRef.hasDoubleValue() ) {
                    // Formatter looked up for the field class and reused for both extremes.
                    Method d2s = DoubleValue.ToString.Handler.doubleToStringMethod( fieldClass );
                    // Starting from the largest finite double and its negation lets the first
                    // element replace both bounds; -Double.MAX_VALUE is used because
                    // Double.MIN_VALUE is the smallest positive value, not the most negative one.
                    double min = Double.MAX_VALUE;
                    double max = -Double.MAX_VALUE;
                    double v;
                    // Decodes every element; the 200-element limit above bounds this scan.
                    for ( int j = 0; j < vfRef.elementCount; j++ ) {
                        v = vfRef.getDoubleValue( j );
                        if ( v < min )
                            min = v;
                        if ( v > max )
                            max = v;
                    }
                    page.add( "Minimum Value :" );
                    page.addFormattedText( DoubleValue.ToString.Handler.doubleToString( min, d2s ) );
                    unitsToHtml( vfRef, page );

                    page.addBreak();
                    page.add( "Maximum Value :" );
                    page.addFormattedText( DoubleValue.ToString.Handler.doubleToString( max, d2s ) );
                    unitsToHtml( vfRef, page );
                    page.addBreak();
                }
            }
        } catch (Exception e) {
            page.beginFontColor( 0xFF0000 );
            page.addParagraph( HtmlPage.filterText( e.getMessage(), true ) );
            page.endTag();
            if ( DEBUG ) Debug.println( new StringBuffer().append( "Error accessing field : " ).append( vfRef.format.getFieldName() ).toString() );
            if ( DEBUG ) Debug.println( vfRef.format.toString() );
            Debug.printStackTrace( e );
        }
        // Three windows of N elements. With 100 elements the windows are indexes 0 to 2, then l =
        // (100 + 3) / 2 = 51 gives 48 to 50, then 97 to 99. At the minimum of 33 elements they are
        // 0 to 2, 15 to 17 and 30 to 32, so the windows do not overlap.
        int N = 3;
        int l;
        l = N;
        for ( int j = l - N; j < l; j++ ) {
            valueToHtml( vfRef, j, page, hexDump, indexString );
            page.addBreak();
        }
        page.add( "...<BR>" );
        l = ( vfRef.elementCount + N ) / 2;
        for ( int j = l - N; j < l; j++ ) {
            valueToHtml( vfRef, j, page, hexDump, indexString );
            page.addBreak();
        }
        page.add( "...<BR>" );
        l = vfRef.elementCount;
        for ( int j = l - N; j < l; j++ ) {
            valueToHtml( vfRef, j, page, hexDump, indexString );
            page.addBreak();
        }
    }

    /**
     * Bold heading text: the format's index string, an italic Spare marker for spare entries, then
     * the description.
     */
    private static void addHtmlDescription( Ref vfRef, HtmlPage page ) {
        page.beginBoldText();
        page.addText( vfRef.getIndexString() );
        if ( vfRef.format.isSpareField() ) {
            page.beginItalicText();
            page.add( " Spare" );
            page.endTag();
        }
        page.add( vfRef.format.getDescription() );
        page.endTag();
    }
    /**
     * Row for a spare entry that shows only its index string and Spare, without decoding any
     * bytes.
     */
    private static void spareFieldToHtml( Ref vfRef, HtmlPage page ) {
        page.beginTableRow();
        page.beginTableCell( null, null, null, null, 2, 1, null, false );
        page.beginBoldText();
        page.addText( vfRef.getIndexString() );
        page.endTag();
        page.beginItalicText();
        page.add( " Spare" );
        page.endTag();
        page.endTag( 2 );
    }

    /**
     * Common base for Ref and ProxyRef. getFieldInstance passes this reference to the enclosing
     * Field's builder, so the getData, getDataType and getDataLength of each subclass decide which
     * bytes are decoded and as what.
     */
    protected static abstract class BaseRef extends MutableReference {

        /**
         * Reads the record's array on each call; BitRef and SubBitRef override it with an
         * extracted buffer.
         */
        public byte[] getData() {
            return getDataSetRecord().getData();
        }

        protected abstract int getDataLength();
        protected abstract AtomRef newAtomRef( DataSetRecordFormatEntry.Atom atomFormat );

        protected ByteRepresentation getFieldInstance( int offset ) {
            return internals().getFieldInstance( offset, this );
        }
    }

    /**
     * Fixed-layout locator: element k of the field starts at dataOffset + k * dataLength. It also
     * holds one SubRef per subfield and lazily computed facts about the value class.
     */
    private class Ref extends BaseRef {

        protected DataSetRecordFormatEntry format;
        /**
         * Byte position of element 0, pre-padding included, set by setOffset.
         */
        protected int                      dataOffset;
        /**
         * Bytes per element; for structures setOffset replaces it with the sum of the subfield
         * sizes.
         */
        protected int                      dataLength;
        protected int                      elementCount;
        /**
         * Class set through setFieldType that takes precedence over the format's class.
         */
        protected Class                    overriddenClass = null;
        /**
         * Empty for atomic fields, so subfields.length == 1 identifies the single-subfield case
         * that the two-index methods need.
         */
        protected SubRef                   subfields[] = new SubRef[0];

        /**
         * Set by checkDataType; setFieldType clears it so that a new class is re-examined.
         */
        private boolean                    checkedDataType = false;
        private boolean                    hasMutableValue;
        private boolean                    hasDoubleValue;
        /**
         * Mutable value reused by getDataAsDouble: created on the first read, then refilled from
         * bytes on later reads instead of allocating a new object each time.
         */
        private ByteRepresentation.Mutable doubleValue;

        /**
         * Starts from the format's minimum length and count with offset 0; the subfield entries,
         * numbered from 1 in the format, become SubRefs at array positions 0 upward.
         */
        Ref( DataSetRecordFormatEntry format ) {
            this.format = format;
            this.dataOffset = 0;
            this.dataLength = format.getMinimumDataLength();
            this.elementCount = format.getMinimumElementCount();
            if ( format.getSubfieldCount() > 0 ) {
                subfields = new SubRef[format.getSubfieldCount()];
                int N = format.getSubfieldCount();
                for ( int i = 0; i < N; i++ ) {
                    subfields[i] = new SubRef( format.getSubfieldEntry( i + 1 ) );
                }
            }
        }

        /**
         * Copy for another record: the layout, override and type checks are copied, the cached
         * doubleValue object is shared by reference, and each subfield is copied as a plain
         * SubRef.
         */
        Ref( Ref fRef ) {
            this.format = fRef.format;
            this.dataOffset = fRef.dataOffset;
            this.dataLength = fRef.dataLength;
            this.elementCount = fRef.elementCount;
            this.overriddenClass = fRef.overriddenClass;
            this.checkedDataType = fRef.checkedDataType;
            this.hasMutableValue = fRef.hasMutableValue;
            this.hasDoubleValue = fRef.hasDoubleValue;
            this.doubleValue = fRef.doubleValue;

            if ( format.getSubfieldCount() > 0 ) {
                subfields = new SubRef[format.getSubfieldCount()];
                int N = format.getSubfieldCount();
                for ( int i = 0; i < N; i++ ) {
                    subfields[i] = new SubRef( fRef.subfields[i] );
                }
            }
        }

        /**
         * Leaves all fields at their defaults; BitRef fills them itself.
         */
        protected Ref() {
        }

        /**
         * Copies only the type-check cache and the shared double value, for constructors that set
         * the layout themselves.
         */
        protected void setMembers( Ref fRef ) {
            this.checkedDataType = fRef.checkedDataType;
            this.hasMutableValue = fRef.hasMutableValue;
            this.hasDoubleValue = fRef.hasDoubleValue;
            this.doubleValue = fRef.doubleValue;
        }

        public ByteRepresentation getValue() {
            return getValue( 0 );
        }
        /**
         * Decodes element index; an out-of-range index throws NoSuchElementException from
         * getOffset before any decoding.
         */
        public ByteRepresentation getValue( int index ) {
            return getFieldInstance( getOffset( index ) );
        }
        /**
         * Two-index access is defined only for a structure with exactly one subfield: index picks
         * the structure element and subIndex the value inside it. Anything else throws
         * ArrayIndexOutOfBoundsException.
         */
        public ByteRepresentation getValue( int index, int subIndex ) {
            if ( subfields.length == 1 ) {
                return subfields[0].getValue( index, subIndex );
            }
            throw new ArrayIndexOutOfBoundsException( new StringBuffer().append( "No multidimensional access to field " ).append( format.getFieldName() ).toString() );
        }

        //==================================================
        // Set a value in this field
        public void setValue( ByteRepresentation value ) {
            setValue( value, 0 );
        }
        /**
         * Writes at element index; for a structure the value spans the whole dataLength of the
         * element.
         */
        public void setValue( ByteRepresentation value, int index ) {
            setFieldValue( value, getOffset( index ), this );
        }
        public void setValue( ByteRepresentation value, int index, int subIndex ) {
            if ( subfields.length == 1 ) {
                subfields[0].setValue( value, index, subIndex );
                return;
            }
            throw new ArrayIndexOutOfBoundsException( new StringBuffer().append( "No multidimensional access to field " ).append( format.getFieldName() ).toString() );
        }

        //==================================================
        // Set a value from a string
        public void setValue( String value ) {
            setValue( value, 0 );
        }
        /**
         * The text is padded to dataLength and parsed into the value class before it is written.
         */
        public void setValue( String value, int index ) {
            setFieldValue( value, getOffset( index ), this );
        }
        public void setValue( String value, int index, int subIndex ) {
            if ( subfields.length == 1 ) {
                subfields[0].setValue( value, index, subIndex );
                return;
            }
            throw new ArrayIndexOutOfBoundsException( new StringBuffer().append( "No multidimensional access to field " ).append( format.getFieldName() ).toString() );
        }

        //==================================================
        // Get value as a double
        public double getDoubleValue() {
            return getDataAsDouble( getOffset( 0 ) );
        }
        public double getDoubleValue( int index ) {
            return getDataAsDouble( getOffset( index ) );
        }
        public double getDoubleValue( int index, int subIndex ) {
            if ( subfields.length == 1 ) {
                return subfields[0].getDoubleValue( index, subIndex );
            }
            throw new ArrayIndexOutOfBoundsException( new StringBuffer().append( "No multidimensional access to field " ).append( format.getFieldName() ).toString() );
        }
        /**
         * The class check runs once, and the cached answer is returned until setFieldType clears
         * it.
         */
        public boolean hasDoubleValue() {
            if ( !checkedDataType ) {
                checkDataType();
            }
            return hasDoubleValue;
        }

        public Class getClassForName( String className ) {
            return record.recordFormat.getClassForName( format, className );
        }
        //=================================================
        // Return the class of this field object
        public Class getDataType() {
            if ( overriddenClass != null ) {
                return overriddenClass;
            }
            return record.recordFormat.getClass( format, defaultClass );
        }

        /**
         * A structure with a single subfield reports that subfield's value size; otherwise this
         * returns the element size.
         */
        public int getDataTypeSize() {
            if ( subfields.length == 1 ) {
                return subfields[0].getDataTypeSize();
            }
            return dataLength;
        }
        public int getOffset() {
            return getOffset( 0 );
        }

        public String getName() {
            return format.getFieldName();
        }

        public String getFullName() {
            return format.getFieldName();
        }

        public String getFullIndexString() {
            return format.getFullIndexString();
        }

        public DataSetRecord getDataSetRecord() {
            return record;
        }

        public DataSetRecordFormatEntry getFormat() {
            return format;
        }

        /**
         * Subfields are numbered from 1: i = 1 returns the first one, while i = 0 or i above the
         * count returns null.
         */
        public Reference getSubField( int i ) {
            if ( --i >= 0 && i < subfields.length ) {
                return subfields[i];
            }
            return null;
        }

        public int getElementCount() {
            return elementCount;
        }
        /**
         * For the root, the array size equals the element count; SubRef multiplies it by the
         * parent count.
         */
        public int getArraySize() {
            return elementCount;
        }

        /**
         * For a value class that carries natural units, the units come from a value instance: the
         * cached doubleValue once a double read has happened, otherwise a fresh decode of element
         * 0. Other fields use the units declared in the format, or null.
         */
        public String getUnits() {
            if ( format.isSpareField() ) {
                return null;
            }
            if ( format.isComplexField() ) {
                return null;
            }
            checkDataType();
            Class naturalClass = getNaturalUnitsClass();
            if ( naturalClass.isAssignableFrom( getDataType() ) ) {
                if ( doubleValue == null ) {
                    return ( (Units.Natural) getValue() ).getUnits().toString();
                }
                return ( (Units.Natural) doubleValue ).getUnits().toString();
            }
            if ( format.hasUnits() )
                return format.getUnits();
            return null;
        }

        /**
         * Debug form: class name, layout parameters and the format.
         */
        public String toString() {
            return new StringBuffer().append( getClass().getName() ).append( "[" ).append( paramString() ).append( "] " ).append( format.toString() ).toString();
        }

        //=================================================
        // Get the value of this field as a hex string
        public String getValueAsHexString( int index ) {
            // Dumps dataLength bytes of element index, which for structures is the whole element.
            return getDataAsHexString( getOffset( index ), dataLength, this );
        }

        protected int getDataLength() {
            return dataLength;
        }
        protected String paramString() {
            String str = new StringBuffer().append( format.getFieldName() ).append( ", offset=" ).append( dataOffset ).append( ", length=" ).append( dataLength ).append( ", n=" ).append( elementCount ).append( ", subfields=" )
                    .append( subfields.length )
                    .toString();
            if ( overriddenClass != null ) {
                str = new StringBuffer().append( str ).append( ", overridden=" ).append( overriddenClass.getName() ).toString();
            }
            return str;
        }

        /**
         * Places element 0 at offset plus the pre-padding and, for structures, lays the subfields
         * end to end from 0 inside each element. Example: offset 10, pre-pad 2, post-pad 1, three
         * elements and subfields of 4 and 6 bytes give dataOffset 12, subfield offsets 0 and 4,
         * dataLength 10, and a result of 3 * 10 + 2 + 1 = 33.
         */
        protected int setOffset( int offset ) {
            dataOffset = offset + format.getPrePad();
            if ( subfields.length > 0 ) {
                int totalSize = 0;
                int subTotalSize;
                for ( int i = 0; i < subfields.length; i++ ) {
                    // Subfield offsets are relative to the start of an element; SubRef adds the
                    // element's absolute offset when reading.
                    subTotalSize = subfields[i].setOffset( totalSize );
                    totalSize += subTotalSize;
                }
                dataLength = totalSize;
            }
            return elementCount * dataLength + format.getPrePad() + format.getPostPad();
        }

        /**
         * A single-element field ignores index entirely, and a zero-count field still answers
         * index 0 with its start; otherwise index must be in range. Example: dataOffset 12,
         * dataLength 10 and index 2 give 32.
         */
        public int getOffset( int index ) {
            if ( elementCount == 1 )
                return dataOffset;
            if ( index == 0 && elementCount == 0 )
                return dataOffset;
            if ( index < 0 || index >= elementCount )
                throw new NoSuchElementException( new StringBuffer().append( "Element " ).append( index ).append( " of " ).append( format.getFieldName() ).toString() );
            return dataOffset + index * dataLength;
        }

        protected int getOffset( int index, int subIndex ) {
            if ( subfields.length == 1 ) {
                return subfields[0].getOffset( index, subIndex );
            }
            throw new ArrayIndexOutOfBoundsException( new StringBuffer().append( "No multidimensional access to field " ).append( format.getFieldName() ).toString() );
        }

        /**
         * Decodes the element bytes as a double. Non-numeric classes throw ClassCastException;
         * immutable classes are decoded fresh on each call, while mutable ones reuse doubleValue,
         * refilled from the current data array with setValueFromBytes.
         */
        protected double getDataAsDouble( int offset ) {
            if ( !checkedDataType ) {
                checkDataType();
            }
            if ( !hasDoubleValue ) {
                throw new ClassCastException( new StringBuffer().append( "DoubleValue not supported " ).append( format.getFieldName() ).toString() );
            }
            if ( !hasMutableValue ) {
                // super.getFieldInstance is BaseRef's builder call with this reference.
                return ( (DoubleValue) super.getFieldInstance( offset ) ).doubleValue();
            }
            if ( doubleValue == null ) {
                doubleValue = (ByteRepresentation.Mutable) super.getFieldInstance( offset );
            } else {
                doubleValue.setValueFromBytes( getData(), offset, dataLength );
            }
            return ( (DoubleValue) doubleValue ).doubleValue();
        }

        //=================================================
        protected final AtomRef newAtomRef( DataSetRecordFormatEntry.Atom atomFormat ) {
            return new AtomRef( atomFormat, this );
        }

        /**
         * Lets code typed as Reference reach the enclosing Field's value builders.
         */
        protected Field internals() {
            return Field.this;
        }
        protected String getIndexString() {
            return format.getIndexString();
        }
        /**
         * Plain Ref only stores the count; setOffset must run again for the offsets to reflect it.
         */
        protected void setElementCount( int elementCount ) {
            this.elementCount = elementCount;
        }

        /**
         * Used by Field.setFieldType; clearing checkedDataType forces hasDoubleValue and
         * hasMutableValue to be recomputed against fieldClass.
         */
        private void setFieldType( Class fieldClass, int dataLength ) {
            overriddenClass = fieldClass;
            this.dataLength = dataLength;
            checkedDataType = false;
            if ( DEBUG ) Debug.println( new StringBuffer().append( "Field Type " ).append( dataLength ).append( ":" ).append( fieldClass ).append( "[" ).append( elementCount ).append( "]" ).toString() );
        }
        /**
         * Records whether the current class yields doubles and whether it can be refilled in
         * place; both answers feed getDataAsDouble.
         */
        private void checkDataType() {
            if ( checkedDataType ) {
                return;
            }
            Class dataType = getDataType();
            Class doubleClass = getDoubleValueClass();
            hasDoubleValue = doubleClass.isAssignableFrom( dataType );
            Class mutableClass = getByteRepresentationMutableClass();
            hasMutableValue = mutableClass.isAssignableFrom( dataType );
            checkedDataType = true;
        }

    }

    /**
     * Subfield inside each element of this Field's root Ref. Its dataOffset is relative to the
     * start of a root element; index arguments address root elements, while subIndex addresses
     * values inside the subfield.
     */
    private class SubRef extends Ref {

        SubRef( DataSetRecordFormatEntry format ) {
            super( format );
        }

        SubRef( SubRef sRef ) {
            super( sRef );
        }

        /**
         * Single-index reads use the flattened index of getOffset(int) below.
         */
        public ByteRepresentation getValue( int subIndex ) {
            return getFieldInstance( getOffset( subIndex ) );
        }
        public ByteRepresentation getValue( int index, int subIndex ) {
            return getFieldInstance( getOffset( index, subIndex ) );
        }

        public void setValue( ByteRepresentation value, int subIndex ) {
            setFieldValue( value, getOffset( subIndex ), this );
        }
        public void setValue( ByteRepresentation value, int index, int subIndex ) {
            setFieldValue( value, getOffset( index, subIndex ), this );
        }

        public void setValue( String value, int subIndex ) {
            setFieldValue( value, getOffset( subIndex ), this );
        }
        public void setValue( String value, int index, int subIndex ) {
            setFieldValue( value, getOffset( index, subIndex ), this );
        }

        public double getDoubleValue( int subIndex ) {
            return getDataAsDouble( getOffset( subIndex ) );
        }
        public double getDoubleValue( int index, int subIndex ) {
            return getDataAsDouble( getOffset( index, subIndex ) );
        }

        /**
         * Counts values across all root elements: a 4-value subfield in a 3-element structure
         * gives 12.
         */
        public int getArraySize() {
            return elementCount * fRef.elementCount;
        }
        public String getFullName() {
            return new StringBuffer().append( fRef.format.getFieldName() ).append( "." ).append( format.getFieldName() ).toString();
        }

        /**
         * Absolute offset = root element start + relative subfield offset + subIndex * dataLength.
         * Example: a root element at 32, a subfield at 4, 2-byte values and subIndex 1 give 38. A
         * zero-count subfield still answers subIndex 0.
         */
        protected int getOffset( int index, int subIndex ) {
            if ( subIndex == 0 && elementCount == 0 )
                return fRef.getOffset( index ) + dataOffset;
            if ( subIndex < 0 || subIndex >= elementCount )
                throw new NoSuchElementException( new StringBuffer().append( "Element " ).append( subIndex ).append( " of " ).append( format.getFieldName() ).append( "[" ).append( fRef.elementCount ).append( "][" ).append( elementCount )
                        .append( "]" ).toString() );
            return fRef.getOffset( index ) + dataOffset + subIndex * dataLength;
        }
        /**
         * Stores the relative offset and returns the subfield's size within one element; padding
         * is applied only at the root level.
         */
        protected int setOffset( int offset ) {
            if ( DEBUG ) Debug.println( new StringBuffer().append( "OFFSET : " ).append( offset ).append( "  f " ).append( fRef.format.getFieldIndex() ).append( "." ).append( format.getFieldIndex() ).append( "  " ).append( fRef.dataLength )
                    .append( "@" ).append( fRef.dataOffset ).append( " : " ).append( dataLength ).append( "@" ).append( dataOffset )
                    .toString() );
            dataOffset = offset;
            return elementCount * dataLength;
        }
        /**
         * Fixed layouts ignore parentIndex; VarOffSubRef overrides this to keep one offset per
         * parent element.
         */
        protected int setOffset( int offset, int parentIndex ) {
            return setOffset( offset );
        }
        /**
         * Returns a new object that copies this subfield's offset and count at the time of the
         * call, bound to one root element.
         */
        protected IndexedSubRef fieldAt( int index ) {
            return new IndexedSubRef( this, index );
        }
        /**
         * Treats index as flat across root elements: with 4 values per element, index 9 is value 1
         * of element 2.
         */
        public int getOffset( int index ) {
            return getOffset( index / elementCount, index % elementCount );
        }
    }

    /**
     * Subfield bound to one root element. For variable layouts it copies that element's relative
     * offset and value count into the plain dataOffset and elementCount, so the fixed SubRef
     * arithmetic then yields the right position.
     */
    private class IndexedSubRef extends SubRef {

        private int parentIndex;

        IndexedSubRef( SubRef sRef, int index ) {
            super( sRef );
            parentIndex = index;
            // VarLenSubRef is tested first because it extends VarOffSubRef; only it also supplies
            // a per-element count.
            if ( sRef instanceof VarLenSubRef ) {
                VarLenSubRef vRef = (VarLenSubRef) sRef;
                dataOffset = vRef.dataOffsets[parentIndex];
                elementCount = vRef.elementCounts[parentIndex];
                if ( DEBUG ) Debug.println( new StringBuffer().append( "IndexedVSubRef(\"" ).append( getName() ).append( "\", " ).append( parentIndex ).append( ") = " ).append( getOffset( 0 ) ).append( " dataOffset:" ).append( dataOffset )
                        .append( " N:" )
                        .append( elementCount )
                        .toString() );
            } else if ( sRef instanceof VarOffSubRef ) {
                VarOffSubRef vRef = (VarOffSubRef) sRef;
                dataOffset = vRef.dataOffsets[parentIndex];
                if ( DEBUG ) Debug.println( new StringBuffer().append( "IndexedOSubRef(\"" ).append( getName() ).append( "\", " ).append( parentIndex ).append( ") = " ).append( getOffset( 0 ) ).append( " dataOffset:" ).append( dataOffset )
                        .append( " N:" )
                        .append( elementCount )
                        .toString() );
            }
        }

        /**
         * The zero-based parent index appears only when the root has more than one element;
         * getFullName below always includes it.
         */
        public String getName() {
            if ( fRef.elementCount > 1 )
                return new StringBuffer().append( fRef.getName() ).append( "[" ).append( parentIndex ).append( "]." ).append( super.getName() ).toString();
            return new StringBuffer().append( fRef.getName() ).append( "." ).append( super.getName() ).toString();
        }

        public String getFullName() {
            return new StringBuffer().append( fRef.format.getFieldName() ).append( "[" ).append( parentIndex ).append( "]." ).append( format.getFieldName() ).toString();
        }

        public String getFullIndexString() {
            return new StringBuffer().append( fRef.format.getIndexString() ).append( "[" ).append( parentIndex ).append( "]." ).append( format.getIndexString() ).toString();
        }

        /**
         * Single-index reads address values within the bound element.
         */
        public int getOffset( int subIndex ) {
            return getOffset( parentIndex, subIndex );
        }
    }

    /**
     * Structure whose elements can differ in size. The absolute start of each element is stored in
     * dataOffsets during setOffset instead of being computed from a stride.
     */
    private class VarLenRef extends Ref {
        protected int[] dataOffsets;
        protected int   totalSize;

        /**
         * Subfields before the first variable-length one keep fixed relative offsets and stay
         * plain SubRefs. From that point on, variable-length subfields become VarLenSubRef and
         * fixed-size ones VarOffSubRef, since their position inside an element now varies. At
         * construction the root fRef is not yet assigned, so those per-element arrays start empty.
         */
        VarLenRef( DataSetRecordFormatEntry format ) {
            super( format );
            dataOffsets = new int[0];

            if ( format.getSubfieldCount() > 0 ) {
                int N = format.getSubfieldCount();
                DataSetRecordFormatEntry sf;
                for ( int i = 0; i < N; i++ ) {
                    if ( format.getSubfieldEntry( i + 1 ).isVariableLength() ) {
                        for ( int j = i; j < N; j++ ) {
                            sf = format.getSubfieldEntry( j + 1 );
                            if ( sf.isVariableLength() )
                                subfields[j] = new VarLenSubRef( sf );
                            else
                                subfields[j] = new VarOffSubRef( sf );
                        }
                        return;
                    }
                }
                return;
            }
            // Reached only when the entry has no subfields.
            throw new IllegalArgumentException( "A VarLenRef must be a structure field" );
        }
        /**
         * Copies the per-element start array and rebuilds the variable subfields with their own
         * arrays; the leading fixed subfields were already copied by the Ref constructor.
         */
        VarLenRef( VarLenRef fRef ) {
            super( fRef );
            dataOffsets = new int[fRef.dataOffsets.length];
            System.arraycopy( fRef.dataOffsets, 0, dataOffsets, 0, fRef.dataOffsets.length );

            if ( format.getSubfieldCount() > 0 ) {
                int N = format.getSubfieldCount();
                for ( int i = 0; i < N; i++ ) {
                    if ( fRef.subfields[i] instanceof VarLenSubRef )
                        subfields[i] = new VarLenSubRef( (VarLenSubRef) fRef.subfields[i] );
                    else if ( fRef.subfields[i] instanceof VarOffSubRef )
                        subfields[i] = new VarOffSubRef( (VarOffSubRef) fRef.subfields[i] );
                }
                return;
            }
        }
        /**
         * Resizes the start array and the variable subfields' per-parent arrays only when the
         * count changes; the new arrays are zero-filled, so setOffset has to run afterwards.
         */
        protected void setElementCount( int elementCount ) {
            super.setElementCount( elementCount );
            if ( dataOffsets.length != elementCount ) {
                dataOffsets = new int[elementCount];
                int N = format.getSubfieldCount();
                for ( int i = 0; i < N; i++ ) {
                    if ( subfields[i] instanceof VarOffSubRef )
                        ( (VarOffSubRef) subfields[i] ).setParentElementCount( elementCount );
                }
            }
        }
        /**
         * For each element, records its absolute start, then sizes its subfields one after
         * another, passing the element index. Example: two elements with a 4-byte fixed subfield
         * followed by 2-byte values counted 3 and 1 give element sizes 10 and 6, starts at
         * dataOffset and dataOffset + 10, and totalSize 16. The result adds the padding.
         */
        protected int setOffset( int offset ) {
            dataOffset = offset + format.getPrePad();
            if ( subfields.length > 0 ) {
                totalSize = 0;
                for ( int j = 0; j < elementCount; j++ ) {
                    dataOffsets[j] = dataOffset + totalSize;
                    int elementSize = 0;
                    int subTotalSize;
                    for ( int i = 0; i < subfields.length; i++ ) {
                        subTotalSize = subfields[i].setOffset( elementSize, j );
                        elementSize += subTotalSize;
                    }
                    totalSize += elementSize;
                }
            }
            return totalSize + format.getPrePad() + format.getPostPad();
        }
        /**
         * No stride here: the start comes from the array filled by setOffset.
         */
        public int getOffset( int index ) {
            if ( index == 0 && elementCount == 0 )
                return dataOffset;
            if ( index < 0 || index >= elementCount )
                throw new NoSuchElementException( new StringBuffer().append( "Element " ).append( index ).append( " of " ).append( format.getFieldName() ).toString() );
            return dataOffsets[index];
        }
    }
    /**
     * Fixed-size subfield that follows a variable-length one, so its offset relative to the
     * element start differs for each root element and is kept in dataOffsets.
     */
    private class VarOffSubRef extends SubRef {

        protected int[] dataOffsets;

        /**
         * Built while the root Ref is still being constructed, when fRef is null, so the array
         * normally starts empty and is sized later by setParentElementCount.
         */
        VarOffSubRef( DataSetRecordFormatEntry format ) {
            super( format );
            int N = 0;
            if ( fRef != null )
                N = fRef.elementCount;
            dataOffsets = new int[N];
        }

        VarOffSubRef( VarOffSubRef fRef ) {
            super( fRef );
            dataOffsets = new int[fRef.dataOffsets.length];
            System.arraycopy( fRef.dataOffsets, 0, dataOffsets, 0, fRef.dataOffsets.length );
        }

        /**
         * The array is replaced only on a size change, and the new array is zero-filled until the
         * next layout pass.
         */
        protected void setParentElementCount( int parentElementCount ) {
            if ( dataOffsets.length != parentElementCount ) {
                dataOffsets = new int[parentElementCount];
            }
        }
        /**
         * Stores this element's relative offset; the returned size is the same for every element.
         */
        protected int setOffset( int offset, int parentIndex ) {
            if ( DEBUG ) Debug.println( new StringBuffer().append( "OFFSET : " ).append( offset ).append( "  f " ).append( fRef.format.getFieldIndex() ).append( "[" ).append( parentIndex ).append( "]." )
                    .append( format.getFieldIndex() )
                    .append( "  " )
                    .append( fRef.dataLength )
                    .append( "b@" )
                    .append( fRef.getOffset( parentIndex ) )
                    .append( " : " )
                    .append( dataLength )
                    .append( "b@" )
                    .append( dataOffset )
                    .append( "|" )
                    .append( getOffset( parentIndex, 0 ) )
                    .toString() );
            dataOffsets[parentIndex] = offset;
            return elementCount * dataLength;
        }
        /**
         * Example: root element 1 starting at 10, relative offset 4, 2-byte values and subIndex 1
         * give 10 + 4 + 2 = 16.
         */
        protected int getOffset( int index, int subIndex ) {
            if ( subIndex == 0 && elementCount == 0 )
                return fRef.getOffset( index ) + dataOffsets[index];
            if ( subIndex < 0 || subIndex >= elementCount )
                throw new NoSuchElementException( new StringBuffer().append( "Element " ).append( subIndex ).append( " of " ).append( format.getFieldName() ).append( "[" ).append( fRef.elementCount ).append( "][" ).append( elementCount )
                        .append( "]" ).toString() );
            if ( DEBUG ) Debug.println( new StringBuffer().append( "getOffset(" )
                    .append( index )
                    .append( ", " )
                    .append( subIndex )
                    .append( ") = " )
                    .append( fRef.getOffset( index ) )
                    .append( "+" )
                    .append( dataOffsets[index] )
                    .append( "+" )
                    .append( subIndex * dataLength )
                    .append( " = " )
                    .append( fRef.getOffset( index ) + dataOffsets[index] + subIndex * dataLength )
                    .toString() );
            return fRef.getOffset( index ) + dataOffsets[index] + subIndex * dataLength;
        }
    }
    /**
     * Variable-length subfield: each root element has its own value count in elementCounts, while
     * elementCount holds the largest count seen and bounds the subIndex checks.
     */
    private class VarLenSubRef extends VarOffSubRef {

        protected int[] elementCounts;

        VarLenSubRef( DataSetRecordFormatEntry format ) {
            super( format );
            int N = 0;
            if ( fRef != null )
                N = fRef.elementCount;
            elementCounts = new int[N];
        }

        VarLenSubRef( VarLenSubRef fRef ) {
            super( fRef );
            elementCounts = new int[fRef.elementCounts.length];
            System.arraycopy( fRef.elementCounts, 0, elementCounts, 0, fRef.elementCounts.length );
        }

        protected void setParentElementCount( int parentElementCount ) {
            super.setParentElementCount( parentElementCount );
            if ( elementCounts.length != parentElementCount )
                elementCounts = new int[parentElementCount];
        }
        /**
         * The size returned for element parentIndex is its own count times dataLength: 3 values of
         * 2 bytes give 6.
         */
        protected int setOffset( int offset, int parentIndex ) {
            super.setOffset( offset, parentIndex );
            return elementCounts[parentIndex] * dataLength;
        }

        /**
         * Counts of 3 then 1 leave elementCount at 3.
         */
        protected void setElementCount( int parentIndex, int elementCount ) {
            elementCounts[parentIndex] = elementCount;
            this.elementCount = Math.max( this.elementCount, elementCount );
        }
    }

    /**
     * Forwards every call to a wrapped Ref. Being static, it has no record of its own; the record,
     * data and value builders are all reached through the wrapped Ref.
     */
    private static class ProxyRef extends BaseRef {

        protected Ref ref;

        ProxyRef( Ref fRef ) {
            this.ref = fRef;
        }

        public ByteRepresentation getValue() {
            return getValue( 0 );
        }
        public ByteRepresentation getValue( int index ) {
            return ref.getValue( index );
        }
        public ByteRepresentation getValue( int index, int subIndex ) {
            return ref.getValue( index, subIndex );
        }

        public void setValue( ByteRepresentation value ) {
            ref.setValue( value );
        }
        public void setValue( ByteRepresentation value, int index ) {
            ref.setValue( value, index );
        }
        public void setValue( ByteRepresentation value, int index, int subIndex ) {
            ref.setValue( value, index, subIndex );
        }

        public void setValue( String value ) {
            ref.setValue( value );
        }
        public void setValue( String value, int index ) {
            ref.setValue( value, index );
        }
        public void setValue( String value, int index, int subIndex ) {
            ref.setValue( value, index, subIndex );
        }

        public double getDoubleValue() {
            return getDoubleValue( 0 );
        }
        public double getDoubleValue( int index ) {
            return ref.getDoubleValue( index );
        }
        public double getDoubleValue( int index, int subIndex ) {
            return ref.getDoubleValue( index, subIndex );
        }
        public boolean hasDoubleValue() {
            return ref.hasDoubleValue();
        }

        public Class getDataType() {
            return ref.getDataType();
        }

        public int getDataTypeSize() {
            return ref.getDataTypeSize();
        }
        public int getOffset() {
            return ref.getOffset();
        }

        public String getName() {
            return ref.getName();
        }

        public String getFullName() {
            return ref.getFullName();
        }

        public String getFullIndexString() {
            return ref.getFullIndexString();
        }

        public DataSetRecord getDataSetRecord() {
            return ref.getDataSetRecord();
        }

        public DataSetRecordFormatEntry getFormat() {
            return ref.getFormat();
        }

        public Reference getSubField( int i ) {
            return ref.getSubField( i );
        }

        public int getElementCount() {
            return ref.getElementCount();
        }

        public int getArraySize() {
            return ref.getArraySize();
        }

        public String getUnits() {
            return ref.getUnits();
        }

        public String toString() {
            return ref.toString();
        }

        public String getValueAsHexString( int index ) {
            return ref.getValueAsHexString( index );
        }

        protected int getDataLength() {
            return ref.getDataLength();
        }

        protected int setOffset( int offset ) {
            return ref.setOffset( offset );
        }

        public Class getClassForName( String className ) {
            return ref.getClassForName( className );
        }

        public int getOffset( int index ) {
            return ref.getOffset( index );
        }

        protected int getOffset( int index, int subIndex ) {
            return ref.getOffset( index, subIndex );
        }

        protected double getDataAsDouble( int offset ) {
            return ref.getDataAsDouble( offset );
        }

        protected final AtomRef newAtomRef( DataSetRecordFormatEntry.Atom atomFormat ) {
            return ref.newAtomRef( atomFormat );
        }

        protected Field internals() {
            return ref.internals();
        }
        protected String getIndexString() {
            return ref.getIndexString();
        }
    }

    /**
     * View of an atom entry inside a wrapped Ref, with its own format, length and class. Offsets
     * are the wrapped Ref's offsets plus the atom's pre-padding, and values are decoded from the
     * wrapped Ref's record using this view's class and length.
     */
    class AtomRef extends ProxyRef {

        protected DataSetRecordFormatEntry.Atom atomFormat;
        protected int                           dataLength;
        protected Class                         overriddenClass;

        private boolean                         checkedDataType;
        private boolean                         hasMutableValue;
        private boolean                         hasDoubleValue;
        private ByteRepresentation.Mutable      doubleValue;

        /**
         * Starts with the atom's minimum length and no class override; the type checks run on
         * first use.
         */
        AtomRef( DataSetRecordFormatEntry.Atom atomFormat, Ref fRef ) {
            super( fRef );
            overriddenClass = null;
            checkedDataType = false;
            this.atomFormat = atomFormat;
            this.dataLength = atomFormat.getMinimumDataLength();
        }

        //=================================================
        public ByteRepresentation getValue( int index ) {
            // BaseRef's builder receives this view, so the atom's class and length are used rather
            // than the wrapped Ref's.
            return super.getFieldInstance( getOffset( index ) );
        }

        public ByteRepresentation getValue( int index, int subIndex ) {
            return super.getFieldInstance( getOffset( index, subIndex ) );
        }

        public double getDoubleValue( int index ) {
            return getDataAsDouble( getOffset( index ) );
        }

        public double getDoubleValue( int index, int subIndex ) {
            return getDataAsDouble( getOffset( index, subIndex ) );
        }

        public boolean hasDoubleValue() {
            if ( !checkedDataType ) {
                checkDataType();
            }
            return hasDoubleValue;
        }

        /**
         * Same lookup as in Ref but keyed on the atom entry; record is the enclosing Field's
         * record.
         */
        public Class getDataType() {
            if ( overriddenClass != null ) {
                return overriddenClass;
            }
            return record.recordFormat.getClass( atomFormat, defaultClass );
        }

        public int getDataTypeSize() {
            return dataLength;
        }

        protected int getDataLength() {
            return dataLength;
        }

        public String getName() {
            return atomFormat.getFieldName();
        }

        public String getFullName() {
            return atomFormat.getFullFieldName();
        }

        public String getFullIndexString() {
            return atomFormat.getFullIndexString();
        }

        public DataSetRecordFormatEntry getFormat() {
            return atomFormat;
        }

        /**
         * Same rules as Ref.getUnits, applied to the atom entry and to this view's cached value.
         */
        public String getUnits() {
            if ( atomFormat.isSpareField() ) {
                return null;
            }
            if ( atomFormat.isComplexField() ) {
                return null;
            }
            checkDataType();
            Class naturalClass = getNaturalUnitsClass();
            if ( naturalClass.isAssignableFrom( getDataType() ) ) {
                if ( doubleValue == null )
                    return ( (Units.Natural) getValue() ).getUnits().toString();
                return ( (Units.Natural) doubleValue ).getUnits().toString();
            }
            if ( atomFormat.hasUnits() )
                return atomFormat.getUnits();
            return null;
        }

        /**
         * Example: a wrapped element at 20 and an atom pre-pad of 3 give 23.
         */
        public int getOffset( int index ) {
            return super.getOffset( index ) + atomFormat.getPrePad();
        }

        protected int getOffset( int index, int subIndex ) {
            return super.getOffset( index, subIndex ) + atomFormat.getPrePad();
        }

        /**
         * Same caching as Ref.getDataAsDouble, but with this view's own flags and value object.
         */
        protected double getDataAsDouble( int offset ) {
            if ( !checkedDataType ) {
                checkDataType();
            }
            if ( !hasDoubleValue ) {
                throw new ClassCastException( new StringBuffer().append( "DoubleValue not supported " ).append( atomFormat.getFieldName() ).toString() );
            }
            if ( !hasMutableValue ) {
                return ( (DoubleValue) super.getFieldInstance( offset ) ).doubleValue();
            }
            if ( doubleValue == null ) {
                doubleValue = (ByteRepresentation.Mutable) super.getFieldInstance( offset );
            } else {
                doubleValue.setValueFromBytes( getData(), offset, dataLength );
            }
            return ( (DoubleValue) doubleValue ).doubleValue();
        }

        private void setFieldType( Class fieldClass, int dataLength ) {
            overriddenClass = fieldClass;
            this.dataLength = dataLength;
            checkedDataType = false;
            if ( DEBUG ) Debug.println( new StringBuffer().append( "Field Type " ).append( dataLength ).append( ":" ).append( fieldClass ).append( "[n]" ).toString() );
        }

        private void checkDataType() {

            if ( checkedDataType )
                return;

            Class dataType = getDataType();
            Class doubleClass = getDoubleValueClass();
            hasDoubleValue = doubleClass.isAssignableFrom( dataType );
            Class mutableClass = getByteRepresentationMutableClass();
            hasMutableValue = mutableClass.isAssignableFrom( dataType );
            checkedDataType = true;
        }
    }

    //==================================================
    public class SubBitRef extends SubRef {
        protected int    bitOffset;
        protected int    bitLength;
        /**
         * Set by the constructors and whenever the bit position, bit length or layout changes; the
         * next getData then rebuilds the buffer.
         */
        protected boolean dataChanged;
        protected byte[] data;

        SubBitRef( DataSetRecordFormatEntry format ) {
            super( format );
            bitOffset = 0;

            if ( format instanceof DataSetRecordFormatEntry.BitField )
                bitLength = ( (DataSetRecordFormatEntry.BitField) format ).getBitLength();
            else
                bitLength = 0;

            dataChanged = true;
        }

        SubBitRef( SubBitRef fRef ) {
            super( fRef );
            this.bitOffset = fRef.bitOffset;
            this.bitLength = fRef.bitLength;
            dataChanged = true;
        }

        /**
         * The buffer is rebuilt only when dataChanged is set; otherwise the previous extraction is
         * returned.
         */
        public byte[] getData() {
            if ( dataChanged ) {
                if ( DEBUG ) Debug.println( new StringBuffer().append( "SubBitRef :: getData :: " )
                        .append( getFullName() )
                        .append( " :: " )
                        .append( elementCount )
                        .append( " :: " )
                        .append( getBitOffset( 0 ) )
                        .append( " " )
                        .append( bitOffset )
                        .toString() );
                dataChanged = false;

                // One slot per element is the bit length rounded up to whole bytes: 12 bits give 2
                // bytes.
                dataLength = ( bitLength + 7 ) / 8;
                // The buffer size is the smallest power of two that holds one slot, times the
                // element count: 20 bits round to 3 bytes, then to 4, so 5 elements need 20 bytes.
                int length = calculateDataLength();
                if ( elementCount != 0 )
                    length *= elementCount;

                // An existing buffer is reused when it is large enough.
                if ( data == null ) {
                    data = new byte[length];
                } else if ( data.length < length ) {
                    data = new byte[length];
                }

                if ( elementCount != 0 ) {
                    for ( int i = 0; i < elementCount; i++ ) {
                        // Element i starts bitOffset + i * bitLength bits into the record: with
                        // bitOffset 3 and 12-bit values, element 1 starts at bit 15, which is byte
                        // 1 with a 7-bit shift.
                        int elementBitOffset = getBitOffset( i );
                        int byteOffset = elementBitOffset / 8;
                        int bitsRemaining = elementBitOffset % 8;
                        byte[] temp = leftBitShiftData( bitsRemaining, super.getData(), byteOffset, bitLength, length );

                        // Only the first dataLength bytes of the extracted value are copied into
                        // slot i.
                        System.arraycopy( temp, 0, data, i * dataLength, dataLength );
                    }
                } else {
                    // With a zero count, a single value is extracted and the returned array
                    // becomes the buffer.
                    int byteOffset = bitOffset / 8;
                    int bitsRemaining = bitOffset % 8;
                    data = leftBitShiftData( bitsRemaining, super.getData(), byteOffset, bitLength, length );
                }
            }
            return data;
        }

        public ByteRepresentation getValue( int index, int subIndex ) {
            return super.getFieldInstance( getOffset( index, subIndex ) );
        }
        public ByteRepresentation getValue( int index ) {
            if ( DEBUG ) Debug.println( new StringBuffer().append( " SubBitRef :: getValue :: " ).append( index ).append( " :: offset :: " ).append( getOffset( index ) ).toString() );
            return super.getFieldInstance( getOffset( index ) );

        }

        /**
         * Bit fields are read-only through this API; every write form throws.
         */
        public void setValue( ByteRepresentation value, int index ) {
            throw new RuntimeException( "BitRef.setValue() is not supported" );
        }

        public void setValue( ByteRepresentation value, int index, int subIndex ) {
            throw new RuntimeException( "BitRef.setValue() is not supported" );
        }

        public void setValue( String value, int index ) {
            throw new RuntimeException( "BitRef.setValue() is not supported" );
        }

        public void setValue( String value, int index, int subIndex ) {
            throw new RuntimeException( "BitRef.setValue() is not supported" );
        }

        public int getDataTypeSize() {
            if ( subfields.length == 1 ) {
                return subfields[0].getDataTypeSize();
            }

            return dataLength;
        }

        /**
         * Dumps the slot for element index from the extracted buffer.
         */
        public String getValueAsHexString( int index ) {
            return getDataAsHexString( getOffset( index ), ( bitLength + 7 ) / 8, this );
        }
        /**
         * Marks the buffer stale; the byte layout itself is handled by SubRef.setOffset.
         */
        protected int setOffset( int offset ) {
            if ( DEBUG ) Debug.println( new StringBuffer().append( "SubBitRef :: setOffset :: " ).append( getFullName() ).append( " :: " ).append( offset ).toString() );
            this.dataChanged = true;
            return super.setOffset( offset );
        }

        /**
         * Offsets index the extracted buffer, one rounded-up slot per element, rather than the
         * record, and subIndex is not used. A zero count gives 0.
         */
        protected int getOffset( int index, int subIndex ) {
            if ( elementCount != 0 )
                return index * ( ( bitLength + 7 ) / 8 );
            return 0;

        }
        public int getOffset( int index ) {
            if ( elementCount != 0 )
                return index * ( ( bitLength + 7 ) / 8 );
            return 0;
        }

        protected int getBitLength() {
            return this.bitLength;
        }
        protected void setBitLength( int bitLength ) {
            dataChanged = true;
            this.bitLength = bitLength;
        }

        //=================================================
        protected String paramString() {
            String str = new StringBuffer().append( format.getFieldName() ).append( ", offset=" ).append( dataOffset ).append( ", length=" ).append( dataLength ).append( ", n=" ).append( elementCount ).append( ", subfields=" )
                    .append( subfields.length ).append( ", bitOffset=" ).append( bitOffset ).append( ", bitLength=" )
                    .append( bitLength )
                    .toString();
            if ( overriddenClass != null ) {
                str = new StringBuffer().append( str ).append( ", overridden=" ).append( overriddenClass.getName() ).toString();
            }
            return str;
        }

        /**
         * Moving the bit position makes the next getData re-extract the bits.
         */
        protected void setBitOffset( int offset ) {

            if ( DEBUG ) Debug.println( new StringBuffer().append( "SubBitRef :: setBitOffset :: " ).append( getFullName() ).append( " :: " ).append( offset ).toString() );
            this.dataChanged = true;
            bitOffset = offset;

        }
        /**
         * Same bounds rules as Ref.getOffset, but counted in bits with a stride of bitLength.
         */
        protected int getBitOffset( int index ) {
            if ( elementCount == 1 )
                return bitOffset;
            if ( index == 0 && elementCount == 0 )
                return bitOffset;
            if ( index < 0 || index >= elementCount )
                throw new NoSuchElementException( new StringBuffer().append( "Element " ).append( index ).append( " of " ).append( format.getFieldName() ).toString() );
            return bitOffset + index * bitLength;
        }

        /**
         * Smallest power of two not below the rounded-up byte length: 1 byte gives 1, 2 give 2 and
         * 3 give 4. A zero bit length gives 0, since the loop never runs.
         */
        private int calculateDataLength() {
            int length = 0;
            int byteLength = ( bitLength + 7 ) / 8;

            for ( int i = 0; byteLength > length; i++ )
                length = (int) Math.pow( 2, i );
            return length;
        }
    }
    //==================================================
    public class BitRef extends Ref {

        protected int    bitOffset;
        protected int    bitLength;
        protected boolean dataChanged;
        protected byte[] data;

        /**
         * Sets the layout fields itself after the empty Ref constructor, so its subfields are
         * SubBitRefs rather than SubRefs.
         */
        BitRef( DataSetRecordFormatEntry format ) {
            super();
            this.format = format;
            this.dataOffset = 0;
            this.dataLength = format.getMinimumDataLength();
            this.elementCount = format.getMinimumElementCount();
            bitOffset = 0;
            if ( format instanceof DataSetRecordFormatEntry.BitField )
                bitLength = ( (DataSetRecordFormatEntry.BitField) format ).getBitLength();
            else
                bitLength = 0;
            dataChanged = true;
            if ( format.getSubfieldCount() > 0 ) {
                subfields = new SubBitRef[format.getSubfieldCount()];
                int N = format.getSubfieldCount();
                for ( int i = 0; i < N; i++ ) {
                    subfields[i] = new SubBitRef( format.getSubfieldEntry( i + 1 ) );
                }
            }
        }

        /**
         * Copies the layout, type cache and bit position; subfields are copied as SubBitRefs, and
         * the buffer is rebuilt on first use.
         */
        BitRef( BitRef fRef ) {
            super();
            this.format = fRef.format;
            this.dataOffset = fRef.dataOffset;
            this.dataLength = fRef.dataLength;
            this.elementCount = fRef.elementCount;
            this.overriddenClass = fRef.overriddenClass;
            setMembers( fRef );
            if ( format.getSubfieldCount() > 0 ) {
                subfields = new SubBitRef[format.getSubfieldCount()];
                int N = format.getSubfieldCount();
                for ( int i = 0; i < N; i++ ) {
                    subfields[i] = new SubBitRef( (SubBitRef) fRef.subfields[i] );
                }
            }

            this.bitOffset = fRef.bitOffset;
            this.bitLength = fRef.bitLength;
            dataChanged = true;
        }

        protected BitRef() {
            super();
        }

        /**
         * Same rebuild as SubBitRef.getData: slot size, power-of-two buffer, then one
         * leftBitShiftData call per element against the record bytes from super.getData.
         */
        public byte[] getData() {
            if ( dataChanged ) {
                if ( DEBUG ) Debug.println( new StringBuffer().append( " Field " ).append( getFullName() ).append( subfields.length ).toString() );
                dataChanged = false;

                dataLength = ( bitLength + 7 ) / 8;

                int length = calculateDataLength();
                if ( elementCount != 0 )
                    length *= elementCount;
                if ( data == null ) {
                    data = new byte[length];
                } else if ( data.length < length ) {
                    data = new byte[length];
                }

                if ( elementCount != 0 ) {
                    for ( int i = 0; i < elementCount; i++ ) {

                        int elementBitOffset = getBitOffset( i );
                        int byteOffset = elementBitOffset / 8;
                        int bitsRemaining = elementBitOffset % 8;

                        byte[] temp = leftBitShiftData( bitsRemaining, super.getData(), byteOffset, bitLength, length );
                        System.arraycopy( temp, 0, data, i * dataLength, dataLength );

                    }

                } else {

                    int byteOffset = bitOffset / 8;
                    int bitsRemaining = bitOffset % 8;
                    data = leftBitShiftData( bitsRemaining, super.getData(), byteOffset, bitLength, length );
                }
            }
            return data;
        }

        public ByteRepresentation getValue( int index ) {
            if ( DEBUG ) Debug.println( new StringBuffer().append( " BitRef :: getValue :: " ).append( index ).append( " " ).append( getOffset( index ) ).toString() );
            // A bit field with several subfields has no single value here, so getValue returns
            // null.
            if ( subfields.length > 1 )
                return null;
            return super.getFieldInstance( getOffset( index ) );

        }


        /**
         * Every write form throws, so bit fields can only be read.
         */
        public void setValue( ByteRepresentation value, int index ) {
            throw new RuntimeException( "BitRef.setValue() is not supported" );
        }

        public void setValue( ByteRepresentation value, int index, int subIndex ) {
            throw new RuntimeException( "BitRef.setValue() is not supported" );
        }

        public void setValue( String value, int index ) {
            throw new RuntimeException( "BitRef.setValue() is not supported" );
        }

        public void setValue( String value, int index, int subIndex ) {
            throw new RuntimeException( "BitRef.setValue() is not supported" );
        }

        public int getDataTypeSize() {
            if ( subfields.length == 1 ) {
                return subfields[0].getDataTypeSize();
            }

            return dataLength;
        }

        public String getValueAsHexString( int index ) {
            return getDataAsHexString( getOffset( index ), ( bitLength + 7 ) / 8, this );
        }
        /**
         * Marks the buffer stale before the inherited Ref layout runs, which also lays out the
         * SubBitRef children.
         */
        protected int setOffset( int offset ) {
            this.dataChanged = true;
            return super.setOffset( offset );
        }

        /**
         * Indexes the extracted buffer: element 2 of 12-bit values is at 2 * 2 = 4.
         */
        public int getOffset( int index ) {
            if ( elementCount != 0 )
                return index * ( ( bitLength + 7 ) / 8 );
            return 0;
        }

        protected int getBitLength() {
            return this.bitLength;
        }
        protected void setBitLength( int bitLength ) {
            dataChanged = true;
            this.bitLength = bitLength;
        }
        //=================================================
        protected String paramString() {
            String str = new StringBuffer().append( format.getFieldName() ).append( ", offset=" ).append( dataOffset ).append( ", length=" ).append( dataLength ).append( ", n=" ).append( elementCount ).append( ", subfields=" )
                    .append( subfields.length ).append( ", bitOffset=" ).append( bitOffset ).append( ", bitLength=" )
                    .append( bitLength )
                    .toString();
            if ( overriddenClass != null ) {
                str = new StringBuffer().append( str ).append( ", overridden=" ).append( overriddenClass.getName() ).toString();
            }
            return str;
        }

        //=================================================
        protected void setBitOffset( int offset ) {
            if ( DEBUG ) Debug.println( new StringBuffer().append( " BitRef :: setBitOffset :: " ).append( getFullName() ).append( " " ).append( offset ).toString() );
            this.dataChanged = true;
            bitOffset = offset;
        }
        /**
         * Example: bitOffset 5, 3-bit values and element 4 give a start at bit 17.
         */
        protected int getBitOffset( int index ) {
            if ( elementCount == 1 )
                return bitOffset;
            if ( index == 0 && elementCount == 0 )
                return bitOffset;
            if ( index < 0 || index >= elementCount )
                throw new NoSuchElementException( new StringBuffer().append( "Element " ).append( index ).append( " of " ).append( format.getFieldName() ).toString() );
            return bitOffset + index * bitLength;
        }

        //=================================================
        private int calculateDataLength() {
            int length = 0;
            int byteLength = ( bitLength + 7 ) / 8;

            for ( int i = 0; byteLength > length; i++ )
                length = (int) Math.pow( 2, i );
            return length;
        }
    }

    //==================================================
    public static byte[] leftBitShiftData( int bitShiftCount, byte[] data, int sourceOffset, int bitLength, int shiftedDataLength ) {

        if ( DEBUG ) Debug.println( new StringBuffer().append( " Field :: leftBitShiftData :: bitShiftCount " ).append( bitShiftCount ).append( " sourceOffset  " ).append( sourceOffset ).toString() );

        int sourceBitLen, byteLength;
        int shift = 0, reverseShift = 8, sourceByteLength, bitRemainder;

        // sourceBitLen is where the field ends, in bits from the start byte. shift is how far the
        // last source byte must move right to drop the bits after the field, and reverseShift is
        // how far the byte before it moves left to fill in.
        sourceBitLen = bitShiftCount + bitLength;
        if ( sourceBitLen == 8 ) {
            // there is no bit shift (source and destination have the same length in bytes)
        } else {
            reverseShift = sourceBitLen % 8;
            shift = 8 - reverseShift;
        }

        // Example: bitShiftCount 3 and bitLength 10 end at bit 13, giving shift 3 and reverseShift
        // 5; the field touches 2 source bytes, fills 2 output bytes and leaves 6 excess bits at
        // the top.
        sourceByteLength = ( bitShiftCount + bitLength + 7 ) / 8;
        byteLength = ( bitLength + 7 ) / 8;
        bitRemainder = ( byteLength * 8 ) - bitLength;

        byte[] shiftedData = new byte[shiftedDataLength];

        // Works backwards from the last source byte: each output byte is the current byte shifted
        // right by shift, joined with the byte before it shifted left by reverseShift.
        if ( sourceByteLength != 1 ) { // There is more than 1 byte
            int previousByte = 0;
            sourceOffset += sourceBitLen / 8;
            for ( int i = byteLength - 1; i >= 0; i-- ) {
                // Bytes beyond the end of the array are not read.
                if ( sourceOffset < data.length )
                    previousByte = ( ( ( data[sourceOffset] & 0xff ) >> shift ) );
                sourceOffset--;
                // A zero byte stands in for any position before the start of the array.
                shiftedData[i] = (byte) ( ( ( ( sourceOffset < 0 ? 0 : data[sourceOffset] ) << reverseShift ) & 0xff ) | previousByte );
            }
        } else { // Only 1 byte
            // Single-byte field, aligned by one right shift. Example: bitShiftCount 2 and
            // bitLength 3 give shift 3, and the mask below then keeps the low 3 bits.
            shiftedData[0] = (byte) ( ( ( data[sourceOffset] & 0xff ) >> shift ) );
        }

        // Clears the bits above the field in the leading output byte, which came from before the
        // field start.
        if ( bitRemainder > 0 ) {

            shiftedData[0] = (byte) ( ( ( shiftedData[0] << ( bitRemainder ) ) & 0xff ) >> bitRemainder );
        }
        return shiftedData;
    }

    /**
     * Filled lazily by the getters below; each getter calls Class.forName the first time and keeps
     * the result.
     */
    private static Class unknownObjectClass;

    private static Class complexFieldClass;

    private static Class byteRepConstructorClass;

    private static Class byteRepresentationClass;

    private static Class stringClass;

    private static Class doubleValueClass;

    private static Class byteRepMutableClass;

    private static Class naturalUnitsClass;

    /**
     * A missing class surfaces as NoClassDefFoundError rather than as a checked exception, so
     * callers need no handling.
     */
    private static Class getUnknownObjectClass() {
        Class c = unknownObjectClass;
        if ( c == null ) {
            try {
                c = Class.forName( "sama.dataset.types.UnknownObject" );
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError( e.getMessage() );
            }
            unknownObjectClass = c;
        }
        return c;
    }

    private static Class getComplexFieldClass() {
        Class c = complexFieldClass;
        if ( c == null ) {
            try {
                c = Class.forName( "sama.dataset.ComplexField" );
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError( e.getMessage() );
            }
            complexFieldClass = c;
        }
        return c;
    }

    private static Class getByteRepresentationClass() {
        Class c = byteRepresentationClass;
        if ( c == null ) {
            try {
                c = Class.forName( "sama.lang.ByteRepresentation" );
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError( e.getMessage() );
            }
            byteRepresentationClass = c;
        }
        return c;
    }

    /**
     * Nested interface, named in the binary $ form that Class.forName expects.
     */
    private static Class getByteRepresentationConstructorClass() {
        Class c = byteRepConstructorClass;
        if ( c == null ) {
            try {
                c = Class.forName( "sama.lang.ByteRepresentation$Constructor" );
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError( e.getMessage() );
            }
            byteRepConstructorClass = c;
        }
        return c;
    }

    private static Class getStringClass() {
        Class c = stringClass;
        if ( c == null ) {
            try {
                c = Class.forName( "java.lang.String" );
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError( e.getMessage() );
            }
            stringClass = c;
        }
        return c;
    }

    private static Class getDoubleValueClass() {
        Class c = doubleValueClass;
        if ( c == null ) {
            try {
                c = Class.forName( "sama.lang.DoubleValue" );
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError( e.getMessage() );
            }
            doubleValueClass = c;
        }
        return c;
    }

    private static Class getByteRepresentationMutableClass() {
        Class c = byteRepMutableClass;
        if ( c == null ) {
            try {
                c = Class.forName( "sama.lang.ByteRepresentation$Mutable" );
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError( e.getMessage() );
            }
            byteRepMutableClass = c;
        }
        return c;
    }

    private static Class getNaturalUnitsClass() {
        Class c = naturalUnitsClass;
        if ( c == null ) {
            try {
                c = Class.forName( "sama.dataset.Units$Natural" );
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError( e.getMessage() );
            }
            naturalUnitsClass = c;
        }
        return c;
    }

    /**
     * Per-class cache of the byte-array constructor used by getFieldInstance. A class without such
     * a constructor is not cached, so each later attempt looks it up again and getFieldInstance
     * falls back to UnknownObject every time.
     */
    private static class ConstructorCache {

        ConstructorCache() {
        }

        /**
         * Keyed by value class; entries are never removed.
         */
        private Hashtable constructors = new Hashtable();

        /**
         * The byte[] class, looked up from its JVM name "[B" on first use.
         */
        static Class     byteArrayClass;

        /**
         * Returns the cached constructor, or creates and caches it; a NoSuchMethodException from
         * the lookup reaches the caller.
         */
        public Constructor getConstructor( Class clazz ) throws NoSuchMethodException {
            Constructor cons = findConstructor( clazz );
            if ( cons == null )
                return newConstructor( clazz );
            return cons;
        }

        private final Constructor newConstructor( Class clazz ) throws NoSuchMethodException {
            Constructor cons = createConstructor( clazz );
            constructors.put( clazz, cons );
            return cons;
        }

        private final Constructor findConstructor( Class clazz ) {
            return (Constructor) constructors.get( clazz );
        }

        /**
         * Requires a public constructor taking (byte[], int, int), since getConstructor finds only
         * public constructors.
         */
        private static final Constructor createConstructor( Class clazz ) throws NoSuchMethodException {
            Class[] cs = new Class[3];
            Class c = byteArrayClass;
            if ( c == null ) {
                try {
                    c = Class.forName( "[B" );
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError( e.getMessage() );
                }
                byteArrayClass = c;
            }
            cs[0] = c;
            cs[1] = Integer.TYPE;
            cs[2] = Integer.TYPE;
            return clazz.getConstructor( cs );
        }

    }

}
