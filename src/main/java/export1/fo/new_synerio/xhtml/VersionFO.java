/*
 * Walks a version element's children, casts each one to Product, and has the mapper's STRUCT
 * format object render it with a null writer.
 */
package export1.fo.new_synerio.xhtml;

import export1.fo.DefaultFormatObject;
import export1.mapper.DefaultMapper;
import export1.types.TypeElement;
import export1.types.synerio.Product;

import java.io.FileWriter;

public class VersionFO extends DefaultFormatObject {
	
	public void format(DefaultMapper map, TypeElement element, FileWriter swriter) {
		for (int i = 0; i < element.getNoChildren(); i++) {
			Product prod = (Product) element.getChildAt(i);
			map.map(prod, "STRUCT").format(map, prod, null);
		}
	}
	
}
