/*
 * Reads tab-separated lines field by field as the first field, middle fields, and a last field
 * that runs to the end of the line, skipping blank lines and throwing EOFException at the end of
 * the stream. The second test marks a buffered stream at the start of a line, resets to the mark,
 * and then skips a whole line.
 */
package sama.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;

import org.junit.Test;

/** The format database is read as tab separated lines (MetaIndex.read, DataSetRecordFormat.readSubfields). */
public class TabbedTextFileTest {

	private static InputStream in (String text) {
		// The stream is buffered because the second test needs mark and reset.
		return new BufferedInputStream (new ByteArrayInputStream (text.getBytes ()));
	}

	@Test
	public void indexLinesAreReadFieldByFieldUntilEndOfStream () throws Exception {
		InputStream in = in ("MPH\tpds/mph.txt\tMain \"product\"\theader\r\n\r\nSPH\tpds/sph.txt\tSpecific\n");
		assertEquals ("MPH", TabbedTextFile.readFirstField (in));
		assertEquals ("pds/mph.txt", TabbedTextFile.readNextField (in));
		// The last field takes the rest of the line, including tabs and quotes, and drops the
		// CRLF.
		assertEquals ("Main \"product\"\theader", TabbedTextFile.readLastField (in));
		// The blank line between the two records is skipped.
		assertEquals ("SPH", TabbedTextFile.readFirstField (in));
		assertEquals ("pds/sph.txt", TabbedTextFile.readNextField (in));
		assertEquals ("Specific", TabbedTextFile.readLastField (in));
		try {
			TabbedTextFile.readFirstField (in);
			fail ("no EOFException");
		} catch (EOFException e) {
		}
	}

	@Test
	public void markAndResetReturnToTheStartOfANonFieldLine () throws Exception {
		BufferedInputStream in = (BufferedInputStream) in ("0\t4\t1\tcount\tIntegerU4\t-\tthe count\n2\t0\tnext\n");
		TabbedTextFile.readFirstField (in);
		TabbedTextFile.readNextField (in);
		TabbedTextFile.readNextField (in);
		TabbedTextFile.readNextField (in);
		TabbedTextFile.readNextField (in);
		TabbedTextFile.readNextField (in);
		assertEquals ("the count", TabbedTextFile.readLastField (in));
		// A read limit of 25 bytes covers the whole 9-byte second line.
		in.mark (25);
		assertEquals ("2", TabbedTextFile.readFirstField (in));
		assertEquals ("0", TabbedTextFile.readNextField (in));
		in.reset ();
		assertEquals ("2", TabbedTextFile.readFirstField (in));
		TabbedTextFile.skipLine (in);
		try {
			TabbedTextFile.readFirstField (in);
			fail ("no EOFException");
		} catch (EOFException e) {
		}
	}
}
