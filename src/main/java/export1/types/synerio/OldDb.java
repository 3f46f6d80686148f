/*
 * Holds the oldDb descriptor values of a field or record as plain strings. It is filled either by
 * reading the child elements of an oldDb DOM node by name, or by deriving values from a Field and
 * using fixed defaults for the rest. The write method serializes the current values back as an
 * oldDb element. Every value stays a string, so numbers pass through unparsed.
 */
package export1.types.synerio;

import export1.util.Utilities;

import java.io.FileWriter;
import java.io.IOException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OldDb{
    /*
     <oldDb>
     <datadefiniton value="EXTERN"/>
     <type_name value=""/>
     <union_flag value="0"/>
     <lib value="0"/>
     <type_c value="Instr_ident_type"/>
     <name value="ident"/>
     <pointer* value="0"/>
     <typemax value="a40"/>
     <inlib>  identification of the Instrument  </inlib>
     <nbc value="1"/>
     <pos value="26"/>
     <n value="2"/>
     <units value="0"/>
     <validity value="3"/>
     <is value="0"/>
     <header value=""/> 
     <footer value=""/>
     <castL value="0"/> 
     </oldDb>
     */
    String datadefiniton;
    String type_name;
    String union_flag;
    String lib;
    String type_c;
    String name;
    /**
     * Read from and written as a pointerStr element; the constructor from a field sets "1" for a
     * variable count and "0" otherwise.
     */
    String pointerStr;
    String typemax;
    String inlib;
    String nbc;
    String pos;
    String n;
    String units;
    String validity;
    String is;
    String header;
    String footer;
    String castL;
    
    protected OldDb(Node oldDb){
        // Children whose names match none of the fields are skipped, and a field whose element is
        // absent stays null; if a name repeats, the last one wins.
        NodeList eleList = oldDb.getChildNodes();
        
        for (int i = 0; i < eleList.getLength(); i++){
            Node node = eleList.item(i);
            if (node.getNodeName().equals("datadefiniton")){
                this.datadefiniton = Utilities.getNodeValue(node);
            } else if (node.getNodeName().equals("type_name")){
                this.type_name = Utilities.getNodeValue(node);
            } else if (node.getNodeName().equals("union_flag")){
                this.union_flag = Utilities.getNodeValue(node);
            } else if (node.getNodeName().equals("lib")){
                this.lib = Utilities.getNodeValue(node);
            } else if (node.getNodeName().equals("type_c")){
                this.type_c = Utilities.getNodeValue(node);
            } else if (node.getNodeName().equals("name")){
                this.name = Utilities.getNodeValue(node);
            } else if (node.getNodeName().equals("pointerStr")){
                this.pointerStr = Utilities.getNodeValue(node);
            } else if (node.getNodeName().equals("typemax")){
                this.typemax = Utilities.getNodeValue(node);
            } else if (node.getNodeName().equals("inlib")){
                this.inlib = Utilities.getNodeValue(node);
            } else if (node.getNodeName().equals("nbc")){
                this.nbc = Utilities.getNodeValue(node);
            } else if (node.getNodeName().equals("pos")){
                this.pos = Utilities.getNodeValue(node);
            } else if (node.getNodeName().equals("n")){
                this.n = Utilities.getNodeValue(node);
            } else if (node.getNodeName().equals("units")){
                this.units = Utilities.getNodeValue(node);
            } else if (node.getNodeName().equals("validity")){
                this.validity = Utilities.getNodeValue(node);
            } else if (node.getNodeName().equals("is")){
                this.is = Utilities.getNodeValue(node);
            } else if (node.getNodeName().equals("header")){
                this.header = Utilities.getNodeValue(node);
            } else if (node.getNodeName().equals("footer")){
                this.footer = Utilities.getNodeValue(node);
            } else if (node.getNodeName().equals("castL")){
                this.castL = Utilities.getNodeValue(node);
            }
        }
    }
    
    /**
     * datadefinition and type_name come from the caller, and union_flag, lib, type_c, n, validity,
     * is, header, footer and castL get fixed defaults. The rest are derived from the field, which
     * must have an element count.
     */
    protected OldDb(String datadefinition, String type_name, Field field){
        this.datadefiniton = datadefinition;
        this.type_name = type_name;
        this.union_flag = "0";
        this.lib = "0";
        this.type_c = "";
        this.name = field._name;
        if (field.elementCount.variable){
            this.pointerStr = "1";
        } else
        {
            this.pointerStr = "0";
        }        
        
        // A field without a scalar leaves typemax null, and write then emits the text "null" for
        // it.
        if (field.scalar != null) this.typemax = field.scalar.type;
        
        this.inlib = field._description;
        // Uses the count form in which a variable count reads "1"; dims {3, 4} give "3*4".
        this.nbc = field.elementCount.getNbcValue();
        this.n = "2";
        // The field's index attribute becomes the position.
        this.pos = String.valueOf(field.index);
        this.units = field.units;
        this.validity = "3";
        this.is = "0";
        this.header = "";
        this.footer = "";
        this.castL = "0";
    }
    
    /**
     * Writes one element per value in a fixed order, each value in a value attribute except inlib,
     * which goes in as text padded by two spaces on each side. The writer is neither flushed nor
     * closed here, so the caller owns it.
     */
    protected void write(FileWriter writer) throws IOException{
        writer.write("<oldDb>\n");
        writer.write("\t<datadefiniton value=\""+this.datadefiniton+"\"/>\n");
        writer.write("\t<type_name value=\""+this.type_name+"\"/> \n");
        writer.write("\t<union_flag value=\""+this.union_flag+"\"/> \n");
        writer.write("\t<lib value=\""+this.lib+"\"/>\n");
        writer.write("\t<type_c value=\""+this.type_c+"\"/> \n");
        // name and inlib are the only values passed through escape.
        writer.write("\t<name value=\""+escape(this.name)+"\"/>\n");
        writer.write("\t<pointerStr value=\""+this.pointerStr+"\"/> \n");
        writer.write("\t<typemax value=\""+this.typemax+"\"/>\n");
        writer.write("\t<inlib>  "+escape(this.inlib)+"  </inlib>\n");
        writer.write("\t<nbc value=\""+this.nbc+"\"/> \n");
        writer.write("\t<pos value=\""+this.pos+"\"/> \n");
        writer.write("\t<n value=\""+this.n+"\"/> \n");
        writer.write("\t<units value=\""+this.units+"\"/> \n");
        writer.write("\t<validity value=\""+this.validity+"\"/> \n");
        writer.write("\t<is value=\""+this.is+"\"/> \n");
        writer.write("\t<header value=\""+this.header+"\"/> \n");
        writer.write("\t<footer value=\""+this.footer+"\"/>\n");
        writer.write("\t<castL value=\""+this.castL+"\"/> \n");
        writer.write("</oldDb> \n");
    }
    
    private static String escape(String s){
        // String.valueOf turns null into "null" first. '&' is replaced before the other characters
        // so that the ampersands of newly inserted entities are not escaped again, e.g. "a<b"
        // becomes "a&lt;b".
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
