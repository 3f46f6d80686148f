/*
 * Empty JUnit test case for the data browser, holding no tests.
 */
package synerio.gui.swing;

import junit.framework.TestCase;

public class SynerioDataBrowserTest extends TestCase {

    public SynerioDataBrowserTest(String arg0) {
        super(arg0);
    }
}
