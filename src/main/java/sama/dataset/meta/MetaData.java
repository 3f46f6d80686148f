/*
 * Keeps an ordered list of entries plus a key-to-position index; a subclass's read fills it from a
 * stream or local file. The mutators keep entryCount, the vector and the index in step: addEntry
 * appends and indexes, insertEntry and removeEntry shift positions and rebuild the whole index,
 * and updateEntry re-keys one entry. Nested metadata is reached by slash-separated paths resolved
 * through getMeta. toHtmlPage calls overridable hooks in a fixed order: begin, head, body, then
 * tail and end, even when the body is interrupted.
 */
package sama.dataset.meta;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import sama.net.URLDecoder;
import sama.util.Debug;
import sama.util.HtmlPage;

public abstract class MetaData
{
	/**
	 * Equals the vector size after every mutator; toString and resetIndex loop up to it.
	 */
	private int entryCount;
	
	/**
	 * Maps each entry's getKey() to its position; with duplicate keys the later put wins, so only
	 * that entry is reachable by name.
	 */
	private final Hashtable	entryIndex=new Hashtable(100);
	private final Vector		entries=new Vector(100);
	
	public MetaData() { entryCount = 0; }
	
	/**
	 * A null name gives null, while an unknown name throws NoSuchElementException from
	 * getEntryIndex.
	 */
	public MetaDataEntry getEntry(String name)
	{
		if(name==null) return(null);
		else return(getEntry(getEntryIndex(name)));
	}
	
	/**
	 * Returns null here, so getMetaFromPath on a subclass that does not override this always
	 * throws NoSuchElementException.
	 */
	public MetaData getMeta(String name) throws IOException
	{ return(null); }
	
	public Enumeration entries() { return(entries.elements()); }
	
	public final int entryCount() { return(entryCount); }
	
	public String toString()
	{
		StringBuffer s=new StringBuffer();
		s.append(new StringBuffer().append("Entries : ").append(entryCount).append("\n").toString());
		for(int i=0; i<entryCount; i++)
			s.append(entries.elementAt(i).toString());
		return(s.toString());
	}
	
	public void toHtmlPage(HtmlPage page) throws InterruptedException
	{
		metaDataHtmlBeginPage(page);
		metaDataHtmlHead(page);
		try { metaDataHtmlBody(page); }
		catch(InterruptedException e) { throw(e); }
		finally { metaDataHtmlTail(page); metaDataHtmlEndPage(page); }
	}
	
	protected abstract String getTitle();
	
	protected int getEntryIndex(String name) throws NoSuchElementException
	{
		Integer position= ((Integer) entryIndex.get(name));
		if(position==null)
			throw(new NoSuchElementException(new StringBuffer().
			append("No Such Meta Entry :").append(name).toString()));
		else return(position.intValue());
	}
	
	protected MetaDataEntry getEntry(int i)
	{
		try { return ((MetaDataEntry) entries.elementAt(i)); }
		catch(ArrayIndexOutOfBoundsException e)
		{
			// Vector's bounds error is turned into NoSuchElementException carrying the bad index,
			// the same type getEntryIndex throws.
			throw(new NoSuchElementException(new StringBuffer().
			append("No Such Meta Entry :").append(i).toString()));
		}
	}
	
	protected abstract void read(InputStream in)
	throws IOException, NumberFormatException;
	
	/**
	 * The stream is closed whether read succeeds or throws; trimming happens only on success.
	 */
	protected final void readMetaData(InputStream in)
	throws IOException, NumberFormatException
	{
		try
		{
			read(in);
			entries.trimToSize();
		}
		finally { in.close(); }
	}
	
	protected final void readLocalMetaFile(String fullFileName)
	throws IOException, NumberFormatException
	{
		File f=new File(fullFileName);
		
		try
		{
			FileInputStream in=new FileInputStream(f);
			try
			{
				read(in);
				
				entries.trimToSize();
			}
			finally { in.close(); }
		}
		catch(IOException e)
		{ throw(new IOException(new StringBuffer().
		append("Error while reading '").append(fullFileName).append("'\n : ").append(e).toString())); }
		catch(NumberFormatException e)
		{ throw(new NumberFormatException(new StringBuffer().
		append("Error while reading '").append(fullFileName).append("'\n : ").append(e).toString())); }
	}
	
	
	protected void addEntry(MetaDataEntry entry)
	{
		entries.addElement(entry);
		// The position stored is the count before the increment, so the first entry gets 0.
		entryIndex.put(entry.getKey(), new Integer(entryCount++));
	}
	
	/**
	 * Call this after an entry's key has changed. It scans the index for the key whose position
	 * holds this same object (identity, not equals) and moves that position to the new key. If no
	 * key matches, nothing changes.
	 */
	protected void updateEntry(MetaDataEntry entry)
	{
		Enumeration keys= entryIndex.keys();
		while(keys.hasMoreElements())
		{
			String key= (String) keys.nextElement();
			if(key==null) continue;
			
			Integer position= (Integer) entryIndex.get(key);
			if(position==null) continue;
			int index= position.intValue();
			if(getEntry(index)==entry)
			{
				entryIndex.remove(key);
				entryIndex.put(entry.getKey(), position);
				return;
			}
		}
	}
	
	protected void insertEntry(MetaDataEntry entry, int i)
	{
		// Every later position shifts by one, so the whole index is rebuilt rather than patched.
		entries.insertElementAt(entry, i);
		entryCount++;
		resetIndex();
	}
	
	protected MetaDataEntry removeEntry(int i)
	{
		MetaDataEntry entry= (MetaDataEntry)entries.elementAt(i);
		
		entries.removeElementAt(i);
		entryCount--;
		resetIndex();
		
		return(entry);
	}
	
	/**
	 * Resolves a path one segment at a time. For "a%20b/c", i=5, so getMeta("a b") is called and
	 * then recurses on "c". For "c", i=-1 and the whole decoded path is the name. For "a/", the
	 * empty remainder stops the descent at "a".
	 */
	protected MetaData getMetaFromPath(String metaPath) throws IOException, NoSuchElementException
	{
		Debug.println(new StringBuffer().append("Get Format : ").append(metaPath).toString());
		int i = metaPath.indexOf('/');
		boolean deeperSearch = (i > 0);
		String metaName = null;
		String remainingPath =  "";
		
		if(deeperSearch) metaName = URLDecoder.decode(metaPath.substring(0, i));
		// With no slash, i is -1, so this is the whole path.
		remainingPath = metaPath.substring(i+1);
		if(remainingPath.length() == 0)
		{
			deeperSearch = false;
		}
		else if(!deeperSearch)
		{
			metaName = URLDecoder.decode(metaPath.substring(0));
		}
		
		MetaData newMeta = getMeta(metaName);
		
		if(newMeta == null)
			throw(new NoSuchElementException(new StringBuffer().append("Invalid Meta Path:").
			append(metaPath).toString()));
		
		if(deeperSearch)  return(newMeta.getMetaFromPath(remainingPath));
		else return(newMeta);
		
	}
	
	protected void metaDataHtmlBeginPage(HtmlPage page)
	{
		page.begin(getTitle(), null, "#FFFFFF");
	}
	
	protected void metaDataHtmlEndPage(HtmlPage page)
	{
		page.end();
	}
	
	protected void metaDataHtmlHead(HtmlPage page)
	{
		page.beginTable(null, null, 0, null, null, 0, 2, false);
		page.beginTableRow();
		page.addTableCell("<b>Entries</b>");
		page.addTableCell(Integer.toString(entryCount));
		page.endTag(); //row
		page.endTag(); //table
	}
	
	protected void metaDataHtmlTableHeader(HtmlPage page)
	{
	}
	
	/**
	 * Checks between entries; Thread.interrupted clears the flag, and toHtmlPage's finally still
	 * writes the tail and end.
	 */
	protected void metaDataHtmlBody(HtmlPage page) throws InterruptedException
	{
		page.beginTable(null, null, 1, null, "100%", 0, 2, false);
		
		Enumeration entries=entries();
		
		metaDataHtmlTableHeader(page);
		
		while(entries.hasMoreElements())
		{
			if(Thread.interrupted()) throw(new InterruptedException());
			MetaDataEntry entry=(MetaDataEntry)entries.nextElement();
			entry.toHtml(page);
		}
		page.endTag(); //table
		page.flush();
	}
	
	protected void metaDataHtmlTail(HtmlPage page)
	{
	}
	
	private void resetIndex()
	{
		entryIndex.clear();
		for(int i=0; i<entryCount; i++) entryIndex.put(getEntry(i).getKey(), new Integer(i));
	}
}
