package sama.gui.swing.help;

import ice.iblite.Browser;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.help.JHelpContentViewer;
import javax.help.TextHelpModel;
import javax.help.event.HelpModelEvent;
import javax.help.event.HelpModelListener;
import javax.help.plaf.HelpContentViewerUI;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import sama.util.Debug;

/**
 * The look of an IceContentViewer: the page of the model's current ID or URL shown in an
 * ice.iblite Browser (no search highlighting, and faster than the JavaHelp editor pane).
 * Registered by name in IceContentViewer.updateUI.
 */
public class IceContentViewerUI extends HelpContentViewerUI
		implements HelpModelListener, PropertyChangeListener {

	protected JHelpContentViewer theViewer;
	private Browser browser;
	private TextHelpModel model;

	public static ComponentUI createUI (JComponent c) {
		return new IceContentViewerUI ((JHelpContentViewer) c);
	}

	public IceContentViewerUI (JHelpContentViewer viewer) {
		theViewer = viewer;
	}

	public void installUI (JComponent c) {
		theViewer = (JHelpContentViewer) c;
		theViewer.setLayout (new BorderLayout ());
		browser = new Browser ();
		theViewer.add (browser, BorderLayout.CENTER);
		// JHelpContentViewer.setModel fires "helpModel"; the listener follows the new model.
		theViewer.addPropertyChangeListener ("helpModel", this);
		setModel (theViewer.getModel ());
	}

	public void uninstallUI (JComponent c) {
		theViewer.removePropertyChangeListener ("helpModel", this);
		setModel (null);
		theViewer.remove (browser);
		browser.dispose ();
		browser = null;
		theViewer = null;
	}

	private void setModel (TextHelpModel m) {
		if (model != null) {
			model.removeHelpModelListener (this);
		}
		model = m;
		if (model != null) {
			model.addHelpModelListener (this);
			showPage (model.getCurrentURL ());
		}
	}

	public void propertyChange (PropertyChangeEvent e) {
		setModel ((TextHelpModel) e.getNewValue ());
	}

	public void idChanged (HelpModelEvent e) {
		showPage (e.getURL ());
	}

	private void showPage (URL url) {
		// An ID without a URL in the map leaves the current page in place.
		if (url == null || browser == null) {
			return;
		}
		Debug.println ("IceContentViewerUI showing " + url);
		browser.gotoLocation (url.toExternalForm ());
	}

}
