package pds.gui.swing;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import sama.dataset.Field;
import sama.lang.ByteRepresentation;

/**
 * A DataSetRecordModification is an unsaved modification to a DataSetRecord
 * that can be written back to the product file.
 *
 */

public class DataSetRecordModification {

	/**This defines how you can change a value in the data set.**/
	private Field.MutableReference _mutableReference;

	/**This is the new value you want to assign.**/
	private ByteRepresentation _newValue;

	/**This is the index of the element to modify.**/
	private int _index;

	public DataSetRecordModification(Field.MutableReference mutableReference,
									int index,
									ByteRepresentation newValue)
	{
		_mutableReference = mutableReference;
		_index = index;
		_newValue = newValue;
	}

	/**
	 * The byte position is the record's position within the product file, as the data set's
	 * location gives it when the record is read, plus the element's offset inside the field for
	 * _index. If the file cannot be opened, this returns without writing and without an exception.
	 */
	public void save()
		throws IOException
	{
		File productFile = _mutableReference.getDataSetRecord().getDataSet().getLocation().getDataFile().getFile();
		int recordIndex = _mutableReference.getDataSetRecord().getRecordIndex();
		long offset = _mutableReference.getDataSetRecord().getDataSet().getLocation().findLocation(recordIndex)
						.getOffset(recordIndex, _mutableReference.getOffset(_index));

		try {
			RandomAccessFile file = new RandomAccessFile(productFile,"rw");
			try {
			file.seek(offset);

			byte buf[] = _newValue.getValueAsBytes();
			file.write(_newValue.getValueAsBytes());
			} finally {
				file.close();
			}
		}
		catch(FileNotFoundException fnfe) {

		}
	}
}
