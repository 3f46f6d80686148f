/*
 * Root of the parsed type tree. It reads the database's name, version and description from its DOM
 * node and follows linkToInstrument entries. Each link is resolved to another node and parsed into
 * an Instrument child, which in turn builds its versions, products, records, sections and fields.
 */
package export1.types.synerio;

import export1.types.TypeElement;
import export1.util.Utilities;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormatDb extends TypeElement{
 private final String _name;
 private final String _version;
 
 private String _description;
 
 private static final String TITLE = "formatDataBase";
 /**
  * Counts the instruments accepted so far during construction.
  */
 int ted = 0;
 public FormatDb(Node node){
  super(node);
  NamedNodeMap attriMap = node.getAttributes();
  this._name = attriMap.getNamedItem("name").getNodeValue();
  this._version = attriMap.getNamedItem("version").getNodeValue();
  
  NodeList nodes = node.getChildNodes();
  for(int i = 0; i < nodes.getLength(); i++){
   Node pNode = nodes.item(i);
   if (pNode.getNodeName().equals("description")){
    _description = Utilities.getNodeValue(pNode);
   } else if (pNode.getNodeName().equals("linkToInstrument")){
    // The check passes while ted is 0 or 1, so only the first two linkToInstrument entries in
    // document order are followed, and later ones are ignored.
    if (ted <= 1) {
     ted++;
     NamedNodeMap attrrMap = pNode.getAttributes();
     String link = attrrMap.getNamedItem("link").getNodeValue();
     this.add(new Instrument(Utilities.resolveLink(link)));
    }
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
