package sama.io.parser;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * math expression
 */
public class MathStatement extends Statement{
	/**
	 * terms of the equation which is to be executed
	 */
	private String[] terms;

	/**
	 * position of next term in equation to be processed
	 */
	private int position;

	private final static boolean DEBUG = false;

	/**
	 * builds a math statement
	 * 
	 * @param parent
	 *            parent parser
	 */
	public MathStatement(Statement parent) {
		super(parent);
	}

	/**
	 * reads in a math statement from the script, taking the terms which make up
	 * the expression from the input string and converting this to an equation
	 * inside the statement for future execution
	 * 
	 * @param input
	 *            input string from the script
	 * @throws ParserException
	 *             unable to read the string
	 */
	public void read(String input) throws ParserException {
		StringTokenizer parser;
		String token;
		int end;

		// take each token in turn, adding directly as a new instruction
		parser = new StringTokenizer(input);
		// Terms are split on whitespace only, so "(", ")" and each operator must stand as separate
		// tokens to be recognised.
		while (parser.hasMoreTokens()) {
			token = parser.nextToken();

			// drop the terminator (;) and anything after it
			end = token.indexOf(";");
			// Cuts at the first ";" and stops reading, so later tokens are not added.
			if (end != -1) {
				token = token.substring(0, end);
				if (token.length() > 0)
					addTerm(token);
				break;
			}

			addTerm(token);
		}
	}

	public String getExpression() {
		String expression;
		// Needs read to have added at least one term. Terms are rejoined with single spaces, so
		// the script's original spacing is not kept.
		expression = terms[0];
		for (int i = 1; i < terms.length; i++)
			expression = expression + " " + terms[i];

		return expression;
	}

	/**
	 * adds one term of the equation
	 * 
	 * @param newterm
	 *            further term for equation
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
	 * executes the math statement
	 * 
	 * @param variables
	 *            variables in scope
	 * @return the value of the equation
	 * @throws ParserException
	 *             if unable to solve
	 */
	public String execute (Vector variables) throws ParserException {
		return calculateValue(variables);
	}

	/**
	 * calculates the value of the equation
	 * 
	 * @param variables
	 *            variables in scope
	 * @return the double value of the equation
	 * @throws ParserException
	 *             if unable to solve
	 */
	private String calculateValue(Vector variables)
			throws ParserException {
		String result;

		// Reset so each execution starts again at the first term.
		position = 0;
		result = findBracket(variables);
		return result;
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
				// The bracket is replaced by its single numeric result string.
				equation[numberArgs] = findBracket(variables);
				numberArgs++;
			} else if (terms[position].equals(")")) {
				subEquation = new String[numberArgs];
				for (int i = 0; i < numberArgs; i++)
					subEquation[i] = equation[i];

				result = solveEquation(subEquation, variables);

				// Step past the ")". At the outermost level this ends evaluation, and later terms
				// are ignored.
				position++;
			} else {
				equation[numberArgs] = terms[position];
				numberArgs++;
				position++;

			}
		}

		if (result == null) {
			subEquation = new String[numberArgs];
			for (int i = 0; i < numberArgs; i++)
				subEquation[i] = equation[i];

			result = solveEquation(subEquation, variables);
		}
		return result;
	}

	/**
	 * solves an equation: first any * or /, then any + or -
	 * 
	 * @throws ParserException
	 *             if an unexpected operator is found
	 */
	private String solveEquation(String[] equation, Vector variables)
			throws ParserException {
		String[] operands;
		String lastTerm;
		int numberOfArgs = 0;

		lastTerm = equation[0];

		// step one - solve equation for any * or /
		operands = new String[equation.length];
		// * and / are applied first, left to right, each folding into the operand before it.
		// Example: "2 + 3 * 4 - 1" becomes 2, +, 12.0, -, 1.
		for (int i = 1; i < equation.length; i++) {
			// am I an operator
			if (equation[i].equals("*") || equation[i].equals("/")) {
				lastTerm = solveSum(lastTerm, equation[i], equation[i + 1],
						variables);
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

		// step two - resolve any non * or / values
		lastTerm = operands[0];
		// Then + and - are applied left to right, so the example gives "13.0". Values and
		// operators must alternate.
		for (int i = 1; i < numberOfArgs; i++) {
			if (operands[i].equals("+") || operands[i].equals("-")) {
				lastTerm = solveSum(lastTerm, operands[i], operands[i + 1],
						variables);
			} else {
				throw new ParserException(
						"was expecting a + or -, not a " + operands[i]);
			}

			// skip to next operator
			i++;
		}

		return lastTerm;
	}

	/**
	 * solves a single arithmetic operation
	 * 
	 * @throws ParserException
	 *             if the symbol is not recognised
	 */
	private String solveSum(String arg1, String sign, String arg2,
			Vector variables) throws ParserException {
		double value1 = 0;
		double value2 = 0;
		double answer = 0;
		Object obj;

		// fetch values
		obj = isArgAVariable(arg1, variables);
		// A variable whose toString is null leaves the value at 0. Text that is not numeric throws
		// NumberFormatException, not ParserException.
		if (obj != null) {
			if (obj.toString() != null)
				// saved as a variable
				value1 = Double.parseDouble(obj.toString());
		} else
			value1 = Double.parseDouble(arg1);

		// fetch values
		obj = isArgAVariable(arg2, variables);
		if (obj != null) {
			if (obj.toString() != null)
				// saved as a variable
				value2 = Double.parseDouble(obj.toString());
		} else
			value2 = Double.parseDouble(arg2);

		if (sign.equals("+")) {
			// answer is sum of two values
			answer = value1 + value2;
		} else if (sign.equals("-"))
			answer = value1 - value2;
		else if (sign.equals("*")) {
			answer = value1 * value2;
		} else if (sign.equals("/")) {
			// Double division, so dividing by 0 gives "Infinity" or "NaN" instead of throwing.
			answer = value1 / value2;
		}

		else {
			throw new ParserException("do not recognise symbol " + sign);
		}

		// Always in Double.toString form, e.g. 4 becomes "4.0", so the result can be parsed again
		// by later steps.
		return Double.toString(answer);
	}
}
