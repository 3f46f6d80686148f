/*
 * Structure level, held by a FieldElement: its children are FieldElements again, so fields and
 * structures alternate to whatever depth the XML has.
 */
package export.entity.all;

import export.entity.DefaultElement;

import org.w3c.dom.Node;

public class StructureElement extends export.entity.common.StructureElement
{

    public StructureElement( Node aX_node,
                             export.entity.all.FieldElement anX_target,
                             String anX_relitivePath )
    {
        super( aX_node, anX_target, anX_relitivePath);
    }

    protected DefaultElement createChildInstance( Node aX_node, String relitivePath)
    {
        return new FieldElement( aX_node, this, relitivePath);
    }

}
