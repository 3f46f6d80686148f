package sama.net.protocol.zipfile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.Permission;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import sama.net.URLDecoder;
import sama.util.Debug;

public class ZipURLConnection extends URLConnection{

	private InputStream in;
	/**
	 * Shared by all connections and keyed by the decoded file name, so each zip is opened once.
	 * This class never removes or closes entries.
	 */
	private static final Hashtable zipHash = new Hashtable();
	
	protected String contentType;

   /**
         * the MIME type table.
         * Add MIME content types and extensions in this table.
         */
   private static String[][] contentMap = {{"html", "text/html"},
                                   {"htm", "text/html"},
                                   {"zip", "application/zip"},
                                   {"txt", "text/plain"},
                                   {"rtf", "text/rtf"},
                                   {"gif", "image/gif"},
                                   {"jpg", "image/jpeg"},
                                   {"jpeg", "image/jpeg"}};
	

	public ZipURLConnection( URL url ){
		super( url );
	}

   /**
    * Opens the zip entry named by the URL and determines its content type.
     * @exception  IOException  if an I/O error occurs while creating
     *               the input stream.
     * @see     java.net.URLConnection#connected
     * @see     java.net.URLConnection#getInputStream()
    */
	public void connect() throws IOException{
		// connected is set only at the end, so a failed connect is retried on the next call.
		if(connected)return;

		String path   = getURL().getFile();
        // The path must hold a second '/' after the zip name. For "/a.zip/dir/x.html", index is 6,
        // the zip is "a.zip" and the entry is "dir/x.html".
        int index     = path.indexOf('/',1);
        String UncodedZipFileName = path.substring(1,index);
        String zipFileName = sama.net.URLDecoder.decode(UncodedZipFileName);
        String fileName    = path.substring(index+1);
        Debug.println("zipfile=["+zipFileName+"],zipEntry=["+fileName+"]");
		ZipFile zipFile     = getZipFile( zipFileName );
		ZipEntry entry = zipFile.getEntry( fileName );

        // fall back to the entry with a lower-case file name
        if( entry == null){
            // Only the part after the last '/' is lowercased.
            entry = getEntryLowerCase( zipFile, fileName );
            if( entry == null) throw new FileNotFoundException(fileName);
        }

		in = zipFile.getInputStream( entry );
		contentType = guessContentTypeFromName(fileName);

        // if unknown guess the content Type from the name
   		if( contentType == null || contentType.equals("unknown") ){
            contentType = getContentTypeFor(fileName);
        }
		connected = true;
	}

	public Object getContent() throws IOException{
		if( !connected ) connect();
		return getInputStream();
	}

    public String getContentType() {
        return contentType;
    }

	public InputStream getInputStream() throws IOException{
        if( !connected ) connect();
		if( in == null ) throw new IOException();
		return in;
	}

    public java.security.Permission getPermission()
        throws java.io.IOException {
        return null;
    }

	private ZipFile getZipFile( String zipName )
		throws IOException{
		synchronized( zipHash ){
		ZipFile zipFile =
			(ZipFile) zipHash.get( zipName );
			
		if( zipFile == null ){
			zipFile = new ZipFile( zipName );
			zipHash.put( zipName, zipFile );
		}

		return zipFile;
		}
	}
	/** 
	 * Get the content type name for a file name.
	 * @param fname file name
	 * @return the MIME content-type name for the file's extension, or "unknown" if there is none. 
	 */
	public static String getContentTypeFor(String fname) {
		String ext = "";
		// For "foo/bar.dir/mumble" ext becomes "dir/mumble", which matches nothing. Matching
		// ignores case, so "a.HTML" gives "text/html".
		int i = fname.lastIndexOf('.');
		if( i < 0 ) return "unknown";

		// if filename is like foo/bar/mumble
		// or  foo/bar.dir/mumble
		// return unknown unless we know it

		try{
			ext = fname.substring(i+1);
		}catch( StringIndexOutOfBoundsException e){}
		for (int j=0; j<contentMap.length; j++) {
			if (ext.equalsIgnoreCase(contentMap[j][0]))
				return contentMap[j][1];
		}
		return "unknown";
	}

	/**
     * Looks up the entry with the file name part (after the last '/') in lower case.
	 */
	private ZipEntry getEntryLowerCase( ZipFile zipFile, String fileName ){
        int pos = fileName.lastIndexOf('/');
        String file;
        if(pos >= 0){
            String fileLowerCase = fileName.substring(pos+1).toLowerCase();
            // "Dir/X.HTML" becomes "Dir/x.html". A name without '/' is left as is, so the lookup
            // repeats the first one.
            file = fileName.substring(0,pos+1)+fileLowerCase;
        }else{
            file = fileName;
        }
        Debug.println(file);
		ZipEntry entry = zipFile.getEntry( file );
        return entry;
	}
	/**
     * Builds a zipfile URL for the given zip file and entry.
	 */
	public static URL createZipFileURL( String zipFile, String zipEntry )
		throws MalformedURLException{
		// Only the zip name is encoded, so any '/' in it cannot end the first path segment that
		// connect reads as the zip name. The slashes in the entry stay as separators.
		String  encodedZipFile = URLEncoder.encode(zipFile);
		String urlString = "zipfile:///"+encodedZipFile+"/"+zipEntry;
		Debug.println(urlString);
		URL url = new URL( urlString  );
		return url;
	}

}
