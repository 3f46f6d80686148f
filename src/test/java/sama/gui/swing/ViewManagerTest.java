/*
 * Builds a view manager over one view group whose views are plain panels, adds three views, and
 * checks that removing all views leaves the group's enumeration empty.
 */
package sama.gui.swing;

import static org.junit.Assert.assertFalse;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.Test;

public class ViewManagerTest {

	@Test
	public void removeAllViewsRemovesEveryView () throws Exception {
		// The anonymous group supplies the two hooks the manager calls: a fresh view with an empty
		// model, and a panel as that view's pane.
		ViewManager.ViewGroup group = new ViewManager.ViewGroup ("Plot", true) {
			protected ViewManager.View newView () {
				return new ViewManager.View (this, new ViewManager.ViewModel () { });
			}
			protected JComponent createViewPane (ViewManager.View v) {
				return new JPanel ();
			}
		};
		ViewManager manager = new ViewManager (new ViewManager.ViewGroup[] { group });
		for (int i = 0; i < 3; i++) {
			manager.addView (group.newView ());
		}
		manager.removeAllViews ();
		assertFalse (manager.getViews (group).hasMoreElements ());
	}

}
