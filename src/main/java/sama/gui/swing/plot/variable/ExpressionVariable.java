package sama.gui.swing.plot.variable;

import java.util.StringTokenizer;
import java.util.Vector;

import sama.gui.swing.plot.Variable;

/**
 * Derived variable whose values are all computed once, at construction, from a
 * whitespace-separated arithmetic expression over other variables. It supports + - * / and round
 * brackets. * and / bind tighter than + and -, and operators of equal rank apply left to right.
 */
public final class ExpressionVariable extends Variable
{
  private String [] terms;

  private int position;

  /**
   * Every variable is read with the array count and data length of the first one, so each must be
   * at least that large. Values from getDataAt must be Numbers.
   */
  public ExpressionVariable(String name, String expression, Variable [] variables) throws Exception
  {
    super(name);
    Vector vars = new Vector(variables.length);
    NameValue [] nameValues = new NameValue[variables.length];
    // create a data array
    data = new Object[variables[0].getNumberOfArrays()][variables[0].getDataLength()];
    //
    // break the expression into terms
    read(expression);
    //
    // evaluate each term for the data from the variables
    for (int w=0;w<variables[0].getNumberOfArrays();w++)
    {
      for (int i=0;i<variables[0].getDataLength();i++)
      {
        // construct a Vector with the data
        vars.removeAllElements();
        // for each variable
        for (int nVars=0;nVars<variables.length;nVars++)
        {
          // Each input variable gets one holder on the first cell, and that holder is refilled for
          // every later cell.
          if (nameValues[nVars] == null)
            nameValues[nVars] = new NameValue(variables[nVars].getName(), variables[nVars].getDataAt(w,i));
          else
            nameValues[nVars].set(variables[nVars].getName(), variables[nVars].getDataAt(w,i));
          // vars keeps the order of variables, and a lookup takes the first holder whose name
          // matches.
          vars.addElement(nameValues[nVars]);
        }
        // calculate the result for the term!
        data[w][i] = Double.valueOf(execute(vars));
      }
    }
  }


  /**
   * reads in an expression splitting the expression into terms
   *
   * @param  input       input text
   * @exception Exception if errors in expression
   */
  public void read(String input) throws Exception
  {
    // The default delimiters are whitespace, so "a*b" stays one term and only "a * b" is split
    // into three.
    StringTokenizer parser = new StringTokenizer(input);
    while (parser.hasMoreTokens())
    {
      // for each statement
      String token = parser.nextToken();
      // check for comments
      int end = token.indexOf(";");
      // Only the part of the token before its first ';' is kept, and no later tokens are read. An
      // empty part is not added as a term.
      if (end != -1)
      {
        token = token.substring(0, end);
        if (token.length() > 0)
          addTerm(token);
        break;
      }
      addTerm(token);
    }
  }

  /**
   * Rebuilds the text from the stored terms joined by single spaces, so it can differ from the
   * input in spacing and in anything cut at ';'.
   */
  public String getExpression()
  {
    String expression = terms[0];
    for (int i=1;i<terms.length;i++)
    {
      expression = expression + " " + terms[i];
    }
    return expression;
  }

  protected void addTerm(String newterm)
  {
    // grow the term array by one
    int i = 0;

    if (terms == null)
    {
      terms = new String[1];
    }
    else
      i = terms.length;

    // The array grows by exactly one per call and is copied whole each time.
    String [] temp = new String[i + 1];
    // make room for new statement
    System.arraycopy(terms, 0, temp, 0, terms.length);
    terms = temp;
    terms[i] = newterm;
  }

  /**
   * Execute the script with the enclosed values.
   *
   *@return    The value for the Expression
   */
  public String execute(Vector variables) throws Exception
  {
    String result =  calculateValue(variables);
    return result;
  }

  private String calculateValue(Vector variables) throws Exception
  {
    // setup variables
    position = 0;
    // position is shared by all recursion levels, so it must be reset before every evaluation; the
    // constructor evaluates once per data cell.
    String result = findBracket(variables);
    NameValue obj = isArgAVariable(result, variables);
    if (obj != null)
      result = obj.toString();
    return result;
  }

  /**
   * function is recursed to calculate the order of evaluations
   * finds brackets are recurses till found an equation or sum
   */
  private String findBracket(Vector variables) throws Exception
  {
    // Each call consumes terms up to its matching ")" or the end of the list and returns the
    // reduced value as a string. For example, "( 1 + 2 ) * 3" becomes "3.0 * 3", then "9.0".
    String result = null;
    String [] equation = new String[terms.length];
    int numberArgs = 0;
    // loop and record until end of list
    while ((result == null) && (position < terms.length))
    {
      // check to see whether a new Bracket has opened
      if (terms[position].equals("("))
      {
        // there is a new bracket so recurse
        position ++;
        // The nested result stands in for the whole bracket as a single operand.
        equation[numberArgs] = findBracket(variables);
        numberArgs++;
      }
      // check if it is a closing bracket
      else if (terms[position].equals(")"))
      {
        // read the vector
        String [] equ = new String[numberArgs];
        for (int i=0;i<numberArgs;i++)
        {
          equ[i] = equation[i];
        }
        // solve equation
        result = solveEquation(equ,  variables);
        position ++;
      }
      else
      {
        // it is not a bracket so read it in and go on
        equation[numberArgs] = terms[position];
        numberArgs ++;
        position++;
      }
    }
    if (result == null)
    {
      // dont contain any other brackets, so read and calculate
      // everything up to now
      String [] equ = new String[numberArgs];
      for (int i=0;i<numberArgs;i++)
      {
        equ[i] = equation[i];
      }
      // solve equation
      result = solveEquation(equ,  variables);
    }
    return result;
  }

  /**
   * Two passes. With a = 4, "2 + a * 3" becomes "2 + 12.0" after the first pass and "14.0" after
   * the second. Operands and operators must alternate.
   */
  private String solveEquation(String [] equation, Vector variables) throws Exception
  {
    // calculate the * and / , processing from left to right
    String [] equ1 = new String[equation.length];
    int numberOfArgs = 0;
    // set the first '*' or '/' sum
    String lastTerm = equation[0];
    for (int i = 1; i<equation.length;i++)
    {
      if (!(equation[i].equals("*")||equation[i].equals("/")))
      {
        // not a multiplication or division, record the result
        equ1[numberOfArgs] = lastTerm;
        lastTerm = equation[i];
        numberOfArgs ++;
      }
      else
      {
        // found a "*" or a "/". solve the multiplication or division using
        // the previous and next terms
        lastTerm = solveSum(lastTerm, equation[i], equation[i+1], variables);
        // increase i to take into account the recently processed element
        i+=1;
      }
    }
    equ1[numberOfArgs] = lastTerm;
    numberOfArgs++;
    // now calculate the + and - , processing from left to right
    // set the first number
    // note the first number doesn't have a sign in front of it!
    lastTerm = equ1[0];
    // After the first pass only + and - are left between operands, so every odd position must be a
    // sign.
    for (int i = 1; i < numberOfArgs; i++,i++)
    {
      if (equ1[i].equals("+")||equ1[i].equals("-"))
        // there is + or - so it must be a sum.
        lastTerm = solveSum(lastTerm, equ1[i], equ1[i+1], variables);
      else
        throw new IllegalArgumentException("was expecting a + or -, not a " + equ1[i]);
    }
    return lastTerm;
  }

  /**
   * Intermediate results travel as strings from Double.toString and are parsed back here.
   */
  private String solveSum(String arg1, String sign, String arg2, Vector variables) throws Exception
  {
    // is next number a variable or value
    NameValue obj = isArgAVariable(arg1, variables);
    double value1;
    if (obj != null)
    {
      // Is a variable??? else is a value
      value1 = Double.parseDouble(obj.toString());
    }
    else
      value1 = Double.parseDouble(arg1);
    // is next number a variable or value
    obj = isArgAVariable(arg2, variables);
    double value2;
    if (obj != null)
    {
      // Is a variable??? else is a value
      value2 = Double.parseDouble(obj.toString());
    }
    else
      value2 = Double.parseDouble(arg2);
    double answer = 0D;
    // check sign + - * /
    if (sign.equals("+"))
    {
      answer = value1+value2;
    }
    else if (sign.equals("-"))
    {
      answer = value1 - value2;
    }
    else if (sign.equals("*"))
    {
      answer = value1 * value2;
    }
    else if (sign.equals("/"))
    {
      // This is double division, so dividing by zero gives Infinity or NaN rather than an
      // exception.
      answer = value1 / value2;
    }
    else
      throw new IllegalArgumentException("do not recognise symbol " + sign);
    return Double.toString(answer);
  }

  private final NameValue isArgAVariable(String arg, Vector variables)
  {
    // cycle for each variable in the list
    for (int i=0;i<variables.size();i++)
    {
      // check for a variable name
      if (((NameValue)variables.get(i)).namer.equals(arg))
      {
        return ((NameValue)variables.get(i));
      }
    }
    return null;
  }

  private class NameValue
  {
    String namer;
    Object valuer;
    NameValue(String namer, Object valuer)
    {
      this.namer = namer;
      this.valuer = valuer;
    }
    public void set(String namer, Object valuer)
    {
      this.namer = namer;
      this.valuer = valuer;
    }
    public String toString()
    {
      // valuer must be a Number; otherwise the cast throws ClassCastException.
      return String.valueOf(((Number)valuer).doubleValue());
    }
  }

}
