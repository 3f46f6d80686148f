/*
 * Models a record in the cryosat tree, built under a ProductElement. Its children are matched by
 * the field, structure and asciiQuotedStringField tags, and each one is built as a FieldElement.
 */
package export.entity.cryosat;

import export.entity.DefaultElement;

import org.w3c.dom.Node;

public class RecordElement extends export.entity.common.RecordElement {

    public static final String FIELD_ID = "field";

    public static final String STRUCTURE_ID = "structure";

    public static final String ASCII_FIELD_ID = "asciiQuotedStringField";

    public static final String RECORD_ID = "record";

    /**
     * RECORD_ID is not in this list, so a nested record tag is not picked up as a child here.
     */
    public static final String[] CHILD_TAGS = {FIELD_ID, STRUCTURE_ID, ASCII_FIELD_ID};

    /**
     * @param node
     * @param element
     * @param relitivePath
     * @see export.entity.common.RecordElement#RecordElement(Node, ProductElement,
     *  String)
     */
    public RecordElement(Node node, ProductElement element, String relitivePath) {
        super(node, element, relitivePath);
    }

    /**
     * @see export.entity.common.RecordElement#getChildTags()
     */
    protected String[] getChildTags() {
        return CHILD_TAGS;
    }

    /**
     * @param childNode
     * @param relitivePath
     * @return
     * @see export.entity.common.RecordElement
     */
    protected DefaultElement createChildInstance(Node childNode, String relitivePath) {
        // The tag is not checked, so a "structure" child also becomes a FieldElement, and that
        // field then builds StructureElements for its own children.
        return new FieldElement(childNode, this, relitivePath);
    }

}
