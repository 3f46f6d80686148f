/*
 * Represents one record of a product. The name, struct name and a fallback description come from
 * the caller. The record's own DOM node supplies optional class and isMultiple attributes, a
 * description, oldDb data and Section children in document order, and a description found in the
 * node wins over the one passed in.
 */
package export1.types.synerio;

import export1.types.TypeElement;
import export1.util.Utilities;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Record extends TypeElement{
 private OldDb oldDb;
 
 private String classStr;
 private String isMultiple;
 
 private String _name;
 private String _structName;
 
 private String description = null;
 
 private static final String TITLE = "record";
 
 /**
  * nDescription is used only when no description child was found in recNode.
  */
 protected Record(Node recNode, String name, String structName, String nDescription){
  super(recNode);
  NamedNodeMap attrMap = recNode.getAttributes();
  
  this._name = name;
  this._structName = structName;
  if (attrMap.getNamedItem("class") != null)this.classStr = attrMap.getNamedItem("class").getNodeValue();
  if (attrMap.getNamedItem("isMultiple")!= null)this.isMultiple = attrMap.getNamedItem("isMultiple").getNodeValue();
  
  NodeList nodes = recNode.getChildNodes();
  for (int i = 0; i < nodes.getLength(); i ++){
   Node node = nodes.item(i);
   if (node.getNodeName().equals("description")){
    description = Utilities.getNodeValue(node);
   }
   else if (node.getNodeName().equals("section")){
    this.add(new Section(node));
   } else if (node.getNodeName().equals("oldDb")){
    this.oldDb = new OldDb(node);
   }
  }
  // Applied after the loop, so a description child anywhere in the node takes priority.
  if (description == null) this.description =  nDescription;
 }
 
 /**
  * getName returns this value, as do the inherited toString and getInstanceName.
  */
 public void setName(String name){
  this._name = name;
 }
 
 public String getName(){
  return this._name;
 }
 public String getTitle(){
  return TITLE;
 }
 /**
  * Overrides the base so that the struct name is the one from the link; setName leaves it
  * unchanged, setStructName replaces it.
  */
 public String getStructName(){
  return this._structName;
 }
 
 public void setStructName(String structName){
  this._structName = structName;
 }
 
 public String getDescription(){
  return description;
 }
}
