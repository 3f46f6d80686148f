/*
 * Parses a named section of a record into Field children, one per direct field element in document
 * order. Any other child nodes, such as text or descriptions, are ignored, and Field builds any
 * nested fields itself.
 */
package export1.types.synerio;

import export1.types.TypeElement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Section extends TypeElement{
 private String _name;
 
 private static final String TITLE = "section";
 
 protected Section(Node section){
  super(section);
  NamedNodeMap attrMap = section.getAttributes();
  // name is a required attribute.
  this._name = attrMap.getNamedItem("name").getNodeValue();
  NodeList nodes = section.getChildNodes();
  for (int i = 0; i < nodes.getLength(); i++){
   Node node = nodes.item(i);
   if (node.getNodeName().equals("field")) this.add(new Field(node));
  }
 }
 public String getName(){
  return this._name;
 }
 public String getTitle(){
  return TITLE;
 }
}
