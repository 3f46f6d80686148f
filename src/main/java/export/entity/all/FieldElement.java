/*
 * Field level of the tree: it takes an optional cName attribute as its instance name before the
 * inherited parsing runs, and builds its children as StructureElements. Fields and structures can
 * therefore nest within each other.
 */
package export.entity.all;

import export.entity.DefaultElement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class FieldElement extends export.entity.common.FieldElement
{

    private static final String INSTANCE_NAME_ID = "cName";
    /**
     * Must stay without an initializer: unmarshall fills it during the super constructor, and an
     * initializer would run afterwards and wipe it.
     */
    private String _instanceName;

    public FieldElement( Node aX_node,
                         export.entity.all.SectionElement anX_target,
                         String anX_relitivePath )
    {
        super( aX_node, anX_target, anX_relitivePath);
    }


    public FieldElement( Node aX_node,
                         export.entity.all.StructureElement anX_target,
                         String anX_relitivePath )
    {
        super( aX_node, anX_target, anX_relitivePath);
    }

    public String getInstanceName()
    {
        // Falls back to the name attribute when no cName was given.
        if( _instanceName == null)
            return getName();

        return _instanceName;
    }

    protected void unmarshall( Node aX_node)
    {
        // The cName attribute is read before super.unmarshall, which builds the children.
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
        return new StructureElement( aX_node, this, relitivePath);
    }

}
