/*
 * Models a product in the older tree, built under a VersionElement. Only record tags are taken as
 * children, and each one becomes a RecordElement.
 */
package export.entity.oldenvisat;

import export.entity.DefaultElement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * @see export.entity.common.ProductElement
 */
public class ProductElement extends export.entity.common.ProductElement {

    public static final String RECORD_ID = "record";

    public static final String[] CHILD_TAGS = {RECORD_ID};

    /**
     * @see export.entity.common.ProductElement
     */
    public ProductElement(Node node, VersionElement element, String relitivePath) {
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
        return new RecordElement(childNode, this, relitivePath);

    }

    protected String[] getChildTags() {
        return CHILD_TAGS;
    }

    /**
     * A node counts as a link whenever it has a "link" attribute, whatever its value. A node with
     * no attributes is never a link.
     */
    protected boolean isLink(Node node) {
        if (node.hasAttributes()) {
            NamedNodeMap attribNode = node.getAttributes();
            Node lNode = attribNode.getNamedItem("link");
            return lNode != null;
        }
        return false;
    }
}
