/*
 * Reads one link element. Its name and link attributes go into fields. Every other attribute, and
 * each element child that has a text value, goes into a property table keyed by attribute or tag
 * name. DefaultElement.unlink uses the link to find the file to parse, and getStructureName
 * derives a name from that file name.
 */
package export.entity;

import java.util.Hashtable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LinkNode
{
    private final Hashtable _propsHash = new Hashtable();
    private String _name;
    private String _link;
    public static String NAME_ID = "name";
    public static String LINK_ID = "link";

    private final Node  _node;

    public LinkNode( Node node)
    {
        _node = node;

        NamedNodeMap attribMap = node.getAttributes();
        for( int i=0; i<attribMap.getLength(); i++)
        {
            if( attribMap.item( i).getNodeName().equals( NAME_ID))
                _name =attribMap.item( i).getNodeValue();
            else if( attribMap.item( i).getNodeName().equals( LINK_ID))
                _link = attribMap.item( i).getNodeValue();
            else
                _propsHash.put( attribMap.item( i).getNodeName(), attribMap.item( i).getNodeValue());
        }

        NodeList nodes = node.getChildNodes();
        for( int i=0; i<nodes.getLength(); i++)
        {
            Node chNode = nodes.item( i);
            // For <fieldlink name="a" link="dir/Foo.xml" size="3"><unit>mm</unit></fieldlink>, the
            // properties hold size=3 and unit=mm. A repeated tag, or a tag matching an attribute
            // name, overwrites the earlier entry.
            if( chNode.getNodeType() == Node.ELEMENT_NODE && chNode.hasChildNodes())
            {
                for( int m=0; m<chNode.getChildNodes().getLength(); m++)
                {
                    if( chNode.getChildNodes().item( m).getNodeValue() != null
                        && DefaultElement.getNodeValue( chNode) != null)
                        _propsHash.put( chNode.getNodeName()
                                        , DefaultElement.getNodeValue( chNode));
                }
            }
        }
    }

    public String getName()
    {
        return _name;
    }

    public String getLink()
    {
        return _link;
    }

    public String getStructureName()
    {
        try
        {
            // "dir/Foo.xml" gives "Foo.xml" and then "Foo". A name with no dot after the last
            // slash, or a null link, throws inside the try and yields null.
            String structName = _link.substring( _link.lastIndexOf( "/") + 1);
            structName = structName.substring( 0, structName.indexOf( '.'));
            return structName;
        }
        catch( Exception e)
        {
            System.err.println( "Error on" + _node);
        }
        return null;
    }

    public String getProperty( String name) { return (String)_propsHash.get( name); }

    public void printProperties() { _propsHash.keys();}

}
