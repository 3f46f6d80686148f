package ice.iblite;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Class loader for applets shown in the browser. Loaded classes are kept
 *  in a static cache keyed by the URL they were loaded from, so applets
 *  from a single site share their classes. Resources of loaded jars are
 *  kept in memory.
 */
public class BrowserClassLoader extends ClassLoader {
	
    /** The base url from which this loader got it's code
	*/
    private URL baseURL;
	
    /** This dictionary maps URLs to classes that have been loaded via an 
	*  instance of this class.
	*/
    private static Hashtable classCache = new Hashtable();
	
    private static Hashtable loaderCache = new Hashtable();
	
    private Hashtable loadedJars = new Hashtable();
    private Hashtable resourceCache = new Hashtable();

    BrowserAppletThreadGroup threadGroup;
    private String jarNames[];

    /** Creates a loader that gets it's base URL from the String provided. 
     */
    BrowserClassLoader(String baseURL) {
	if (baseURL != null) {
	    try { 
		this.baseURL = new URL(baseURL); 
	    } catch (MalformedURLException e) { 
	    }
	}
    }
    
    /** Binds the loader to the provided URL.
     *  @param baseURL the root for all future requests
     */
    BrowserClassLoader(URL baseURL) {
	this.baseURL = baseURL;
    }
	
    public static 	BrowserClassLoader getBrowserClassLoader(String tag, String base) {
	synchronized(loaderCache) {
	    Object obj = loaderCache.get(tag);
	    if (obj == null) {
		BrowserClassLoader newLoader;
		newLoader = new BrowserClassLoader(base);
		loaderCache.put(tag, newLoader);
		return newLoader;
	    }
	    return (BrowserClassLoader)obj;
	}
    }
	
    /** Load the named class. The class is either fetched from the classCache, or,
     *  if it has not yet been fetched, fetched from a classURL where it is defined
     *  to the JVM, added to the classCache, and then returned.
     *  @param className the name of the class
     *  @param resolve whether or not the we should resolve the class
     *  @return The Class value.
     *  @exception ClassNotFoundException if the class can't be found
     */
    public synchronized Class loadClass(String className, boolean resolve) throws ClassNotFoundException {
		// check the class cache under the URL it was loaded under
		URL	classURL = toClassURL(className);
        String classKey;
        if (classURL != null) {
            classKey = new String(classURL.toString());
        } else {
            classKey = new String(className);
        }
		Class cls = (Class)classCache.get(classKey);
		if (cls == null) {
			try {
				cls = findSystemClass(className);
				return cls;
			} catch (ClassNotFoundException e) {
			}
		}
		
		if ((cls == null) && (jarNames != null)) {
			// see if it exists in a jar
			byte[] classBytes = getClassBytes(className);
            if (classBytes != null) {
                cls = defineClass(className, classBytes, 0, classBytes.length);
                classCache.put(classKey, cls);
            }
        }				
		if (cls == null && classURL != null) {
			byte[] classBytes = fetchClassBytes(className, classURL);
			if (classBytes != null) {
				cls = defineClass(className, classBytes, 0, classBytes.length);

				if (cls != null)
					classCache.put(classKey, cls);
			} 
		}

		if (cls == null) {
			throw new ClassNotFoundException("Class <" + 
				 className + "> not found anywhere");
		}

		if (resolve)
			resolveClass(cls);
		
		return	cls;
	}
	
    // looks the class up among the resources of the loaded jars
    private synchronized byte[] getClassBytes(String className) {
		// convert the className into a filepath
		String classFilePath = new String(className);
		if (classFilePath.indexOf(".") >= 0) {
			classFilePath = classFilePath.replace('.', '/');
		}
		classFilePath = classFilePath + ".class";
		URL	classURL;
		try {
			classURL = new URL(baseURL, classFilePath);
		}
		catch (MalformedURLException mux) {
			mux.printStackTrace();
			return null;
		}		
		byte bytes[] = (byte[])resourceCache.get(classURL);
		return bytes;
    }
	
    /** Fetch the class bytes from the requested location.
     *  @param className the name of the class
     *  @param classURL the URL to get the class definition from
     *  @return the bytes of the class
     *  @exception ClassNotFoundException if the class can't be retrieved
     */
    private synchronized byte[] fetchClassBytes(String className, URL classURL) throws ClassNotFoundException {
		byte[] bytes;

		BrowserURLLoader classLoader = new BrowserURLLoader(classURL);
		try {
			bytes =	classLoader.readBytes();
		}
		catch (IOException e) {
			throw new ClassNotFoundException(e.getMessage());
		}
		return bytes;
	}
	
	Image getImage(URL url) {
		String	protocol = url.getProtocol();
		String resourceName =  url.getFile();
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Image image = null;
		// try for a local image
		byte bytes[] = (byte[])resourceCache.get(url);
		if (bytes != null) {
			image = toolkit.createImage(bytes);
			if (image != null)
				return image;
		}
		BrowserURLLoader imageLoader = new BrowserURLLoader(url);
		return imageLoader.getImage();		
	}
	
	public void loadJar(URL jarLocation) { 
		if (loadedJars.get(jarLocation) != null)
			return;		

		BrowserURLLoader jarLoader = new BrowserURLLoader(jarLocation);
		InputStream in = null;
		
		try { 
			// get a stream onto the jar file so that it can be read
			// and passed onto zipStream
			in = jarLoader.getInputStream();
		}
		catch (Exception miex) { 
			return; 
		}
	
		in = new BufferedInputStream(in);
		ZipInputStream zipStream = null; 
		byte[] buffer = new byte[1024];
		try {
			zipStream = new ZipInputStream(in);
			ZipEntry zentry = null;
			while ((zentry = zipStream.getNextEntry()) != null) {
				String fileName = zentry.getName();
				URL resourceURL = null;
				try {
					resourceURL = new URL(baseURL, fileName);
				}
				catch (java.net.MalformedURLException mux) {
					mux.printStackTrace();
					return;
				}
				ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
				int n;
				while ((n = zipStream.read(buffer)) >= 0) {
					tempStream.write(buffer, 0, n);	
				}
				byte resourceData[] = tempStream.toByteArray();
				resourceCache.put(resourceURL, resourceData);
			}
		}
		catch (java.io.IOException iox) { 
			return;
		}
		catch (Throwable t) {
			return;
		}
		finally {
			if (zipStream != null) {
				try { zipStream.close(); } 
				catch (Exception e) { }
			}
		}
		// only a completely read jar counts as loaded
		loadedJars.put(jarLocation, jarLocation);
	}

	
	
    /** Helper function for loadClass(). this method returns the classCache 
	  key (URL) of where to get the class.
     *  @param className the name of the class
     *  @return the URL of the class. 
     */
    private URL toClassURL(String className) {
		URL classURL = null;
		
		if (className.indexOf(".") >= 0) {
			className = className.replace('.', '/');
		}
		
		if (baseURL == null) {
			try {
				classURL = new URL(className + ".class");
			} catch (MalformedURLException e) {
				return null;
			}
		} else {
			try {
				classURL = new URL(baseURL,  className + ".class");
			} catch (MalformedURLException e) {
				return null;
			}			
		}
		return classURL;
    }	
	
	void loadJars(String jarnames[]) {
		jarNames = jarnames;
		for (int i = 0; i < jarnames.length; i++) {
			try {
				loadJar(new URL(baseURL, jarnames[i]));
			}
			catch (java.net.MalformedURLException mux) {
			}
		}
	}

    synchronized ThreadGroup getThreadGroup() {
		if (threadGroup == null || threadGroup.isDestroyed()) {
			threadGroup = new BrowserAppletThreadGroup(baseURL + "-threadGroup");			
			threadGroup.setDaemon(true);
		}		
		return threadGroup;
    }
	
    /** Returns the security context for a class loaded from within an applet.
	*  @param the ClassLoader to check
     *  @return Object either the base URL from th given ClassLoader or null.
     */
    public static synchronized Object getSecurityContext(ClassLoader cl) {
		if (cl instanceof BrowserClassLoader) {
			return ((BrowserClassLoader)cl).baseURL;
		} else {
			return null;
		}
	}	
	
	//  Resource Stuff

	public URL getResource(String name) {
		// bypass the main methods to load locally
		URL resourceURL = ClassLoader.getSystemResource(name);
		if (resourceURL != null) {
			return resourceURL;
		}
		if (jarNames != null) {
			try { 
				return new URL("jam://" + URLEncoder.encode(baseURL.toString()) + 
					"/" + name);
			}
			catch (MalformedURLException mux) { }
		}
		return null;
	}
	
	public java.io.InputStream getResourceAsStream(String name) {
		InputStream inputStream = ClassLoader.getSystemResourceAsStream(name);
		if (inputStream != null) {
			return inputStream;
		}
		inputStream = getCachedResourceStream(name);
		if (inputStream != null) {
			return inputStream;
		}
		else return getRemoteResourceStream(name);
	}
	
	private InputStream getCachedResourceStream(String name) {
		String resourceFilePath	= new String(name);
		URL	resourceURL;
		try {
			resourceURL = new URL(baseURL, resourceFilePath);
		}
		catch (MalformedURLException mux) {
			mux.printStackTrace();
			return null;
		}
		byte bytes[] = (byte[])resourceCache.get(resourceURL);
		if (bytes != null) {
			return new BufferedInputStream(new ByteArrayInputStream(bytes));
		}
		else return null;
	}
	
	private InputStream getRemoteResourceStream(String name) {
		URL resourceURL = null;
		try {
			resourceURL = new URL(baseURL, name);
		} 
		catch (java.net.MalformedURLException mux) {
			return null;
		}
		InputStream inputStream = null;
		try {
			BrowserURLLoader jarLoader = new BrowserURLLoader(resourceURL);
			inputStream = jarLoader.getInputStream();
			URLConnection lastConnection = jarLoader.getConnection();
			if (lastConnection instanceof HttpURLConnection) {
				HttpURLConnection httpConnection = (HttpURLConnection)lastConnection;
				int responseCode = httpConnection.getResponseCode();
				if (responseCode >= 400) {
					inputStream = null;
				}
			}
		}
		catch (Exception e) {
			inputStream = null;
		}
		return inputStream;
	}
	
	/** Over ride normal toString method for BrowserLoader to print the baseURL of the 
		ClassLoader.
	*/
	public String toString() {
		String returnString = super.toString();
		if (baseURL == null) {
			returnString = returnString + "<null>";
		}
		else {
			returnString = returnString + "<" + baseURL.toString() + ">";
	
		}
		return returnString;
	}
}
