/*
 * Checks that values written through the delimited writer are joined by the delimiter, and that
 * each flush, or the final close, ends the row with the platform line separator.
 */
package sama.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import org.junit.Test;

/** TXT export of image pixel values and of graph points. */
public class DelimitedTextWriterTest {

	private static final String NL = System.getProperty ("line.separator");

	@Test
	public void graphPointsAreWrittenOneRowPerFlush () throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
		FlushableDataOutput out = new DataOutputWriter (new DelimitedTextWriter (bytes));
		out.writeDouble (3);
		out.writeDouble (1.5);
		out.flush ();
		out.writeDouble (4);
		out.writeDouble (-2.25);
		out.flush ();
		// A second flush with nothing written in between adds no empty row.
		out.flush ();
		assertEquals ("3.0\t1.5" + NL + "4.0\t-2.25" + NL, bytes.toString ());
	}

	@Test
	public void commaDelimitedRowsAndCloseEndsTheLastRow () throws Exception {
		StringWriter text = new StringWriter ();
		// The second argument replaces the tab delimiter that the first test's output shows.
		DelimitedTextWriter out = new DelimitedTextWriter (text, ",");
		out.write ("#value");
		out.write ("x");
		out.flush ();
		out.write ("12");
		out.write ("7");
		out.close ();
		assertEquals ("#value,x" + NL + "12,7" + NL, text.toString ());
	}
}
