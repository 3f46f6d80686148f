/*
 * Feeds a short HTML page through HtmlLinkFilter into a StringWriter and checks that the paragraph
 * after an HTML comment still reaches the output.
 */
package sama.util;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.junit.Test;

/** The HTML view's page saved through the link filter. */
public class HtmlLinkFilterTest {

	@Test
	public void textAfterACommentClosedAfterTwoSpacesIsKept () throws Exception {
		StringWriter out = new StringWriter ();
		HtmlLinkFilter filter = new HtmlLinkFilter (out);
		// The comment has two spaces before its closing marker, which is the case the test name
		// describes.
		filter.write ("<P>one</P>\n<!-- a note  -->\n<P>two</P>\n");
		filter.close ();
		assertTrue (out.toString (), out.toString ().indexOf ("two") != -1);
	}
}
