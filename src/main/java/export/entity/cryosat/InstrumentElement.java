package export.entity.cryosat;

import export.entity.DefaultElement;

import org.w3c.dom.Node;

/**
 * Represent an instrument (Element in the xml).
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
        // Every child of an instrument becomes a cryosat VersionElement, whatever its tag.
        return new VersionElement(childNode, this, relitivePath);

    }
}
