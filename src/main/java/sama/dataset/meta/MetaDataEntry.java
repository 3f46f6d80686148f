/*
 * Base for a listed item; a subclass supplies the key, and the default row shows it in one
 * 45%-wide cell.
 */
package sama.dataset.meta;

import sama.util.HtmlPage;

public abstract class MetaDataEntry
{
	public abstract String getKey();
	
	protected void toHtml(HtmlPage page)
	{
		page.beginTableRow();
		
		page.beginTableCell(null, null, null, "45%", 0, 1, null, false);
		metaDataEntryHtmlRef(page);
		page.endTag(2);
	}
	
	protected void metaDataEntryHtmlRef(HtmlPage page)
	{
		page.add(getKey());
	}
}
