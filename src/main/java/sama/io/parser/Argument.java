/*
 * Parses one argument written as "name = value", keeping the name and passing the value text to
 * the inherited parseCommands; execute then yields the first non-null result of the child
 * statements.
 */
package sama.io.parser;

import java.util.StringTokenizer;
import java.util.Vector;

public class Argument extends NestedStatement
{
  private static final boolean DEBUG = false;
  private String name;

  public Argument(Statement parent)
  {
    super(parent);
  }

  public String getName()
  {
    return name;
  }

  /** Reads an argument of the form "name = value". */
  public void read(String input) throws ParserException
  {
    StringTokenizer tokenizer = new StringTokenizer(input);
    String token = tokenizer.nextToken();
    // An '=' joined to the name, as in "width=10", is rejected rather than split.
    if (token.indexOf("=") != -1)
      throw new ParserException(
        "There must be a space between the variable name and the '=' on line:-" + input.trim());
    name = token;
    if (!tokenizer.hasMoreTokens())
      throw new ParserException("Expecting '=' on line:-" + input.trim());
    token = tokenizer.nextToken();
    if (token.charAt(0) == '=' && token.length() != 1)
      throw new ParserException(
        "There must be a space between the '=' and the value on line:-" + input.trim());
    if (!token.equals("="))
      throw new ParserException("Expecting '=' on line:-" + input.trim());
    // Example: for "width = 10" pos points at " = ", so pos+3 skips it and "10" becomes the value
    // text.
    int pos = input.indexOf(" = ");
    if (pos == -1)
      throw new ParserException("Expecting ' = ' in argument:-" + input.trim());
    parseCommands(input.substring(pos+3));
  }

  public String execute(Vector variables) throws ParserException
  {
    Statement[] temp = getStatements();
    String result = null;
    // Stops at the first child whose result is non-null; returns null if there are no children or
    // all of them give null.
    for (int i = 0; result==null && i < temp.length; i++)
    {
      result = temp[i].execute(variables);
    }
    return result;
  }

}
