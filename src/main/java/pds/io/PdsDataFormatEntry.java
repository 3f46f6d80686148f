package pds.io;

import java.net.URLEncoder;

import sama.dataset.meta.MetaIndexEntry;
import sama.util.HtmlPage;

/** A DataFormatEntry links an kind of data file in a DataFormat with attributes
 * usefull to apply globally at data base level*/
public class PdsDataFormatEntry extends MetaIndexEntry {

	public PdsDataFormatEntry(String dataType, String dataFormatFilePath, String dataDescription) {
		super(dataType, dataFormatFilePath, dataDescription);
	}
	
	protected void metaDataEntryHtmlRef(HtmlPage page){
		String dataFileType = getKey();
		// These format-level links end with a slash, while data-set entry links do not.
		page.add(HtmlPage.href("samameta:" + URLEncoder.encode(dataFileType) + "/", dataFileType));
	}		
}
