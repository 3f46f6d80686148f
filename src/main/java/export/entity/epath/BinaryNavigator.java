/*
 * Adapts the DefaultElement tree to Jaxen so XPath can be run over it. Every object is reported as
 * an element node: child steps use element.iterator(), parent steps use ElementParentIterator, and
 * an export.entity.all.DatabaseElement is the document, which has no parent. Text, comments,
 * attributes, namespaces and processing instructions are reported as absent. The single shared
 * instance is handed to each BinaryXPath.
 */
package export.entity.epath;

import export.entity.DefaultElement;
import export.entity.all.DatabaseElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jaxen.DefaultNavigator;
import org.jaxen.XPath;
import org.jaxen.pattern.Pattern;
import org.saxpath.SAXPathException;

public class BinaryNavigator extends DefaultNavigator {
    /**
     * Built when the class loads; the private constructor keeps it the only instance.
     */
    private static BinaryNavigator _singleton = new BinaryNavigator();

    /**
     * Can be shared because an iterator over an empty list has no state to advance, and hasNext is
     * always false.
     */
    private static Iterator _emptyIterator = new ArrayList().iterator();

    private BinaryNavigator() {
    }

    /**
     * A context that is not a DefaultElement throws a ClassCastException.
     */
    public Iterator getChildAxisIterator(Object contextNode) {
        DefaultElement element = (DefaultElement) contextNode;
        return element.iterator();
    }

    public Iterator getNamespaceAxisIterator(Object contextNode) {
        //no namespace in database
        return null;
    }

    public Iterator getParentAxisIterator(Object contextNode) {
        // The document is checked first, so a database root gets an empty parent axis.
        if (isDocument(contextNode)) {
            return _emptyIterator;
        }
        DefaultElement element = (DefaultElement) contextNode;
        return new ElementParentIterator(element);
    }

    public Iterator getAttributeAxisIterator(Object contextNode) {

        return null;
    }

    public Object getDocumentNode(Object contextNode) {
        // Every element of one tree maps to the same document through getRoot.
        return ((DefaultElement) contextNode).getRoot();
    }

    public short getNodeType(Object node) {

        //every node is an element node
        return Pattern.ELEMENT_NODE;
    }

    public Object getParentNode(Object contextNode) {

        return ((DefaultElement) contextNode).getParent();
    }

    public XPath parseXPath(String xpath) throws SAXPathException {
        return new BinaryXPath(xpath);
    }

    public static BinaryNavigator getInstance() {

        return _singleton;
    }

    public boolean isText(Object object) {

        //no text in database
        return false;
    }

    public boolean isProcessingInstruction(Object object) {

        //no processingInstruction in database
        return false;
    }

    public boolean isNamespace(Object object) {

        //no namespace in database
        return false;
    }

    public boolean isElement(Object object) {

        return object instanceof DefaultElement;
    }

    public boolean isDocument(Object object) {

        return object instanceof DatabaseElement;
    }

    public boolean isAttribute(Object object) {

        //no attribute in database
        return false;
    }

    public boolean isComment(Object object) {

        //no comment in database
        return false;
    }

    public String getTextStringValue(Object object) {

        //no text in database
        return null;
    }

    /**
     * A list holding exactly one item is unwrapped, so it prints as that item's toString. An empty
     * or longer list, or any other object, uses its own toString.
     */
    public String getElementStringValue(Object object) {
        if (object instanceof List) {
            List list = (List) object;
            if (list.size() == 1) {
                object = list.get(0);
            }
        }

        return object.toString();
    }

    public String getCommentStringValue(Object object) {
        return object.toString();
    }

    public String getAttributeStringValue(Object object) {
        //no getAttributeStringValue in database
        return null;
    }

    public String getNamespaceStringValue(Object object) {
        //no getNamespaceStringValue in database
        return null;
    }

    public String getNamespacePrefix(Object object) {
        //no getNamespacePrefix in database
        return null;
    }

    /**
     * There are no prefixes, so the qualified name and the plain name are both getName.
     */
    public String getElementQName(Object object) {
        return ((DefaultElement) object).getName();
    }

    public String getAttributeQName(Object object) {
        //no getAttributeQName in database
        return null;
    }

    public String getElementNamespaceUri(Object object) {

        return null;
    }

    public String getAttributeNamespaceUri(Object object) {

        return null;
    }

    public String getElementName(Object object) {

        return ((DefaultElement) object).getName();
    }

    public String getAttributeName(Object object) {

        return null;
    }
}
