package export.entity.oldenvisat;

import export.entity.DefaultElement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Represent a instrument (Element in the xml).
 */
public class InstrumentElement extends export.entity.common.InstrumentElement {

    /**
     * @see export.entity.common.InstrumentElement
     */
    public InstrumentElement(Node node, DatabaseElement element, String relitivePath) {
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
        return new VersionElement(childNode, this, relitivePath);

    }

    /**
     * An instrument node counts as a link when it has a link attribute; the value is not read
     * here, and a node without attributes is never a link.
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
