/*
 * Holds one shared Parser in a static field for the application; initialise must run before
 * getParser, which otherwise returns null. main parses two script files and re-parses the first
 * one after changing the fields it returned.
 */
package sama.io.parser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/**
 *
 * Facilitates the use of custom dataset specific parsers in the application. Set up to allow for input from different directories.
 *
 */
public class CustomDataSetParser
{
  private static Parser parser;
  public static void initialise(String baseDirectory, String subDirectory, String defaultFileName)
  {
    // Example: initialise("src", "scripts", "h.txt") reads from "src/scripts" and sets the default
    // location to "/resources/scripts".
    parser = new Parser(baseDirectory + "/" + subDirectory);
    parser.setDefaultFileName(defaultFileName);
    parser.setDefaultLocation("/resources/" + subDirectory);
  }
  public static Parser getParser()
  {
    return parser;
  }
  public static void main(String[] args)
  {
    try
    {
      initialise("C:\\enviview\\src", "level0scripts", "Level0DefaultHeader.txt");
      Parser p = getParser();
      Vector v1 = p.parserFile("merisscript.txt");
      for (int i = 0; i < v1.size(); i++)
      {
        Object obj = v1.elementAt(i);
        // Every element of the parsed result is assumed to be a CustomField; any other type throws
        // ClassCastException.
        CustomField field = (CustomField) obj;
        System.out.println("reading value for customfield = '" + field.toString() + "'");
        field.setValue("" + i);
        System.out.println("set value for customfield = '" + field.toString() + "'");
        // Removing then inserting at the same index keeps the vector size unchanged, so the loop
        // index stays aligned.
        v1.removeElementAt(i);
        v1.insertElementAt(field,i);
      }
      p.parserFile("level0script.txt");
			System.out.println("getting clone");
			// Parsing the same file again shows whether the values set above carry over into the
			// new result.
			Vector v3 = p.parserFile("merisscript.txt");
      // test cloning
      for (int i = 0; i < v3.size(); i++)
      {
        Object obj = v3.elementAt(i);
        CustomField field = (CustomField) obj;
        System.out.println("reading value for customfield = '" + field.toString() + "'");
      }
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (ParserException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
}
