/*
 * Writes one HTML table row for a data set: a link whose target is the additionalData prefix with
 * the element's struct name appended, followed by the description.
 */
package export1.fo.new_synerio.xhtml;

import export1.fo.DefaultFormatObject;
import export1.mapper.DefaultMapper;
import export1.types.TypeElement;

import java.io.FileWriter;

/**
 * Format object that writes the HTML table row linking to an Synerio data set page.
 */
public class RecordNodeFO extends DefaultFormatObject {

	public void format(DefaultMapper map, TypeElement element, FileWriter swriter) {
		throw new UnsupportedOperationException("More info needed");
	}
	
	public void format(DefaultMapper map, TypeElement element, FileWriter swriter,Object additionalData) {
		try {
			// additionalData must be a String; the struct name is joined with no separator, so
			// "recs/" plus "A1" gives "recs/A1".
			String recordfileName = (String)additionalData;
			recordfileName = recordfileName 
			+ element.getStructName();
			swriter.write("<tr> \n");
			swriter.write("<td rowspan=\"1\"><a href=\"" 
					+ InstrumentFO.convertToHTML(recordfileName) 
					+ "\" rel=\"eph_ref\">"
					+ InstrumentFO.convertToHTML(element.getName()) + "</a></td><td rowspan=\"1\">\n");
			swriter.write(element.getDescription() + "\n");
			swriter.write("</td>\n");
			swriter.write("</tr>\n");

		} catch (Exception e) {
			// Any failure, including a ClassCastException from additionalData, is rethrown
			// unchecked.
			throw new RuntimeException("Could not write record row", e);
		}
	}


}
