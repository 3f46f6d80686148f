/*
 * Picks the format object that renders a parsed type element. The choice depends on the element's
 * class and on an id that selects the structure view ("STRUCT") or the node view ("NODE"). Any
 * pairing without a dedicated format object, including every Section, is logged to standard output
 * and gets a plain DefaultFormatObject, so callers always receive a non-null result.
 */
package export1.mapper.new_synerio.xhtml;

import export1.fo.DefaultFormatObject;
import export1.fo.new_synerio.xhtml.FieldNodeFO;
import export1.fo.new_synerio.xhtml.InstrumentFO;
import export1.fo.new_synerio.xhtml.ProductFO;
import export1.fo.new_synerio.xhtml.ProductNodeFO;
import export1.fo.new_synerio.xhtml.RecordFO;
import export1.fo.new_synerio.xhtml.RecordNodeFO;
import export1.mapper.DefaultMapper;
import export1.types.TypeElement;
import export1.types.synerio.Field;
import export1.types.synerio.Instrument;
import export1.types.synerio.Product;
import export1.types.synerio.Record;
import export1.types.synerio.Section;

import java.util.Vector;

public class XhtmlMapper extends DefaultMapper{
    Vector structsVec = new Vector();
    public XhtmlMapper(){
    }
    
    public DefaultFormatObject map(TypeElement element, String id){        
        // Field is matched before id is read, so any id, even null, gives a FieldNodeFO; for
        // Record, Product and Instrument, id must be non-null.
        if (element instanceof Field) return new FieldNodeFO();
        
        else if (element instanceof Record){
            if (id.equals("STRUCT")) return new RecordFO();
            else if (id.equals("NODE")) return new RecordNodeFO();
        }
        
        else if (element instanceof Product){
            if (id.equals("STRUCT")) return new ProductFO();
            else if (id.equals("NODE")) return new ProductNodeFO();
        }
        
        else if (element instanceof Instrument){
            // Instrument has only a structure view; "NODE" or any other id falls through to the
            // default below.
            if(id.equals("STRUCT")) return new InstrumentFO();
        }
        
        else  if (element instanceof Section)
        {
            System.out.println(" Fell out of loop "+element+" "+id);
            return new DefaultFormatObject();
        }
        // Reached by element types that no branch handles, and by a Record or Product with an id
        // other than "STRUCT" or "NODE".
        System.out.println(" Fell out of loop "+element+" "+id);
        return new DefaultFormatObject();
    }
}
