/*
 * Models a field in the cryosat tree. It can sit under a StructureElement or a RecordElement, and
 * its own children are always built as StructureElements, so fields and structures nest in turn.
 */
package export.entity.cryosat;

import export.entity.DefaultElement;

import org.w3c.dom.Node;

/**
 * @see export.entity.common.FieldElement
 */
public class FieldElement extends export.entity.common.FieldElement {
    public FieldElement(Node node, StructureElement element, String relitivePath) {
        super(node, element, relitivePath);
    }

    public FieldElement(Node node, RecordElement element, String relitivePath) {
        super(node, element, relitivePath);
    }

    protected String[] getChildTags() {
        return CHILD_TAGS;
    }

    /**
     * @param childNode
     * @param relitivePath
     * @return
     */
    protected DefaultElement createChildInstance(Node childNode, String relitivePath) {
        // Every matched child becomes a StructureElement, whichever child tag it carried.
        return new StructureElement(childNode, this, relitivePath);
    }

}
