/*
 * A field node is read into its units, an optional index, and at most one scalar and one
 * elementCount child, which it builds itself as ScalarElement and ElementCountElement. Structure
 * children are created through the child-tag hooks as StructureElement objects, whose own fields
 * are FieldElements again, so fields and structures can nest. A field may sit under a section, a
 * structure or a record.
 */
package export.entity.common;

import export.entity.DefaultElement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Title: FieldElement.java</p>
 * <p>Description: 封装field标签的信息。</p>
 */
public class FieldElement extends DefaultElement {

    private ScalarElement _scalarElement;
    private ElementCountElement _elementCountElement;
    /**
     * Stays 0 when the index attribute is absent or is not a number.
     */
    private int _index;
    private String _units;

    public static final String SCALAR_ID = "scalar";

    public static final String ELEMENT_COUNT_ID = "elementCount";

    public static final String UNIT_ID = "units";

    public static final String INDEX_ID = "index";

    public static final String STRUCTURE_ID = "structure";

    public static final String[] CHILD_TAGS = {STRUCTURE_ID};

    /**
     * Holds the raw index text only when it failed to parse as an int; for example "n" leaves
     * _index 0 and sets _indexString to "n".
     */
    private String _indexString;


    public FieldElement(Node node,SectionElement element,String relitivePath) {
      super(node,element,relitivePath);
    }

    public FieldElement(Node node,StructureElement element,String relitivePath) {
      super(node,element,relitivePath);
    }

    public FieldElement(Node node,RecordElement element,String relitivePath) {
      super(node,element,relitivePath);
    }

  protected void unmarshall(Node node) {
    NamedNodeMap attriMap = node.getAttributes();
    // The units attribute is required here; without it getNamedItem returns null and this line
    // throws.
    this._units = attriMap.getNamedItem(UNIT_ID).getNodeValue();
    try {
      if(attriMap.getNamedItem(INDEX_ID) != null)
        this._index = Integer.parseInt(attriMap.getNamedItem(INDEX_ID).getNodeValue());
    }
      catch(NumberFormatException e) {
        this._indexString = attriMap.getNamedItem(INDEX_ID).getNodeValue();
      }
    NodeList nodes = node.getChildNodes();
    for(int i = 0;i < nodes.getLength();i++) {
       Node pNode = nodes.item(i);
       // If several scalar or elementCount children appear, each replaces the previous one, so the
       // last wins.
       if(pNode.getNodeName().equals(SCALAR_ID)) {
          this._scalarElement = new ScalarElement(pNode,this,super.getRelitivtePath());
       }
       else if(pNode.getNodeName().equals(ELEMENT_COUNT_ID)) {
          _elementCountElement = new ElementCountElement(pNode,this,super.getRelitivtePath());
       }
    }
    super.unmarshall(node);
   }

   protected String[] getChildTags() {
     return CHILD_TAGS;
   }

  protected DefaultElement createChildInstance(Node childNode,String relitivePath) {
    return new StructureElement(childNode,this,relitivePath);
  }

  public int getIndex() {
    return this._index;
  }

  public String getIndexString() {
    return this._indexString;
  }

  public boolean isScalar() {
    return this._scalarElement != null;
  }

  public ScalarElement getScalarElement() {
    return this._scalarElement;
  }

  public ElementCountElement getElementCountElement() {
    return this._elementCountElement;
  }

  public String getUnits() {
    return this._units;
  }
}
