/*
 * Base for every node of the parsed type tree. Children are kept in the inherited linked
 * structure, and whether an element counts as a structure or a plain node depends only on whether
 * it has children. Subclasses supply the name and title, which toString joins as "title::name",
 * e.g. "field::temp".
 */
package export1.types;

import export1.util.structure.LinkedStructureWithCount;

import org.w3c.dom.Node;

public abstract class TypeElement extends LinkedStructureWithCount{
    /**
     * The DOM node this element was built from; copies made without a source node hold null here.
     */
    protected final Node _node;
    
    public TypeElement(Node node){
        _node = node;
        if (_node != null){
            /* do nothing */
        }
    }
    
    /**
     * Exactly one of isStructure and isNode is true, and the answer can change as children are
     * added after construction.
     */
    public boolean isStructure(){
        return ((getSize() != 0)?true:false);
    }
    
    public boolean isNode(){
        return ((getSize() == 0)?true:false);
    }
    
    public boolean isArray(){
        return false;
    }
    
    /******************************************* Child access:  *******************************************/
    public int getNoChildren(){
        return getSize();
    }
    
    public TypeElement getChildAt(int index){
        // The cast assumes only TypeElement instances are added as children; the index follows the
        // order in which add was called.
        return (TypeElement)get(index);
    }
    
    public int getIndexOfChild(TypeElement child){
        return super.getIndexOf(child);
    }
    /********************************************************************************************************/
    public abstract String getName();
    
    public String toString(){
        return new StringBuffer()
        .append(getTitle())
        .append("::")
        .append(getName())
        .toString();
    }
    
    public abstract String getTitle();

    /**
     * Record overrides this with the struct name it was given; the other subclasses shown inherit
     * this prefixed form.
     */
    public String getStructName(){
        return "struct :: "+getName();
    }
    public String getDescription(){
        return null;
    }
    
    public String getInstanceName(){
        return getName();
    }
    
    /**
     * The base only logs the call and stores nothing; Record overrides it to replace its struct
     * name.
     */
    public void setStructName(String structName){
        System.out.println("setStructName called for "+this);
    }
}
