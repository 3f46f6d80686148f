/*
 * Root of a tree of XML-backed elements: the database node reads an optional version attribute,
 * and its linkToInstrument children become InstrumentElement objects. It can be built from a DOM
 * node or from a file name resolved against the relative path, always with no parent.
 */
package export.entity.common;

import export.entity.DefaultElement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DatabaseElement extends DefaultElement {

    public static final String INSTRUMENT_LINK_ID = "linkToInstrument";

    public static final String[] CHILD_TAGS = { INSTRUMENT_LINK_ID };

    public static final String VERSION_ID = "version";

    private String _version;

    public DatabaseElement(Node node, String relitivePath) {
        super(node, null,relitivePath);
    }

    /**
     * resolveLink runs inside the super call, so it must work without any instance state; the file
     * name is turned into a node before the parent constructor sees it.
     */
    public DatabaseElement(String filename, String relitivePath) {
    	super(resolveLink(relitivePath, filename),null,relitivePath);
    }

    public String getVersion() {
        return _version;
    }

    protected String[] getChildTags() {
        return CHILD_TAGS;
    }

    protected DefaultElement createChildInstance(Node childNode, String relitivePath)  {
        return new InstrumentElement(childNode, this,relitivePath);
    }

    protected void unmarshall(Node node) {
        super.unmarshall(node);
        NamedNodeMap attrMap = node.getAttributes();
        // The version attribute is optional; when it is absent, _version stays null.
        if (attrMap.getNamedItem("version") != null) {
            _version = attrMap.getNamedItem("version").getNodeValue();
        }

    }
}
