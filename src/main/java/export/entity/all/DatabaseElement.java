/*
 * Database level of the tree: each child it builds becomes an InstrumentElement with this database
 * as its parent.
 */
package export.entity.all;

import export.entity.DefaultElement;

import org.w3c.dom.Node;

public class DatabaseElement extends export.entity.common.DatabaseElement
{

    public DatabaseElement( Node node, String relitivePath ) {
        super( node, relitivePath);
    }

    public DatabaseElement( String dbFileName, String relitivePath) {
        super( dbFileName, relitivePath);
    }

    protected DefaultElement createChildInstance( Node aX_node, String relitivePath) {
        return new InstrumentElement( aX_node, this, relitivePath);
    }
}
