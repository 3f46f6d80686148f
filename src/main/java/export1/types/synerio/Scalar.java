/*
 * Holds the length, type name and class of a scalar field, read from three required attributes of
 * a scalar DOM node; Field reads len for its size calculations and type for getType.
 */
package export1.types.synerio;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Scalar {
    //<scalar len="1" type="UInt8" class="integer"/>
 int len;
 String type;
 String classStr;
 
 protected Scalar(Node node){
  NamedNodeMap attriMap = node.getAttributes();
  // len must parse as an integer, and a missing attribute throws a NullPointerException.
  this.len = Integer.parseInt(attriMap.getNamedItem("len").getNodeValue());
  this.type = attriMap.getNamedItem("type").getNodeValue();
  this.classStr = attriMap.getNamedItem("class").getNodeValue();
 }

    public String getType(){
        return type;
    }
    
    public int getLen(){
        return len;
    }

}
