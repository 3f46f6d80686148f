/*
 * Abstract base for a data file whose data sets are described by a DataFileFormat. The constructor
 * only records the File, while subclasses supply the open RandomAccessFile, the format and the
 * instance factory. Data-set lookups delegate to that format by name or by position. close
 * releases both the file and the format, and finalize calls it.
 */
package sama.dataset;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.NoSuchElementException;

import pds.lang.UnknownFileFormatException;

import sama.dataset.meta.DataFileFormat;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.MetaIndex;
import sama.util.HtmlPage;

/**
 DataFile.

 Base class for a data file whose data sets are described
 by a DataFileFormat.
 */
public abstract class DataFile
{
/**
Synchronization-only object.
*/
public final Object LOCK = new Object();

/*
 Non-public DataFile properties...
 */
private File inFile;
/**
 * Stays null unless a subclass opens it; getFileSize then fails, while close skips it.
 */
protected RandomAccessFile in;
/**
 Format of this file, set by concrete classes.
 */
protected DataFileFormat meta;
      
public DataFile(File in, MetaIndex metaIndex)
	throws IOException, NoSuchElementException
   {
   inFile = in;
   }
public abstract String getFileTitle();

public File getFile()
   {
   return inFile;
   } 

public long getFileSize()
   throws IOException
   {
   return in.length();
   }

public DataFileFormat getFileFormat()
   {
   return meta;
   }

public abstract DataFile getInstance(File inFile, MetaIndex metaIndex)
         throws IOException, UnknownFileFormatException;


public String getDataSetDescription(String dataSetName)
	{ return  getDataSetEntry(dataSetName).getDescription(); }

public void close() throws IOException
   {
   if (in != null) in.close();
   // After close, meta is null, so data-set lookups through it fail.
   meta = null;
   }

protected DataFileFormatEntry
      getDataSetEntry(String dataSetName)
      	{ return meta.getDataSetEntry(dataSetName); }

protected DataFileFormatEntry getDataSetEntry(int i)
      	{ return meta.getDataSetEntry(i); }

protected void dataSetHtmlHead(HtmlPage page)
	{
   page.begin("Data Set Record", null, "#FFFFFF");
   }

protected void finalize() throws Throwable
   {
   // An IOException from close is dropped so the superclass finalize still runs.
   try { close(); }
   catch (IOException e) {}
   super.finalize();
   }
} 
// DataFile
