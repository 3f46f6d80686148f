package sama.io.parser;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>
 * Title: NestedStatement
 * </p>
 * <p>
 * Description: This class will parse out the statements in the configuration file
 * </p>
 */

public abstract class NestedStatement extends Statement {
    /**
     * Null until the first statement is added; it grows one slot per addStatement, so array order
     * is parse order and also execution order.
     */
    private Statement[] statements;

    /**
     * Used to examine the statements contained in this statement.
     * 
     * @return the statements which are part of this statement
     */
    public Statement[] getStatements() {
        return statements;
    }

    public NestedStatement(Statement parent) {
        super(parent);
    }

    /**
     * This is used to work out whether a new nested statement is required that potentially contains nested
     * statements.
     */
    public abstract void read(String commands) throws ParserException;

    /**
     * Called to parse a string of parser statements and create the required statements for this nested statement.
     * 
     * @param commands
     *            the string of statements
     */
    public void parseCommands(String commands) throws ParserException {
        int pos = getNextBlock(commands);
        String str;
        String left;

        if (pos == -1) {
            str = commands;
            left = "";
        } else {
            str = commands.substring(0, pos);
            left = commands.substring(pos);
        }
        // Each pass handles one chunk ending at a ';' or a balanced '}'. Once the rest holds
        // neither terminator, that leftover text is never parsed.
        while (str != null) {
            Statement st = workOutStatementType(str, this);

            if (st != null) {
                // The else block must start exactly at the head of the remaining text, with no
                // space before "else{". It is joined onto the if text so If.read sees both. For
                // "if(x){a;}else{b;}" the whole string goes to one If.
                if (st instanceof If && left.indexOf("else{") == 0) {
                    pos = getNextBlock(left);
                    str = str + left.substring(0, pos);
                    left = left.substring(pos);
                }
                // The statement is registered before it reads its own text.
                addStatement(st);
                st.read(str);
            }
            pos = getNextBlock(left);
            if (pos == -1) {
                str = null;
            } else {
                str = left.substring(0, pos);
                left = left.substring(pos);
            }
        }
    }

    /**
     * Work out from a string what type the statement being parsed and create an object representation of the
     * statement.
     * 
     * @param str
     *            the string to work out type of statement
     * @return the new statement or null if no statement found such as whitespace
     */
    public Statement workOutStatementType(String str, Statement parent) {
        Statement st = null;

        // Whitespace-only text has no tokens and yields null, so the caller skips it.
        StringTokenizer tokeniser = new StringTokenizer(str);
        if (tokeniser.hasMoreElements()) {
            String firstToken = tokeniser.nextToken();
            if (firstToken.equals("if") || firstToken.indexOf("if(") == 0) {
                st = new If(parent);
            } else if (firstToken.equals("for") || firstToken.indexOf("for(") == 0) {
                st = new For(parent);
            } else if (firstToken.charAt(0) == '"') {
                st = new BasicStatement(parent);
            } else if (tokeniser.hasMoreTokens()) {
                // Operators count only with a space on each side. "a AND b" is logical, while
                // "aANDb" is a single token and becomes a BasicStatement.
                if (str.indexOf(" AND ") != -1 || str.indexOf(" OR ") != -1 || str.indexOf(" XOR ") != -1
                        || str.indexOf(" NOT ") != -1) {
                    st = new LogicalStatement(parent);
                } else {
                    st = new MathStatement(parent);
                }
            } else {
                st = new BasicStatement(parent);
            }
        }
        return st;
    }

    /**
     * Execute a parser block of statements
     * 
     * @param variables
     *            A Vector of system variables
     * @return null or a string, non null will terminate execution immediately and return that string
     */
    public String execute(Vector variables) throws ParserException {
        String result = null;
        // Stops at the first statement that returns a non-null string.
        for (int i = 0; result == null && i < statements.length; i++) {
            result = statements[i].execute(variables);
        }

        return result;
    }

    /**
     * Copies the whole array on every add.
     */
    private void addStatement(Statement st) {
        int i = 0;

        if (statements == null) {
            statements = new Statement[1];
        } else {
            i = statements.length;
        }
        Statement[] temp = new Statement[i + 1];
        System.arraycopy(statements, 0, temp, 0, statements.length);
        statements = temp;

        statements[i] = st;
    }
}
