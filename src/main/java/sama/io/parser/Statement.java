package sama.io.parser;

import java.util.Vector;

/**
 * <p>
 * Title: Statement
 * </p>
 * <p>
 * Description: This class will parse out the statements in the configuration file
 * </p>
 */

public abstract class Statement {
    private static final boolean DEBUG = false;
    /**
     * Null for top-level statements, as Parser creates each Assignment with no parent.
     */
    private Statement parent;

    public Statement(Statement parent) {
        this.parent = parent;
    }

    public Statement getParent() {
        return parent;
    }

    /**
     * If this statement is a nested statement that would also be read as part of it.
     */
    public abstract void read(String commands) throws ParserException;

    /**
     * Execute the statement
     * 
     * @param variables
     *            A Vector of system variables
     * @return null or a string, non null will terminate execution immediately and return that string
     */
    public abstract String execute(Vector variables) throws ParserException;

    /**
     * Get the position after the command terminator, for a standard statement this would be ';', for a block it is
     * the matching closing '}'.
     * 
     * @param commands
     *            the current command(s) which may contain subsequent statements, depending on call.
     * @return the index after the first command terminator or -1 if not found
     * @throws ParserException
     *             if missing a closing '}'
     */
    public int getNextBlock(String commands) throws ParserException {
        // A ';' before the first '{' ends the statement just past it, so "a=1;if(x){b;}" gives 4.
        // Otherwise it returns the index past the '}' matching the first '{', so "if(x){b;}" gives
        // 9. Braces inside quotes are counted too.
        String str = commands;
        int posOfBrace = str.indexOf("{");
        int posOfSemiColon = str.indexOf(";");

        if (posOfBrace == -1 && posOfSemiColon == -1) {
            // if both are -1 then no tokens present
            return -1;
        } else if (posOfBrace == -1 || (posOfSemiColon != -1 && posOfSemiColon < posOfBrace)) {
            return posOfSemiColon + 1;
        } else {
            int nestedLoops = 1;
            int closeBracePos = 0;
            int currentPos = posOfBrace;

            // Find the '}' matching the first '{', counting nested blocks
            while (nestedLoops != 0) {
                posOfBrace = str.indexOf("{", currentPos + 1);
                closeBracePos = str.indexOf("}", currentPos + 1);
                if (closeBracePos == -1) {
                    // Any '{' left without a later '}' ends parsing here.
                    throw new ParserException("expecting a '}' on line:-" + commands.trim());
                }
                if (posOfBrace == -1 || posOfBrace > closeBracePos) {
                    nestedLoops--;
                    currentPos = closeBracePos;
                } else {
                    nestedLoops++;
                    currentPos = posOfBrace;
                }
            }

            return currentPos + 1;
        }
    }

    /**
     * This is used to check if an argument of a function is a variable.
     * 
     * @param arg
     *            a String to match
     * @param variables
     *            a Vector of saved variables (ParserObject)
     * @return null if arg is not a variable else it returns the ParserObject
     */
    protected Object isArgAVariable(String arg, Vector variables) throws ParserException {
        // The first ParserObject whose name matches wins. Null entries are skipped, and any
        // element of another type fails the cast.
        for (int i = 0; i < variables.size(); i++) {
            Object obj = variables.elementAt(i);
            ParserObject parserObj = (ParserObject)obj;

            if (parserObj != null && parserObj.getNameValue() != null) {
                if (parserObj.getNameValue().equals(arg)) {
                    return parserObj;
                }
            }
        }
        return null;
    }

}
