/*
 * Models a field in the older tree, built under a SectionElement or a StructureElement. It keeps
 * an optional instanceName attribute and builds each child as a StructureElement.
 */
package export.entity.oldenvisat;

import export.entity.DefaultElement;

import org.w3c.dom.Node;

/**
 * @see export.entity.common.FieldElement
 */
public class FieldElement extends export.entity.common.FieldElement {
    private static final String INSTANCE_NAME_ID = "instanceName";

    private String _instanceName;

    public FieldElement(Node node, SectionElement element, String relitivePath) {
        super(node, element, relitivePath);
    }

    public FieldElement(Node node, StructureElement element, String relitivePath) {
        super(node, element, relitivePath);
    }

    public String getInstanceName() {
        // With no instanceName attribute, the field's own getName is returned instead.
        if (_instanceName == null) {
            return getName();
        }
        return _instanceName;
    }

    protected void unmarshall(Node node) {
        // A node without attributes, or without this one attribute, leaves _instanceName null. It
        // is read before the superclass processes the node.
        if (node.hasAttributes()) {
            Node insNameNode = node.getAttributes().getNamedItem(INSTANCE_NAME_ID);
            if (insNameNode != null) {
                _instanceName = insNameNode.getNodeValue();
            }

        }
        super.unmarshall(node);
    }

    /**
     * @param childNode
     * @param relitivePath
     * @return
     */
    protected DefaultElement createChildInstance(Node childNode, String relitivePath) {
        return new StructureElement(childNode, this, relitivePath);
    }

}
