package sama.dataset;

import java.io.IOException;

import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormat;

public class SingleFieldAsciiDataSet
   extends AsciiDataSet
{

	public SingleFieldAsciiDataSet(DataFileFormatEntry entry,
	 DataSetLocation location)
	 throws IOException
	{
		super(entry, location);
	}
	public SingleFieldAsciiDataSet(DataFileFormatEntry entry,
	 DataSetLocation location, DataSetRecordFormat meta, Class dsrClass)
	 throws IOException
	{
		super(entry, location, meta, dsrClass);
	}
	/**
	 * Subclasses that implement DataSet convenience methods will need to
	 * implement a version of this method.
	 */
	protected void setFieldSizes(DataSetRecord dsr)
	{
		int recordLen = dsr.getRecordLength();
		// Field 1 is the only field, so it takes the whole record length; a record of length 40
		// gives it a size of 40.
		setFieldSize(dsr.getField(1), recordLen);
	}
	
}
