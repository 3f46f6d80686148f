/*
 * Holds how many times its owning field repeats, read from an elementCount DOM node in one of
 * three forms: a dims child listing array dimensions, a variableCount attribute, or a fixedCount
 * attribute. The string and total getters each check the dimension array first, then the variable
 * flag, and otherwise fall back to the fixed count. Field and OldDb use these getters to build
 * count strings and length totals.
 */
package export1.types.synerio;

import export1.util.Utilities;

import java.util.StringTokenizer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// This class represents the count of the elements of its parent element:
// a fixed count, a variable count, or the dimensions of an array.
public class ElementCount{
    int fixedCount;
    /**
     * Number of dimensions as declared by the dims attribute; it sets the length of dimArray.
     */
    int dims;
    /**
     * Stays null unless a dims child was found, which is how the getters recognise the array case.
     */
    int[] dimArray;
    String variableCount;
    
    boolean variable = false;
    
    protected ElementCount(Node node){
        // Any child node, including whitespace text, takes this branch; if none is named dims, the
        // counts keep their defaults, which read as a fixed count of 0.
        if (node.hasChildNodes()){
            NodeList nodes = node.getChildNodes();
            // Dimension case:
            for (int i = 0; i < nodes.getLength(); i ++){
                Node dimNode = nodes.item(i);
                if (dimNode.getNodeName().equals("dims")){
                    NamedNodeMap attrMap = dimNode.getAttributes();
                    dims = Integer.parseInt(attrMap.getNamedItem("dims").getNodeValue());
                    dimArray = new int[dims];
                    String dimStr = Utilities.getNodeValue(dimNode);
                    // The dimension values are whitespace-separated integers, e.g. "3 4" with
                    // dims="2" gives dimArray {3, 4}; the token count must not exceed dims.
                    StringTokenizer tok = new StringTokenizer(dimStr);
                    int h = 0;
                    while (tok.hasMoreElements()){
                        dimArray[h++] = Integer.parseInt(tok.nextToken());
                    }
                }
            }
        } else {
            NamedNodeMap attrMap = node.getAttributes();
            // A variableCount attribute takes precedence; fixedCount is read only when it is
            // absent, and it must then be present and numeric.
            if ((attrMap.getNamedItem("variableCount")) != null){
                this.variableCount = attrMap.getNamedItem("variableCount").getNodeValue();
                this.variable = true;
            } else {
                this.fixedCount = Integer.parseInt(attrMap.getNamedItem("fixedCount").getNodeValue());
            }
        }
    }
    
    /**
     * Dimensions are joined with '*', so {3, 4} gives "3*4"; a variable count gives a single
     * space, and a fixed count gives its number.
     */
    protected String getNbcValueWithoutVar(){
        if (dimArray != null){
            String returnStr = new String();
            for (int i = 0; i < dimArray.length - 1; i++){
                returnStr += dimArray[i] + "*";
            }
            returnStr += String.valueOf(dimArray[dimArray.length - 1]);
            return returnStr;
        } else {
            if (variable) return " ";
            else return String.valueOf(fixedCount);
        }
    }
    
    protected String getNbcValue(){
        if (dimArray != null){
            String returnStr = new String();
            for (int i = 0; i < dimArray.length - 1; i++){
                returnStr += dimArray[i] + "*";
            }
            returnStr += String.valueOf(dimArray[dimArray.length - 1]);
            return returnStr;
        } else {
            // Unlike the variant above, a variable count reports "1" here, which
            // Field.getCountString treats as a single element.
            if (variable) return "1";
            else return String.valueOf(fixedCount);
        }
    }
    
    /**
     * Dimensions are multiplied, so {3, 4} gives 12; -1 marks a variable count and is carried as a
     * negative factor into Field.getCount.
     */
    protected int getTotalCount(){
        if (dimArray != null){
            int tot = 1;
            for (int i = 0; i < dimArray.length; i++){
                tot *= dimArray[i];
            }
            return tot;
        } else {
            if (variable) return -1;
            else return fixedCount;
        }
    }
}
