/*
 * Record level of the tree: like FieldElement, it takes an optional cName attribute as its
 * instance name and builds SectionElement children.
 */
package export.entity.all;

import export.entity.DefaultElement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class RecordElement extends export.entity.common.RecordElement
{

    private static final String INSTANCE_NAME_ID = "cName";
    /**
     * Must stay without an initializer: unmarshall sets it during the super constructor, and an
     * initializer would run later and erase it.
     */
    private String _instanceName;


    public RecordElement( Node aX_node,
                          export.entity.all.ProductElement aX_elem,
                          String anX_relitivePath )
    {
        super( aX_node, aX_elem, anX_relitivePath);
    }

    public String getInstanceName()
    {
        // Without a cName attribute, the record's name attribute serves as its instance name.
        if( _instanceName == null)
            return getName();

        return _instanceName;
    }

    protected void unmarshall( Node aX_node)
    {

        if( aX_node.hasAttributes()) {

            NamedNodeMap attriMap = aX_node.getAttributes();

            // check for the instance name tag if we have one set it
            Node insNameNode =  attriMap.getNamedItem( INSTANCE_NAME_ID);
            if( insNameNode != null)
                _instanceName = insNameNode.getNodeValue();
        }
        super.unmarshall( aX_node);
    }

    protected DefaultElement createChildInstance( Node aX_node, String relitivePath)
    {
        return new SectionElement( aX_node, this, relitivePath);
    }

}
