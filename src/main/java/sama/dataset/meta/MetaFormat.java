/*
 * MetaData tied to a MetaIndex and a parent entry. Meta files are read by relative name through
 * the index's input stream. Data classes for format entries are loaded through the index, falling
 * back to the subclass's default class. The page gets the index's header right after begin and its
 * tail before the base tail, both skipped when metaIndex is null.
 */
package sama.dataset.meta;

import java.io.IOException;

import sama.util.Debug;
import sama.util.HtmlPage;

public abstract class MetaFormat extends MetaData
{
	protected final MetaIndex metaIndex;
	protected final MetaDataEntry entry;
	
	protected MetaFormat(MetaIndex metaIndex, MetaDataEntry entry)
	{
		super();
		this.metaIndex=metaIndex;
		this.entry=entry;
	}
	
	public MetaIndex getMetaIndex() { return(metaIndex);}
	
	/**
	 * The first successful lookup is cached in the entry, so later calls return that class even
	 * with another default.
	 */
	public Class getClass(MetaFormatEntry entry, Class defaultClass)
	{ return(entry.getDataClass(metaIndex, defaultClass)); }
	
	public Class getClass(MetaFormatEntry entry)
	{ return(entry.getDataClass(metaIndex, getDefaultClass())); }
	
	
	public Class getClassForName(MetaFormatEntry entry, String className)
	{ return(entry.getClassFormName(metaIndex, className, getDefaultClass())); }
	
	protected abstract Class getDefaultClass();
	
	protected void readMetaFile(String relativeFileName)
	throws IOException, NumberFormatException
	{
		// readMetaData closes the stream; failures are logged, then rethrown with the relative
		// file name prepended.
		try { readMetaData(metaIndex.getInputStream(relativeFileName)); }
		catch(IOException e)
		{
			Debug.printStackTrace(e);
			throw(new IOException(new StringBuffer().append("Error while reading '").
			append(relativeFileName).append("'\n : ").append(e).toString()));
		}
		catch(NumberFormatException e)
		{
			Debug.printStackTrace(e);
			throw(new NumberFormatException(new StringBuffer().append("Error while reading '").
			append(relativeFileName).append("'\n : ").append(e).toString()));
		}
		
	}
	
	protected void metaDataHtmlBeginPage(HtmlPage page)
	{
		super.metaDataHtmlBeginPage(page);
		if(metaIndex != null) metaIndex.metaFormatHtmlHead(page);
	}
	
	protected void metaDataHtmlTail(HtmlPage page)
	{
		if(metaIndex != null) metaIndex.metaFormatHtmlTail(page);
		super.metaDataHtmlTail(page);
	}
}
