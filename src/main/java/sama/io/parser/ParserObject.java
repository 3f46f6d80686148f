package sama.io.parser;

import java.util.Vector;

/**
 * Base of the objects a script creates through {@link Functions}, such as
 * <code>x = Field(...)</code>. It keeps the "name" argument, which
 * {@link Assignment} always supplies, and a value that scripts see when they name the
 * object.
 */
public abstract class ParserObject implements Cloneable
{
  private Argument nameArg;
  private String nameValue = null;
  private String value = null;

  public ParserObject(Argument[] args) throws ParserException
  {
    for (int i = 0; i < args.length; i++)
    {
      if (args[i].getName().equals("name"))
        nameArg = args[i];
    }
  }

  /**
   * Evaluates the name argument against the given variables. Subclasses evaluate their
   * own arguments after calling this.
   */
  public void runRules(Vector variables) throws ParserException
  {
    if (nameArg != null)
      nameValue = nameArg.execute(variables);
  }

  /**
   * The evaluated name, or null before {@link #runRules} has run.
   */
  public String getNameValue()
  {
    return nameValue;
  }

  public String getNameWithoutQuotes()
  {
    return removeQuotes(getNameValue());
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  /**
   * The stored value, which is what a script gets when it names this object.
   */
  public String toString()
  {
    return value;
  }

  /**
   * A shallow copy: the arguments are shared, the evaluated values are the copy's own.
   */
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError(e.getMessage());
    }
  }

  /**
   * Strips one pair of surrounding double quotes; null stays null.
   */
  protected String removeQuotes(String s)
  {
    if (s != null && s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
      return s.substring(1, s.length() - 1);
    return s;
  }

  /**
   * Converts an argument value to an int, or gives defaultValue when the argument was
   * absent (null). Calculated values come as "4.0" and are truncated.
   * @throws ParserException if the value is not a number
   */
  protected int stringToInteger(String s, int defaultValue) throws ParserException
  {
    if (s == null)
      return defaultValue;
    try
    {
      return (int)Double.parseDouble(s);
    }
    catch (NumberFormatException e)
    {
      throw new ParserException("'" + s + "' is not an integer for " + getNameValue());
    }
  }

  /**
   * Converts an argument value to a double, or gives defaultValue when the argument was
   * absent (null).
   * @throws ParserException if the value is not a number
   */
  protected double stringToDouble(String s, double defaultValue) throws ParserException
  {
    if (s == null)
      return defaultValue;
    try
    {
      return Double.parseDouble(s);
    }
    catch (NumberFormatException e)
    {
      throw new ParserException("'" + s + "' is not a number for " + getNameValue());
    }
  }
}
