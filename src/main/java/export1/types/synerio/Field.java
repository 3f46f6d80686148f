/*
 * Represents one field of a record section, built from a field DOM node. Attributes give its
 * index, name, units and optional instance name. Child nodes supply its description, element
 * count, scalar type, oldDb data and, for structured fields, nested Field children, written inline
 * or pulled from another node through a link. Size queries recurse through those children and
 * multiply by each level's element count, so getCount and getCountString give the field's total
 * length as a sum of scalar lengths.
 */
package export1.types.synerio;

import export1.types.TypeElement;
import export1.util.Utilities;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Field extends TypeElement{
    private static final String TITLE = "field";
    
    /**
     * Set to the name plus "Struct"; getType returns it when the field has no scalar.
     */
    String _structName = null;
    
    private OldDb oldDb;
    
    int index;
    String instanceName;
    String _name;
    String _description;
    
    String units;
    
    ElementCount elementCount;
    Scalar scalar;
    
    protected Field(Node field){
        super(field);
        NamedNodeMap attriMap = field.getAttributes();
        if (attriMap.getNamedItem("instanceName") != null)
            instanceName = attriMap.getNamedItem("instanceName").getNodeValue();
        // index, name and units are required attributes: a missing one ends construction with a
        // NullPointerException, and index must parse as an integer.
        index = Integer.parseInt(attriMap.getNamedItem("index").getNodeValue());
        _name = attriMap.getNamedItem("name").getNodeValue();
        _structName = _name + "Struct";
        units = attriMap.getNamedItem("units").getNodeValue();
        NodeList nodes = field.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++){
            Node node = nodes.item(i);
            if (node.getNodeName().equals("description")){
                _description = Utilities.getNodeValue(node).trim();
            } else if (node.getNodeName().equals("structure")){
                NodeList fields = node.getChildNodes();
                // A structure element with no child nodes is a reference: its link attribute is
                // resolved, and the fields are read from the target node instead.
                if (fields.getLength() == 0){
                    NamedNodeMap attrrMap = node.getAttributes();
                    String link = attrrMap.getNamedItem("link").getNodeValue();
                    Node rnode = Utilities.resolveLink(link);
                    fields = rnode.getChildNodes();
                }
                for (int m = 0; m < fields.getLength(); m ++){
                    Node fNode = fields.item(m);
                    // Only children named field are kept, and each one recursively builds its own
                    // subtree.
                    if (fNode.getNodeName().equals("field")) this.add(new Field(fNode));
                }
            } else if (node.getNodeName().equals("elementCount")){
                elementCount = new ElementCount(node);
            } else if (node.getNodeName().equals("scalar")){
                scalar = new Scalar(node);
            } else if (node.getNodeName().equals("oldDb")){
                oldDb = new OldDb(node);
            }
        }
    }
    
    /**
     * The copy shares the source's oldDb, element count and scalar objects rather than duplicating
     * them; units, struct name and child fields are left unset.
     */
    protected Field(Field field){
        // Constructs a new field based on an existing one, but without its child fields and related things.
        super(null);
        this.oldDb = field.oldDb;
        this.index = field.index;
        this.instanceName = field.instanceName;
        this._name = field._name;
        this._description = field._description;
        this.elementCount = field.elementCount;
        this.scalar = field.scalar;
        
    }
    
    public String getInstanceName(){
        // Without an explicit instance name, a variable-count field gets a "pt_" prefix, e.g. name
        // "data" gives "pt_data"; elementCount must be set for this check.
        if (instanceName == null){if (elementCount.variable) return "pt_"+_name; else return _name;} else return instanceName;
    }
    public String getName(){return _name;}
    public String getTitle(){return TITLE;}
    public String getUnits(){return units;}
    public String getType(){
        if (this.scalar == null){
            return this._structName;
        } else {
            return this.scalar.getType();
        }
    }
    
    /**
     * A scalar of len 4 with fixed count 1 gives "4", and with dims {2, 3} it gives "2*3*4". A
     * struct whose children total 12, with fixed count 3, gives "3*12.0", because getCount returns
     * a float.
     */
    public String getCountString(){
        if (this.scalar != null){ // case of a scalar
            String eleStr = elementCount.getNbcValue();
            if ("1".equals(eleStr)){
                return String.valueOf(this.scalar.len);
            } else {
                return eleStr+"*"+this.scalar.len;
            }
        } else { // case of just a struct
            String eleStr = elementCount.getNbcValue();
            if ("1".equals(eleStr)){
                return String.valueOf(getCount());
            } else return eleStr+"*"+(getCount()/elementCount.getTotalCount());
        }
    }
    
    /**
     * Struct fields sum their children's counts and multiply by their own element total, e.g.
     * children of 4 and 8 with count 3 give 36. Leaves use scalar length times element total.
     */
    public float getCount(){
        if (this.isStructure()){
            float totCount = 0;
            for (int i = 0; i < this.getNoChildren(); i++){
                totCount += ((Field)this.getChildAt(i)).getCount();
            }
            return totCount * this.elementCount.getTotalCount();
        } else {
            try {
                return scalar.len * this.elementCount.getTotalCount();
            } catch (Exception e){
                // Failures such as a missing scalar or element count are rethrown with this
                // field's toString in the message.
                throw new IllegalStateException(" Error" + this, e);
            }
        }
    }
    
    public String getElementCountWithoutVar(){
        return this.elementCount.getNbcValueWithoutVar();
    }
    
    public String getDescription(){
        return _description;
    }
    
    String _extraDescription = null;
    
    public String getExtraDescription(){
        return _extraDescription;
    }
    
    /**
     * Replaces the description read from the DOM, so getDescription returns the new value
     * afterwards.
     */
    public void setExtra(String description, String extraDescription){
        this._description = description;
        this._extraDescription = extraDescription;
    }
}
