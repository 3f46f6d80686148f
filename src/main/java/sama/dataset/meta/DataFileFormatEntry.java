/*
 * Describes one data-set type in a meta listing. It is keyed by its type name and holds the data
 * class name (passed to MetaFormatEntry for later loading), a record meta file name, a version and
 * a description. It renders itself as a two-cell HTML table row. Because getKey returns
 * dataSetTypeName, calling update leaves the owning MetaData index under the old key until that
 * index is re-keyed.
 */
package sama.dataset.meta;

import sama.util.HtmlPage;

public class DataFileFormatEntry extends MetaFormatEntry
{
	private String dataSetTypeName;
	
	private final String dataSetRecordMetaFileName;
	private final String dataSetVersion;
	private String dataSetDescription;
	
	public DataFileFormatEntry(String dataSetTypeName, String dataClassName,
		String dataSetRecordMetaFileName, String dataSetVersion, String dataSetDescription)
	{
		super(dataClassName);
		this.dataSetTypeName = dataSetTypeName;
		this.dataSetRecordMetaFileName = dataSetRecordMetaFileName;
		this.dataSetDescription = dataSetDescription;
		this.dataSetVersion = dataSetVersion;
	}
	
	public String getKey()
	{
		return(dataSetTypeName);
	}
	
	public final String getMetaFileName()
	{
		return(dataSetRecordMetaFileName);
	}
	
	public final String getDataSetTypeName() { return(dataSetTypeName); }
	
	public String getDescription()
	{
		return(dataSetDescription);
	}
	
	public String toString()
	{
		// The version is not printed; for example the output is "t : d\n  C, f\n".
		return(new StringBuffer().append(dataSetTypeName).append(" : ").
			append(dataSetDescription).append("\n  ").
			append(dataClassName).append(", ").append(dataSetRecordMetaFileName).
			append("\n").toString());
	}
	
	public void toHtml(HtmlPage page)
	{
		page.beginTableRow();
		
		page.beginTableCell(null, null, null, null, 0, 1, null, false);
		metaDataEntryHtmlRef(page);
		page.endTag();
		page.beginTableCell(null, null, null, null, 0, 1, null, false);
		page.add(dataSetDescription);
		// Two tags are closed here, the description cell and the row opened at the start, since
		// only the first cell was closed above.
		page.endTag(2);
	}
	
	
	protected void update(String dataSetTypeName, String dataSetDescription)
	{
		this.dataSetTypeName = dataSetTypeName;
		this.dataSetDescription = dataSetDescription;
	}
}
