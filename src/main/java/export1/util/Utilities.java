package export1.util;

import export1.types.TypeElement;
import export1.util.structure.LinkedStructureImpl;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class Utilities {

    /**
     * Static and shared by every caller. Null means file names are used as given.
     */
    private static String _rootDir = null;
    /**
     * Holds the last parsed document. Each resolveLink call replaces it.
     */
    private static Document document;

    /**
     if NODE has attribute equal to value, returns it, else
     if single child, returns vale within single node, else
     returns the value of the first non-text child having one, else null.
     @param node XML Node
     @return String
     */
    public static String getNodeValue(Node node) {

        // A "value" attribute takes precedence over any child content.
        if (node.hasAttributes()) {
            NamedNodeMap attrMap = node.getAttributes();

            Node valNode = attrMap.getNamedItem("value");

            if (valNode != null)
            return valNode.getNodeValue();

        }
        if (node.hasChildNodes()) {
            NodeList nodeList = node.getChildNodes();
            // For example, <a>5</a> gives "5". A single element child gives null, since DOM
            // elements carry no node value.
            if (nodeList.getLength() == 1) {
                return nodeList.item(0).getNodeValue();
            } else {
                // With several children, text nodes such as whitespace between elements are
                // skipped. A CDATA or comment child can still be returned.
                for(int i=0; i<nodeList.getLength(); i++) {
                    if (
                        nodeList.item(i).getNodeValue() != null
                        &&
                        nodeList.item(i).getNodeType() != Node.TEXT_NODE

                      ) {

                        return nodeList.item(i).getNodeValue();
                    }
                }
            }

        }

        // Printed to standard output on every null result.
        System.out.println(" Returned null ");
        return null;
    }

    /**
     Set the directory relative to which all resources are relative to.
     @param rootDir Root directory.
     */
    public static void setRootDir(String rootDir) {
        _rootDir = rootDir;
    }

    /**
     * retrieve DOM (Document Object Model) of the XML document from the XML file.
     *
     * @param filename
     * @return DOM
     *
     */
    public static Node resolveLink(String filename) {
        File file = null;
        if (_rootDir == null) file = new File(filename);
        else file = new File(_rootDir, filename) ;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // External general entities are not expanded. A parser without this feature fails here
            // and returns null.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DocumentBuilder builder;

            builder = factory.newDocumentBuilder();
            document = builder.parse(file);
            return ((Node) document.getDocumentElement());

        } catch (SAXException sxe) {
            // Error generated during parsing)
            Exception x = sxe;
            // Reports the wrapped cause when the parser supplies one.
            if (sxe.getException() != null) x = sxe.getException();
            x.printStackTrace();

        } catch (ParserConfigurationException pce) {
            // Parser with specified options can't be built
            pce.printStackTrace();

        } catch (IOException ioe) {
            // I/O error
            ioe.printStackTrace();
        }

        // Every failure ends here after its stack trace is printed, so callers must check for
        // null.
        return null;
    }


    /**
     *
     * @param ll LinkedList
     * @param level level of the vector required (Record, Field etc)
     * @return Vector of Structure elements found at level.
     */
    public static Vector getListAtLevel(LinkedStructureImpl ll, int level) {

        // Level 1 returns the direct children of ll. Each further level descends one generation,
        // parent by parent in list order. Level 0 or below also returns the direct children.
        Vector retVec = new Vector();

        LinkedStructureImpl iter = ll.getFirst();

        while(iter != null) {
            retVec.add(iter);
            iter = iter.getNext();
        }

        level --;

        return getListAtLevel(retVec, level);
    }

    private static Vector getListAtLevel(Vector vec, int level) {
        // A level of 0 or less stops the descent and returns this generation.
        if (level <= 0) return vec;
        Vector retVec = new Vector();

        Enumeration er = vec.elements();
        LinkedStructureImpl iter;

        while(er.hasMoreElements()) {
            iter = (LinkedStructureImpl) er.nextElement();
            LinkedStructureImpl childIter = iter.getFirst();
            while(childIter != null) {
                retVec.add(childIter);
                childIter = childIter.getNext();
            }

        }

        level --;

        return getListAtLevel(retVec, level);
    }

    /**
     *
     * @param element TypeElement
     * @param level level of the vector required (Record, Field etc)
     * @return Hashtable of structures (record/product) at level, keyed by their struct name.
     */
    public static Hashtable getStructsAtLevel(TypeElement element, int level) {

        // Only structures are kept, keyed by struct name, and a later duplicate replaces an
        // earlier one. A null struct name is printed, then Hashtable.put throws
        // NullPointerException.
        Vector retVec = Utilities.getListAtLevel(element, level);
        Enumeration er = retVec.elements();
        Hashtable retHash = new Hashtable();

        TypeElement inselement;

        while(er.hasMoreElements()) {
            inselement = (TypeElement) er.nextElement();
            if (inselement.isStructure()) {
                if (inselement.getStructName() == null) System.out.println(" Error :: "+inselement);
                retHash.put(inselement.getStructName(), inselement);

            }
        }

        return retHash;
    }
}
