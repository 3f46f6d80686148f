/*
 * Writes the HTML data format page for one data set into the writer it is given: a header with
 * title and column headings, then one row per field, then a footer with the record length. The
 * three-argument format drives this, and the four-argument one is refused. Each field row is
 * handed to the mapper's NODE format object along with an even/odd flag and its row index. Field
 * counts are summed as rows are written and reported as the record length. The writer is never
 * closed here, so the caller owns it.
 */
package export1.fo.new_synerio.xhtml;

import export1.fo.DefaultFormatObject;
import export1.mapper.DefaultMapper;
import export1.types.TypeElement;
import export1.types.synerio.Field;
import export1.types.synerio.Section;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Format object that writes the HTML data format page of an Synerio data set.
 */
public class RecordFO extends DefaultFormatObject {
	
	
	/**
	 * Not supported.
	 */
	public void format(DefaultMapper map, TypeElement element, FileWriter swriter,Object additionalData) {
		throw new UnsupportedOperationException("NOT USED");
	}
	
	/**
	 * This function formats the Record (data sets) elements by
	 * iterating over its children and then mapping each child to corresponding class
	 * that implements formatObject
	 */
	public void format(DefaultMapper map, TypeElement element, FileWriter swriter) {
		try {
			writeHeader(swriter, element.getDescription());
			// Running sum of field counts, held as a float to match processField's return, then
			// truncated to int for the footer; for example, counts 12 and 4 give 16.
			float totCount = 0;
			int row = 0;
			for (int i = 0; i < element.getNoChildren(); i++) {
				TypeElement ele = element.getChildAt(i);
				// Section children are flattened into the same table. Row index and even/odd
				// shading follow one running count across section fields and top-level fields.
				if (ele instanceof Section) {
					for (int p = 0; p < ele.getNoChildren(); p++) {
						// Every child of a Section is cast to Field, so any other child type fails
						// the cast.
						totCount += processField(map, swriter, (Field)ele.getChildAt(p), row % 2 == 0, row);
						row++;
					}
				}
				else {
					totCount += processField(map, swriter, (Field)ele, row % 2 == 0, row);
					row++;
				}
			}
			// A negative total, which needs at least one negative count, is printed as N/A.
			writeFooter(swriter, (int)totCount, element.getDescription());
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private final float processField(DefaultMapper map, FileWriter writer, Field element, boolean even, int index) {
		// The extra data is a Boolean even flag and the index as a String; for example, the third
		// row (row 2) gets {true, "2"}.
		map.map(element, "NODE").format(map, element, writer, new Object[] { new Boolean(even),String.valueOf(index)});
		return element.getCount();
	}
	
	/**
	 * Writes the page head, a centered title block with the escaped description, and the start of
	 * the six-column table, ending with a Data Record band row; writeFooter closes that table.
	 */
	private final void writeHeader(FileWriter writer, String description) throws IOException {
		writer
				.write(
						"<html version=\"4.0\"> \n" +
								"<head> <title>\n" +
								InstrumentFO.convertToHTML(description) + "\n" +
								"</title> </head>\n" +
								"<body bgcolor=\"#ffffff\">\n" +
								"<table  border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"2\">\n" +
								"<tr>\n" +
								"<td align=\"center\" rowspan=\"1\">\n" +
								"<h2>\n" +
								InstrumentFO.convertToHTML(description) + "\n" +
								"</h2><p/>\n" +
								"</td>\n" +
								"</tr>\n" +
								"</table>\n" +
								"<table  border=\"1\" width=\"100%\" cellspacing=\"0\" cellpadding=\"2\">\n" +
								"<tr BGCOLOR=\"#666666\" align=\"center\">\n" +
								"<th bgcolor=\"#666666\" width=\"5%\" rowspan=\"1\">\n" +
								"<font color=\"#ffffff\"><b>#</b></font>\n" +
								"</th>\n" +
								"<th bgcolor=\"#666666\" width=\"45%\" rowspan=\"1\">\n" +
								"<font color=\"#ffffff\"><b>Description</b></font>\n" +
								"</th>\n" +
								"<th bgcolor=\"#666666\" width=\"10%\" rowspan=\"1\">\n" +
								"<font color=\"#ffffff\"><b>Units</b></font>\n" +
								"</th>\n" +
								"<th bgcolor=\"#666666\" width=\"10%\" rowspan=\"1\">\n" +
								"<font color=\"#ffffff\"><b>Count</b></font>\n" +
								"</th>\n" +
								"<th bgcolor=\"#666666\" width=\"10%\" rowspan=\"1\">\n" +
								"<font color=\"#ffffff\"><b>Type</b></font>\n" +
								"</th>\n" +
								"<th bgcolor=\"#666666\" width=\"20%\" rowspan=\"1\">\n" +
								"<font color=\"#ffffff\"><b>Size</b></font>\n" +
								"</th>\n" +
								"</tr>\n" +
								"<tr>\n" +
								"<td bgcolor=\"#999999\" colspan=\"6\">\n" +
								"<font color=\"#ffffff\"><b><i><a NAME=\"S1\">Data Record</a></i></b></font>\n" +
								"</td>\n" +
								"</tr>\n"
				);
	}
	
	/**
	 * Closes the field table, then writes the record length and the escaped description; the
	 * writer stays open.
	 */
	private final void writeFooter(FileWriter writer, int length, String description) throws IOException {
		String len = null;
		if (length < 0) {
			len = "N/A";
		}
		else {
			len = String.valueOf(length);
		}
		writer
				.write(
						"</table>\n" +
								"<table  border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"2\">\n" +
								"<tr><td align=\"right\"><b>Record Length</b> : \n" +
								len + "\n" +
								"</td>\n" +
								"</tr>\n" +
								"</table>\n" +
								"\n" +
								"<h4>DS_NAME :\n" +
								InstrumentFO.convertToHTML(description) + "\n" +
								"</h4>\n" +
								"<br/>\n" +
								"<br/>\n" +
								InstrumentFO.versionString + "</body> \n" +
								"</html> \n");
	}
	
}
