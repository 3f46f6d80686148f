/*
 * Models a version in the cryosat tree, built under an InstrumentElement. It reads its issue and
 * ver attributes, and it builds each matched child, selected by the linkToProduct tag, as a
 * ProductElement.
 */
package export.entity.cryosat;

import export.entity.DefaultElement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class VersionElement extends export.entity.common.VersionElement {

    public static final String PRODUCT_LINK_ID = "linkToProduct";

    public static final String[] CHILD_TAGS = {PRODUCT_LINK_ID};

    public static final String ISSUE_ID = "issue";

    public static final String VERSION_ID = "ver";

    private String _issue;

    private String _version;

    /**
     * @see export.entity.common.VersionElement
     */
    public VersionElement(Node node, InstrumentElement element, String relitivePath) {
        super(node, element, relitivePath);
    }

    /**
     * Create a instance of DefaultElement.
     *
     * @param childNode
     * @param relitivePath
     * @return DefaultElement
     */
    protected DefaultElement createChildInstance(Node childNode, String relitivePath) {
        return new ProductElement(childNode, this, relitivePath);

    }

    protected void unmarshall(Node node) {
        NamedNodeMap attriMap = node.getAttributes();
        // Both attributes are required: if either is missing, getNamedItem returns null and
        // getNodeValue throws a NullPointerException before the superclass ever sees the node.
        _issue = attriMap.getNamedItem(ISSUE_ID).getNodeValue();
        _version = attriMap.getNamedItem(VERSION_ID).getNodeValue();
        // The attribute values are stored before the superclass processes the node.
        super.unmarshall(node);
    }

}
