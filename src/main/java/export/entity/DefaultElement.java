/*
 * Builds a tree of entity objects from DOM nodes. The constructor stores the parent and the base
 * path for links, then calls unmarshall. unmarshall reads the name attribute and a description
 * child, and lets the subclass decide, through getChildTags and createChildInstance, which child
 * tags become children and of what type. Each child is fully built, with its own children, before
 * it is appended with the inherited addLast. Static resolveLink parses a linked XML file into its
 * root element, and unlink pairs it with LinkNode and this element's base path.
 */
package export.entity;

import export.format.AdditionalFormatInfo;
import export.structure.LinkedStructure;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * Base class of the entity model:
 *  - provides most get methods
 *  - builds its children from the xml node through unmarshall and
 *    createChildInstance
 *
 */

public abstract class DefaultElement extends LinkedStructure
{
    /**
     * Shared by every instance: it holds whichever document resolveLink parsed last, and each
     * later parse replaces it.
     */
    private static Document                                 document;

    public static final String                              NAME_ID = "name";
    public static final String                              DESCRIPTION_ID = "description";


    /** the parent of this entity - if any */
    private final export.entity.DefaultElement     _parent;

    /**
     * Base directory that unlink resolves links against; unmarshall hands it unchanged to each
     * child it builds.
     */
    private final String                    _relitivePath;

    private String                          _name = null;
    private String                          _description = null;

    private AdditionalFormatInfo            _additionalFormatInfo;

    private final Vector                    _eleVec = new Vector();

    private Node                            _node;
    private Node                            _linkNode;
    private export.entity.DefaultElement           _attachedElemenet;

    /**
     * Optional override; while it is null, getStructureName falls back to the name attribute.
     */
    private String                          _structName;

    /**
     * unmarshall runs inside this constructor, so overriding subclasses run it before their own
     * field initializers. _parent and _relitivePath are set first because child creation inside
     * unmarshall reads the path.
     */
    public DefaultElement( Node node, export.entity.DefaultElement anX_parentElement, String relitivePath)
    {
        _parent = anX_parentElement;
        _relitivePath = relitivePath;
        unmarshall(node);
    }

    /**
     * accessor to the ontology parent
     */
    public final export.entity.DefaultElement getParent() {
        return _parent;
    }

    public String getName()
    {
        return _name;
    }

    public String getStructureName()
    {
        if( _structName == null )
            return _name;

        return _structName;
    }

    public String getInstanceName()
    {
        return null;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setName( String name)
    {
        _name = name;
    }

    /**
     * The path that links are resolved against.
     *
     * @return String
     */
    protected String getRelitivtePath() { return _relitivePath; }

    protected void setNode( Node node) {
        _node = node;
    }

    protected void setLinkNode( Node node) {
        _linkNode = node;
    }

    /**
     * @return the topmost element of this tree
     */
    public DefaultElement getRoot() {
        // Recurses up the parent chain; an element built without a parent is its own root.
        if( getParent() != null)
            return getParent().getRoot();
        return this;
    }

    public Node getNode(){
        return _node;
    }

    public Node getLinkNode() {
        return _linkNode;
    }

    public void setAttachedElement( export.entity.DefaultElement attachedElemenet){
        _attachedElemenet = attachedElemenet;
    }

    public AdditionalFormatInfo getAdditionalFormatInformation() { return _additionalFormatInfo; }

    public void setAdditionalFormatInformation( AdditionalFormatInfo info) {
        _additionalFormatInfo = info;
    }

    public export.entity.DefaultElement getAttachedElement() {
        return _attachedElemenet;
    }

    public boolean isAttactedElement() {
        return _attachedElemenet != null;
    }

    public static Node resolveLink( String systemLink) {
        File file = new File( systemLink);
        return resolveLink( file);
    }

    public static Node resolveLink( String path, String systemLink) {
        // With no base path the link is used as given, so a relative name is resolved against the
        // process working directory.
        if( path == null)
            return resolveLink( systemLink);

        File file = new File( path, systemLink);
        return resolveLink( file);
    }



//#######################################################################
//#         Concrete methods                                            #
//#######################################################################

    @Override
    public boolean equals( Object object) {

        try {
        // Equality rests on the name alone: elements of two different subclasses that are both
        // named "x" compare equal. A null name on the argument gives false, while a null name on
        // this element throws.
        return object == null
                ? false
                : (!(object instanceof DefaultElement))
                    ? false
                    : getName().equals( ((DefaultElement)object).getName());

        } // catches the getName() npe..
        catch( NullPointerException  npe){
            // The catch is reached only after the null and type checks have passed, so the cast in
            // this message holds. The exception is rethrown after printing.
            System.err.println( " This "
                                + getClass()
                                + " :: "
                                + size()
                                + " :: "
                                + getName()
                                + " :: "
                                + ((DefaultElement)object).getName()
                                + " :: "
                                + object.getClass()
            );
            throw npe;
        }
    }


//#######################################################################
//#         Abstract Methods			                                #
//#######################################################################

    protected abstract export.entity.DefaultElement createChildInstance( Node anX_node, String relitivePath);

    /**
     * Tag names of the child nodes that unmarshall turns into children; returning null means no
     * child is ever built.
     */
    protected abstract String[] getChildTags();

    public void setStructureName( String n_name) { _structName = n_name; }


//#######################################################################
//#         Private and Protected Interfaces	                        #
//#######################################################################



    protected void unmarshall( Node node) {
        // The node must be an element, since getAttributes returns null for other DOM node types
        // and the lookup below would then fail.
        setNode( node);

        /** set name if it has a value */
        NamedNodeMap attriMap = node.getAttributes();
        Node nameNode;
        if( (nameNode = attriMap.getNamedItem( NAME_ID)) != null)
            _name = attriMap.getNamedItem( NAME_ID).getNodeValue();

        // Children are scanned in document order, and a later description replaces an earlier one.
        // Listed tags become children in the same order, and text, whitespace and other tags are
        // skipped. The description test comes first, so a description tag never becomes a child
        // even if it is listed.
        NodeList nodes = node.getChildNodes();
        for( int i=0; i<nodes.getLength(); i++)
        {
            Node pNode = nodes.item( i);

            /** if we have a desc tag get its value */
            if( pNode.getNodeName().equals( DESCRIPTION_ID))
                _description = getNodeValue( pNode);
            /** if we have a childtype build it..*/
            else if( isOnList( pNode.getNodeName()))
                addLast( createChildInstance( pNode, getRelitivtePath()));
        }
    }


//#######################################################################
//#         Private and Protected Tools                                 #
//#######################################################################

    /**
     * Returns the "value" attribute if present, otherwise the value of the
     * only child or of the first child that is not a text node.
     **/
    public static String getNodeValue( Node node)
    {
        // <d value="v">abc</d> gives "v". <d>abc</d> has one text child and gives "abc".
        // <d>abc<e/></d> has two children: the text is skipped and the element has no node value,
        // so the result is null.
        if( node.hasAttributes())
        {
            NamedNodeMap attrMap = node.getAttributes();
            Node valNode = attrMap.getNamedItem( "value");
            if( valNode != null)
                return valNode.getNodeValue();

        }
        if( node.hasChildNodes())
        {
            NodeList nodeList = node.getChildNodes();

            /** if the list contains one index it as our value*/
            if( nodeList.getLength() == 1)
                return  nodeList.item( 0 ).getNodeValue();

            // otherwise take the first non-text node that has a value
            for( int i=0; i<nodeList.getLength(); i++){
                // With several children, text nodes are passed over, and only a node type that
                // carries a value, such as a CDATA section or a comment, can match.
                if( nodeList.item( i).getNodeValue() != null
                    && nodeList.item( i).getNodeType() != Node.TEXT_NODE)
                    return nodeList.item( i).getNodeValue();
            }
        }

        return null;
}

    private boolean isOnList( String name)
    {
        String[] childTags = null;
        if( ( childTags = getChildTags()) == null)
            return false;

        for( int i=0; i<childTags.length; i++)
            if( name.equals( childTags[ i] ))
                return true;

        return false;
    }

    /**
      * return True if we have a link node that we need to resolve!
      */
    protected boolean isLink( Node node)
    {
        // Matches "link" anywhere in the tag name and is case-sensitive, so both "fieldlink" and
        // "linkage" count.
        return node.getNodeName().indexOf( "link") != -1;
    }

    protected Node unlink( Node node) {
        // The node must carry a link attribute, since a null link makes the File constructor throw
        // NullPointerException. The result is null when the file cannot be parsed.
        LinkNode link = new LinkNode( node);

        setLinkNode( node);
        return resolveLink( getRelitivtePath(), link.getLink());
    }

    private static Node resolveLink( File file) {

        try
        {
            // External general and parameter entities are switched off, so entity declarations do
            // not pull in other files. A parser that does not support these features raises
            // ParserConfigurationException, which is handled below.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder =  factory.newDocumentBuilder();
            document = builder.parse( file);

            return document.getDocumentElement();
        }
        catch( SAXException sxe)
        {
            // Error generated during parsing)
            Exception  x = sxe;
            // A SAXException may wrap the underlying cause; when it does, that inner exception is
            // printed instead.
            if( sxe.getException() != null)
                x = sxe.getException();
            x.printStackTrace();

        }
        catch( ParserConfigurationException pce)
        {
            // Parser with specified options can't be built
            pce.printStackTrace();
        }
        catch( IOException ioe )
        {
            // I/O error
            ioe.printStackTrace();
        }

        // Every failure path ends here, so callers receive null rather than an exception and must
        // check for it.
        return null;
    }

}
