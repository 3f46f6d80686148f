/*
 * Models a section in the older tree, built under a RecordElement. Each child becomes a
 * FieldElement, which carries an optional instance name.
 */
package export.entity.oldenvisat;

import export.entity.DefaultElement;

import org.w3c.dom.Node;

/**
 * @see export.entity.common.SectionElement
 */
public class SectionElement extends export.entity.common.SectionElement {

    public SectionElement(Node node, RecordElement element, String relitivePath) {
        super(node, element, relitivePath);

    }

    protected DefaultElement createChildInstance(Node childNode, String relitivePath) {
        return new FieldElement(childNode, this, relitivePath);
    }

}
