/*
 * Reads an elementCount node into one of three shapes. A dims child gives a dimension count and a
 * whitespace-separated size list; otherwise a variableCount attribute is kept as a string, or a
 * fixedCount attribute is parsed as an int. getTotalCount multiplies the sizes for arrays and
 * otherwise returns the fixed count. The element builds no children of its own.
 */
package export.entity.common;

import export.entity.DefaultElement;

import java.util.StringTokenizer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Title: ElementCountElement.java </p>
 * <p>Description: 封装elementCount标签的信息。
 */
public class ElementCountElement extends DefaultElement {

    public static String DIMENSION = "dims";

    public static String VARIABLE_COUNT = "variableCount";

    public static String FIXED_COUNT = "fixedCount";

    private int _noDimensions;

    private int[] _dimensions;

    private boolean _array;

    private boolean _variable;

    private String _variableStr;

    private int _count;

    public ElementCountElement(Node node, FieldElement element,String relitivePath) {
        super(node, element,relitivePath);
    }

    // get the tags for named node maps which are child nodes of tis DefaultElement
    protected String[] getChildTags() {
        return null;
    }


    // 数据总的维度数（这个总数是不是包括长度为1的字段？）
    public int getNoDimensions() {
       return _noDimensions;
    }

    // 每一维的大小
    public int[] getDimensions() {
       return _dimensions;
    }

    // 数据元素是否是数组
    public boolean isArray() {
       // Array means a dims child was seen. A node with child nodes but no dims child is neither
       // array nor variable, and keeps count 0.
       return _dimensions != null;
    }

    // 数据是否可变
    public boolean isVariable() {
       return _variableStr != null;
    }

    // <elementCount></elementCount>中的值
    public String getVariableStr() {
       return _variableStr;
    }

    // <elementCount></elementCount>中的值
    public int getCount() {
       return _count;
    }

    // 数据元素数量
    public int getTotalCount() {
      // Example: sizes 3 and 4 give 12. A variable count falls through to getCount, which is 0
      // because only the fixed branch sets _count.
      if(_dimensions == null) {
        return getCount();
      }
      else {
        // Starting at 1 means a dims value of 0, with an empty size array, yields a total of 1.
        int totCount = 1;
        for(int i = 0; i < _dimensions.length;i++) {
           totCount *= _dimensions[i];
        }
        return totCount;
      }
    }


    protected DefaultElement createChildInstance(Node childNode,String relitivePath) {
       return null;
    }

    protected void unmarshall(Node node) {
        // Any child node, even whitespace text, sends parsing into this branch, so the attribute
        // branch runs only for empty elements such as a self-closing tag.
        if (node.hasChildNodes()) {
            NodeList nodes = node.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node dimNode = nodes.item(i);
                if (dimNode.getNodeName().equals(DIMENSION)) {
                    NamedNodeMap attrMap = dimNode.getAttributes();
                    // The dims attribute fixes the array length. More tokens than that throw
                    // ArrayIndexOutOfBoundsException, and fewer leave trailing sizes at 0.
                    this._noDimensions = Integer.parseInt(attrMap.getNamedItem("dims").getNodeValue());
                    this._dimensions = new int[this._noDimensions];
                    String dimStr = null;
                    if (dimNode.hasChildNodes())
                        for (int m = 0; m < dimNode.getChildNodes().getLength(); m++) {
                            // Keeps the value of the last child with a non-null node value, which
                            // in DOM means text or CDATA, since element children have null values.
                            if (dimNode.getChildNodes().item(m).getNodeValue() != null)
                                dimStr = dimNode.getChildNodes().item(m).getNodeValue();
                    }
                    // If the dims element has no text, dimStr stays null and the StringTokenizer
                    // constructor throws NullPointerException.
                    StringTokenizer tok = new StringTokenizer(dimStr);
                    int h = 0;
                    while (tok.hasMoreElements()) {
                        this._dimensions[h++] = Integer.parseInt(tok.nextToken());
                    }
                }
            }
        }
        else {
            NamedNodeMap attrMap = node.getAttributes();
            if(attrMap.getNamedItem(VARIABLE_COUNT) != null) {
                this._variableStr = attrMap.getNamedItem(VARIABLE_COUNT).getNodeValue();
                this._variable = true;
            }
            else {
                // Without variableCount, the fixedCount attribute is required: if it is absent the
                // call throws NullPointerException, and a non-numeric value throws
                // NumberFormatException.
                this._count = Integer.parseInt(attrMap.getNamedItem(FIXED_COUNT).getNodeValue());
            }
        }
        super.unmarshall(node);
    }
}
