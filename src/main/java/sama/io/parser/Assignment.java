/*
 * Parses a line "variable = method(arguments);" into a variable name, a method name and Argument
 * objects, adding a default "name" argument when none is given. getVariable later builds the value
 * lazily by calling the public method of that name on Functions through reflection, passing the
 * whole Argument array as its single parameter, and caches the result.
 */
package sama.io.parser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.Vector;

public class Assignment extends Statement
{
  private static final boolean DEBUG = false;
  private String variableName, methodName;
  private Argument[] arguments;
  private Functions functions = new Functions();
  /**
   * Cached result of the reflective call; null until getVariable first gets a non-null return.
   */
  private Object variable;

  public Assignment(Statement parent)
  {
    super(parent);
  }

  public String getVariableName()
  {
    return variableName;
  }

  public String getMethodName()
  {
    return methodName;
  }

  public Argument[] getArguments()
  {
    return arguments;
  }

  public Object getVariable() throws ParserException
  {
    // A method that returns null leaves this null, so it is invoked again on the next call.
    if (variable == null)
      createVariable();
    return variable;
  }

  /** Reads an assignment of the form "variable = method(arguments);". */
  public void read(String input) throws ParserException
  {
    StringTokenizer tokenizer = new StringTokenizer(input);
    variableName = tokenizer.nextToken();
    if (!tokenizer.hasMoreTokens())
      throw new ParserException(
        "There must be a space between the variable name and the '=' on line:-" + input.trim());
    String token = tokenizer.nextToken();
    if (token.charAt(0) == '=' && token.length() !=1)
      throw new ParserException(
        "There must be a space between the '=' and the class name on line:-" + input.trim());
    if (!token.equals("="))
      throw new ParserException("expecting '=' on line:-" + input.trim());
    // The tokens read from here on only check where the '(' is placed; the arguments themselves
    // are re-read from the whole line by readArguments.
    token = tokenizer.nextToken();
    int pos = token.indexOf('(');
    if (pos == -1)
    {
      methodName = token;
      token = tokenizer.nextToken();
      if (token.charAt(0) != '(')
        throw new ParserException("expecting '(' on line:-" + input.trim());
      token = token.substring(1);
      if (token.length() == 0)
      {
        token = tokenizer.nextToken();
      }
    }
    else
    {
      methodName = token.substring(0, pos);
      token = token.substring(pos + 1);
      if (token.length() == 0)
      {
        token = tokenizer.nextToken();
      }
    }
    
    // Runs after the method name is set, and checkForNameArgument runs after all arguments exist
    // so it can see a name the line already gives.
    readArguments(input);
    checkForNameArgument();
  }

  private void readArguments(String line) throws ParserException
  {
    // Splits the text after the first '(' at each comma, the last piece ending at ");". Example:
    // "img = open(file = a, mode = r);" gives "file = a" and "mode = r".
    int startPosition = line.indexOf("(") + 1;
    boolean endArgument = false;
    boolean noArgs = true;
    while (!endArgument)
    {
      int endPosition = line.indexOf(",", startPosition);
      if (endPosition == -1)
      {
        endPosition = line.indexOf(");", startPosition);
        if (endPosition == -1)
          throw new ParserException("expecting ');' to end line :-" + line.trim());
        endArgument = true;
      }
      String argumentText = line.substring(startPosition, endPosition).trim();
      if (argumentText.length() == 0)
      {
        // An empty first piece, as in "f();", means no arguments; an empty piece after an argument
        // is an error.
        if (noArgs)
        {
          startPosition = endPosition + 1;
          continue;
        }
        else
          throw new ParserException("expecting an extra argument for variable :-" + variableName);
      }
      Argument arg = new Argument(this);
      arg.read(argumentText);
      addArgument(arg);
      startPosition = endPosition + 1;
      noArgs = false;
    }
  }

  private void createVariable() throws ParserException
  {
    Method method = getMethod(methodName);
    if (method == null)
      throw new ParserException("No method " + methodName);
    try
    {
      // A null receiver means the method must be static; the argument array is wrapped so it
      // arrives as one Argument[] parameter.
      variable = method.invoke(null, new Object[]
      {
        arguments
      });
    }
    catch (IllegalAccessException iE)
    {
    }
    catch (IllegalArgumentException iE)
    {
      throw new ParserException(iE.getMessage());
    }
    catch (InvocationTargetException iE)
    {
      // Errors thrown inside the called method are reported with their own message.
      Throwable e = iE.getTargetException();
      throw new ParserException(e.getMessage());
    }
  }

  private Method getMethod(String name)
  {
    Method meths[] = functions.getClass().getMethods();
    Method method = null;
    // Takes the first public method with a matching name; parameter types are not compared, so
    // overloads are not told apart.
    for (int i = 0; i < meths.length && method == null; i++)
    {
      if (meths[i].getName().equals(name))
        method = meths[i];
    }
    return method;
  }

  protected void addArgument(Argument arg)
  {
    // Grows the array by one on each call, copying the existing entries, so argument order is
    // kept.
    int i = 0;
    if (arguments == null)
      arguments = new Argument[1];
    else
      i = arguments.length;
    Argument temp[] = new Argument[i+1];
    System.arraycopy(arguments, 0, temp, 0, arguments.length);
    arguments = temp;
    arguments[i] = arg;
  }

  public String execute(Vector variables) throws ParserException
  {
    return null;
  }
  
  private void checkForNameArgument() throws ParserException
  {
  	boolean found = false;
  	if (arguments != null)
  	{
  	  for (int i=0; i <arguments.length; i++)
  	  {
  	  	if (arguments[i].getName().equals("name"))
  	  		found = true;
  	  }
  	}
  	if (found)
  		return;
  	// default the name argument to the variable name
  	Argument arg = new Argument(this);
  	// Example: for "img = open(file = a);" this adds the argument "name = img".
  	String input = "name = " + variableName;
  	arg.read(input);
  	addArgument(arg);
  }
}
