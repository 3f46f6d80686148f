/*
 * Opens the packaged help set through a zip-file URL, registers the Ice broker as its help broker,
 * and shows one help ID on the event thread. It then searches the visible frames for the browser
 * component and waits until the browser's location is the page that ID maps to. The subset titled
 * enviview supplies both the ID and the expected URL, so target/help.jar must be built before this
 * test runs.
 */
package sama.gui.swing.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ice.iblite.Browser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.util.Enumeration;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.Map;

import org.junit.Test;

import sama.net.protocol.zipfile.ZipURLConnection;

/** The help set built into target/help.jar, shown through the Ice help broker. */
public class IceHelpBrokerTest {

	@Test
	public void brokerShowsThePageOfTheTableViewHelpId () throws Exception {
		// As SynerioDataBrowser and HelpManager.setHelpBrokerType(false) do.
		System.setProperty ("java.protocol.handler.pkgs", "sama.net.protocol|" + System.getProperty ("java.protocol.handler.pkgs"));
		// The handler property set above has to be in place before this URL is made, because the
		// JDK caches a protocol's handler once it has looked it up.
		URL hsURL = ZipURLConnection.createZipFileURL (new File ("target/help.jar").getAbsolutePath (), "helpfile.hs");
		HelpSet helpSet = new HelpSet (null, hsURL);
		// Registering the class under the implementation registry makes createHelpBroker build an
		// IceHelpBroker instead of the default broker.
		helpSet.setKeyData (HelpSet.implRegistry, "helpBroker/class", "sama.gui.swing.help.IceHelpBroker");
		HelpBroker broker = helpSet.createHelpBroker ();
		assertTrue (broker instanceof IceHelpBroker);

		HelpSet enviview = null;
		// If several subsets carry the title, the last one found is kept.
		for (Enumeration e = helpSet.getHelpSets (); e.hasMoreElements ();) {
			HelpSet hs = (HelpSet) e.nextElement ();
			if (hs.getTitle ().equals ("enviview")) {
				enviview = hs;
			}
		}
		// On the event thread, as the program's Help menu does.
		final HelpSet sub = enviview;
		javax.swing.SwingUtilities.invokeAndWait (() -> {
			try {
				broker.setCurrentID (Map.ID.create ("5__viewing_data_in_tables_htm", sub));
			} catch (javax.help.InvalidHelpSetContextException e) {
				throw new RuntimeException (e);
			}
			broker.setDisplayed (true);
		});
		try {
			Browser browser = null;
			for (Frame f : Frame.getFrames ()) {
				if (f.isVisible () && browser == null) {
					browser = findBrowser (f);
				}
			}
			assertNotNull (browser);
			String expected = enviview.getLocalMap ().getURLFromID (Map.ID.create ("5__viewing_data_in_tables_htm", enviview)).toExternalForm ();
			// Polls up to 100 times at 100 ms intervals, which gives the browser about ten seconds
			// to reach the page.
			for (int i = 0; i < 100 && !expected.equals (browser.getCurrentLocation ()); i++) {
				Thread.sleep (100);
			}
			assertEquals (expected, browser.getCurrentLocation ());
		}
		finally {
			// Hiding the broker in finally closes the help window even when an assertion fails.
			broker.setDisplayed (false);
		}
	}

	/**
	 * Searches the component tree depth first and returns the first Browser found, or null when
	 * the container holds none.
	 */
	private static Browser findBrowser (Container c) {
		for (Component k : c.getComponents ()) {
			if (k instanceof Browser) {
				return (Browser) k;
			}
			if (k instanceof Container) {
				Browser b = findBrowser ((Container) k);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

}
