package sama.io.parser;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * contains logic statement inside a loop header or similar
 */
public class LogicalStatement extends Statement{
	/**
	 * Flat list of terms built by read. "(" and ")" are separate entries, but other operators are
	 * separate only when whitespace-separated in the script.
	 */
	private String[] terms; // each term of the expression
	/**
	 * Shared by every recursion level of findBracket, so each level resumes where the inner level
	 * stopped.
	 */
	private int position; // position of next term to be processed

	/**
	 * AND token
	 */
	private final String AND = "AND";
	/**
	 * OR token
	 */
	private final String OR = "OR";
	/**
	 * XOR token
	 */
	private final String XOR = "XOR";
	/**
	 * NOT token
	 */
	private final String NOT = "NOT";

	/**
	 * creates a logical statement
	 * 
	 * @param parent
	 *            parent statement
	 */
	public LogicalStatement(Statement parent) {
		super(parent);
	}

	/**
	 * reads in a logical statement from the script, extracting the terms which
	 * make up the expression in the form x = 11 AND x=10
	 * 
	 * @param input
	 *            input string from the script
	 * @throws ParserException
	 *             unable to read the string
	 */
	public void read(String input) throws ParserException {
		StringTokenizer parser;
		String token;
		int openBracketPos, closeBracketPos;

		// take each token in turn
		parser = new StringTokenizer(input);
		// Only brackets are split out of a token, so "x=10" stays one term. Comparison and logical
		// operators therefore need whitespace around them.
		while (parser.hasMoreTokens()) {
			token = parser.nextToken();

			// if a bracket exists in the term, add this as a separate term
			openBracketPos = token.indexOf("(");
			closeBracketPos = token.indexOf(")");

			// Repeats until no bracket is left, so "((x" yields "(", "(", "x". When a token holds
			// both kinds, the open bracket is split off first.
			while (openBracketPos != -1 || closeBracketPos != -1) {
				if (openBracketPos != -1) {
					// if the bracket does not start the term, add the prefix of
					// the token
					if (openBracketPos != 0)
						addTerm(token.substring(0, openBracketPos));
					addTerm("(");

					// strip everything up to and including the brackets
					if (openBracketPos != token.length())
						token = token.substring(openBracketPos + 1);
					else
						token = "";
				} else {
					// if the bracket does not start the term, add the prefix of
					// the token
					if (closeBracketPos != 0)
						addTerm(token.substring(0, closeBracketPos));
					addTerm(")");

					// strip everything up to and including the brackets
					if (closeBracketPos != token.length())
						token = token.substring(closeBracketPos + 1);
					else
						token = "";
				}

				openBracketPos = token.indexOf("(");
				closeBracketPos = token.indexOf(")");
			}

			// add what remains of the token, if not empty string
			if (!token.equals(""))
				addTerm(token);
		}
	}

	/**
	 * executes the logical expression. It is assumed all terms are of the form
	 * x = 11 AND x=10
	 * 
	 * @param variables
	 *            variables within scope
	 * @return true/false possible outcomes of the logical expression
	 * @throws ParserException
	 *             if a problem executing expression
	 */
	public String execute(Vector variables) throws ParserException {
		// Reset so the same terms can be evaluated again on every call.
		position = 0;
		return findBracket(variables);
	}

	/**
	 * adds a new instruction, number or other
	 */
	protected void addTerm(String newterm) {
		String[] temp;
		int i = 0;

		if (terms == null)
			terms = new String[1];
		else
			i = terms.length;

		// make a copy of the original array
		temp = new String[i + 1];
		// Grows the array by exactly one, copying all earlier terms each time.
		System.arraycopy(terms, 0, temp, 0, terms.length);

		// found main array and clean up
		terms = temp;

		// add new term
		terms[i] = newterm;
	}

	/**
	 * solves a single comparison
	 * 
	 * @param variables
	 *            variables in scope
	 * @return the logical value solving arg1 and arg2 according to 'condition'
	 * @throws ParserException
	 *             if unable to solve
	 */
	protected String solveCondition(String arg1, String condition, String arg2,
			Vector variables) throws ParserException {
		double value1, value2;
		String answer = "false";
		Object obj;

		try {
			// A non-null lookup result is parsed in place of the literal text. Either way the
			// operand must parse as a double.
			obj = isArgAVariable(arg1, variables);
			if (obj != null)
				value1 = Double.parseDouble(obj.toString());
			else
				value1 = Double.parseDouble(arg1);

			obj = isArgAVariable(arg2, variables);
			if (obj != null)
				value2 = Double.parseDouble(obj.toString());
			else
				value2 = Double.parseDouble(arg2);

		} catch (NumberFormatException e) {
			throw new ParserException("Unable to convert "
					+ e.getMessage() + " to a double");
		}

		// Compared as doubles, with the result as the string "true" or "false"; for example 3 >= 3
		// gives "true".
		if (condition.equals("=")) {
			if (value1 == value2)
				answer = "true";
		} else if (condition.equals("!=")) {
			if (value1 != value2)
				answer = "true";
		} else if (condition.equals(">")) {
			if (value1 > value2)
				answer = "true";
		} else if (condition.equals("<")) {
			if (value1 < value2)
				answer = "true";
		} else if (condition.equals(">=")) {
			if (value1 >= value2)
				answer = "true";
		} else if (condition.equals("<=")) {
			if (value1 <= value2)
				answer = "true";
		} else {
			throw new ParserException("do not recognise condition "
					+ condition);
		}

		return answer;
	}

	/**
	 * as the expression is found within a bracket, this method is called
	 * recursively
	 * 
	 * @param variables
	 *            vector of all variables - only contains variables from active
	 *            scopes
	 * @return result of equation inside brackets
	 * @throws ParserException
	 *             if unable to solve
	 */
	private String findBracket(Vector variables) throws ParserException {
		String result = null;

		// One level never gathers more entries than there are terms, so this size is always
		// enough.
		String[] equation = new String[terms.length];
		int numberArgs = 0;
		String[] subEquation;

		// start by assuming all terms need to be returned to the calling
		// function
		// only stop when there are no terms left or built up equation to the
		// calling function
		while (result == null && position < terms.length) {
			// if open bracket found, jump in to recursively call this method
			if (terms[position].equals("(")) {
				position++;
				// The whole bracket becomes one entry, e.g. "( x > 1 )" becomes a single "true" or
				// "false".
				equation[numberArgs] = findBracket(variables);
				numberArgs++;
			} else if (terms[position].equals(")")) {
				// copy results to return to the calling function
				subEquation = new String[numberArgs];
				for (int i = 0; i < numberArgs; i++)
					subEquation[i] = equation[i];

				// gets a return value to use
				result = solveEquation(subEquation, variables);
				// Step past the ")" so the caller continues after the bracket. A ")" at the
				// outermost level ends evaluation, and later terms are not read.
				position++;
			} else {
				equation[numberArgs] = terms[position];
				numberArgs++;
				position++;

			}
		}

		// Terms ran out without a closing bracket, so solve what this level gathered.
		if (result == null) {
			subEquation = new String[numberArgs];
			for (int i = 0; i < numberArgs; i++)
				subEquation[i] = equation[i];
			result = solveEquation(subEquation, variables);
		}
		return result;
	}

	/**
	 * solves an equation: comparisons, then NOT, then AND/OR/XOR
	 * 
	 * @throws ParserException
	 *             - see condition and logical specs
	 */
	private String solveEquation(String[] equation, Vector variables)
			throws ParserException {
		String[] operands;
		String[] resolved;
		int numberOfArgs = 0;
		int numberOfResolved = 0;

		String lastTerm = equation[0];

		// step one - solve equation for each of the operands - i.e. each
		// equation which results in true or false
		operands = new String[equation.length];
		// Each comparison takes the term before it and the term after it. With x = 5 and y = 3, "x
		// > 1 AND NOT y = 2" becomes "true", AND, NOT, "false".
		for (int i = 1; i < equation.length; i++) {
			// am I an operator
			if (equation[i].equals("=") || equation[i].equals("!=")
					|| equation[i].equals("<") || equation[i].equals(">")
					|| equation[i].equals("<=") || equation[i].equals(">=")) {
				lastTerm = solveCondition(lastTerm, equation[i],
						equation[i + 1], variables);
				i++;
			} else {
				operands[numberOfArgs] = lastTerm;
				lastTerm = equation[i];
				numberOfArgs++;
			}
		}

		// only one arg left, make sure it gets saved
		operands[numberOfArgs] = lastTerm;
		numberOfArgs++;

		// step two - resolve values for any NOT statements
		resolved = new String[numberOfArgs];
		// NOT binds only to the single operand after it and is applied before any AND, OR or XOR.
		for (int i = 0; i < numberOfArgs; i++) {
			// am I an operator
			if (operands[i].equals(NOT)) {
				resolved[numberOfResolved] = solveLogicalExpression(null,
						operands[i], operands[i + 1]);
				i++;
			} else {
				resolved[numberOfResolved] = operands[i];
			}
			numberOfResolved++;
		}

		// step three - resolve all logical statements
		lastTerm = resolved[0];
		// AND, OR and XOR have no precedence among themselves and are applied strictly left to
		// right, so "true OR false AND false" gives "false". Values and operators must alternate.
		for (int i = 1; i < numberOfResolved; i++) {
			// only save logical expressions
			if (resolved[i].equals(AND) || resolved[i].equals(OR)
					|| resolved[i].equals(XOR)) {
				lastTerm = solveLogicalExpression(lastTerm, resolved[i],
						resolved[i + 1]);
			} else {
				throw new ParserException(
						"was expecting a logical expression e.g. AND, not "
								+ resolved[i]);
			}

			// skip to next operator
			i++;
		}

		return lastTerm;
	}

	/**
	 * solves an logical operation
	 * 
	 * @throws ParserException
	 *             - see condition and logical specs
	 */
	private String solveLogicalExpression(String arg1, String condition,
			String arg2) throws ParserException {
		// Only the exact string "true" counts as true here, so any other value acts as false. NOT
		// ignores arg1 and is true only when arg2 is exactly "false".
		String answer = "false";

		if (condition.equals(AND)) {
			// answer is true if both args are true
			if (arg1.equals("true") && arg2.equals("true"))
				answer = "true";
		} else if (condition.equals(OR)) {
			// answer is true if either args are true
			if (arg1.equals("true") || arg2.equals("true"))
				answer = "true";
		} else if (condition.equals(XOR)) {
			// answer is true if one arg is true but not the other
			if (arg1.equals("true") ^ arg2.equals("true"))
				answer = "true";
		}

		else if (condition.equals(NOT)) {
			// answer is true if arg2 is false
			if (arg2.equals("false"))
				answer = "true";
		} else {
			throw new ParserException("do not recognise logical operator "
					+ condition);
		}

		return answer;
	}

}
