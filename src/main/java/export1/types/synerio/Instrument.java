/*
 * Parses an instrument DOM node into its name, description and Version children. With allVersions
 * set, every version element becomes a child in document order. Otherwise the loop only remembers
 * the latest version node seen, and a single Version is built from it after the loop, so an
 * instrument without versions gets no children.
 */
package export1.types.synerio;

import export1.types.TypeElement;
import export1.util.Utilities;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Instrument extends TypeElement{
    private final String _name;
    private String _description;
    
    private static final String TITLE = "instrument";
    
    public Instrument(Node node){
        // Defaults to keeping every version.
        this(node,true);
    }
    
    public Instrument(Node node, boolean allVersions){
        super(node);
        NamedNodeMap attriMap = node.getAttributes();
        this._name = attriMap.getNamedItem("name").getNodeValue();
        
        NodeList nodes = node.getChildNodes();
        Node lastVerNode = null;
        for (int i = 0; i < nodes.getLength(); i++){
            Node pNode = nodes.item(i);
            if (pNode.getNodeName().equals("description")){
                _description = Utilities.getNodeValue(pNode);
            } else if (pNode.getNodeName().equals("version")){
                if (allVersions){
                    this.add(new Version(pNode));
                } else {
                    // Each later version overwrites this, so the last one in document order wins.
                    lastVerNode = pNode;
                }
            }
        }
        if (!allVersions && (lastVerNode != null)){
            this.add(new Version(lastVerNode));
        }
    }
    public String getName(){
        return this._name;
    }
    public String getTitle(){
        return TITLE;
    }
}
