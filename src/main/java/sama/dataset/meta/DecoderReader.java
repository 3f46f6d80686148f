/*
 * Parses an XML stream into a DOM Document through one DocumentBuilder, which every instance
 * shares and which is configured once when the class loads. SAX parse errors reach callers as
 * IOException.
 */
package sama.dataset.meta;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DecoderReader
{
	/**
	 * Holds null when the factory cannot produce a builder.
	 */
	private static DocumentBuilder docBuilder = initBuilder();
	
	public DecoderReader() throws IOException
	{
	}
	
	
	public Document createDocumentFromStream(InputStream stream)
		throws IOException
	{
		try
		{
			Document xmlDocument= docBuilder.parse(stream);
			return(xmlDocument);
		}
		catch(SAXException e)
		{
			// Only the message of the SAX error is kept, not the exception itself.
			throw(new IOException(e.getMessage()));
		}
	}
	
	private static DocumentBuilder initBuilder()
	{
		try
		{
			DocumentBuilderFactory factory=
				DocumentBuilderFactory.newInstance();
			// Namespaces are kept, and comments are dropped from the built tree.
			factory.setNamespaceAware(true);
			factory.setIgnoringComments(true);
			factory.setIgnoringElementContentWhitespace(true);
			// keep external entities from being resolved while parsing
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(ParserConfigurationException e)
			{
			}
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			return(factory.newDocumentBuilder());
		}
		catch(ParserConfigurationException e)
		{
			return(null);
		}
	}
}
