/*
 * Version level, below InstrumentElement: its children are built as ProductElements with this
 * version as their parent.
 */
package export.entity.all;

import export.entity.DefaultElement;

import org.w3c.dom.Node;

public class VersionElement extends export.entity.common.VersionElement {

    public VersionElement( Node node, InstrumentElement anX_parentElement, String relitivePath) {
        super( node, anX_parentElement, relitivePath);
    }

    protected DefaultElement createChildInstance( Node aX_node, String relitivePath) {
        return new ProductElement( aX_node, this, relitivePath);
    }
}
