/*
 * A scalar node is read into a length, a type and a class string, all taken from attributes; the
 * element has no children.
 */
package export.entity.common;

import export.entity.DefaultElement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p>Title: ScalarElement.java</p>
 * <p>Description: 封装Scalar标签的信息。</p>
 */
public class ScalarElement extends DefaultElement {

    public static final String LENGTH = "len";

    public static final String TYPE = "type";

    public static final String CLASS = "class";

    private int _length;

    private String _type;

    private String _classStr;

    public ScalarElement(Node node,FieldElement element,String relitivePath) {
      super(node,element,relitivePath);
    }

    protected void unmarshall(Node node) {
      NamedNodeMap attriMap = node.getAttributes();
      // len, type and class must each be present: a missing one makes getNamedItem return null and
      // the call throws. A non-numeric len throws NumberFormatException.
      this._length = Integer.parseInt((attriMap.getNamedItem(LENGTH)).getNodeValue());
      this._type = attriMap.getNamedItem(TYPE).getNodeValue();
      this._classStr = attriMap.getNamedItem(CLASS).getNodeValue();
      super.unmarshall(node);
    }

    public int getLength() {
      return _length;
    }

    public String getType() {
      return _type;
    }

    public String getClassStr(){
      return _classStr;
    }


    // get the tags for named node maps which are child nodes of this DefaultElement
    protected String[] getChildTags(){
       // Null tags pair with a null factory, because scalar nodes build no child elements.
       return null;
    }

    protected DefaultElement createChildInstance(Node childNode,String relitivePath) {
       return null;
    }


}
