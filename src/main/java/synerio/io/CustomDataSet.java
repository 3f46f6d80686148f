/*
 * Builds a variable-length data set whose record layout can be extended from a text description
 * file named after the product type and data set. The record class is looked up by name once and
 * cached in a static field shared by all instances. On first initialisation the base layout is
 * wrapped in a custom format that holds the parsed entries, and that format replaces the data
 * set's meta data.
 */
package synerio.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import pds.io.PdsProductFile;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.CustomDataSetRecordFormat;
import sama.dataset.meta.DataFileFormatEntry;
import sama.io.parser.CustomDataSetParser;
import sama.io.parser.Parser;
import sama.util.Debug;

public class CustomDataSet extends SimpleVarLenDataSet {
	
	private boolean doneInit = false;

	public CustomDataSet(
		DataFileFormatEntry entry,
		DataSetLocation location)
		throws IOException {
		
		super(
			entry,
			location,
			location.getDataFile().getFileFormat()
					.getDataSetRecordFormat(entry),
			customDataSetRecordClass == null ?
				(customDataSetRecordClass = classForName("sama.dataset.CustomDataSetRecord")) :
				customDataSetRecordClass
		);
	}

	protected void initSubclass() throws IOException {
		super.initSubclass();
		// The superclass is initialised each call, but the custom layout is built only once per
		// instance.
		if(doneInit) return;
		doneInit = true;

		Parser p = CustomDataSetParser.getParser();
		PdsProductFile pdsFile = (PdsProductFile) getDataFile();
		// The first ten characters of the product type are joined with "_", the data set name and
		// ".txt".
		String productName =
			pdsFile.getMph().getProductType().substring(0,10) + 
			"_" +
			getName() +
			".txt";

		try {
			Vector variables = p.parserFile(productName);

			CustomDataSetRecordFormat customFormat = new CustomDataSetRecordFormat(
				getDataSetRecordFormat());

			customFormat.createCustomEntries(variables);
			meta = customFormat;
		} catch (FileNotFoundException e) {
			Debug.println("FileNotFoundException thrown " + e.getMessage());
			Debug.printStackTrace(e);
		}
		
	}
	
	protected void setFieldSizes(DataSetRecord dsr) throws IOException {
		super.setFieldSizes(dsr);
	}

    static Class customDataSetRecordClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
     * constructor's super call can use it inline.
     */
    static Class classForName(String c) {
        try {
            return Class.forName(c);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
