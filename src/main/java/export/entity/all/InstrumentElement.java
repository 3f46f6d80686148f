/*
 * Instrument level, below DatabaseElement: each child it builds becomes a VersionElement with this
 * instrument as its parent.
 */
package export.entity.all;

import export.entity.DefaultElement;

import org.w3c.dom.Node;

public class InstrumentElement extends export.entity.common.InstrumentElement
{
    public InstrumentElement( Node node,
                              DatabaseElement anX_parentElement,
                              String relitivePath) {
        super( node, anX_parentElement, relitivePath);
    }

    protected DefaultElement createChildInstance( Node aX_node, String relitivePath) {
        return new VersionElement( aX_node, this, relitivePath);
    }

}
