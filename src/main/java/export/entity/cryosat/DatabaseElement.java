package export.entity.cryosat;

import export.entity.DefaultElement;

import org.w3c.dom.Node;

/**
 * Represents the top of the model tree for xml data.
 */
public class DatabaseElement extends export.entity.common.DatabaseElement {

    /**
     * @see export.entity.common.DatabaseElement#DatabaseElement(Node, String)
     */
    public DatabaseElement(Node node, String relitivePath) {
        super(node, relitivePath);
    }

    /**
     * Builds the tree from a file name instead of a parsed node; the path is handed to the
     * superclass as given.
     */
    public DatabaseElement(String filename, String relitivePath) {
        super(filename, relitivePath);
    }

    /**
     * Create a instance of DefaultElement.
     *
     * @param childNode
     * @param relitivePath
     * @return DefaultElement
     */
    protected DefaultElement createChildInstance(Node childNode, String relitivePath) {
        // Every child of the root becomes a cryosat InstrumentElement, so the levels run database,
        // instrument, version, product, record.
        return new InstrumentElement(childNode, this, relitivePath);

    }

}
