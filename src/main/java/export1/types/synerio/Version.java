/*
 * Parses a version DOM node. Its issue and ver attributes, each cut to the first character after
 * trimming, form the version's name. Every linkToProduct child is resolved to another node and
 * parsed into a Product child, in document order.
 */
package export1.types.synerio;

import export1.types.TypeElement;
import export1.util.Utilities;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Version extends TypeElement{
 private final char issue;
 private final int ver;
 
 private final String _name;
 
 private static final String TITLE = "version";
 
 public Version(Node node){
  super(node);
  NamedNodeMap attrMap = node.getAttributes();
  // Because trimming comes before charAt(0), each attribute must hold at least one non-blank
  // character, or construction fails.
  this.issue = attrMap.getNamedItem("issue").getNodeValue().trim().charAt(0);
  this.ver = attrMap.getNamedItem("ver").getNodeValue().trim().charAt(0);
  // The name is the issue character followed by String.valueOf of the int field ver.
  this._name = String.valueOf(this.issue) + String.valueOf(this.ver);
  
  NodeList children = node.getChildNodes();
  int noChildren = children.getLength();
  for ( int i=0; i < noChildren; i++){
   Node prodNode = children.item(i);
   if (prodNode.getNodeName().equals("linkToProduct")){
    NamedNodeMap attrprodMap = prodNode.getAttributes();
    String link = attrprodMap.getNamedItem("link").getNodeValue();
    this.add(new Product(Utilities.resolveLink(link)));
   }
  }
 }
 
 public String getName(){
  return this._name;
 }
 
 public String getTitle(){
  return TITLE;
 }
}
