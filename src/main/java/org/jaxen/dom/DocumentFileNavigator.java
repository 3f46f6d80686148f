package org.jaxen.dom;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;

import org.jaxen.FunctionCallException;

/**
 * DocumentNavigator for DOM Documents that are contained in files.
 * The getDocument(String url) function will open a DOM Document from
 * the filesystem whcih is accessible. This navigator also supports using
 * a specified file as the ".".
 */
public class DocumentFileNavigator extends DocumentNavigator
{
    private static final Iterator EMPTY_ITERATOR = new HashMap().values().iterator(); 
    
    /**
     * The shared instance uses the no-argument constructor, so its builder and location stay null
     * until they are set.
     */
    private static final DocumentFileNavigator SINGLETON = new DocumentFileNavigator(); 
    
    private DocumentBuilder _builder; 
    
    private File _currentLocation; 
    
    /**
     * Creates a new DocumentFileNavigator.
     *
     */
    public DocumentFileNavigator()
    {
        
    }
    
    /**
     * Creates a new DocumentFileNavigator.
     * 
     * @param builder the DocumetnBuilder used to load Document onjects
     */
    public DocumentFileNavigator( DocumentBuilder builder )
    {
        _builder = builder; 
        // new File(".") has no parent, and File(null, uri) acts like File(uri). Relative URIs then
        // resolve against the working directory.
        _currentLocation = new File( "." ); 
    }

    /**
     * Creates a new DocumentFileNavigator.
     * 
     * @param builder the DocumentBuilder which used load Document objects.
     * @param currentLocation the file to be used as ".".
     */
    public DocumentFileNavigator( DocumentBuilder builder, File currentLocation )
    {
        _builder 			= builder; 
        _currentLocation 	= currentLocation; 
    }
    
    /**
     * Returns the DocumentBuilder used to load Document objects.
     * 
     * @return the DocumentBuilder used to load Document objects
     */
    public DocumentBuilder getBuilder()
    {
        return _builder;
    }
    
    /**
     * Returns a Document for the specified uri. The uri should be a filename.
     * 
     * @param uri the name of the file
     * 
     * @return a Document for the specified uri
     */
    public Object getDocument(String uri)
        throws FunctionCallException
    {
        try
        {
            File linkedFile = new File( uri ); 
            File newLocation; 
            
            if ( linkedFile.isAbsolute() )
            {
                newLocation = linkedFile; 
            }
            else
            {
                // Relative URIs resolve against the directory holding the current location, which
                // is treated as a file. For example, /data/a.xml with "b.xml" gives /data/b.xml.
                newLocation = new File( _currentLocation.getParent(), uri ); 
            }

            // The canonical path resolves "." and ".." segments before the file is parsed.
            return _builder.parse( newLocation.getCanonicalPath() );
        }
        catch (Exception e)
        {
            // Every failure, including one from a null builder or location, is reported as a
            // FunctionCallException.
            throw new FunctionCallException( "Failed to parse doucment for URI: " + uri, e );	
        }
    }

    /*
     * @see org.jaxen.dom.DocumentNavigator#getInstance()
     */
    public static DocumentNavigator getInstance()
    {
        return SINGLETON;
    }
    
    /**
     * Sets the DocumentBuilder to be used to load Document objects.
     * 
     * @param builder the DocumentBuilder
     */
    public void setBuilder(DocumentBuilder builder)
    {
        _builder = builder;
    }

    /**
     * The file given here acts as "."; its parent directory is the base for relative URIs.
     */
    public void setCurrentLocation(File currentLocation)
    {
        _currentLocation = currentLocation;
    }

}
