/*
 * Parses and runs an if/else statement of the parser's script language. read splits the text into
 * a condition, a then-block and an optional else-block. It builds a tree of Expression nodes from
 * the parenthesised condition through getLevels, getNextExpression and addNewBaseExpression, and
 * hands the blocks to parseCommands and parseElseCommands. execute evaluates that tree against the
 * variables in the given Vector, then runs either the nested statements through the superclass or
 * the else statements. read must be called before execute, since only read sets _expression.
 */
package sama.io.parser;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>Description:</p> if / else statement
 */

public class If extends NestedStatement
{
  /** the expression to test for truth */
  private Expression _expression;
  
  /** additional commands to be executed if the expression returns false */
  private Statement[] elseStatements;

  private final boolean _DEBUG = false;
  
  /**
   * Constructor
   * 
   * @param parent  
   */
  public If(Statement parent)
  {
    super(parent);
  }
  
  /**
   * A condition, or a list of conditions joined by AND / OR operators
   */
 private final class Expression
 {
   /**
    * A node takes one of three forms: a leaf holding lhs, operator and rhs from the three-argument
    * constructor; a connector holding only _operator, such as "AND"; or a group whose
    * _expressionList holds leaves, groups and connectors in source order.
    */
   String _rhs = null;
   
   String _operationExpression = null;
   
   String _lhs = null;
   
   Expression[] _expressionList = null;
   
   String _operator= null;
   
   /**
    * Parents use this flag to tell a condition from a connector: leaves and groups with at least
    * one child are true, connectors stay false.
    */
   boolean _isExecutable= false;
   
   int myNo;
   
   Expression(String rhs, String operationExpression, String lhs)
   {
     // Surrounding double quotes are removed, so the token "\"abc\"" is stored as abc.
     setRhs(rhs);
     _operationExpression = operationExpression;
     _lhs = lhs;
     _isExecutable = true;
    }
   
   Expression()
   {    
   }
   
   Expression(String operator)
   {
     _operator = operator;
   }
   
   public void addExpression(Expression expression)
   {
     // The array grows by one copy per add, keeping children in the order getLevels found them.
     if(_expressionList != null)
     {
      Expression[] tmp = new Expression[_expressionList.length+1];
      for(int i=0; i<_expressionList.length;i++)
        tmp[i] = _expressionList[i];
      tmp[_expressionList.length] = expression;
      _expressionList = tmp;
     }
     else
     {
       _expressionList = new Expression[1]; 
       _expressionList[0] = expression;
     }
     
     // Marks a filled group as a condition, so an enclosing group evaluates it instead of reading
     // it as a connector.
     _isExecutable = true;
   }
   
   public boolean execute(Vector vec) throws ParserException
   {
     /// if there is only one there's no need to worry about operators between conditions
     if(_expressionList != null)
     {
       if(_expressionList.length == 1)
       {
         return _expressionList[0].execute(vec);
       }
       else     //  more than one check each condition one by one
       {
         // Conditions combine strictly left to right with no precedence, so "(a == 1) OR (b == 2)
         // AND (c == 3)" is evaluated as ((a OR b) AND c).
         boolean response = _expressionList[0].execute(vec);
         
         // Holds the last connector seen; it is still null if two conditions sit next to each
         // other with no AND or OR between them, which raises the exception below.
         String operand= null;
           
         for(int i=1; i<_expressionList.length; i++)
         {
           if(_expressionList[i]._isExecutable)
           {
             // Every condition is evaluated even when the result is already decided, so a missing
             // variable in a later condition still throws.
             boolean value = _expressionList[i].execute(vec);
               
             if("AND".equals(operand))
               response = response && value;
             else if("OR".equals(operand))
               response = response||value;
             else 
               throw new ParserException(" Not a valid boolean operator "+operand);
           }
           else
             operand = _expressionList[i]._operator;
         }  
         
         return response;
       }
    }
    else
    {
      // A lone connector cannot be evaluated, and a group with no children and no rhs yields false
      // below.
      if(_operator !=null)
        throw new ParserException(" Execution problem with AND OR ");
     
      if(_rhs != null)
        return executeInner(vec);
    }
      
    return false;
  }

   private void setRhs(String val)
   {
     if(val.charAt(0) == '"' && val.charAt(val.length()-1) == '"' )
     {
       _rhs =  val.substring(1, (val.length()-1));
     }
     else 
       _rhs = val;
   }
   
   public boolean executeInner(Vector vec) throws ParserException
   {
     // _lhs is resolved against vec through isArgAVariable; the rhs is always a literal, never
     // looked up.
     Object obj = isArgAVariable(_lhs, vec);
     
     if(obj ==null)
     {
       throw new ParserException("can't find variable "+_lhs+" for if statement");
     }
     
     // All comparisons below act on the string form of the variable's value, not on numbers.
     String lhsValue = obj.toString();
     
     if(lhsValue== null)
       return false;
     
     boolean success = false;
     
     if(_operationExpression.equals("=="))
     {
       if(lhsValue.equals(_rhs))
           success = true;
     }
     else if(_operationExpression.equals("!="))
     {
       if(!lhsValue.equals(_rhs))
         success = true;
     }
     else if(_operationExpression.equals(">"))
     {
       // compareTo orders the strings character by character, so "10" > "9" is false because '1'
       // sorts before '9'.
       if(lhsValue.compareTo(_rhs) > 0)
         success = true;
     }
     else if(_operationExpression.equals(">="))
     {
       if(lhsValue.compareTo(_rhs) >= 0)
         success = true;
     }
     else if(_operationExpression.equals("<"))
     {
       if(lhsValue.compareTo(_rhs) < 0)
         success = true;
     }
     else if(_operationExpression.equals("<="))
     {
       if(lhsValue.compareTo(_rhs) <= 0)
         success = true;
     }
     else
       throw new ParserException("if statement doesn't recognise condition "+_operationExpression);
     
     
    return success;
  }
 }
 
 /**
  * read and work out expressions
  * 
  * @see sama.io.parser.Statement#read(java.lang.String)
  * 
  * @param input
  * @throws ParserException
  */
 public void read(String input)throws ParserException
  {
    // Expected form is if(condition){commands}, optionally followed by }else{commands} with no
    // spaces inside "}else{". The "}else{" that closes the opening brace is taken as this
    // statement's else.
    int index = input.indexOf('{');
    
    String inputString = input.substring(0, index);
    
    String commands = null;
    
    String elseCommands = "";
 
    // The search starts at the first '{', so findElse only matches the "}else{" that closes that
    // opening brace.
    index = findElse(input, index);
    
    int endbrace = input.length();
  
	  // Drops the final '}' so that neither command block includes it.
	  if(input.endsWith("}"))
	    endbrace= endbrace-1;
    
    if(index !=-1)
    {
      // The offset 6 is the length of "}else{". For "if(x == 1){a}else{b}" this yields "b" here
      // and "a" below.
      elseCommands = input.substring(index+6 , endbrace);
  
      commands = input.substring(input.indexOf('{')+1, index);
    }
    else
    {
      commands = input.substring(input.indexOf('{')+1, endbrace);
    }
 
    // The condition keeps its outer parentheses; for "if(a == 1){x}" it is "(a == 1)", and
    // getLevels strips them.
    inputString = input.substring(input.indexOf('('), input.indexOf('{'));
    
    checkForUnMatchedBracket(inputString);
    
     _expression = new Expression();
    
   _expression = getLevels(inputString,new Expression());
   
   // parseCommands fills the nested statements that super.execute runs when the condition holds.
   parseCommands(commands);
   
  if(index !=-1)
    {
    parseElseCommands(elseCommands);
    }
    
  }
  
  /**
   * Runs the nested statements if the expression is true, otherwise the else statements
   * 
   * @param vec
   * @return
   * @throws ParserException
   */
  public String execute(Vector vec)throws ParserException
  {
    boolean success = _expression.execute(vec);
    
    if(success)
      return super.execute(vec);
    
    // If the condition is false and there is no else block, null is returned.
    if(elseStatements != null)
      return executeElseStatements(vec);
    
    return null;
  }
  
  /**
   * Check to see whether there is an imbalance in expression brackets
   * 
   * @param inputString
   * @throws ParserException
   */
  private final void checkForUnMatchedBracket(String inputString)throws ParserException
  {
    char[] inputStringChars =  inputString.toCharArray();
    
    int open = 0;
    
    int closed = 0;
    
    int openIndex = 0;
    
    int closedIndex= 0;
    
    for(int i=0; i< inputStringChars.length; i++)
    {
      if(inputStringChars[i]=='(')
      {
         if(open ==0)
           openIndex = i;
         open++;
      }
      
      if(inputStringChars[i]==')')
      {
         closed++;
         closedIndex = i;
      }  
    }
    
    // Only the totals of each bracket kind are compared, so this check passes whenever the two
    // counts are equal.
    if(open > closed)
      throw new ParserException("Unmatched ( in "+inputString);
    else if(closed > open)
      throw new ParserException("Unmatched ) in "+inputString);
    
  }
  
 /**
  * Break input up into 3 parts - first part, content between first open brackets and 
  * first closed brackets associated with first open bracket, and third part
  */
  private String[] getNextExpression(String inputString)
  {
    inputString = inputString.trim();
    
    int strLen = inputString.length();
    
    char[] inputStringChars =  inputString.toCharArray();
    
    String firstPart = null;
    
    String secondPart = null;
    
    String thirdPart = null;
    
    int open = 0;
    
    int closed = 0;
    
    int openIndex = 0;
    
    int closedIndex= 0;

    for(int i=0; i< inputStringChars.length; i++)
    {
      if(inputStringChars[i]=='(')
      {
         if(open ==0)
           openIndex = i;
         open++;
      }
      
      if(inputStringChars[i]==')')
      {
         closed++;
         closedIndex = i;
      }
      
      // The counts first become equal at the end of the first top-level group, and the loop stops
      // there.
      if(open != 0 && closed !=0)
          if(open==closed)
          {
              // The whole string is one group, so only its inside is returned and the other two
              // parts stay null.
              if(openIndex == 0 && closedIndex == strLen-1)
              {
                  secondPart = inputString.substring(openIndex+1, closedIndex);
              }
              else
              {
                  // Text before the group is a connector, e.g. "AND (b == 2)" gives "AND ", "b ==
                  // 2" and null.
                  if(openIndex> 0)
                  {
                      firstPart = inputString.substring(0, openIndex);
                      secondPart = inputString.substring(openIndex+1, closedIndex);
                      
                      if(closedIndex < (strLen-1))
                          thirdPart = inputString.substring(closedIndex+1);
                  }
                  else 
                  {
                      // A group at the start followed by more text, e.g. "(a == 1) AND (b == 2)"
                      // gives null, "a == 1" and " AND (b == 2)".
                      if(closedIndex < (strLen-1))
                      {
                          if(openIndex > 0)
                              firstPart = inputString.substring(0, openIndex);
                          
                          secondPart = inputString.substring(openIndex+1, closedIndex);
                          
                          thirdPart = inputString.substring(closedIndex+1);
                      }
                  }
              }
              
            break;
          }
    }
    
    return new String[] {firstPart, secondPart, thirdPart};
  }
  
  /**
   * Turns a condition string into an Expression tree by recursing into each parenthesised group
   * until plain "lhs op rhs" text is left.
   */
  private final Expression getLevels(String inputString, Expression expression)throws ParserException
  {
    inputString = inputString.trim();
    
    int strLen = inputString.length();
    
    char[] inputStringChars =  inputString.toCharArray();
    
  	// Text with no '(' is a single comparison and becomes a leaf.
  	if(inputString.indexOf('(') == -1 && inputString.indexOf('(') == -1)
   	{
  		return addNewBaseExpression(inputString);
 	}
  	
  	int open = 0;
    
    int closed = 0;
    
    int openIndex = 0;
    
    int closedIndex= 0;

    for(int i=0; i< inputStringChars.length; i++)
    {
      if(inputStringChars[i]=='(')
      {
         if(open ==0)
           openIndex = i;
         open++;
      }
      
      if(inputStringChars[i]==')')
      {
         closed++;
         closedIndex = i;
      }
      
      if(open != 0 && closed !=0)
          if(open==closed)
          {
              // Redundant wrapping is peeled away recursively, so "((a == 1))" reduces to the leaf
              // for "a == 1".
              if(openIndex == 0 && closedIndex == strLen-1)
              {
            	  expression = getLevels(inputString.substring(openIndex+1, closedIndex) , new Expression());
            	  return expression;
              }
              else
              {
                  String[] retValues = null;

            	  // Each pass takes one group from the front and continues on the text after it.
            	  // "(a == 1) AND (b == 2)" yields leaf, connector "AND" and leaf, then stops when
            	  // the third part is null.
            	  for (String remainingStr = inputString; remainingStr != null; remainingStr = retValues[2])
            	  {
            	    retValues = getNextExpression(remainingStr);
            	    
            	    if(retValues[0] != null)
            	    {
            	    	// The text before a group becomes a connector node whose trimmed value
            	    	// execute compares with "AND" or "OR".
            	    	expression.addExpression(new Expression(retValues[0].trim()));
            	    }
            	    
            	    if(retValues[1] != null)
            	    {
            	    	expression.addExpression(getLevels(retValues[1] , new Expression()));	
            	    }
            	  }
            	  
            	  
            	  return expression;
               }
          }
    }
    
    return null;
  }
 
  /**
   * <p/>
   * method breaks an expression into a lhs operator rhs format and sets
   * object to execute() at runtime
   * 
   * @param expressions
   * @return
   * @throws ParserException
   */
  private final Expression addNewBaseExpression(String expressions)throws ParserException
  {
	  String rhs = null;
	  
	  String operationExpression = null;
	  
	  String lhs = null;
	  
      // Tokens are split on whitespace and there must be exactly three. "a==1" fails as a single
      // token, and a quoted rhs containing a space fails as a fourth token.
      StringTokenizer parser = new StringTokenizer(expressions);
      
      for(int index=0; parser.hasMoreTokens(); index++)
      {
    	  String token = parser.nextToken();
    	  
    	  switch(index)
    	  {
    	      case 0 : 
    	          	lhs = token ;
    	    		break;
    	      case 1:
    	          	operationExpression = token;
    	    		break;
    	      case 2:
    		        rhs = token;
    		      	break;
    	      default:
    	           	throw new ParserException("Incorrect use : "+expressions);
    	  }
      }
      
      if(lhs == null || operationExpression==null ||rhs==null)
          throw new ParserException("Incorrect use : "+expressions);
     
      return new Expression(rhs, operationExpression, lhs);
   }
  
  /**
   * method to return string corresponding to success or failure of else statement
   * if no else statement or no statements to execute, return null 
   * @param vec
   * @return
   * @throws ParserException
   */
  private String executeElseStatements(Vector vec)throws ParserException
  {
    String result = null;
    
    // Else statements run in order until one returns a non-null result; the rest are skipped and
    // that result is returned.
    for(int i=0; result ==null && i<elseStatements.length;i++)
        result = elseStatements[i].execute(vec);
   
    return result;
  }
  
  /**
   * Method is passed the statement for the else statement and sets it for execution
   * 
   * @param st  statement to be executed
   */
  private void addElseStatement(Statement st)
  {
	int i = 0;  
	  
    if(elseStatements == null)
    {
    	elseStatements = new Statement[1];
    }
    else
    	i = elseStatements.length;
    
    Statement[] temp = new Statement[i+1];
    
    // On the first add this copies the single null slot, which is then overwritten below.
    System.arraycopy(elseStatements, 0, temp, 0, elseStatements.length);
   
    elseStatements = temp;
    
    elseStatements[i] = st;
    
  }
  
  private int findElse(String input, int from)
  {
    // Depth counts open braces from the start position, so braces inside the then-block are
    // skipped.
    int depth = 0;
    for(int i = from; i < input.length(); i++)
    {
      char c = input.charAt(i);
      if(c == '{')
        depth++;
      else if(c == '}')
      {
        depth--;
        // A match counts only when it closes the opening brace, which keeps a nested if's else
        // inside the then-block.
        if(depth == 0 && input.startsWith("}else{", i))
          return i;
      }
    }
    return -1;
  }
  
  private void parseElseCommands(String commands)throws ParserException
  {
  	// getNextBlock gives where the first statement ends; -1 means the whole text is one statement.
  	int pos =  getNextBlock(commands);
  	
  	String str;
  	
  	String left;
  	
  	if(pos ==-1)
  	{
  		str = commands;
  		left = "";
  	}
  	else
  	{
  		str = commands.substring(0,pos);
  		left = commands.substring(pos);
  	}
    
    while(str!=null)
    {
      Statement st = workOutStatementType(str,this);
		  
      if(st!=null)
      {
         // a nested if keeps its own else block
         if(st instanceof If && left.indexOf("else{") ==0)
         {
        	 // The next block, the nested if's "else{...}", is appended, so its own read finds
        	 // "}else{" and parses its else.
        	 pos =  getNextBlock(left);
        	
        	 str = str + left.substring(0, pos);
            
           	 left = left.substring(pos);
         }
			  
		 // The statement is added before it reads its text, so else statements keep their source
		 // order.
		 addElseStatement(st);
         st.read(str);
       }
       pos =  getNextBlock(left);
     
       if(pos== -1)
       {
         // When no further split is found, the remaining text is the last statement; an empty
         // remainder ends the loop.
         str = left.length() > 0 ? left : null;
         left = "";
       }
       else
       {
         str = left.substring(0,pos);
         left = left.substring(pos);
         }
       }
     }
     
}
