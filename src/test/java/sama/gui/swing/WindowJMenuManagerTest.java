/*
 * Opens window menus for three frames through one manager, closes all but one, and checks that the
 * menu built next lists only the kept window and the new one.
 */
package sama.gui.swing;

import static org.junit.Assert.assertEquals;

import javax.swing.JFrame;
import javax.swing.JMenu;

import org.junit.Test;

public class WindowJMenuManagerTest {

	@Test
	public void closeAllExceptDropsEveryOtherWindowFromLaterMenus () {
		WindowJMenuManager manager = new WindowJMenuManager ();
		JFrame a = new JFrame (), b = new JFrame (), c = new JFrame (), d = new JFrame ();
		try {
			manager.newWindowMenu (a, "A");
			manager.newWindowMenu (b, "B");
			manager.newWindowMenu (c, "C");
			// Closes A and C and keeps B registered with the manager.
			manager.closeAllExcept (b);
			JMenu m = manager.newWindowMenu (d, "D");
			// New Window, separator, B, D, separator, Close
			assertEquals (6, m.getItemCount ());
			assertEquals ("B", m.getItem (2).getText ());
			assertEquals ("D", m.getItem (3).getText ());
		}
		finally {
			// Disposing the frames in finally keeps a failed assertion from leaving windows open.
			a.dispose ();
			b.dispose ();
			c.dispose ();
			d.dispose ();
		}
	}

}
