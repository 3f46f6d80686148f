/*
 * An instrument node either carries a link, in which case the linked node is loaded and read
 * instead, or must be named instrument. Any other node name raises a RuntimeException. Its version
 * children become VersionElement objects.
 */
package export.entity.common;

import export.entity.DefaultElement;

import org.w3c.dom.Node;

public class InstrumentElement extends DefaultElement {

    public static final String VERSION_ID = "version";

    public static final String[] CHILD_TAGS = {VERSION_ID};

    public static final String INSTRUMENT_ID = "instrument";

    public InstrumentElement(Node node, DatabaseElement element, String relitivePath) {
        super(node, element,relitivePath);
    }

    protected DefaultElement createChildInstance(Node childNode, String relitivePath)   {
        return new VersionElement(childNode, this,relitivePath);
    }

	// get the tags for named node maps which are child nodes of this DefaultElement
    protected String[] getChildTags() {
        return CHILD_TAGS;
    }

    protected void unmarshall(Node node) {
        // The link check comes first, so a linked node is accepted whatever its own tag name is.
        if (isLink(node)) {
            Node suNode = unlink(node);
            super.unmarshall(suNode);
        } else if (node.getNodeName().equals(INSTRUMENT_ID)) {
            super.unmarshall(node);
        } else {
            throw new RuntimeException("unmarshall" + node.getNodeName());
        }
    }
}
