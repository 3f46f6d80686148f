/*
 * Wraps one record-format entry of a data set, or one of the shared pseudo entries for record
 * index, array index or histogram, so callers can read its values by record and element index as
 * doubles, number objects, strings or raw bytes. The constructor makes a private DataSetRecord
 * from the data set, a field reference into it, and a title and annotation text built from name,
 * units and index. Each value, count and copy accessor for a real field first calls setRecordIndex
 * on that one record, so any call moves the record that the cached reference reads. Pseudo entries
 * never touch the record and answer from the indexes passed in, or with zero.
 */
package sama.dataset;

import java.io.IOException;

import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.dataset.types.FloatDo;
import sama.dataset.types.IntegerU4;
import sama.lang.ByteRepresentation;
import sama.lang.DoubleValue;
import sama.lang.NumberValue;
import sama.util.Debug;

public class ExtractedField {
	private String title;
	private String annotation = null;
	private int arraySize;

	/**
	 * Record cursor owned by this instance and repositioned by nearly every accessor; it stays
	 * null when no data set is given.
	 */
	private DataSet ds;
	private DataSetRecord dsr;
	/**
	 * Reference into dsr for real fields; it stays null for pseudo entries and for a null field.
	 */
	private Field.Reference fRef = null;
	private DataSetRecordFormatEntry field = null;
	/**
	 * Set only when both the data set and the entry are non-null.
	 */
	private Class dataType = null;

	public ExtractedField(DataSet ds, DataSetRecordFormatEntry field) {
		this.ds = ds;
		this.field = field;

		if (ds != null) {
			dsr = ds.newDataSetRecord();
		}

		if (field != null) {
			// get the real data type extracted
			if (ds != null) {
				dataType = ds.getDataSetRecordFormat().getClass(field);
			}

			if (isRealField()) {
				// reference the record field
				fRef = dsr.getFieldReference(field);
				try {
					// Moves a record still at index 0 to index 1 before the units are read from
					// the reference below; an IOException is only printed and construction goes
					// on.
					if (dsr.getRecordIndex() == 0) {
						dsr.setRecordIndex(1);
					}
				} catch (IOException e) {
					Debug.printStackTrace(e);
				}
			}

			title = field.getFieldName();
			String units;

			if (fRef != null) {
				units = fRef.getUnits();
			} else {
				units = field.getUnits();
			}
			// Non-empty units become a suffix such as " (m)"; null or empty units add nothing.
			if (units != null && units.length() > 0) {
				units = new StringBuffer(" (").append(units).append(")")
						.toString();
			} else {
				units = "";
			}
			// With title "temp", units "K" and full index string X, a real field gets "temp (K) :
			// field X", while a pseudo entry gets "temp (K)".
			if (field.getFieldIndex() != 0) {
				annotation = new StringBuffer(String.valueOf(title)).append(units)
						.append(" : field ").append(field.getFullIndexString())
						.toString();
			} else {
				annotation = new StringBuffer(String.valueOf(title)).append(units).toString();
			}
			// Zero here means the size is not fixed for the whole data set, as getArraySize treats
			// it.
			arraySize = field.getArraySize();
		} else {
			// A null entry still gets a usable title and annotation, and arraySize keeps its
			// default of 0.
			title = "none";
			annotation = title;
		}
	}

	/**
	 * returns a new generic ExtractedField for a record index
	 * 
	 * @return the record index ExtractedField
	 */
	public static ExtractedField newRecordIndexField() {
		// No data set is passed, so dsr and dataType stay null.
		return new ExtractedField(null, DataSet.recordIndexEntry);
	}
	

	public final boolean isVariableLengthPerRecord() {
		// True only when the field has no fixed array size and the data set itself varies in
		// length from record to record.
		if (arraySize == 0 && ds.isVariableLengthPerRecord()) {
			return true;
		}
		return false;
	}

	public final boolean isSubfield() {
		return field.isSubfield();
	}

	public final boolean isRealField() {
		// Pseudo entries are told apart from real fields by a field index of zero.
		if (field.getFieldIndex() != 0) {
			return true;
		}
		return false;
	}

	public final boolean isRecordIndex() {
		// Compared by identity with the shared static entry, not by content.
		if (field == DataSet.recordIndexEntry) {
			return true;
		}
		return false;
	}

	public final boolean isHistogram() {
		if (field == DataSet.histogramEntry) {
			return true;
		}
		return false;
	}

	public final boolean isArrayIndex() {
		if (field == DataSet.arrayIndexEntry) {
			return true;
		}
		return false;
	}

	/**
	 * A negative index is always rejected; an element count of 0 means the size is unknown, so any
	 * other index is accepted. With a count of 4, indexes 0 to 3 give true and 4 gives false; a
	 * histogram reports -1, so every index gives false.
	 */
	public final boolean hasValue(int recordIndex, int elementIndex)
			throws IOException {
		if (elementIndex < 0) {
			return false;
		}

		// This may reposition the shared record when the size has to be read from it.
		int elementCount = getArraySize(recordIndex);
		if (elementCount == 0) {
			return true;
		} else if (elementIndex < elementCount) {
			return true;
		}
		return false;
	}

	public final Class getDataType() {
		return dataType;
	}

	public final String getAnnotation() {
		return annotation;
	}

	public final String getTitle() {
		return title;
	}
	
	/**
	 * A subfield is named as "parent.title"; any other field uses its title alone.
	 */
	public final String getFullName() {
		if (isSubfield()) {
			return new StringBuffer(String.valueOf(field.getParentEntry().getFieldName()))
				.append(".").append(title).toString();
		}
		return title;
	}

	public final int getArraySize(int recordIndex) throws IOException {
		if (field == null) {
			return 0;
		} else if (isRecordIndex()) {
			return 1;
		} else if (isArrayIndex()) {
			// unknown array size
			return 0;
		} else if (isHistogram()) {
			// unknown array size
			return -1;
		} else if (field.isVariableLength() == false && (arraySize != 0 || fRef == null)) {
			// A fixed subfield of a variable-length parent has no fixed size (0) and is read
			// from the record below.
			return arraySize;
		} else if (ds.isVariableLengthPerRecord() && arraySize != 0) {
			// A variable-length field in a per-record variable data set still uses the declared
			// size when that size is non-zero.
			return arraySize;
		} else {
			// Only a field without a fixed size is read from the record itself,
			// which repositions the record shared by every accessor here.
			dsr.setRecordIndex(recordIndex);
			return fRef.getArraySize();
		}
	}

	/**
	 * Fixed-length fields answer from the format's minimum element count without moving the
	 * record; variable-length ones read the count from the chosen record.
	 */
	public final int getElementCount(int recordIndex) throws IOException {
		if (field == null) {
			return 0;
		} else if (isRecordIndex()) {
			return 1;
		} else if (isArrayIndex()) {
			// unknown array size
			return 0;
		} else if (isHistogram()) {
			// unknown array size
			return -1;
		} else if (field.isVariableLength() == false) {
			// elementCount is the same for this data set
			return field.getMinimumElementCount();
		} else {
			dsr.setRecordIndex(recordIndex);
			int size = fRef.getElementCount();

			return size;
		}
	}
	
	public final int getParentElementCount(int recordIndex) throws IOException {
		if (field == null) {
			return 0;
		} else {
			// Same rule as getElementCount, applied to the parent entry, whose count is read
			// through a reference fetched fresh from the record.
			DataSetRecordFormatEntry parent = field.getParentEntry();
			if (parent.isVariableLength() == false) {
				// elementCount is the same for this data set
				return parent.getMinimumElementCount();
			} else {
				dsr.setRecordIndex(recordIndex);
				int size = dsr.getField(parent).getElementCount();
				return size;
			}
		}
	}

	public final DataSet getDataSet() {
		return ds;
	}

	public final DataSetRecordFormatEntry getFieldMetaEntry() {
		return field;
	}
	
	public final DataSetRecordFormatEntry getParentEntry() {
		return field.getParentEntry();
	}

	/**
	 * Rejects null and pseudo entries before moving the record, and returns a reference fetched
	 * from the record rather than the cached one.
	 */
	public final Field.Reference getField(int recordIndex) throws IOException {
		if (field == null) {
			throw new IllegalArgumentException("Field does not exist");
		} else if (isRealField() == false) {
			throw new IllegalArgumentException("Psuedo Field does not exist");
		}

		dsr.setRecordIndex(recordIndex);
		return dsr.getField(field);
	}

	public final Field.Reference getSubfield(int recordIndex) throws IOException {
		if (field == null) {
			throw new IllegalArgumentException("Field does not exist");
		} else if (isRealField() == false) {
			throw new IllegalArgumentException("Psuedo Field does not exist");
		} else if (isSubfield() == false) {
			throw new IllegalArgumentException("Not a Subfield");
		}

		dsr.setRecordIndex(recordIndex);
		return dsr.getField(field.getParentEntry(), field);
	}
	
	/**
	 * Pseudo entries return their index or zero; a real field uses the reference's double accessor
	 * when it has one, else the stored value must be a Number or the cast throws
	 * ClassCastException.
	 */
	public double getValue(int recordIndex, int elementIndex)
			throws IOException {
		double vd = 0.0;

		if (field == null) {
			vd = 0.0;
			return vd;
		} else if (isRecordIndex()) {
			vd = (double) recordIndex;
			return vd;
		} else if (isArrayIndex()) {
			vd = (double) elementIndex;
			return vd;
		} else if (isHistogram()) {
			// histgram has no value
			return 0.0;
		} else {
			dsr.setRecordIndex(recordIndex);
			if (fRef.hasDoubleValue()) {
				vd = fRef.getDoubleValue(elementIndex);
			} else {
				vd = ((Number) fRef.getValue(elementIndex)).doubleValue();
			}
			return vd;
		}
	}
	
	/**
	 * Reads a subfield at one element of its parent; for the array index pseudo entry the parent
	 * element index is the value.
	 */
	public double getValue(int recordIndex, int parentElementIndex, int subElementIndex)
	throws IOException {
		double vd = 0.0;

		if (field == null) {
			vd = 0.0;
			return vd;
		} else if (isRecordIndex()) {
			vd = (double) recordIndex;
			return vd;
		} else if (isArrayIndex()) {
			vd = (double) parentElementIndex;
			return vd;
		} else if (isHistogram()) {
			// histgram has no value
			return 0.0;
		} else {
			// The subfield reference is looked up again on each call instead of using the cached
			// fRef.
			dsr.setRecordIndex(recordIndex);
			Field.Reference fsRef = dsr.getField(
					field.getParentEntry(), field);
			if (fsRef.hasDoubleValue()) {
				vd = fsRef.getDoubleValue(parentElementIndex, subElementIndex);
			} else {
				vd = ((Number) fsRef.getValue(parentElementIndex, subElementIndex)).doubleValue();
			}
			return vd;
		}
	}

	/**
	 * Index pseudo entries come back as IntegerU4 and the histogram as FloatDo 0.0; a stored
	 * NumberValue is returned as is, and any other value is wrapped in a FloatDo.
	 */
	public NumberValue getNumberValue(int recordIndex, int elementIndex)
			throws IOException {
		if (field == null) {
			return new IntegerU4(0);
		} else if (isRecordIndex()) {
			return new IntegerU4(recordIndex);
		} else if (isArrayIndex()) {
			return new IntegerU4(elementIndex);
		} else if (isHistogram()) {
			// histgram has no value
			return new FloatDo(0.0);
		} else {
			dsr.setRecordIndex(recordIndex);
			ByteRepresentation v = fRef.getValue(elementIndex);
			if (v instanceof NumberValue) {
				return (NumberValue) v;
			} else if (v instanceof DoubleValue) {
				return new FloatDo(((DoubleValue) v).doubleValue());
			} else {
				return new FloatDo(((Number) v).doubleValue());
			}
		}
	}

	public NumberValue getNumberValue(int recordIndex, int parentElementIndex, int subElementIndex)
	throws IOException {
		if (field == null) {
			return new IntegerU4(0);
		} else if (isRecordIndex()) {
			return new IntegerU4(recordIndex);
		} else if (isArrayIndex()) {
			return new IntegerU4(parentElementIndex);
		} else if (isHistogram()) {
			// histgram has no value
			return new FloatDo(0.0);
		} else {
			dsr.setRecordIndex(recordIndex);
			Field.Reference fsRef = dsr.getField(
					field.getParentEntry(), field);

			ByteRepresentation v = fsRef.getValue(parentElementIndex, subElementIndex);
			if (v instanceof NumberValue) {
				return (NumberValue) v;
			} else if (v instanceof DoubleValue) {
				return new FloatDo(((DoubleValue) v).doubleValue());
			} else {
				return new FloatDo(((Number) v).doubleValue());
			}
		}
	}

	/**
	 * Null entries give "0" and the histogram gives "0.0"; real values use the stored value's own
	 * toString.
	 */
	public String getStringValue(int recordIndex, int elementIndex)
			throws IOException {
		if (field == null) {
			return "0";
		} else if (isRecordIndex()) {
			return Integer.toString(recordIndex);
		} else if (isArrayIndex()) {
			return Integer.toString(elementIndex);
		} else if (isHistogram()) {
			// histgram has no value
			return "0.0";
		} else {
			dsr.setRecordIndex(recordIndex);
			ByteRepresentation v = fRef.getValue(elementIndex);
			return v.toString();
		}
	}
	
	public String getStringValue(int recordIndex, int parentElementIndex, int subElementIndex)
	throws IOException {
		if (field == null) {
			return "0";
		} else if (isRecordIndex()) {
			return Integer.toString(recordIndex);
		} else if (isArrayIndex()) {
			return Integer.toString(parentElementIndex);
		} else if (isHistogram()) {
			// histgram has no value
			return "0.0";
		} else {
			dsr.setRecordIndex(recordIndex);
			Field.Reference fsRef = dsr.getField(
					field.getParentEntry(), field);
			ByteRepresentation v = fsRef.getValue(parentElementIndex, subElementIndex);
			return v.toString();
		}
	}

	/**
	 * Byte offsets come from the element size. With size 4, field offset 16, firstElement 2 and
	 * elementCount 3, bytes 24 to 35 of the record go to data starting at offset, which must have
	 * room for all 12.
	 */
	public void copyData(int recordIndex, int firstElement,
			int elementCount, byte[] data, int offset) throws IOException {
		if (isRealField() == false) {
			throw new IllegalArgumentException(new StringBuffer(
					"Unable to copy bytes from ").append(title)
					.toString());
		}
		dsr.setRecordIndex(recordIndex);
		
		int size = fRef.getDataTypeSize();
		int o = fRef.getOffset() + (firstElement * size);
		int N = elementCount * size;

		System.arraycopy(dsr.getData(), o, data, offset, N);
	}

	public void copyData(int recordIndex, int parentElementIndex, int firstElement,
			int elementCount, byte[] data, int offset) throws IOException {
		if (isRealField() == false) {
			throw new IllegalArgumentException(new StringBuffer(
					"Unable to copy bytes from ").append(title)
					.toString());
		}
		dsr.setRecordIndex(recordIndex);
		
		int size = fRef.getDataTypeSize();
		// The start comes from the reference's two-index offset, and elementCount elements are
		// taken as contiguous from there.
		int o = fRef.getOffset(parentElementIndex, firstElement);
		int N = elementCount * size;

		System.arraycopy(dsr.getData(), o, data, offset, N);
	}
	
	public void copyData(int recordIndex, int parentFirstElementIndex, int parentElementCount, int firstElement,
			int elementCount, byte[] data, int offset) throws IOException {
		if (isRealField() == false) {
			throw new IllegalArgumentException(new StringBuffer(
					"Unable to copy bytes from ").append(title)
					.toString());
		}
		dsr.setRecordIndex(recordIndex);
		
		int size = fRef.getDataTypeSize();
		int N = elementCount * size;
		// Exclusive end of the parent range. With parents 1 and 2, elementCount 3 and size 4,
		// twelve bytes are copied from each parent in turn, 24 bytes in all.
		int e = parentFirstElementIndex + parentElementCount;
		
		// copy the same element range of each parent element, packed one after another
		for (int pi = parentFirstElementIndex; pi < e; pi++) {
			int o = fRef.getOffset(pi, firstElement);

			System.arraycopy(dsr.getData(), o, data, offset, N);
			offset += N;
		}
	}
}
