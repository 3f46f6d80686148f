/*
 * Parses a one-line plot script into a graph variable and runs its rules, then checks how quoted
 * text, the product, record numbers and a non-numeric value come out.
 */
package sama.io.parser.graphplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sama.io.parser.ParserException;
import sama.io.parser.Parser;

/** A graph variable of a plot script, as GraphPlotterParser reads it. */
public class GraphVariableParserObjectTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder ();

	/**
	 * Returns only the first parsed object, whose rules have already been run against the whole
	 * list.
	 */
	private GraphVariableParserObject read (String script) throws Exception {
		java.io.FileWriter w = new java.io.FileWriter (new java.io.File (dir.getRoot (), "graph.txt"));
		w.write (script);
		w.close ();
		Vector objects = new Parser (dir.getRoot ().getPath ()).parserFile ("graph.txt");
		GraphVariableParserObject v = (GraphVariableParserObject) objects.elementAt (0);
		v.runRules (objects);
		return v;
	}

	@Test
	public void quotesAreStrippedAndNumbersDefaultOrAreTruncated () throws Exception {
		GraphVariableParserObject v = read (
			"v = GraphVariable(name = \"latitude\", product = \"MER_RR__2P\", recordstart = 2 + 3);\n");
		// The name value keeps its quotes, while getNameWithoutQuotes and getProduct strip them;
		// the record start 2 + 3 evaluates to 5, and the unset record length defaults to 1.
		assertEquals ("\"latitude\"", v.getNameValue ());
		assertEquals ("latitude", v.getNameWithoutQuotes ());
		assertEquals ("MER_RR__2P", v.getProduct ());
		assertEquals (5, v.getRecordStart ());
		assertEquals (1, v.getRecordLength ());
	}

	@Test
	public void aValueThatIsNoNumberIsAParserError () throws Exception {
		GraphVariableParserObject v = read ("v = GraphVariable(fieldstart = first);\n");
		try {
			v.getFieldStart ();
			fail ("no ParserException");
		} catch (ParserException e) {
		}
	}
}
