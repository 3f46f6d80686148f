package sama.gui.swing.help;

import javax.help.DefaultHelpModel;
import javax.help.HelpSet;

/**
 * The model (help set, current ID and URL) shared by an IceHelp and its IceContentViewer.
 * The Ice viewer draws no search highlights, so the highlights kept here are never shown.
 */
public class IceHelpModel extends DefaultHelpModel {

	public IceHelpModel (HelpSet hs) {
		super (hs);
	}

}
