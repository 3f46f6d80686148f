package sama.dataset.meta;

/**
 *  An entry in the list of data formats.
 *
 */

public class MetaIndexEntry extends MetaDataEntry {

	/**
	 * A short string descriptor uniquely identifying the 
	 * format.
	 */

	private final String dataType;

	/**
	 * A short description of the format (a few words).
	 */
	private final String dataDescription;

	/**
	 * The file path of the file describing the format.
	 */
	private final String dataFormatFilePath;
	private MetaFormat metaFormat;


	/**
	 *	Constructs an object representing an format entry.
	 *
	 * @param	dataType	A short string descriptor uniquely identifying 
	 *				the format.
	 * @param	dataFormatFilePath	The path of the file describing the format.
	 * @param	dataDescription	A one line description of the format.
	 */

	public MetaIndexEntry(String dataType, String dataFormatFilePath, String dataDescription) {
		this.dataType = dataType;
		this.dataFormatFilePath = dataFormatFilePath;
		this.dataDescription = dataDescription;
	}

	/**
	 * Returns the relative path name of this meta information.
	 */

	public final String getMetaFileName() { return dataFormatFilePath; }

	/**
	 * The data type serves as this entry's key.
	 */
	public String getKey() { return dataType; }

	public final String getDataType() { return dataType; }

	public final String getDescription() { return dataDescription;}
	public String toString(){
		return dataType + " -> " + dataFormatFilePath + "\n";	
	}

	public void toHtml(sama.util.HtmlPage page) {

		page.beginTableRow();
		page.beginTableCell(null, null, null, null, 0, 1, null, false);
		metaDataEntryHtmlRef(page);
		page.endTag();
		page.beginTableCell(null, null, null, null, 0, 1, null, false);
		page.add(dataDescription);
		// Closes the second cell and the row opened above.
		page.endTag(2);
	}

	protected final MetaFormat getMetaFormat(MetaIndex meta)
	throws java.io.IOException {
		// The format is built on first use and cached. Later calls return the same object even if
		// given a different meta.
		if(metaFormat==null) {
			metaFormat = meta.newMetaFormat(this);
		}

		return metaFormat;
	}
}
