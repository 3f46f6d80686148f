/*
 * Holds a plain value text and, when evaluated inside an argument not called "name", replaces it
 * with the matching ParserObject from the variables list.
 */
package sama.io.parser;

import java.util.Vector;

public class BasicStatement extends Statement
{
  private static final boolean DEBUG = false;
  private String variable;

  public BasicStatement(Statement parent)
  {
    super(parent);
  }

  public String getVariable()
  {
    return variable;
  }

  
  public void read(String input) throws ParserException
  {
    // Keeps the trimmed text before the first ';', so "width;" becomes "width".
    int pos = input.indexOf(";");
    if (pos != -1)
      variable = input.substring(0, pos).trim();
    else
      variable = input.trim();
  }

  public String execute(Vector variables) throws ParserException
  {
    // look up variable...
    if (variable != null && getParent() instanceof Argument && !((Argument)getParent()).getName().equals("name"))
    {
      // Elements are cast to ParserObject; the first whose name value equals the text wins,
      // otherwise the text itself is returned.
      for (int i = 0; i < variables.size(); i++)
      {
        ParserObject obj = (ParserObject) variables.elementAt(i);
        if (obj == null || obj.getNameValue() == null)
          continue;
        if (obj.getNameValue().equals(variable))
        {
          return obj.toString();
        }
      }
    }
    return variable;
  }

}
