package synerio.e2i;

import java.io.IOException;

import sama.dataset.DataSet;
import sama.dataset.ExtractedField;
import sama.dataset.Field;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.lang.ByteRepresentation;
import sama.lang.IntegerNumber;
import sama.lang.NumberValue;
import sama.util.Debug;

/**
 * An <code>IdlFieldExtractor</code> is used to extract a field
 * from a Dataset in IDL-compatible form.
 * Atomised, complex and spare fields cannot be extracted; for these an
 * IllegalArgumentException is thrown.
 * The dimensions of a variable length field may vary from one record to another.
 */

public final class IdlFieldExtractor
{

	/**
	 *  The dataSize, dimension, maxDimension, idlType and dimensions fields are set
	 *  on the basis of the field and record specified in the constructor.
	 *  For variable length fields they may be recalculated by <code>resetDimensions</code>.
	 */
	protected int dataSize;
	protected int arraySize;
	protected int dimension;
	protected int maxDimension;
	protected ExtractedField xf;
	protected int idlType;
	protected boolean littleEndian = false;
	protected int Nd = 0;
	protected boolean isVarLen;
	protected int[] dimensions;

	private Idl.Swapper idlEndianSwapper;

	private boolean isIdlType    = false;
	private boolean hasNumberValue   = false;
	private boolean hasDoubleValue   = false;

	private static final boolean DEBUG = false;

	/** Switch which controls whether the data schemes for fixed and variable length
	 *	fields is reviewed.
	 */
	protected static final boolean PREFLIGHT_VARLEN_DATA_SCHEME = false;

    /**
     *  Extracts the given field of the record at <code>recordIndex</code>
     *  of the dataset <code>ds</code> in IDL form.
     */
    public static Idl.ExtractedFieldData extractToIdl(DataSet ds, DataSetRecordFormatEntry field, int recordIndex) throws IOException, Idl.ChangeInVariableLengthFieldSize
	{
		return new Idl.ExtractedFieldData(ds, field, recordIndex);
	}

    /**
	 *  Creates an extractor for the field <code>field</code> of the dataset
	 *  <code>ds</code>, initialised from the record at <code>recordIndex</code>.
	 */
	public IdlFieldExtractor(DataSet ds, DataSetRecordFormatEntry field, int recordIndex) throws IOException
	{
		this(ds, field, recordIndex, 1);
	}

	/**
	 *  Creates an extractor for the field <code>field</code> of the dataset
	 *  <code>ds</code>, initialised from the record at <code>firstRecord</code>.
	 */
	private IdlFieldExtractor(DataSet ds, DataSetRecordFormatEntry field, int firstRecord, int recordCount) throws IOException
	{
		// checkField runs before the ExtractedField is built, so rejected fields fail with
		// IllegalArgumentException first.
		this(new ExtractedField(ds, checkField(field)), firstRecord);

	}

	/**
	 *  Creates an extractor for the extracted field <code>xf</code>.
	 */
	private IdlFieldExtractor(ExtractedField xf, int firstRecordIndex) throws IOException
	{
		// An array-index field is swapped here for a new record-index field, and only the swapped
		// field is kept in this.xf.
		if(xf.isArrayIndex())
		{
			xf = ExtractedField.newRecordIndexField();
		}
		this.xf = xf;

		// Sizes come from the first record only. For variable-length fields, resetDimensions
		// recomputes them later.
		arraySize = xf.getArraySize(firstRecordIndex);

		dimension = xf.getElementCount(firstRecordIndex);
		maxDimension = dimension;

		// An empty field gets IDL type 0 with dataSize 0 and is treated as variable length. The
		// return below leaves idlEndianSwapper null and littleEndian false.
		if(arraySize == 0)
		/* -- Empty field */
		{
			idlType = Idl.IDL_TYP_UNDEF;
			dataSize	= 0;
			isVarLen	= true;
			if(xf.isSubfield())
				Nd = 2;
			else
				Nd = 1;

			resetDimensions(firstRecordIndex);

			return;
		}

		if(xf.isRealField())
		{
			final Field.Reference fRef = xf.getField(firstRecordIndex);

			// If the extracted field reports zero elements, the array size and element count fall
			// back to the field reference.
			if (dimension == 0)
			{
				arraySize = fRef.getArraySize();
				dimension = fRef.getElementCount();
				maxDimension = dimension;
			}

			final Class dataClass = fRef.getDataType();

			// These base classes require special handling
			if(numberValueClass == null)
				numberValueClass = classForName("sama.lang.NumberValue");		
			hasNumberValue = numberValueClass.isAssignableFrom(dataClass);
			if(doubleValueClass == null)
				doubleValueClass = classForName("sama.lang.DoubleValue");
			hasDoubleValue = doubleValueClass.isAssignableFrom(dataClass);

			try
			{
				// idlDataType throws IllegalArgumentException for classes it cannot map, and the
				// catch below handles that. Bit fields keep their IDL type but are not raw-copied,
				// because isIdlType stays false.
				idlType = Idl.idlDataType(dataClass);

				if(fRef.getFormat() instanceof DataSetRecordFormatEntry.BitField )
				{
					isIdlType	= false;
					dataSize = fRef.getDataTypeSize();
				}
				else
					isIdlType	= true;
				
			}
			catch(IllegalArgumentException iae1)
			{
				// data type may be a complicated base class of some kind
				// if there is an interface for numeric values then we process it this way instead
				if(hasNumberValue)
				{
					// The instance exists only to learn the byte length and IDL type of the class.
					try	// newInstance may fail, e.g. for abstract classes
					{
						final NumberValue nv = (NumberValue)dataClass.newInstance();
						dataSize = NumberValue.ByteRepresentation.getByteLength(nv);
						idlType = Idl.idlDataType(nv);
					}
					catch(Throwable t)
					{
						// could be an abstract class .. unsupported
						hasNumberValue = false;
					}
				}
				// If neither the NumberValue nor the DoubleValue route applies, the original
				// IllegalArgumentException is rethrown.
				if(!hasNumberValue)
				{
					if(hasDoubleValue)
					{
						idlType = Idl.IDL_TYP_DOUBLE;
						dataSize = 8; 
						// NOTE : be careful about the byte representation in this case
					}
					else
						throw iae1;
				}
			}
			if(isIdlType)
				dataSize = fRef.getDataTypeSize();
		}
		else	// if it is an array index then we throw it to basetype numeric processing
		{
			// Fields that are not real fields take the numeric path. Record and array indices
			// become 4-byte unsigned longs, everything else becomes 8-byte doubles.
			hasDoubleValue = true;
			if(xf.isRecordIndex() || xf.isArrayIndex()) // Document Dataset and array index can have integral representation
			{
				hasNumberValue = true;
				idlType = Idl.IDL_TYP_ULONG;
				dataSize = 4;
			}
			else
			{
				idlType = Idl.IDL_TYP_DOUBLE;
				dataSize = 8;
			}
		}
		// A non-null swapper means the copied bytes must be swapped to little endian. littleEndian
		// mirrors that, and later code tests either one.
		idlEndianSwapper = Idl.getIdlEndianSwapper(idlType);
		littleEndian = (idlEndianSwapper != null);

		isVarLen = xf.isVariableLengthPerRecord();

		final DataSetRecordFormatEntry fe = xf.getFieldMetaEntry();

		// Subfields get one dimension for the parent count, plus one more if variable length or
		// multi-element. Plain fields get one dimension if variable per record or multi-element.
		// Nd 0 marks a scalar, and dimensions then stays null.
		Nd = 0;

		if(xf.isSubfield())
		{
			Nd = 1;
			if(fe.isVariableLength() || dimension > 1)
				Nd++;
		}
		else if(xf.isVariableLengthPerRecord() || dimension > 1)
			Nd = 1;

		if(Nd > 0)
			dimensions = new int[Nd];

		resetDimensions(firstRecordIndex);
	}

	protected boolean isIdlType()
	{
		return isIdlType;
	}
	
	protected boolean hasNumberValue()
	{
		return hasNumberValue;
	}

	protected boolean hasDoubleValue()
	{
		return hasDoubleValue;
	}
	
	/**
	 *  Get the IDLdataType of the field
	 */
	public final int getIdlType()
	{
		return idlType;
	}

	/**
	 *  Get the IDLdimension of the field
	 */
	public int getDimension()
	{
		return dimension;
	}

	public boolean isVariableLength()
	{
		return isVarLen;
	}

	public int getDimensionCount()
	{
		return Nd;
	}

	public int[] getDimensions()
	{
		return dimensions;
	}

	public int getTotalIdlSize()
	{
		// For example, dataSize 4 with dimensions {3,10} gives 120 bytes. With Nd 0 the size is
		// dataSize times dimension.
		if(Nd > 0)
		{
			final int s = dataSize * dimensions[0];
			if(Nd == 2)
				return s * dimensions[1];
			else
				return s;
		}
		else
			return dataSize * dimension;
	}

	/**
	 *	Get the name of the corresponding field.
	 */
	protected final String getFieldName()
	{
		return this.xf.getFullName();
	}

	/**
	 *	Get the units of the corresponding field.
	 */
	protected final String getUnits()
	{
		return this.xf.getFieldMetaEntry().getUnits();
	}

	/**
	 *  Resets the dimensions of this IdlFieldExtractor from the given record.
	 *  This method may be called to cause variable length item aspects,
	 *  including the dimension and maxDimension, to be recalculated.
	 */
	protected void resetDimensions(final int recordIndex) throws IOException
	{
		if(Nd == 0)
			return; // fields without a variable dimension are unaffected by this method

		arraySize = xf.getField(recordIndex).getArraySize();
		dimension = xf.getElementCount(recordIndex);
		maxDimension = dimension;

		// A fresh array discards any maxima gathered by preflightDimensions.
		if(Nd > 0)
			dimensions = new int[Nd];

		// sets the initial dimensions of this field, including possible variable length fields
		if(Nd == 1)
		{
			if(xf.isSubfield())
				dimensions[0] = xf.getParentElementCount(recordIndex);
			else
				dimensions[0] = dimension;
		}
		else if(Nd == 2)
		{
			dimensions[0] = xf.getParentElementCount(recordIndex);
			dimensions[1] = dimension;
		}
	}

	/**
	 * Widens dimensions to the largest counts seen over recordCount records, starting at
	 * recordIndex.
	 */
	protected void preflightDimensions(int recordIndex, int recordCount) throws IOException
	{
		for(int i=0; i<recordCount; i++)
			preflightDimensions(recordIndex++);
	}

	protected void preflightDimensions(int recordIndex) throws IOException
	{
		// Any Nd other than 1 is handled as two dimensions.
		if(Nd == 1)
		{
			if(xf.isSubfield())
				dimensions[0] = Math.max(dimensions[0], xf.getParentElementCount(recordIndex));
			else
				dimensions[0] = Math.max(dimensions[0], xf.getElementCount(recordIndex));
		}
		else
		{
			dimensions[0] = Math.max(dimensions[0], xf.getParentElementCount(recordIndex));
			dimensions[1] = Math.max(dimensions[1], xf.getElementCount(recordIndex));
		}
	}

	protected int[] newDimensions()
	{
		// The copy stays unchanged when dimensions is later reset or widened.
		final int[] newDimensions = new int[Nd];

		System.arraycopy(dimensions, 0, newDimensions, 0, Nd);
		return newDimensions;
	}

	protected int extractFieldData(int rIndex, byte[] data, int offset) throws IOException, Idl.ChangeInVariableLengthFieldSize
	{
		// Subfield data is written once per parent element, dimensions[0] times. Each call returns
		// the offset just past the bytes written.
		if(xf.isSubfield())
		{
			final int N = dimensions[0];
			for(int j=0; j<N; j++)
				offset = extractSubfieldData(rIndex, j, data, offset);
			return offset;
		}
		else
			return extractSimpleFieldData(rIndex, data, offset);
	}

	protected int extractSimpleFieldData(int rIndex, byte[] data, int offset) throws IOException, Idl.ChangeInVariableLengthFieldSize
	{
		final int padElements;

		if(xf.isRealField())
		{
			// A real field whose array size differs from the one recorded at setup is rejected
			// with the record index and the new size.
			int newArraySize = xf.getField(rIndex).getArraySize();
			if(newArraySize != arraySize)
				throw new Idl.ChangeInVariableLengthFieldSize(this, rIndex, newArraySize);
			padElements = 0;
		}
		else
			padElements = 0;

		if(isIdlType())
		{
			// Raw bytes are copied first, then swapped in place.
			xf.copyData(rIndex, 0, dimension, data, offset);

			if (idlEndianSwapper != null)
			{
				// Data is in IDL external format .. swap to little endian if necessary
				idlEndianSwapper.swap(data, offset, dimension);
			}
			offset += dataSize * dimension;
		}
		else if(hasNumberValue())
		{
			final int L = dataSize;
			final int start = offset;
			
			// A value that fails to convert is printed and skipped, but offset still advances by
			// L. Later elements therefore keep their positions, and the skipped slot keeps
			// whatever the buffer held.
			for(int i=0; i<dimension; i++)
			{
				try
				{
					final NumberValue nv = xf.getNumberValue(rIndex, i);
					NumberValue.ByteRepresentation.getValueAsBytes(nv, data, offset, L);
				}
				catch(IllegalArgumentException iae)
				{
					Debug.printStackTrace(iae);
				}
				offset += L;
			}
			
			// Swapping is done once over the whole block after all elements are written.
			if(idlEndianSwapper != null)
				idlEndianSwapper.swap(data, start, dimension);
		}
		else if(hasDoubleValue())
		{
			final int L = 8;
			// Doubles are written directly in the target byte order from their long bits, so no
			// swap follows. A failed read is written as 0.0.
			if(idlEndianSwapper != null)	// important .. need to build the long value
			{
				for(int i=0; i<dimension; i++)
				{
					double v = 0;
					try
					{
						v = xf.getValue(rIndex, i);
					}
					catch(IllegalArgumentException iae)
					{
						Debug.printStackTrace(iae);
					}

					final long l = Double.doubleToLongBits(v);
				    IntegerNumber.toLittleEndianLong(l, data, offset);
				    offset+=L;
				}
			}
			else
			{
				for(int i=0; i<dimension; i++)
				{
					double v = 0;
					try
					{
						v = xf.getValue(rIndex, i);
					}
					catch(IllegalArgumentException iae)
					{
						Debug.printStackTrace(iae);
					}

					final long l = Double.doubleToLongBits(v);
				    IntegerNumber.toBigEndianLong(l, data, offset);
				    offset+=L;
				}
			}
		}
		else
		{
			final Field.Reference fRef = xf.getField(rIndex);
			final int start = offset;
				
			for(int i=0; i<dimension; i++)
			{
				final ByteRepresentation v = fRef.getValue(i);

				v.getValueAsBytes(data, offset, dataSize);
				offset += dataSize;
			}
			if(idlEndianSwapper != null)
				idlEndianSwapper.swap(data, start, dimension);
		}

		offset = padData(data, offset, padElements);
		return offset;
	}

	protected int extractSubfieldData(int rIndex, int fIndex, byte[] data, int offset) throws IOException, Idl.ChangeInVariableLengthFieldSize
	{
		final int padElements;

		if(xf.isRealField())
		{
			int newArraySize = xf.getField(rIndex).getArraySize();
			if(newArraySize != arraySize)
				throw new Idl.ChangeInVariableLengthFieldSize(this, rIndex, newArraySize);
			padElements = 0;
		}
		else
			padElements = 0;

		if(isIdlType())
		{
			xf.copyData(rIndex, fIndex, 0, dimension, data, offset);

			if(idlEndianSwapper != null)
			{
				// Data is in IDL external format .. swap to little endian if necessary
				idlEndianSwapper.swap(data, offset, dimension);
			}
			offset += dataSize * dimension;
		}
		else if(hasNumberValue())
		{
			final int L = dataSize;
			final int start = offset;
			for(int i=0; i<dimension; i++)
			{
				try
				{
					final NumberValue nv = xf.getNumberValue(rIndex, fIndex, i);
					NumberValue.ByteRepresentation.getValueAsBytes(nv, data, offset, L);
				}
				catch(IllegalArgumentException iae)
				{
					Debug.printStackTrace(iae);
				}
				offset += L;
			}

			// littleEndian is true exactly when idlEndianSwapper is non-null.
			if(littleEndian)
				idlEndianSwapper.swap(data, start, dimension);
		}
		else if(hasDoubleValue())
		{
			final int L = 8;
			if(littleEndian)	// important .. need to build the long value
			{
				for(int i=0; i<dimension; i++)
				{
					double v = 0;
					try
					{
						v = xf.getValue(rIndex, fIndex, i);
					}
					catch(IllegalArgumentException iae)
					{
						Debug.printStackTrace(iae);
					}

					final long l = Double.doubleToLongBits(v);
				    IntegerNumber.toLittleEndianLong(l, data, offset);
				    offset+=L;
				}
			}
			else
			{
				for(int i=0; i<dimension; i++)
				{
					double v = 0;
					try
					{
						v = xf.getValue(rIndex, fIndex, i);
					}
					catch(IllegalArgumentException iae)
					{
						Debug.printStackTrace(iae);
					}
					
					final long l = Double.doubleToLongBits(v);
				    IntegerNumber.toBigEndianLong(l, data, offset);
				    offset+=L;
				}
			}
		}
		else
		{
			final Field.Reference fRef = xf.getField(rIndex);
			final int start = offset;

			for(int i=0; i<dimension; i++)
			{
				final ByteRepresentation v = fRef.getValue(fIndex, i);

				v.getValueAsBytes(data, offset, dataSize);
				offset += dataSize;
			}
			if(littleEndian)
				idlEndianSwapper.swap(data, start, dimension);
		}

		offset = padData(data, offset, padElements);
		return offset;
	}

	/**
	 *  Writes <code>padCount</code> fill elements (NaN for floating point types,
	 *  zero otherwise) at <code>offset</code> and returns the offset after them.
	 */
	protected final int padData(byte[] data, int offset, int padCount)
	{
		// The fill is NaN for float and double, in the chosen byte order, and zero bytes for other
		// types.
		final int NaNfBits = Float.floatToIntBits(Float.NaN);
		final long NaNdBits = Double.doubleToLongBits(Double.NaN);
		final int[] Bs = {1, 2, 4, 8};
		int B1 = Bs.length-1;

		// element size in bytes is Bs[B1]; the cases fall through on purpose
		switch(idlType & 0xff)
		{
			case Idl.IDL_TYP_BYTE :
			case Idl.IDL_TYP_STRING :
			// B1 starts at 3, and each decrement passed through shrinks the element size. A byte
			// falls through three decrements to Bs[0] = 1 byte. An int falls through two to Bs[1]
			// = 2 bytes. A long takes one to Bs[2] = 4 bytes. The 64-bit types keep Bs[3] = 8
			// bytes.
			B1--;
			case Idl.IDL_TYP_INT :
			case Idl.IDL_TYP_UINT :
			B1--;
			case Idl.IDL_TYP_LONG :
			case Idl.IDL_TYP_ULONG :
			B1--;
			break;

			case Idl.IDL_TYP_FLOAT :
			{
				if (littleEndian)
				{
					for(int i = 0; i < padCount; i++)
					{
						IntegerNumber.toLittleEndianInteger(NaNfBits, data, offset);
						offset += 4;
					}
				}
				else
				{
					for(int i = 0; i < padCount; i++)
					{
						IntegerNumber.toBigEndianInteger(NaNfBits, data, offset);
						offset += 4;
					}
				}
				return offset;
			}
			case Idl.IDL_TYP_DOUBLE :
			{
				if (littleEndian)
				{
					for(int i = 0; i < padCount; i++)
					{
						IntegerNumber.toLittleEndianLong(NaNdBits, data, offset);
						offset += 8;
					}
				}
				else
				{
					for(int i = 0; i < padCount; i++)
					{
						IntegerNumber.toBigEndianLong(NaNdBits, data, offset);
						offset += 8;
					}
				}
				return offset;
			}
			case Idl.IDL_TYP_COMPLEX :
			case Idl.IDL_TYP_DCOMPLEX :
			{
				throw new IllegalArgumentException("COMPLEX data types unsupported");
			}
			case Idl.IDL_TYP_LONG64 :
			case Idl.IDL_TYP_ULONG64 :
			break;

			case Idl.IDL_TYP_UNDEF :
			return offset;

			default :
			throw new IllegalArgumentException("Unknown data type unsupported");
		}

		// padCount is turned from elements into bytes. For example, 3 IDL_TYP_INT elements clear 6
		// bytes.
		padCount *= Bs[B1];
		for(int i=0; i<padCount; i++)
		{
			data[offset + i] =  0;
		}
		return offset + padCount;
	}

	/**
	 *  Ensure the field specified in the constructor is not an atomised,
	 *  complex or spare field.
	 */
	private static DataSetRecordFormatEntry checkField(DataSetRecordFormatEntry field)
	{
		if(field.isAtomised())
			throw new IllegalArgumentException("Cannot export Atomised Field to IDL");
	 	else if(field.isComplexField())
			throw new IllegalArgumentException("Cannot export Complex Field to IDL");
		else if(field.isSpareField())
			throw new IllegalArgumentException("Cannot export Spare Field to IDL");

		return field;
	}

	/**
	 *  Create a string representation of a specified <code>int[]</code> array of integers.
	 */
	protected static String prArray(int[] a)
	{
		// A null array gives null. Otherwise every element is followed by a comma, so {3,10}
		// prints as "{3,10,} ".
		if(a == null)
			return null;
		else
		{
			final StringBuffer sb = new StringBuffer();

			sb.append("{");
			for(int i=0; i<a.length; i++)
			{
				sb.append(a[i]);
				sb.append(",");
			}
			sb.append("} ");
			return sb.toString();
		}
	}

	static Class numberValueClass;
	static Class doubleValueClass;
	
	/**
	 *	Convenience method for loading classes by name
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException noClass)
		{
			// A missing class is reported as an Error rather than a checked exception.
			throw new NoClassDefFoundError(noClass.getMessage());
		}
	}

}
