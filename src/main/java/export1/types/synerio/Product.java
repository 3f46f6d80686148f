/*
 * Parses a product DOM node into its trimmed name, a description and one Record child per
 * linkToRecord entry, in document order. Each entry's link is resolved to the record's node. The
 * record is named from the entry's name attribute, given a struct name cut from the link path, and
 * passed the entry's own description as a fallback.
 */
package export1.types.synerio;

import export1.types.TypeElement;
import export1.util.Utilities;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Product extends TypeElement{
 private final String _name;
 private static final String TITLE = "product";
 private String _description = null;
 
 public Product(Node node){
  super(node);
  NamedNodeMap attrMap = node.getAttributes();
  this._name = attrMap.getNamedItem("name").getNodeValue().trim();
  
  NodeList children = node.getChildNodes();
  int noChildren = children.getLength();
  for(int i = 0; i < children.getLength(); i++){
   Node rNode = children.item(i);
   if (rNode.getNodeName().equals("description")){
    _description = Utilities.getNodeValue(rNode);
   } else if (rNode.getNodeName().equals("linkToRecord")){
    NamedNodeMap attrrMap = rNode.getAttributes();
    String link = attrrMap.getNamedItem("link").getNodeValue();
    // link and name are required attributes on each entry.
    String name = attrrMap.getNamedItem("name").getNodeValue();
    // The struct name is the text after the link's last '/' up to the first '.' after it, so
    // "records/mph.xml" gives "mph". The link must contain a '.' after its last '/'.
    String struct = link.substring(link.lastIndexOf('/')+1, link.indexOf('.', link.lastIndexOf('/')+1));
    String description =  null;
    // When the entry has several description children the last one is kept; with none, description
    // stays null.
    if (rNode.hasChildNodes()){
     NodeList rChildren = rNode.getChildNodes();
     for (int m=0; m < rChildren.getLength(); m++){
      Node crNode = rChildren.item(m);
      if (crNode.getNodeName().equals("description")){
       description =  Utilities.getNodeValue(crNode);
      }
     }
    }
    // Record keeps this description only if the record node has no description of its own.
    this.add(new Record(Utilities.resolveLink(link), name, struct, description));
   }
  }
 }
 public String getName(){
  return this._name;
 }
 public String getTitle(){
  return TITLE;
 }
 
 public String getDescription(){
  return _description;
 }
}
