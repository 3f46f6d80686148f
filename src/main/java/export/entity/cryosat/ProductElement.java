package export.entity.cryosat;

import export.entity.DefaultElement;

import org.w3c.dom.Node;

/**
 * @see export.entity.common.ProductElement
 */
public class ProductElement extends export.entity.common.ProductElement {

    /**
     * @see export.entity.common.ProductElement
     */
    public ProductElement(Node node, VersionElement element, String relitivePath) {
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
        // Every child of a product becomes a cryosat RecordElement, whatever its tag.
        return new RecordElement(childNode, this, relitivePath);
    }
}
