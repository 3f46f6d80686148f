/*
 * A version node is read into its issue and ver attributes, and its linkToProduct children become
 * ProductElement objects. getName joins issue and ver, so this element's name comes from those
 * attributes rather than from the node.
 */
package export.entity.common;

import export.entity.DefaultElement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p>Title: VersionElement.java</p>
 * <p>Description: 封装version标签的信息。</p>
 */
public class VersionElement extends DefaultElement {

    public static final String PRODUCT_LINK_ID = "linkToProduct";

    public static final String[] CHILD_TAGS = {PRODUCT_LINK_ID};

    public static final String ISSUE_ID = "issue";

    public static final String VERSION_ID = "ver";

    private String _issue;

    private String _version;

    public VersionElement(Node node, InstrumentElement element, String relitivePath) {
        super(node, element,relitivePath);
    }

    public String getIssue() {
        return _issue;
    }

    public String getVersion() {
        return _version;
    }

    // get the tags for named node maps which are child nodes of this DefaultElement
    protected String[] getChildTags() {
        return CHILD_TAGS;
    }

    protected void unmarshall(Node node) {
        NamedNodeMap attriMap = node.getAttributes();
        // Both attributes are required; a missing one makes getNamedItem return null and the read
        // throws.
        this._issue = attriMap.getNamedItem(ISSUE_ID).getNodeValue();
        this._version = attriMap.getNamedItem(VERSION_ID).getNodeValue();
        super.unmarshall(node);
    }

    protected DefaultElement createChildInstance(Node childNode,String relitivePath) {
        return new ProductElement(childNode, this,relitivePath);
    }

    public String getName() {
        // The two values are joined with no separator: issue "2" and ver "1" give "21", and an
        // unread attribute would show as "null".
        return _issue + _version;
    }
}
