package export1.fo.new_synerio.xhtml;

import export1.fo.DefaultFormatObject;
import export1.mapper.DefaultMapper;
import export1.types.TypeElement;
import export1.types.synerio.Record;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Format object that writes the HTML page of an Synerio product, listing its
 * data sets, and writes one data format page per data set.
 */
public class ProductFO extends DefaultFormatObject {

	/**
	 * Not supported; this format object needs the output locations as additional data.
	 */
	public void format(DefaultMapper map, TypeElement element, FileWriter swriter) {
		throw new UnsupportedOperationException(" Need more info ");
	}

	/**
	 * This function formats the product elements by iterating over its children
	 * and then mapping each child to corresponding class that implements
	 * formatObject
	 */
	public void format(DefaultMapper map, TypeElement element, FileWriter swriter, Object additionalData) {
		// additionalData holds the product page file, the record directory and the relative record directory
		Object[] info = (Object[]) additionalData;
		// additionalData must be an Object[] holding the product page File, the record directory
		// and the relative record directory. Any other shape throws here, before the try, so the
		// exception reaches the caller.
		File file = (File) info[0];
		String recDir = (String) info[1];
		String relRecDir = (String) info[2];
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			writeHeader(writer, element.getName(), element.getDescription(), element.getNoChildren());
			String prevRecName = null;
			for (int i = 0; i < element.getNoChildren(); i++) {
				Record rec = (Record) element.getChildAt(i);
				// The data set's "data" directory under recDir has to exist before the page writer
				// below opens a file inside it.
				InstrumentFO.createDir(new String[] { rec.getStructName(), "data" }, recDir);
				String recLinkFileName = "../../../../"
						+ relRecDir + File.separator + rec.getStructName() + File.separator
						+ "data" + File.separator + "data-formats.html";
				String recFileName = recDir + File.separator + rec.getStructName() + File.separator
						+ "data" + File.separator + "data-formats.html";

				FileWriter pwriter = new FileWriter(new File(recFileName));
				String base = relRecDir + rec.getStructName();
				// The row goes to the product page with relRecDir as its link prefix, and the data
				// format page goes to its own writer. RecordNodeFO appends the struct name to
				// relRecDir directly, so relRecDir must end with a separator.
				try {
					map.map(rec, "NODE").format(map, rec, writer, relRecDir);
					map.map(rec, "STRUCT").format(map, rec, pwriter);
				} finally {
					pwriter.close();
				}
				prevRecName = rec.getName();
			}
			writeFooter(writer);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private final void writeHeader(FileWriter writer, String name, String description, int dataSetNumber) throws IOException {
		// A product with no description is labelled "GADS".
		if (description == null) {
			description = "GADS";
		}
		writer
		.write("<html version=\"4.0\">\n" + "<head>\n" + " <title>\n" + name.trim() + "\n" + "</title>\n" + "</head>\n"
				+ "<body bgcolor=\"#FFFFFF\">\n" + "<table  border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"2\">\n"
				+ "<tr><td rowspan=\"1\">\n" + "<h3>\n" + name + "\n" + "</h3>\n" + "<p>\n"
				+ InstrumentFO.convertToHTML(description) + "\n" + "</p>\n" + "</td>\n" + "</tr>\n" + "</table>\n"
				+ "<h4>File Structure</h4>\n"
				+ "<table  border=\"0\" cellspacing=\"0\" cellpadding=\"2\">\n"
				+ "<tr><td><b>Data Sets</b></td>\n" + "<td>\n" + dataSetNumber + "\n" + "</td>\n"
				+ "</tr>\n" + "</table>\n"
				+ "<table  border=\"1\" width=\"100%\" cellspacing=\"0\" cellpadding=\"2\">");
	}

	/**
	 * This also closes the product page writer, so it must be the last write to it.
	 */
	private final void writeFooter(FileWriter writer) throws IOException {
		writer.write("</table><br/>\n" + "<br/>\n" + InstrumentFO.versionString + "</body>\n" + "</html>\n");
		writer.close();
	}

}
