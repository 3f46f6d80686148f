package pds.gui.swing;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.dataset.meta.DataSetRecordFormatEntry;

/**
 * DataSetRecordTableModel implements a more or less tabular view of a
 * DataSetRecord, suitable for GUI use.
 *
 */
public class DataSetRecordTableModel extends AbstractTableModel
{
	private final String[] headers = {
								"Index", "Field Name", "Value", "Units", "Raw Bytes"
								};
	private final int columnCount = headers.length;

	private int rowCount = 0;
	private int fieldCount = 0;
	/**
	 * Rows per field: a scalar takes 1 row and an array takes its element count. A struct takes
	 * the array count times the sum of its subfield element counts.
	 */
	private int[] fieldRowCount;	// Arrays, Structs have >1 rows/field
	private int[] subfieldRowCount;
	private int lastRow = -1;
	private FieldAndIndex lastField = null;

	/** The data set record to display */
	protected DataSetRecord dsr = null;


	public DataSetRecordTableModel(DataSetRecord dsr)
	{
		setDsr(dsr);
	}

	public void setDsr(DataSetRecord dsr)
	{
		final boolean newRecord = this.dsr != dsr;
		this.dsr = dsr;
		if (dsr == null) {
			rowCount = 0;
			fieldCount = 0;
			fieldRowCount = null;
		} else {
			/// We need to count every field and subfield
			if (newRecord || dsr.isVariableLengthPerRecord()) {
				rowCount = 0;
				fieldCount = dsr.getFieldCount();
				fieldRowCount = new int[fieldCount];
				subfieldRowCount = new int[fieldCount];
				for (int i = 0; i < fieldCount; i++) {
					int N = 1;
					int Nn = 0;
					final Field.Reference fRef = dsr.getField(i+1);
					final DataSetRecordFormatEntry f = fRef.getFormat();

					// Arrays have rows for each item
					if (f.isArray())
						N = fRef.getElementCount();
					// Complex Fields have rows for each subfield x each array item
					if (f.isComplexField()) {
						int Ns = f.getSubfieldCount();
						for (int j = 0; j < Ns; j++) {
							final Field.Reference sfRef = fRef.getSubField(j+1);
							Nn += sfRef.getElementCount();
						}
						// For example, an array of 3 structs whose subfields hold 1 and 4 elements
						// gives Nn = 5 and N = 15 rows.
						N *= Nn;
					}
					fieldRowCount[i] = N;
					subfieldRowCount[i] = Nn;
					rowCount += N;
				}
			}
		}
		// The row mapping may have changed, so the cached row lookup is cleared.
		lastRow = -1;
		lastField = null;
		fireTableChanged(new TableModelEvent(this));
	}

	/**
	 * Inherited methods from TableModel and AbstractTableModel
	 */
	public int getRowCount() { return rowCount; }
	public int getColumnCount() { return columnCount; }
	public boolean isEditable() { return false; }
	public String getColumnName(final int column) { return headers[column]; }

	/**
	 * Any exception while reading a value shows a placeholder text. Spare fields show an empty
	 * value.
	 */
	public Object getValueAt(int row, int column)
	{
		if (dsr == null)
			return null;
		final FieldAndIndex r = getField(row);

		try {
			switch(column) {
				case 0:
					return r.fmt.isArray()
								? ("" + r.fRef.getFullIndexString() + "[" + r.index + "]")
								: ("" + r.fRef.getFullIndexString());
				case 1:
					return r;
				case 2:
					if (r.fmt.isSpareField())
						return null;
					if (r.fmt.isComplexField())
						return "{struct}";
					return r.fRef.getValue(r.index);
				case 3:
					return r.fRef.getUnits();
				case 4:
					return r.fRef.getValueAsHexString(r.index).replace('\n', ' ');
			}
		} catch (java.lang.Exception e) {
			return "* Illegal Value *";
		}
		return null;
	}


	/////////////////////////////////////////////////////////////////////////
	//    Properties
	//

	/**
	 * In order to cope with complex fields and subfields (including
	 * arrays of such) we need some way of mapping between table row
	 * and a field reference.
	 * 1) For each field, calculate the number of rows.
	 * 1) For each field, calculate the number of rows per subfield.
	 * 2) Scan the field rows until we find the desired row
	 *    (keeping track of the first row of the current field)
	 * 3) If the row is for a subfield, then stop scanning
	 * 4) Figure out which subfield.
	 * 
	 */
	protected FieldAndIndex getField(int row)
	{
		// Assume requests are sequential, we'll get the same row
		// several times (one for each column) so cache the last request
		if (row == lastRow)
			return lastField;
		// Each row is requested once per column, so the last lookup is cached.
		lastRow = row;
		return (lastField = getFieldUncached(row));
	}

	/**
	 * The row must satisfy 0 <= row < rowCount. For a larger row, F reaches fieldCount and the
	 * array reads fail. For example, with counts {1, 15, 2}, row 9 gives F = 1 and rowOffset = 1.
	 */
	private FieldAndIndex getFieldUncached(int row)
	{
		int rowOffset = 0;
		int R = 0;
		int F;

		// (2) Scan the field rows until we find the desired row
		for (F = 0; F < fieldCount; F++) {
			R += fieldRowCount[F];
			if (R > row) break;
			rowOffset = R;
		}
		
		// (3) If the row is for a subfield, then stop scanning
		Field.Reference fRef = dsr.getField(F+1);
		DataSetRecordFormatEntry f = fRef.getFormat();

		int fN = row - rowOffset;	// Index into complex field
		final int Nn = subfieldRowCount[F];
		if (Nn > 0) {
			// Complex field -- so figure out which subfield
			int sfN = (row - rowOffset) % Nn;	// offset from start of struct
			int sF;
			fN /= Nn;	// Index into array of structs
			Field.Reference sfRef = null;
			int n;
			int Ns = fRef.getFormat().getSubfieldCount();
			for (sF = 1; sF <= Ns; sF++) {
				sfRef = fRef.getSubField(sF);
				n = sfRef.getElementCount();
				if (sfN < n)
					break;
				sfN -= n;
			}
			// In an array of structs, the subfield reference is re-pointed at the fN-th struct.
			if (f.isArray()) {
				// Return the subfield of the fN-th struct in the array
				return new FieldAndIndex(Field.newIndexedSubField(sfRef, fN), sfN);
			} else {
				return new FieldAndIndex(sfRef, sfN);
			}
		} else {
			return new FieldAndIndex(fRef, fN);
		}
	}

	/////////////////////////////////////////////////////////////////////////
	//    Utility Classes
	//

	/**
	 * The FieldAndIndex class is a utility class that saves us from
	 * having to define several primitive types simultaneously.
	 */
	public static class FieldAndIndex {
		protected Field.Reference fRef;
		protected int index;
		protected DataSetRecordFormatEntry fmt;
		FieldAndIndex(Field.Reference fRef, int index) {
			this.fRef = fRef;
			this.index = index;
			this.fmt = fRef.getFormat();
		}
		public String toString() {
			if (fmt.isArray())
				return "" + fRef.getFullName() + "[" + index + "]";
			else
				return "" + fRef.getFullName();
		}
		public String getDescription() {
			return fmt.getDescription();
		}
	}
}
