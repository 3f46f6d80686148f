/*
 * Applies a text file of edit commands to an element tree. The constructor reads the file line by
 * line, splits each line on whitespace and passes the tokens to handleCase, which picks a command
 * by the first token. Each command resolves a BinaryXPath path from the tree's root through
 * resolvePath. It then attaches a format object to the matched elements with
 * setAdditionalFormatInformation, so the edits only show once those format objects are used later.
 * A path that selects nothing is reported on standard error and that command is skipped.
 */
package export.update;

import export.entity.DefaultElement;
import export.entity.epath.BinaryXPath;
import export.format.formatobject.DummyStructureFormatObject;
import export.format.formatobject.IgnoreFormatObject;
import export.format.formatobject.NameChangeFormatObject;
import export.format.formatobject.StructureNameChange;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class is updating the names and adding information to a document
 */

public class GenericUpdate {

    /**
     * Line syntax: updateName <path> <name>. Every DefaultElement the path selects gets the new
     * name.
     */
    private static final String UPDATE_NAME = "updateName";

    /**
     * Line syntax: updateStructName <path> <instanceName> <name>. At most one element is changed.
     */
    private static final String UPDATE_STRUCT_NAME = "updateStructName";

    /**
     * Line syntax: addDummy <path> <instanceName> followed by any number of values, which are
     * passed on together.
     */
    private static final String ADD_DUMMY = "addDummy";

    /**
     * Line syntax: ignore <path>.
     */
    private static final String IGNORE = "ignore";

    /**
     * Line syntax: updateMutipleStructNames <path> <name>, with the command word spelled exactly
     * as in this constant. Every element the path selects is changed.
     */
    private static final String UPDATE_MULTIPLE_STRUCT_NAME = "updateMutipleStructNames";

    /**
     * The ignore command gives this one instance to every element it marks.
     */
    private static final IgnoreFormatObject ignoreFormatObject = new IgnoreFormatObject(null);

    /**
     * Paths are resolved from the root of the passed element's tree, not from the passed element
     * itself.
     */
    private final DefaultElement _root;

    public GenericUpdate(String updateFileName, DefaultElement rootElement) {
        _root = rootElement.getRoot();
        try {
            File updateFile = new File(updateFileName);
            LineNumberReader reader = new LineNumberReader(new FileReader(updateFile));
            try {
                String line = null;
                // Any exception while handling a line, such as a missing operand, leaves this
                // loop, so later lines are not applied. The finally block closes the reader, and
                // the catch only prints the trace, so the constructor still returns normally.
                while ((line = reader.readLine()) != null) {
                    // skip comment lines and lines too short to hold a command
                    if (line.startsWith("#") || line.trim().length() < 3)
                        continue;
                    // Tokens are split on whitespace, so a path or name cannot contain spaces.
                    StringTokenizer tokenizer = new StringTokenizer(line);
                    int i = 0;
                    String[] operands = new String[tokenizer.countTokens()];
                    while (tokenizer.hasMoreTokens()) {
                        operands[i++] = tokenizer.nextToken();
                    }
                    handleCase(operands);
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An unknown command word is ignored without a message. A missing operand throws
     * ArrayIndexOutOfBoundsException back to the constructor's loop.
     */
    private final void handleCase(String[] vals) {
        String funct = vals[0];
        if (UPDATE_NAME.equals(funct))
            updateName(vals[1], vals[2]);
        else if (UPDATE_STRUCT_NAME.equals(funct))
            updateStructName(vals);
        else if (IGNORE.equals(funct))
            ignore(vals[1]);
        else if (ADD_DUMMY.equals(funct))
            addDummy(vals);
        else if (UPDATE_MULTIPLE_STRUCT_NAME.equals(funct))
            updateMultipleStructNames(vals);
    }

    private final void updateMultipleStructNames(String[] vals) {
        List list = resolvePath(vals[1]);
        if (list == null)
            return;
        // Each match is cast to DefaultElement without a type check, so any other node type throws
        // ClassCastException and ends processing of the file.
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            DefaultElement ele = (DefaultElement) it.next();
            ele.setAdditionalFormatInformation(new StructureNameChange(vals[2], ele));
        }
    }

    private final void updateStructName(String[] vals) {
        DefaultElement ele = getEleByPathAndInstanceName(vals[1], vals[2]);
        if (ele == null) {
            System.err.println("Not found path " + vals[1]);
            return;
        }
        ele.setAdditionalFormatInformation(new StructureNameChange(vals[3], ele));
    }

    /**
     * returns the element with the path $path and the instance name $instanceName
     */
    private DefaultElement getEleByPathAndInstanceName(String path, String instanceName) {
        // A null list has already been reported by resolvePath.
        List list = resolvePath(path);
        if (list == null)
            return null;
        Iterator it = list.iterator();
        // With zero matches, the loop below finds nothing, so a second message is printed before
        // null is returned.
        if (list.size() == 0)
            System.err.println("Zero Returns from " + path);
        // A single match is returned even when its instance name differs from instanceName.
        if (list.size() == 1)
            return (DefaultElement) it.next();
        // With several matches, the first DefaultElement whose instance name equals instanceName
        // is returned. A null instanceName never matches.
        while (it.hasNext()) {
            Object ele = it.next();
            if (ele instanceof DefaultElement) {
                if (instanceName != null && instanceName.equals(((DefaultElement) ele).getInstanceName()))
                    return (DefaultElement) ele;
            }
        }
        System.err.println("Zero Returns from " + path + " :: " + instanceName);
        return null;
    }

    private final void addDummy(String[] vals) {
        // Operands from index 3 onward are the values: "addDummy p i x y" gives setVals {x, y},
        // and exactly three tokens give an empty array. Fewer than three tokens make the length
        // negative, which throws NegativeArraySizeException.
        String[] setVals = new String[vals.length - 3];
        System.arraycopy(vals, 3, setVals, 0, setVals.length);
        DefaultElement ele = getEleByPathAndInstanceName(vals[1], vals[2]);
        if (ele == null)
            return;
        ele.setAdditionalFormatInformation(new DummyStructureFormatObject(setVals, ele));
    }

    /**
     * Returns null when the selection is null, is not a List, or throws. Each of these cases
     * prints a message to standard error.
     */
    public static List resolvePath(String path, DefaultElement root) {
        try {
            BinaryXPath xpath = new BinaryXPath(path);
            Object result = xpath.selectNodes(root);
            if (result != null)
                if (result instanceof List)
                    return (List) result;
            System.err.println("Not found " + path);
            return null;
        } catch (Exception e) {
            System.err.println("Error " + path + " :: " + e.getMessage() + " :: " + root.getName());
            return null;
        }
    }

    public final List resolvePath(String path) {
        return resolvePath(path, _root);
    }

    private final void updateName(String firstOperand, String secondOperand) {
        List list = resolvePath(firstOperand);
        if (list == null)
            return;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object ele = it.next();
            // Matches that are not DefaultElement are skipped.
            if (ele instanceof DefaultElement) {
                ((DefaultElement) ele).setAdditionalFormatInformation(new NameChangeFormatObject(secondOperand, (DefaultElement) ele));
            }
        }
    }

    private final void ignore(String firstOperand) {
        List list = resolvePath(firstOperand);
        if (list == null)
            return;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object ele = it.next();
            if (ele instanceof DefaultElement) {
                ((DefaultElement) ele).setAdditionalFormatInformation(ignoreFormatObject);
            }
        }
    }
}
