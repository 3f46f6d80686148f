/*
 * Section level, below RecordElement: each child becomes a FieldElement, which in turn can hold
 * StructureElements.
 */
package export.entity.all;

import export.entity.DefaultElement;

import org.w3c.dom.Node;

public class SectionElement extends export.entity.common.SectionElement
{

    public SectionElement( Node aX_node,
                           export.entity.all.RecordElement anX_targetElement,
                           String anX_relitivePath )
    {
        super( aX_node, anX_targetElement, anX_relitivePath);
    }

    protected DefaultElement createChildInstance( Node aX_node, String relitivePath)
    {
        return new FieldElement( aX_node, this, relitivePath);
    }

}
