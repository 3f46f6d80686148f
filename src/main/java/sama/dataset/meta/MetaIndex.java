/*
 * Builds an index of data formats from one of three sources: a classpath resource, a zip archive
 * or a directory. The constructor chooses the source, then passes the index file's stream to
 * readMetaData. Every later file access goes through getInputStream, which checks the sources in
 * the same order. Formats are found by name or by a slash-separated path, and each entry builds
 * and caches its MetaFormat through the subclass hook newMetaFormat.
 */
package sama.dataset.meta;

/**
 *  This class lists the file formats recognised by this package.
 *  <br>
 *  The index root (default "formats.zip") is resolved as follows:<br>
 *  1. A root starting with "//" names a resource located relative
 *     to this class.
 *  2. A root naming a file is opened as a zip archive.
 *  3. Otherwise the root is used as a directory.
 *
 */
public abstract class MetaIndex extends MetaData {

	/**
	 * Set for every root that does not start with "//". metaZip is also set when that root is a
	 * file, and metaURL is set only for "//" roots.
	 */
	private java.io.File metaRoot;
	private java.util.zip.ZipFile metaZip;
	private java.net.URL metaURL;
	/**
	 * Cached by getVersion after the first call, including the "version unknown" fallback.
	 */
	private String version = null;
	private String title = null;
	private String [] packageSearchList;
	private final String metaFileName;

	protected MetaIndex(String indexRoot, 
			    String metaFileName, 
			    String title,
			    String [] packageSearchList)
	throws java.io.IOException, java.util.NoSuchElementException 
	{
		if(indexRoot == null) indexRoot = "formats.zip";
		this.metaFileName = metaFileName;

		this.title = title;
		this.packageSearchList = packageSearchList;

		if(indexRoot.startsWith("//")) {
			// Removes one slash and keeps the other, so Class.getResource treats "/formats.zip" as
			// an absolute name from the classpath root.
			indexRoot = indexRoot.substring(1);

			metaURL = getClass().getResource(indexRoot);
			if(metaURL==null) {
				throw new java.io.IOException("Unable to locate the internal data format database :\n"+indexRoot);
			}

		} else {

			metaRoot = new java.io.File(indexRoot);
			if(!metaRoot.exists()) throw new java.io.FileNotFoundException("Unable to locate the data format description :\n"+indexRoot);
			if(metaRoot.isFile()) {
				try{
					metaZip = new java.util.zip.ZipFile(metaRoot);
				}catch(java.util.zip.ZipException e){
					throw new java.io.IOException("Unable to open data format archive :\n"+indexRoot);
				}
			}
		}

		// Must come last, because getInputStream depends on metaURL, metaZip or metaRoot being
		// set.
		readMetaData(getInputStream(metaFileName));
	}

	protected abstract MetaFormat newMetaFormat(MetaIndexEntry entry)
	throws java.io.IOException;

	public String getVersion() {
		if(version != null) return version;

		// Parses the index file again as XML and reads the "version" attribute of its first child
		// node; only IOException falls back to "version unknown".
		java.io.InputStream in = null;
		try{
			in = getInputStream(metaFileName);
			DecoderReader reader = new DecoderReader();
			org.w3c.dom.Document insDoc = reader.createDocumentFromStream(in);
			org.w3c.dom.Node formatNode = insDoc.getFirstChild();
			org.w3c.dom.NamedNodeMap attribNodeMap = formatNode.getAttributes(); 
			version = attribNodeMap.getNamedItem("version").getNodeValue();
		}catch (java.io.IOException e){
			version = "version unknown";
		}finally{
			if(in != null) {
				try{
					in.close();
				}catch (java.io.IOException e){
				}
			}
		}

		return version;
	}

	public MetaIndex getBrowsableMetaIndex() throws java.io.IOException {
		return this;
	}

	public boolean isIndexOfMetaIndex() {
		return false;
	}

	public MetaData getMeta(String name)
	throws java.io.IOException {
		return getMeta((MetaIndexEntry)getEntry(getEntryIndex(name)));
	}

	public MetaData getMeta(MetaIndexEntry entry)
	throws java.io.IOException {
		return getMetaFormat(entry);
	}

	public MetaFormat getMetaFormat(String name)
	throws java.io.IOException, pds.lang.UnknownFileFormatException {
		MetaFormat format = null;

		try {
			format = getMetaFormat((MetaIndexEntry)getEntry(getEntryIndex(name)));
		} catch(java.util.NoSuchElementException e) {
			// A NoSuchElementException from the lookup, or from the null-entry check below, is
			// reported as an unknown format that carries the requested name.
			throw new pds.lang.UnknownFileFormatException("Format "+name+" is unknown", name);
		}
		return format;
	}

	public MetaFormat getMetaFormat(MetaIndexEntry entry)
	throws java.io.IOException, java.util.NoSuchElementException {

		if(entry == null) {
			throw new java.util.NoSuchElementException("Unknown File type:"+entry);
		}

		return entry.getMetaFormat(this);
	}

	public MetaData getMetaFromPath(String metaPath)
	throws java.io.IOException, java.util.NoSuchElementException {

		sama.util.Debug.println("Get Format : "+metaPath);

		// Example: "/a/c/" becomes "a/c/" with i=1, so name "a" and remainder "c/". The recursive
		// call on "c/" gets remainder "", so it returns format "c" itself.
		if(metaPath.startsWith("/")) metaPath = metaPath.substring(1);

		if(metaPath.length()==0) return this;

		int i = metaPath.indexOf('/');

		// i is 0 when the path began with "//". In that case the whole "/..." string is decoded as
		// a single name.
		boolean	deeperSearch = i > 0;
		String remainingPath = "";
		String metaName;
		if(deeperSearch) {
			metaName = sama.net.URLDecoder.decode(metaPath.substring(0, i));
			remainingPath = metaPath.substring(i+1);
			if(remainingPath.length()==0) deeperSearch = false;
		} else {
			metaName = sama.net.URLDecoder.decode(metaPath);
		}

		MetaData newMeta = getMeta(metaName);

		if(newMeta == null) {
			throw new java.util.NoSuchElementException("Invalid Meta Path:"+metaPath);
		}

		if(deeperSearch) {
			try {
				return newMeta.getMetaFromPath(remainingPath);
			} catch(java.util.NoSuchElementException e) {
				throw new java.util.NoSuchElementException("Invalid Meta Path:"+metaPath+" (>"+remainingPath+"<)");
			}
		} 

		return newMeta;
	}

	protected String getTitle() {
		return title;
	}

	protected java.io.InputStream getInputStream(String relativeFileName)
	throws java.io.FileNotFoundException, java.io.IOException
	{
		// Sources are checked in priority order: resource URL, then zip, then plain directory.
		if(metaURL != null) {
			java.io.InputStream is;
			java.net.URL u = null;
			is = null;
			try {
				u  = new java.net.URL(metaURL, relativeFileName);
				is = u.openStream();
			} catch(Throwable e) {
				sama.util.Debug.println(e);
			}

			// Retry with the file name cut to 31 characters
			if(is==null) {
				// Example: "dir/" followed by a 40-character name gives i=3 and a segment length
				// of 40, which is over 31, so substring(0,35) keeps "dir/" plus 31 characters.
				// Shorter names are reopened unchanged, so the second openStream throws its own
				// error.
				int i = relativeFileName.lastIndexOf('/');
				if(i >= 0 && 
				   (relativeFileName.length()-(1+i))>31) {

					relativeFileName = relativeFileName.substring(0,i+31+1);

					u = new java.net.URL(metaURL, relativeFileName);
				}
				is = u.openStream();
			}

			return is;
		}

		if(metaZip != null) {
			java.util.zip.ZipEntry ze = metaZip.getEntry(relativeFileName);

			if(ze==null) {
				int i = relativeFileName.lastIndexOf('/');
				if(i >= 0 && 
				   (relativeFileName.length()-(1+i))>31) {

					relativeFileName = relativeFileName.substring(0,i+31+1);
					ze = metaZip.getEntry(relativeFileName);
				}
			}
			// The exception carries the truncated name if truncation was tried.
			if(ze==null) {
				throw new java.io.FileNotFoundException(relativeFileName);
			}
			java.io.InputStream is = metaZip.getInputStream(ze);
			return is;
		}

		java.io.File file = new java.io.File(metaRoot, relativeFileName);
		// Truncation here does not depend on a slash; File splits off the last name component.
		if(!file.exists() && file.getName().length()>31) {
			file = new java.io.File(file.getParent(), file.getName().substring(0,31));
		}
		return new java.io.FileInputStream(file);
	}

	protected Class loadClass(String className, Class defaultClass) {
		if(className==null) return defaultClass;

		// A dotted name is tried once as written. A simple name is tried with each prefix in
		// order, so prefixes need their own trailing dot. The first class that loads wins.
		String [] packageSearchList = {""};
		if(className.indexOf('.')==-1) {
			packageSearchList = this.packageSearchList;
		}

		for(int i=0; i<packageSearchList.length; i++){
			try {
				return Class.forName(packageSearchList[i]+className);
			} catch(Exception e) {
			}
		}

		// Reached when every attempt failed or the name list was empty.
		sama.util.Debug.println("Use Default Class: (Can't find "+className+")\n");

		return defaultClass;
	}

	/**
	 * Parses the list of file formats and adds an entry for
	 * each line until the end of the stream.
	 */

	protected void read(java.io.InputStream in) 
	throws java.io.IOException, NumberFormatException
	{
		try {
			// Each record is three tab-separated fields. The loop ends only when a field read
			// throws EOFException, so a record cut off by end of stream is dropped; other
			// IOExceptions propagate.
			while(true) {
				String type;
				String metaFilePath;
				String description;

				type 		= sama.io.TabbedTextFile.readFirstField(in);
				metaFilePath  	= sama.io.TabbedTextFile.readNextField(in);
				description	= sama.io.TabbedTextFile.readLastField (in);

				addEntry(newMetaIndexEntry(type, metaFilePath, description));
			}
		} catch(java.io.EOFException e) {
		}
	}

	protected static void insertEntry(MetaData meta, MetaDataEntry entry, int i) {
		meta.insertEntry(entry, i);
	}

	protected static DataFileFormat newDataFileFormat(MetaIndex meta, MetaIndexEntry entry)
	throws java.io.IOException {
		return new DataFileFormat(meta, entry);
	}

	/**
	 * Factory used by read for every record, which lets subclasses supply their own entry type.
	 */
	protected MetaIndexEntry newMetaIndexEntry(String category, String metaFileName, String description) {
		return new MetaIndexEntry(category, metaFileName, description);
	}

	protected void metaDataHtmlBeginPage(sama.util.HtmlPage page) {
		super.metaDataHtmlBeginPage(page);

		// The format head is written after the base class has begun the page.
		metaFormatHtmlHead(page);
	}

	protected void metaDataHtmlHead(sama.util.HtmlPage page) {
		// The title heading is placed before the base class head.
		page.addHeading(getTitle(), 3);
		super.metaDataHtmlHead(page);
	}

	protected void metaDataHtmlTail(sama.util.HtmlPage page) {
		// The format footer comes before the base class tail.
		metaFormatHtmlTail(page);

		super.metaDataHtmlTail(page);
	}

	protected void metaFormatHtmlHead(sama.util.HtmlPage page) {
	}

	protected void metaFormatHtmlTail(sama.util.HtmlPage page) {
		// Open tags are closed before the version footer. That footer may reread the index file
		// through getVersion.
		page.endTags();

		page.addBreak();

		page.add("<font size=-1><b>Format Version </b>");
		page.add(getVersion());
		page.add("</font>");
		page.addBreak();
	}
}
