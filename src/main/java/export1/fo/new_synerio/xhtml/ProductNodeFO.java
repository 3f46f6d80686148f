package export1.fo.new_synerio.xhtml;

import export1.fo.DefaultFormatObject;
import export1.mapper.DefaultMapper;
import export1.types.TypeElement;

import java.io.FileWriter;

/**
 * Format object that writes the HTML table row linking to an Synerio product page.
 */
public class ProductNodeFO extends DefaultFormatObject {


	/**
	 * Not supported; this format object needs the product file name as additional data.
	 */
	public void format(DefaultMapper map, TypeElement element, FileWriter swriter) {
		throw new UnsupportedOperationException("need additional data ");
	}
	/**
	 * Writes a table row with a link to the product file and the product description.
	 */
	public void format(DefaultMapper map, TypeElement element, FileWriter swriter,Object additionalData) {
		try {
			// additionalData must be a String naming the link target. A non-String, or a write
			// failure, is reported to the caller as an unchecked exception. The name, link and
			// description are HTML-escaped.
			String productFileName = (String)additionalData;
			swriter.write("<tr> \n");
			swriter.write("<td rowspan=\"1\"><a href=\"" + InstrumentFO.convertToHTML(productFileName) + "\" >"
					+ InstrumentFO.convertToHTML(element.getName()) + "</a></td><td rowspan=\"1\">\n");
			swriter.write(InstrumentFO.convertToHTML(element.getDescription()) + "\n");
			swriter.write("</td>\n");
			swriter.write("</tr>\n");

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


}
