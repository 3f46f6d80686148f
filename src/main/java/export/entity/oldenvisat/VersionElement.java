/*
 * Models a version in the older tree, built under an InstrumentElement. Only product tags are
 * taken as children, and each becomes a ProductElement, which takes record children and may itself
 * be a link.
 */
package export.entity.oldenvisat;

import export.entity.DefaultElement;

import org.w3c.dom.Node;

/**
 * @see export.entity.common.VersionElement
 */
public class VersionElement extends export.entity.common.VersionElement {

    public static final String PRODUCT_ID = "product";

    public static final String[] CHILD_TAGS = {PRODUCT_ID};

    /**
     * @see export.entity.common.VersionElement
     */
    public VersionElement(Node node, InstrumentElement element, String relitivePath) {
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
        return new ProductElement(childNode, this, relitivePath);
    }

    protected String[] getChildTags() {
        return CHILD_TAGS;
    }

}
