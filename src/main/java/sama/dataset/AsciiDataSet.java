/*
 * Wraps DataSet for ASCII records, passing the format entry, location and optional record format
 * and class straight to the superclass constructors, with no behavior added.
 */
package sama.dataset;

import java.io.IOException;

import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormat;

/**
 A DataSet holding ASCII records.
*/

public class AsciiDataSet extends DataSet
{
public AsciiDataSet(DataFileFormatEntry meta, DataSetLocation inFile)
			throws IOException
{
        super( meta, inFile );
}

public AsciiDataSet(DataFileFormatEntry meta, DataSetLocation inFile,
		DataSetRecordFormat dsrFormat, Class dsrClass)
	throws IOException
{
        super( meta, inFile, dsrFormat, dsrClass);
}

}


// AsciiDataSet
