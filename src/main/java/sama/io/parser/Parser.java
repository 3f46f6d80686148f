package sama.io.parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.Vector;

import sama.util.Cache;

/**
 * <p>
 * Title: Parser
 * </p>
 * <p>
 * Description: This parser reads a simple configuration file where each expression is placed in a new line ended with
 * a ';'
 * </p>
 */

public class Parser {
    private static final boolean DEBUG = false;

    private LineNumberReader in;
    private Statement[] statements = null;
    private Vector variables;
    private String baseDirectory;
    private Cache.ThreadSafe cache;
    private String defaultFileName;
    private String defaultLocation;
    private String currentFileName;

    /**
     * One Parser serves one base directory. Its cache and reader are shared by every parserFile
     * call.
     */
    public Parser(String baseDirectory) {
        this.baseDirectory = baseDirectory;
        cache = new Cache.ThreadSafe(10);
    }

    /**
     * used to read a file
     * 
     * @param fileName
     *            the name of the file to read
     * @return a Vector of ParserObjects which are the variables read from the file
     */
    public Vector parserFile(String fileName) throws FileNotFoundException, ParserException, IOException {
        // The cache is keyed by the requested name. A hit returns fresh clones, so callers cannot
        // change the cached variables.
        Object obj = cache.find(fileName);

        if (obj != null) {
            // A clone of the cached Vector of variables will be returned
            CacheObject cacheObj = (CacheObject)obj;

            return getVariableClone(cacheObj);
        }

        // check if a file with this name exists relative to base
        // directory
        try {
            in = new LineNumberReader(new FileReader(new File(baseDirectory + File.separator + fileName)));
            currentFileName = baseDirectory + File.separator + fileName;
        } catch (FileNotFoundException fE) {
            // Check if a default file with this name exists relative to
            // default location
            try {
                // Second choice is a classpath resource. If it is absent, getResource gives null,
                // and the failure from openStream sends control to the default-file branch.
                URL u = getClass().getResource(defaultLocation + "/" + fileName);
                InputStream is = u.openStream();

                in = new LineNumberReader(new InputStreamReader(is));
                currentFileName = u.getPath();
            } catch (Exception e) {
                if (defaultFileName == null) {
                    throw new FileNotFoundException("file not found " + defaultLocation + "/" + fileName);
                }

                // Check if the default file has been cached
                obj = cache.find(defaultFileName);

                if (obj != null) {
                    CacheObject cacheObj = (CacheObject)obj;

                    return getVariableClone(cacheObj);
                }

                URL u = getClass().getResource(defaultLocation + "/" + defaultFileName);

                if (u == null) {
                    throw new FileNotFoundException("default file not found " + defaultLocation + "/" + defaultFileName);
                }

                InputStream is = u.openStream();

                in = new LineNumberReader(new InputStreamReader(is));
                currentFileName = u.getPath();
            }
        }

        // Must run while the reader is set. It rebuilds the variables that CacheObject captures
        // next.
        try {
            readFile();
        } finally {
            in.close();
        }

        CacheObject cacheObj = new CacheObject(this, fileName);
        cache.add(fileName, cacheObj);

        in = null;

        return getVariableClone(cacheObj);
    }

    /**
     * Set the default parser file name
     * 
     * @param defaultFileName
     *            a String to store as the default parser file name to use if a file can't be found
     */
    public void setDefaultFileName(String defaultFileName) {
        this.defaultFileName = defaultFileName;
    }

    /**
     * Set the default location for a default parser file, looked up as a resource
     * 
     * @param defaultLocation
     *            the full path location
     */
    public void setDefaultLocation(String defaultLocation) {
        this.defaultLocation = defaultLocation;
    }

    /**
     * This is used to get the default location
     * 
     * @return the full path of the default location directory
     */
    public String getDefaultLocation() {
        return defaultLocation;
    }

    /**
     * Get the base directory used to read files from
     * 
     * @return the base directory as a String
     */
    public String getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * Removes a parser file from the cache
     * 
     * @param fileName
     *            the file to removed
     */
    public void removeFromCache(String fileName) {
        cache.remove(fileName);
    }

    /**
     * This will read the configuration file and store the variables read from it.
     */
    private void readFile() throws ParserException, IOException {
        // A new Vector each time, so earlier cached Vectors are not overwritten.
        variables = new Vector();

        statements = null;

        try {
            for (String str = getNextBlock(); str != null; str = getNextBlock()) {
                // A line holding no '(' comes back from getNextBlock as "" and is ignored.
                if (!str.equals("")) {
                    Assignment st = new Assignment(null);

                    addStatement(st);
                    st.read(str);
                    variables.addElement(st.getVariable());
                }
            }
        } catch (ParserException e) {
            // The line number is where the reader stopped, which for a block spanning lines is its
            // last line.
            throw new ParserException(e.getMessage() + "\nIn File: " + currentFileName + " on line: "
                    + in.getLineNumber());
        }

    }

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

    /**
     * gets the next complete statement
     * 
     * @return a string containing the next statement
     */
    private String getNextBlock() throws ParserException, IOException {
        int openBracketPos, closeBracketPos;
        String nextLine;
        String str = getNextNonCommentLine();

        if (str != null) {
            nextLine = str;
            str = "";
            // Lines are joined with no separator until the ')' matching the first '(' is found,
            // counting nested pairs.
            openBracketPos = nextLine.indexOf("(");
            if (openBracketPos != -1) {
                int currentPos = openBracketPos + 1;
                boolean foundEndBrace = false;
                int nestedLoops = 0;

                while (!foundEndBrace) {
                    openBracketPos = nextLine.indexOf("(", currentPos);
                    closeBracketPos = nextLine.indexOf(")", currentPos);
                    if (openBracketPos == -1 && closeBracketPos == -1) {
                        str += nextLine;
                        nextLine = getNextNonCommentLine();
                        if (nextLine == null) {
                            throw new ParserException("expecting ')' before end of file");
                        }
                        currentPos = 0;
                    } else if (openBracketPos == -1 || openBracketPos > closeBracketPos) {
                        currentPos = closeBracketPos + 1;
                        if (nestedLoops > 0) {
                            --nestedLoops;
                        } else {
                            foundEndBrace = true;
                        }
                    } else {
                        ++nestedLoops;
                        currentPos = openBracketPos + 1;
                    }
                }
                // Now check that the next character is a ';' or the last character of the line
                if (currentPos < nextLine.length()
                        && (nextLine.charAt(currentPos) == ';' || nextLine.length() == currentPos + 1)) {
                    str += nextLine;
                } else {
                    throw new ParserException("expecting ');' to be the last characters on line:-" + nextLine.trim());
                }
            }
        }
        return str;
    }

    /**
     * gets the next non commented line, empty lines are skipped and a line with a '#' at the beginning is commented
     * 
     * @return the next line as a String
     */
    private String getNextNonCommentLine() throws IOException {
        // Only a '#' in the first column marks a comment; an indented '#' line is returned.
        // Returns null at end of input.
        String str = "";
        boolean comment = true;

        while (comment) {
            str = in.readLine();
            if (str != null) {
                if (str.length() <= 0 || str.charAt(0) == '#') {
                } else {
                    comment = false;
                }
            } else {
                comment = false;
            }
        }
        return str;
    }

    /**
     * This is used to get a clone of all the variables in a cached Parser
     * 
     * @param obj
     *            the CacheObject
     * @return a cloned Vector
     */
    private Vector getVariableClone(CacheObject obj) {
        // Every element must be a ParserObject; each one is cloned on its own.
        Vector v = new Vector(obj.variables.size());

        for (int i = 0; i < obj.variables.size(); i++) {
            v.add(((ParserObject)obj.variables.get(i)).clone());
        }
        return v;
    }

    private static class CacheObject {
        protected String fileName;
        protected Vector variables;

        protected CacheObject(Parser parser, String fileName) {
            this.fileName = fileName;
            // Keeps the Parser's current Vector itself, not a copy.
            variables = parser.variables;
        }
    }

}
