/*
 * Product level, below VersionElement: its children are built as RecordElements with this product
 * as their parent.
 */
package export.entity.all;

import export.entity.DefaultElement;

import org.w3c.dom.Node;

public class ProductElement extends export.entity.common.ProductElement
{

    public ProductElement( Node node, VersionElement anX_parentElement, String relitivePath) {
        super( node, anX_parentElement, relitivePath);
    }

    protected DefaultElement createChildInstance( Node aX_node, String relitivePath) {
        return new RecordElement(aX_node, this, relitivePath);
	}
}
