package pds.io;

import java.io.IOException;
import java.util.NoSuchElementException;

import sama.dataset.meta.DataFileFormat;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.MetaIndexEntry;

/**
 * Class PdsDataFileFormat - Card catalogue for one product type.
 * Search for specific dataSet files. To be specialized for a 
 * particular MetaIndex, for a particular product.
 * Created on hierarchical description file of data.
 */
public class PdsDataFileFormat extends DataFileFormat {

	protected PdsDataFileFormat(PdsDataFormat metaIndex, MetaIndexEntry metaEntry) throws IOException, NoSuchElementException {
		// The MPH entry is inserted at index 0 after the superclass has built the list, so it
		// precedes every entry from the format description.
		super(metaIndex, metaEntry);
		// Add the MPH dataset entry at position 0 of the list
		insertEntry(MphRecord.mphDataSetEntry, 0);
	}
	
	/** Create a suitable DataFileFormatEntry, may be specialized in subclasses*/
	protected DataFileFormatEntry newDataFileFormatEntry(
		String dataSetTypeName, String dataClassName,
		String dataSetRecordMetaFileName, String dataSetVersion,
		String dataSetDescription
	) {
		// Every entry created through this format is a PdsDataFileFormatEntry and so renders
		// samameta links.
		return new PdsDataFileFormatEntry(dataSetTypeName, dataClassName, dataSetRecordMetaFileName, dataSetVersion, dataSetDescription);
	}
}
