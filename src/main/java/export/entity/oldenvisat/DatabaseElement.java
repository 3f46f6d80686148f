package export.entity.oldenvisat;

import export.entity.DefaultElement;

import org.w3c.dom.Node;

/**
 * Represents the top of the model tree for xml data.
 */
public class DatabaseElement extends export.entity.common.DatabaseElement {

    public static final String INSTRUMENT_ID = "instrument";

    /**
     * Only instrument tags are reported as children of the root.
     */
    public static final String[] CHILD_TAGS = {INSTRUMENT_ID};

    /**
     * @see export.entity.common.DatabaseElement#DatabaseElement(Node, String)
     */
    public DatabaseElement(Node node, String relitivePath) {
        super(node, relitivePath);
    }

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
        // Each child read from those tags becomes an oldenvisat InstrumentElement.
        return new InstrumentElement(childNode, this, relitivePath);

    }

    protected String[] getChildTags() {
        return CHILD_TAGS;
    }

}
