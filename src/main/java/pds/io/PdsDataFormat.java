package pds.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pds.lang.UnknownFileFormatException;
import pds.util.DocumentOpeningPolicy;

import sama.dataset.meta.DataFileFormat;
import sama.dataset.meta.DecoderReader;
import sama.dataset.meta.MetaFormat;
import sama.dataset.meta.MetaIndex;
import sama.dataset.meta.MetaIndexEntry;
import sama.io.parser.CustomDataSetParser;
import sama.util.Debug;
import sama.util.HtmlPage;

/**
 * A factory that produces PdsProduct objects from data dictionary entries.
 * The concrete Level 1B products should derive from this.
 */
public abstract class PdsDataFormat extends MetaIndex {

  public static final String REF_DOC_NAME = "PO-RS-MDA-GS-2009";
  private static final boolean DEBUG=true;
  private Hashtable _versionHash;
  private DocumentOpeningPolicy policy;



	/**
	 * Construct a DataFormat from a directory containing an index file and a
	 * directory tree containing dataset definition files.
	 * This is a convenience method construct a DataFormat with the header
	 * "PDS Products"
	 * @param indexRoot The URL or file path of the base directory of the Meta
	 * data
	 * @param metaFileName The filename of the index file within the directory
	 * specified by the previous parameter
	 * @param packageSearchList the list of packages in which python code
	 * resides.
	 * @throws IOException If the index or any of the des cannot be read or
	 * if there are format errors in the index file
	 * @throws NoSuchElementException, if there is an error in the syntax of the
	 * dataset description file
	 *
	 */
	protected PdsDataFormat (String indexRoot,
                             String metaFileName, String[] packageSearchList)
                             throws IOException, NoSuchElementException {
		super (indexRoot, metaFileName, "PDS Products", packageSearchList);
        // Runs only after the superclass constructor returns, so the parser is set up after the
        // index has been loaded.
        initialiseCustomDataSetParser();
	}




	/**
	 * Construct a DataFormat from a directory containing an index file and a
	 * directory tree containing dataset definition files.
	 * @param title the title string to write into the html file
	 * @param indexRoot The URL or file path of the base directory of the Meta
	 * data
	 * @param metaFileName The filename of the index file within the directory
	 * specified by the previous parameter
	 * @param packageSearchList the list of packages in which python code
	 * resides.
	 * @throws IOException If the index or any of the des cannot be read or
	 * if there are format errors in the index file
	 *
	 */
	protected PdsDataFormat (String indexRoot, String metaFileName,
                             String title, String[] packageSearchList)
                             throws IOException, NoSuchElementException {
		super (indexRoot, metaFileName, title, packageSearchList);
        initialiseCustomDataSetParser();
	}



	/**
	 * Create an empty PdsProduct of the appropriate format
	 * @param fileName a fully qualified filename
	 * @return an empty SYNERIO product corresponding to the
	 * contents of the file.
	 * @exception IOException, if for any reason a Pds Product can not be
	 * created that corresponds to the data file
	 * @exception UnknownFileFormatException: raised if the filename indicates
	 * a format that is not recognised. */

	public PdsProductFile openProduct(String fileName) throws IOException,
                                                      UnknownFileFormatException {
      // A null product type means the file has a single possible representation.
      return openProduct(fileName, null);
	}



	/**
	 * Create an empty PdsProduct of the appropriate format
	 * @param fileName a fully qualified filename
	 * @return an empty SYNERIO product corresponding to the
	 * contents of the file.
	 * @param asProductType if specified indicates the product type to use.
	 * This can be used if there are two different ways of representing
	 * a file format. Use null if there is only one possible format
	 * for any product. For example product files of the MR format can
	 * either be represented as a sequence of MPH records, or a
	 * single record containing the entire file. The deciding factor is how
	 * the file is accessed.
	 * @exception IOException, if for any reason a Pds Product can not be
	 * created that corresponds to the data file
	 * @exception UnknownFileFormatException: raised if the filename indicates
	 * a format that is not recognised. */
	public PdsProductFile openProduct(String fileName, String asProductType)
                         throws IOException, UnknownFileFormatException {
		File f = new File (fileName);
		return openProduct (f,asProductType);
	}

	/**
	 * Create an empty PdsProduct of the appropriate format
	 * @param file a file object
	 * @return an empty SYNERIO product corresponding to the
	 * contents of the file.
	 * @exception IOException, if for any reason a Pds Product can not be
	 * created that corresponds to the data file
	 * @exception UnknownFileFormatException: raised if the filename indicates
	 * a format that is not recognised. */
    public PdsProductFile openProduct(File file) throws IOException,
                                                     UnknownFileFormatException {
       return openProduct(file, null);
	}


   protected void read(InputStream in)throws IOException, NumberFormatException{
	  String prodNameStr;
	  String prodFileName;
	  String prodName;
	  String verStr;
	  String issueStr;
	  String insFileName;
      NamedNodeMap verAttribNodeMap;
      NamedNodeMap insAttribNodeMap;
      NamedNodeMap rootAttribNodeMap;
      NamedNodeMap prodattribNodeMap;
	  Node verNode;

	  // The table is rebuilt on every call, so a second read drops versions from an earlier one.
	  // Index entries are still added through addEntry.
	  _versionHash=new Hashtable();
	  DecoderReader reader = new DecoderReader();
	  Document insDoc = reader.createDocumentFromStream(in);
	  // The root element must be the first child node; a leading comment or processing instruction
	  // would be taken instead.
	  Node formatNode = insDoc.getFirstChild();
      NodeList insList = formatNode.getChildNodes();

	  for(int i=0; i<insList.getLength();i++){
		 Node insNode = insList.item(i);
		 // Children without attributes, such as whitespace text nodes, are skipped. An element
		 // lacking a "link" attribute makes getNamedItem return null and throws
		 // NullPointerException.
		 if (insNode.hasAttributes()){
			insAttribNodeMap = insNode.getAttributes();
			insFileName=insAttribNodeMap.getNamedItem("link").getNodeValue();
			InputStream insFileStream = getInputStream(insFileName);
			Document instDoc = reader.createDocumentFromStream(insFileStream);

			Node rootNode  = instDoc.getFirstChild();

			rootAttribNodeMap = rootNode.getAttributes();
            prodNameStr=rootAttribNodeMap.getNamedItem("name").getNodeValue();
			// The instrument key is the first three characters of the root "name" attribute. Two
			// files with the same prefix leave only the later version list in the table.
			prodNameStr=prodNameStr.substring(0,3);
			Vector versionPerInstrumentVec= new Vector<Object>();
			NodeList prodList = rootNode.getChildNodes();
			for (int n=0; n<prodList.getLength();n++){
				if (prodList.item(n).getNodeName().equals("version")){
				  verNode = prodList.item(n);
				  verAttribNodeMap = verNode.getAttributes();

				  issueStr =verAttribNodeMap.getNamedItem("issue").getNodeValue();
				  verStr =verAttribNodeMap.getNamedItem("ver").getNodeValue();
				  issueStr=issueStr.trim();
				  verStr=verStr.trim();

				  // Versions are kept in document order; the last one added is the default for
				  // live data.
				  versionPerInstrumentVec.addElement(new Version (verStr,issueStr));
				  NodeList prodForVerList = verNode.getChildNodes();
				  for(int m=0; m<prodForVerList.getLength();m++){
					 Node prodNode = prodForVerList.item(m);
					 if (prodNode != null && prodNode.hasAttributes()) {
						prodattribNodeMap = prodNode.getAttributes();
						prodFileName =prodattribNodeMap.getNamedItem("link").getNodeValue();
						prodName =prodattribNodeMap.getNamedItem("name").getNodeValue();
						// The entry key is product name + ver + issue as written in the file after
						// trimming, for example "ASA_IMP_1P" + "4" + "B".
						addEntry(newMetaIndexEntry(prodName+verStr+issueStr, prodFileName, "LINK"));
					 }
				  }
				}

			}
			_versionHash.put(prodNameStr,versionPerInstrumentVec);
		 }
	  }
   }



	/**
	 * Create an empty PdsProduct of the appropriate format
	 * @param file a file object
	 * @return an empty SYNERIO product corresponding to the
	 * contents of the file.
	 * @param asProductType if specified indicates the product type to use.
	 * This can be used if there are two different ways of representing
	 * a file format. Use null if there is only one possible format
	 * for any product. For example product files of the MR format can
	 * either be represented as a sequence of MPH records, or a
	 * single record containing the entire file. The deciding factor is how
	 * the file is accessed.
	 * @exception IOException, if for any reason a Pds Product can not be
	 * created that corresponds to the data file
	 * @exception UnknownFileFormatException: raised if the filename indicates
	 * a format that is not recognised. */
	public PdsProductFile openProduct(File file, String asProductType)
                          throws IOException, UnknownFileFormatException {
		String fileName = file.getPath();
		try {
			// check that the file exists
			if (!file.exists()) {
				throw new FileNotFoundException ("The product file can not be"
                                                 +" found\n"+fileName);
			}
			// check that it is a file not a directory
			if(!file.isFile()) {
				throw new IOException ("No product file has been selected\n"
                                       +fileName);
			}
			// check that a file is readable
			if(!file.canRead()) {
				throw new IOException ("Read access is not permitted to the"
                                       +" file\n"+fileName);
			}
			// do a sanity check on the file size
				if (file.length() < 1247){
				throw new IOException ("The requested file is too short to be a"
                                       +" PdsProduct\n"+fileName);
			}
		}
		catch(SecurityException se) {
			throw new IOException ("The Java runtime does not permit access to"
                                   +" the requested file\n"+fileName);
		}
		PdsProductFile productFile = null;
		productFile = new PdsProductFile(file, asProductType,this);
	    return productFile;
	}



	/**
	 * Create an empty PdsProduct of the appropriate format
	 * @param fileName a fully qualified filename
	 * @return an empty product corresponding to contents of the file
	 * @exception IOException, if for any reason a product can not be
	 * created that corresponds to the data file, for example, if the
	 * file is not write permitted. */
	public PdsProductFile openWritableProduct(String fileName)
                                              throws IOException {
		  return openWritableProduct(fileName, null);
	}


	/**
	 * Create an writable empty PdsProduct of the appropriate format
	 * suitable for writing
	 * @param fileName a fully qualified filename
	 * @return an empty product corresponding to the
	 * contents of the file.
	 * @exception IOException, if for any reason a product can not be
	 * created that corresponds to the data file.
	 * @param asProductType if specified indicates the product type to use.
	 * This can be used if there are two different ways of representing
	 * a file format. Use null if there is only one possible format
	 * for any product. For example product files of the MR format can
	 * either be represented as a sequence of MPH records, or a
	 * single record containing the entire file. The deciding factor is how
	 * the file is accessed. */

	public PdsProductFile openWritableProduct(String fileName,
                                              String asProductType)
                                              throws IOException {
		File file = new File (fileName);

		try {
			// check that the file exists
			if (!file.exists()) {
				throw new FileNotFoundException ("The product file can not be"
                                          +" found\n"+fileName);
			}
			// check that it is a file not a directory
			if(!file.isFile()) {
				throw new IOException ("No product file has been selected\n"
                                       +fileName);
			}
			// check that a file is readable
			if(!file.canRead()) {
				throw new IOException ("Read access is not permitted to the"
                                       +" file\n"+fileName);
			}
			// check that a file is writeable
			if (!file.canWrite()) {
				throw new IOException ("Write access is not permitted to the"
                                       +" file\n"+fileName);
			}
			// do a sanity check on the file size
			if (file.length() < 1247){
				throw new IOException ("The requested file is too short to be a"
                                       +" PdsProduct\n"+fileName);
			}
		}
		catch(SecurityException se) {
			throw new IOException ("The Java runtime does not permit access to"
                                   +" the requested file\n"+fileName);
		}
		try {
			return new PdsProductFile. Writable (file, asProductType, this);
		}
		catch(Throwable t) {
			Debug.printStackTrace(t);
			throw new IOException (t.getMessage()+"\nin file :\n"+fileName);
		}
	}



	/*
	 * Get an SYNERIO meta file from the lookup table
	 * @param name the name to be looked-up, this is the
	 * file format name from the mph
	 * @param versionString the file format version, this is
	 * from the mph also
	 * @throws IOException raised if a  file is not
	 * contactable
	 * @throws UnknownFileFormatException raised if the name is not recognised.
	 */
	public DataFileFormat getDataFileFormat (String name,
                                              String versionString)
                                              throws IOException,
                                                     UnknownFileFormatException {
		// ERS_ and SAR_ names are rewritten to ASA_ so they resolve to the ASA entries in the
		// index.
		if (name.startsWith("ERS_")){
		  name="ASA_"+ name.substring(4);
		}
		if (name.startsWith("SAR_")){
		  name="ASA_"+ name.substring(4);
		}
		Debug.println(" The version string(from product) is "+versionString);
		// The key is name plus the normalised version string. It matches a key added in read only
		// when that entry's ver attribute has no leading zeros and its issue attribute is one
		// character.
		String metaFormatStr = name+getMetaFormatVersionString(name,
                                                        versionString);
		Debug.println(" The version working under is "+metaFormatStr);
		DataFileFormat metaFile = (DataFileFormat)getMetaFormat(metaFormatStr);
		return metaFile;
	}



    public String getMetaFormatVersionString(String name, String versionString)
                                             throws UnknownFileFormatException{
		// The first three characters pick the instrument list, so the name needs at least three
		// characters. MWR products share the RA2 version list.
		String insString = name.substring(0, 3);
		if ("MWR".equals(insString)) {
			insString = "RA2";
		}
		Vector versionsVec= (Vector) _versionHash.get(insString);
		// An unknown instrument prefix raises UnknownFileFormatException.
		if(versionsVec==null){
		   throw new UnknownFileFormatException(" No Instrument for "+name, name);
		}
		else{
		   if (versionString==null){    // live
			  // With no product version the last version element in the instrument file's document
			  // order is used, not the highest by compare.
			  return ((Version) versionsVec.elementAt(versionsVec.size()-1))._versionString;
		   }
		   else{          // product
			  Version fileVersion= new Version(versionString);
			  int closestIndex=0;
		      for (int i=0; i<versionsVec.size();i++){
				  Version currVersion = (Version) versionsVec.elementAt(i);

                  // Only an exact match is accepted here; near versions are not chosen by
                  // ordering.
                  if(currVersion.compare(fileVersion)==0){
				     return currVersion._versionString;
				  }
				  closestIndex++;
		      }
		      // Under SELECT_COMPATIBLE an unmatched version falls back to the last listed version
		      // instead of failing.
		      if (getDocumentOpeningPolicy().equals(DocumentOpeningPolicy.SELECT_COMPATIBLE)){
		   		return ((Version) versionsVec.lastElement())._versionString;
		      }
   		      throw new UnknownFileFormatException("Format version string: "+
                                           name + " not recognized.",name);
		   }
       }
    }



	/*
	 * Get an data file format file from the lookup table
	 * Not to be used except by presentation and document builders
	 * either ERS files
	 * @param entry the entry
	 * @throws IOException raised if a  file is not
	 * contactable
	 */
	public DataFileFormat getDataFileFormat (MetaIndexEntry entry)
                             throws IOException, NoSuchElementException{
		return (DataFileFormat)getMetaFormat(entry);
	}



	/*
	 * Create a new SYNERIO data file meta format file
	 * @param entry entry in the index file
	 * @throws IOException raised if a meta file is not
	 * contactable
	 */
	protected DataFileFormat newDataFileFormat (MetaIndexEntry entry)
                              throws IOException{
		return new PdsDataFileFormat (this, entry);
	}



	/*
	 * Create a new SYNERIO meta format file this is the base
	 * class. At this stage, there is no difference between the
	 * two forms
	 * @param entry the meta index entry reference to the file
	 */
	protected MetaFormat newMetaFormat (MetaIndexEntry entry)
                                        throws IOException{
		// Every meta format made by this index is a PdsDataFileFormat, so getDataFileFormat's
		// casts hold for formats created here.
		return newDataFileFormat (entry);
	}



	/*
	 * Create a new meta index entry
	 * @param type the type of the entry
	 * @param metaFilePath the path to the meta file
	 * @param description the description string
	 */
	protected MetaIndexEntry newMetaIndexEntry (String type,
                                         String metaFilePath, String description){
		// Entries are PdsDataFormatEntry objects. read passes "LINK" as the description.
		return new PdsDataFormatEntry(type,metaFilePath, description);
	}



	/**
	 * Add an html header to the supplied page
	 */
	protected void metaFormatHtmlHead (HtmlPage page){
		page.add(HtmlPage.img("/RESOURCES/html/synerio/images/esa_synerio_title.gif",157, 31,0));
	}

    private void initialiseCustomDataSetParser(){
        // Base directory lookup order is pds.level0dir, then enviview.home, then the working
        // directory.
        String baseDir = System.getProperty("pds.level0dir");
        if(baseDir==null){
             baseDir = System.getProperty("enviview.home");
             if(baseDir == null){
                baseDir = System.getProperty("user.dir");
            }
        }
        CustomDataSetParser.initialise(baseDir, "level0scripts",
                                       "Level0DefaultHeader.txt");

    }

    public void setDocumentOpeningPolicy(DocumentOpeningPolicy policy){
        this.policy=policy;
    }

    public DocumentOpeningPolicy getDocumentOpeningPolicy(){
        // Defaults lazily to FAIL_IF_ERROR, so setting null restores the default on the next get.
        if(policy==null){
            policy = DocumentOpeningPolicy.FAIL_IF_ERROR;
        }
        return policy;
    }

    private class Version{
        private final String _versionString;
        private final int _issueNumber;
        private final char _versionChar;

        //Creates objects from the version and issue attributes of the format files
        Version(String verString, String issueString){
    	   // The number comes from the "ver" attribute and the char from the first character of
    	   // "issue": ver="4", issue="B" gives "4B". A non-integer ver throws
    	   // NumberFormatException and an empty issue throws StringIndexOutOfBoundsException.
    	   _versionChar = issueString.charAt(0);
    	   _issueNumber = Integer.parseInt(verString);
    	   _versionString = String.valueOf(_issueNumber)+String.valueOf(_versionChar);
        }

        //Creates objects suitable for format lookup table
        Version(String versionString){
    	   if (versionString.charAt(0)=='_'){
			  // Single-digit form: "_3A" gives issue number 3 and char 'A', so the version string
			  // is "3A". Subtracting 48 maps '0'..'9' to 0..9; only one digit after the underscore
			  // is read.
			  _issueNumber = versionString.charAt(1)-48;
			  _versionChar = versionString.charAt(2);
    	   }
    	   else{
              // A first character that is not a digit leaves num at 0. The third character is
              // always taken as the version char, so the string needs at least three characters.
              int num=0;
              char firstChar=versionString.charAt(0);
              int firstInt = firstChar-48;
              int secChar=versionString.charAt(1);
              int secInt = secChar-48;

              if (firstInt>=0 && firstInt<10) {
      			 if (secInt>=0 && secInt<10){
      				num = (firstInt*10)+secInt;
				 }
				 else{
                    num=firstInt;
				 }
			  }
			  _issueNumber =num;
			  _versionChar = versionString.charAt(2);
		   }
		   _versionString = String.valueOf(_issueNumber)+String.valueOf(_versionChar);
        }

        //Creates objects suitable for formatLookup table
        Version(char versionChar,  int issueNumber){
    	   _versionString = String.valueOf(issueNumber)+versionChar;
    	   _issueNumber = issueNumber;
    	   _versionChar = versionChar;
	    }

        //compare instances of this class
        protected int compare (Version version){

           // Returns 0 only when the version strings are equal. A matching number is ordered by
           // the char, otherwise by the number, so "3B" is above "3A" and "4A" is above "3Z".
           if (this._versionString.equals(version._versionString))
                return 0;
           if (this._issueNumber==version._issueNumber){
              if (this._versionChar>version._versionChar)
			       return 1;
			  else
			      return -1;
           }else{
           		if (this._issueNumber>version._issueNumber)
    	      		return 1;
    	   		else
    	      		return -1;
           }
        }

        /**
         * Parses the string as in the lookup-table constructor, so "_3A" compares as "3A".
         */
        protected int compare (String versionString){
    	   return compare (new Version (versionString));
        }
    }
}
