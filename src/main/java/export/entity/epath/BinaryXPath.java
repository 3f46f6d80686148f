/*
 * Compiles an XPath expression that runs over the element tree through the shared BinaryNavigator.
 */
package export.entity.epath;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;

public class BinaryXPath extends BaseXPath {

    public BinaryXPath(String xpathExpr) throws JaxenException {
        super(xpathExpr, BinaryNavigator.getInstance());
    }

}
