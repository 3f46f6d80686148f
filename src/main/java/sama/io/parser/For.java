/*
 * Parses and runs a counted loop written as "for ( i = 0 to 10 steps 2 ) { ... }". read checks the
 * header token by token and stores start, finish and step. It then hands the text after the first
 * '{' to parseCommands as the body. execute repeats the inherited body execution while the counter
 * stays below finish. getCounter exposes the counter's current value, including while the body is
 * running.
 */
package sama.io.parser;

import java.util.StringTokenizer;
import java.util.Vector;

public class For extends NestedStatement {
  private int start;
  private int finish;
  private int jump;
  
  private String variableName;
  
  private int counter;
  private Integer count;
  
  public For(Statement parent) {
    super(parent);
  }
  
  public int getCounter() {
    return counter;
  }
  
  public void read(String input) throws ParserException {
    
    int index = input.indexOf('{');
    if (index == -1)
      throw new ParserException("expecting '{' on line:-"+input.trim());
    String firstLine = input.substring(0,index);
    String commands = input.substring(index+1);
    
    StringTokenizer parser = new StringTokenizer(firstLine);
    
    // A first token such as "for(i" starts with "for" but is longer, so it gets the more specific
    // missing-space message.
    String token = parser.nextToken();
    if (!token.equals("for")) {
      // so they may have forgot have a white space between for ( ?
      if (token.indexOf("for") == 0) {
        if (token.length() != 3)
          throw new ParserException("expecting a space between for and '(' on line:-"+firstLine.trim());
      }
      throw new ParserException("expecting 'for' on line:-"+firstLine.trim());
    }
    
    token = parser.nextToken();
    // there could be an error here if they forget to put a space between
    // the for and (
    if (token.charAt(0) != '(') {
      throw new ParserException("expecting '(' on line:-"+firstLine.trim());
    }
    // Accepts both "( i" and "(i": a lone "(" means the variable name is the next token, otherwise
    // the '(' is cut off the front.
    if (token.length()==1)
      token = parser.nextToken();
    else
      token = token.substring(1);
    
    variableName = token;
    
    // A name token like "i=0" contains '=', and so does a header with nothing after the name. Both
    // end in the missing-space error instead of being parsed.
    if (parser.hasMoreTokens()&&(variableName.indexOf('=')==-1)) {
      
      token=parser.nextToken();
      if ((token.charAt(0) == '=')&&(token.length()!=1))
        throw new ParserException("There must be a space between the '=' and the number on line:-"+firstLine.trim());
      
      if (!token.equals("=")) {
        throw new ParserException("expecting '=' on line:-"+firstLine.trim());
      }
      token = parser.nextToken();
      
      start = getNumberFromString(token);
      
      token = parser.nextToken();
      if (!token.equals("to")) {
        throw new ParserException("expecting 'to' on line:-"+firstLine.trim());
      }
      token = parser.nextToken();
      
      finish = getNumberFromString(token);
      
      token = parser.nextToken();
      if (!token.equals("steps")) {
        throw new ParserException("expecting 'steps' on line:-"+firstLine.trim());
      }
      token = parser.nextToken();
      // The step may be followed by ")" as its own token ("2 )") or be attached to it ("2)"). In
      // the attached case index 1 splits "2)" into the step "2".
      index = token.indexOf(")");
      if (index == -1) {
        jump = getNumberFromString(token);
        token = parser.nextToken();
        if (token.charAt(0) != ')')
          throw new ParserException("expecting ')' on line:-"+firstLine.trim());
        else
          token = token.substring(1);
      } else {
        jump = getNumberFromString(token.substring(0,index));
        token = token.substring(index+1);
      }
      // The step is checked only when start < finish. When start >= finish the loop body never
      // runs, so a zero or negative step cannot cause endless repetition.
      if ((jump <= 0)&&(start < finish))
        throw new ParserException("The step must be greater than zero on line:-"+firstLine.trim());
      counter = start;
      count = new Integer(start);
      
      parseCommands(commands);
    } else {
      throw new ParserException("There must be a space between the variable name and the '=' on line:-"+firstLine.trim());
    }
  }
  
  // a generic method to get a number from a string
  private int getNumberFromString(String text) throws ParserException {
    try {
      int number = Integer.parseInt(text);
      return number;
    } catch (NumberFormatException e) {
      throw new ParserException("Expecting a number in for loop, not "+text);
    }
  }
  
  /**
   * The finish value is excluded: start 0, finish 10, steps 2 runs the body for 0, 2, 4, 6 and 8.
   * Returns the last body result, or null if the body never runs. Each call runs the loop from
   * start again.
   */
  public String execute(Vector variables) throws ParserException {
    String result = null;
    counter = start;
    while (counter<finish) {
      result = super.execute(variables);
      counter += jump;
    }
    return result;
  }
}
