/*
 * A JHelp window that uses IceContentViewer for content and IceHelpModel as its model. The other
 * constructors delegate to the TextHelpModel one, which fills JHelp's navigator list, display flag
 * and viewer before setting the model. After that, help sets can be reloaded from a URL or merged
 * into existing navigators.
 */
package sama.gui.swing.help;

import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.help.HelpModel;
import javax.help.HelpSet;
import javax.help.JHelp;
import javax.help.JHelpNavigator;
import javax.help.NavigatorView;
import javax.help.TextHelpModel;

import sama.util.Debug;

public class IceHelp extends JHelp {

	public IceHelp (HelpSet hs) {
		this ( new IceHelpModel (hs));
	}
	
	public IceHelp () {
		this ((TextHelpModel) null);
	}
	
   public IceHelp(TextHelpModel model) {
		super ();
		navigators = new Vector <JHelpNavigator>();
		navDisplayed = true; //default is true
		//create JHelpContentViewer
		contentViewer = new IceContentViewer (model);
		setModel(model);

		//setup GUI
		updateUI();
   }   

	public void setHelpSetSpec (String spec) {
		ClassLoader cl = getClass().getClassLoader();
		HelpSet hs;
		try {
			URL helpsetURL = new URL(spec);
			hs = new HelpSet(cl, helpsetURL);
		} catch (Exception ex) {
			Debug.println("Trouble setting HelpSetSpec to spec |" + spec + "|");
			Debug.println("  ex: " + ex);
			hs = null;
		}
		
		contentViewer.setModel (new IceHelpModel (hs));
		// The viewer's model is set first and then taken back, so the viewer and this component
		// share one model.
		setModel (contentViewer.getModel ());
		updateUI();
	}

	private void addHelpSet (HelpSet ehs) {
		NavigatorView[] nxtViews = ehs.getNavigatorViews();
		//count the navigators already present
		int hcnt = 0;
		Enumeration ls = getHelpNavigators();
		while (ls.hasMoreElements()) {
			hcnt ++;
			ls.nextElement();
		}
		// With no navigators yet there is nothing to merge into, so the help set becomes the whole
		// model.
		if (hcnt == 0) {
			HelpModel hm = new IceHelpModel ( ehs);
			setModel ((TextHelpModel)hm);
			setupNavigators ();
			return;
		}
		// A view whose name matches no navigator is dropped, and a matching one is merged only
		// when the navigator accepts it.
		for (int i = 0; i<nxtViews.length; i++) {
			String n = nxtViews[i].getName();
			JHelpNavigator nav = findNavigator(n);
			//skip views with no matching navigator
			if (nav != null) {
				if (nav.canMerge(nxtViews[i])) nav.merge(nxtViews[i]);
			}
		}
	}
	
	/**
	 * Scans linearly and returns the first navigator whose name matches, or null when none does.
	 */
	private JHelpNavigator findNavigator(String name) {
		Enumeration navs = getHelpNavigators();
		while(navs.hasMoreElements()) {
			JHelpNavigator nav = (JHelpNavigator) navs.nextElement();
			if ((nav.getNavigatorName()).equals(name))
			return nav;
		}
		return null;
	}
	
}
