/*
 * Writes small field scripts into a temporary folder, parses them into custom fields, and runs
 * their rules in order. The tests check names, values passed from one field to another, nested
 * if/else, an empty first argument and loops. An unclosed script and one whose loop has a zero
 * step must raise a ParserException, and the timeouts turn a parser that hangs into a test
 * failure.
 */
package sama.io.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A custom data set script, its fields named by each other, as CustomDataSetRecord runs them. */
public class ParserObjectTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder ();

	@Test
	public void fieldsAreNamedAndSeeEachOthersValues () throws Exception {
		FileWriter w = new FileWriter (new File (dir.getRoot (), "MER_RR__0P_Level0.txt"));
		w.write ("# the header\n"
			+ "offset = Field(bitoffset = 0, size = 16, type = \"IntegerU2\");\n"
			+ "count = Field(bitoffset = offset, size = 8,\n"
			+ "  type = IntegerU1, description = \"number of samples\");\n");
		w.close ();
		Parser parser = new Parser (dir.getRoot ().getPath ());
		Vector fields = parser.parserFile ("MER_RR__0P_Level0.txt");
		CustomField offset = (CustomField) fields.elementAt (0);
		CustomField count = (CustomField) fields.elementAt (1);
		// Field names are filled in only when the rules run, so before that the name value is
		// null.
		assertNull (offset.getNameValue ());

		offset.runRules (fields);
		// Setting offset's value to 32 after its rules run lets count's bitoffset, written as
		// offset, resolve to 32.
		offset.setValue ("32");
		count.runRules (fields);
		assertEquals ("offset", offset.getNameValue ());
		assertEquals ("count", count.getNameValue ());
		assertEquals ("32", count.getBitOffSetValue ());

		// The parser's cache hands out clones: the value set above is not in the next parse.
		Vector again = parser.parserFile ("MER_RR__0P_Level0.txt");
		assertNull (again.elementAt (0).toString ());
		assertEquals ("32", offset.toString ());
	}

	/**
	 * Writes the script under one fixed name and parses it with a new parser, so each test gets
	 * its own parse.
	 */
	private Vector parse (String script) throws Exception {
		FileWriter w = new FileWriter (new File (dir.getRoot (), "MER_RR__0P_Level0.txt"));
		w.write (script);
		w.close ();
		return new Parser (dir.getRoot ().getPath ()).parserFile ("MER_RR__0P_Level0.txt");
	}

	@Test
	public void aNestedIfKeepsItsOwnElse () throws Exception {
		Vector fields = parse ("mode = Field(bitoffset = 0, size = 8, type = IntegerU1);\n"
			+ "data = Field(bitoffset = 8, size = if( mode == 2 ){if( mode == 3 ){24}else{16}}else{8}, type = IntegerU1);\n");
		CustomField mode = (CustomField) fields.elementAt (0);
		CustomField data = (CustomField) fields.elementAt (1);
		mode.runRules (fields);
		// With mode 2 the outer test holds and the inner one fails, which gives the inner else,
		// 16; with mode 1 the outer else gives 8.
		mode.setValue ("2");
		data.runRules (fields);
		assertEquals ("16", data.getSizeValue ());
		mode.setValue ("1");
		data.runRules (fields);
		assertEquals ("8", data.getSizeValue ());
	}

	@Test (timeout = 10000)
	public void anEmptyFirstArgumentIsSkipped () throws Exception {
		// The comma right after the open parenthesis leaves an empty first argument.
		Vector fields = parse ("count = Field(, size = 8, type = IntegerU1);\n");
		CustomField count = (CustomField) fields.elementAt (0);
		count.runRules (fields);
		assertEquals ("8", count.getSizeValue ());
	}

	@Test
	public void aScriptEndingInsideParenthesesIsAParserError () throws Exception {
		try {
			parse ("count = Field(bitoffset = 0,\n  size = 8\n");
			fail ("no ParserException");
		} catch (ParserException e) {
		}
	}

	@Test (timeout = 10000)
	public void aLoopWithAZeroStepIsAParserError () throws Exception {
		try {
			parse ("count = Field(size = for (i = 0 to 3 steps 0) {8});\n");
			fail ("no ParserException");
		} catch (ParserException e) {
		}
	}

	@Test
	public void aLoopRunsAgainOnEachRun () throws Exception {
		// Running the rules twice checks that the loop yields the same size on each run.
		Vector fields = parse ("count = Field(bitoffset = 0, size = for (i = 0 to 3 steps 1) {8;}, type = IntegerU1);\n");
		CustomField count = (CustomField) fields.elementAt (0);
		count.runRules (fields);
		assertEquals ("8", count.getSizeValue ());
		count.runRules (fields);
		assertEquals ("8", count.getSizeValue ());
	}
}
