/*
 * A product node, reached directly or through a link, whose linkToRecord children become
 * RecordElement objects. A node named anything other than product is rejected with a
 * RuntimeException unless it is a link. getStructureName returns the element name.
 */
package export.entity.common;

import export.entity.DefaultElement;

import org.w3c.dom.Node;

/**
 * <p>Title: ProductElement.java</p>
 * <p>Description: 封装product标签的信息。</p>
 */
public class ProductElement extends DefaultElement {

    public static final String RECORD_LINK_ID = "linkToRecord";
    private String _name;
    private String _description;
    public static final String PRODUCT_ID = "product";

    public static final String[] CHILD_TAGS = {RECORD_LINK_ID};

    public ProductElement(Node node, VersionElement element, String relitivePath) {
        super(node, element,relitivePath);
    }

    protected String[] getChildTags() {
        return CHILD_TAGS;
    }

    /**
     * StructureElement uses this value as a folder name when it resolves a missing ".." structure
     * link.
     */
    public String getStructureName() {
        return getName();
    }

    protected void unmarshall(Node node) {
        // The link is followed before the tag name is checked, so the target node's contents are
        // what get read.
        if (isLink(node)) {
            Node suNode = unlink(node);
            super.unmarshall(suNode);
        } else if (node.getNodeName().equals(PRODUCT_ID)) {
            super.unmarshall(node);
        } else {
            throw new RuntimeException("unmarshall" + node.getNodeName());
        }
    }

    protected DefaultElement createChildInstance(Node childNode, String relitivePath) {
        return new RecordElement(childNode, this,relitivePath);
    }

}
