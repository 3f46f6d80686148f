package export.entity.cryosat;

import export.entity.DefaultElement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * @see export.entity.common.StructureElement
 */
public class StructureElement extends export.entity.common.StructureElement {
    public static final String FIELD_ID = "field";

    public static final String PRE_PAD_FIELD_ID = "prepadField";

    public static final String POST_PAD_FIELD_ID = "postpadField";

    public static final String BITFIELD_FIELD_ID = "bitField";

    public static final String ASCII_FIELD_ID = "asciiQuotedStringField";

    /**
     * Pre-pad, post-pad and bit fields are listed too, so each of them becomes a FieldElement like
     * a plain field.
     */
    public static final String[] CHILD_TAGS = {
            FIELD_ID,
            PRE_PAD_FIELD_ID,
            POST_PAD_FIELD_ID,
            BITFIELD_FIELD_ID,
            ASCII_FIELD_ID};

    public StructureElement(Node node, FieldElement element, String relitivePath) {
        super(node, element, relitivePath);
    }

    /**
     * @return the child tags.
     */
    protected String[] getChildTags() {
        return CHILD_TAGS;
    }

    /**
     * Create a instance of DefaultElement.
     *
     * @param childNode
     * @param relitivePath
     * @return DefaultElement
     */
    protected DefaultElement createChildInstance(Node childNode, String relitivePath) {
        return new FieldElement(childNode, this, relitivePath);
    }

    /**
     * Besides answering the test, a node with a link attribute sets the structure name, so calling
     * this changes state.
     */
    protected boolean isLink(Node node) {
        if (node.hasAttributes()) {
            NamedNodeMap attribNode = node.getAttributes();
            Node lNode = attribNode.getNamedItem("link");
            if (lNode != null) {
                String link = lNode.getNodeValue();
                // Takes the text after the last '/' up to the last '.' after it:
                // "a/b/geo.xml" gives "geo". A link lacking either character uses the start
                // or the end of the text instead.
                int start = link.lastIndexOf('/') + 1;
                int end = link.lastIndexOf('.');
                setStructureName(link.substring(start, end < start ? link.length() : end));
            }
            return lNode != null;
        }
        return false;
    }

}
