/*
 * Formats a section by handing each child to the mapper's NODE format object, passing the same
 * writer and additionalData through unchanged.
 */
package export1.fo.new_synerio.xhtml;

import export1.fo.DefaultFormatObject;
import export1.mapper.DefaultMapper;
import export1.types.TypeElement;

import java.io.FileWriter;

public class SectionFO extends DefaultFormatObject {
	public void format(DefaultMapper map, TypeElement element, FileWriter swriter, Object additionalData) {
		for (int i = 0; i < element.getNoChildren(); i++) {
			TypeElement ele = element.getChildAt(i);
			map.map(ele, "NODE").format(map, ele, swriter,additionalData);
		}
	}
}
