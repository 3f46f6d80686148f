/*
 * Lets a PDS data file format entry render itself as an HTML link under the samameta scheme.
 */
package pds.io;

import java.net.URLEncoder;

import sama.dataset.meta.DataFileFormatEntry;
import sama.util.HtmlPage;

/** A DataFormatEntry links an kind of data file in a DataFormat*/
public class PdsDataFileFormatEntry extends DataFileFormatEntry {

	public PdsDataFileFormatEntry(String dataSetTypeName, String dataClassName, String dataSetRecordMetaFileName, String dataSetVersion, String dataSetDescription) {
		super(dataSetTypeName, dataClassName, dataSetRecordMetaFileName, dataSetVersion, dataSetDescription);
	}
	
	protected void metaDataEntryHtmlRef(HtmlPage page){
		String dataFileType = getKey();
		// Only the link target is URL-encoded, so spaces or symbols in the key survive there. The
		// visible link text stays the raw key.
		page.add(HtmlPage.href("samameta:" + URLEncoder.encode(dataFileType), dataFileType));
	}		
}
