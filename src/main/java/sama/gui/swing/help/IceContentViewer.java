/*
 * A help content viewer with its own UI delegate. Each constructor installs a text help model,
 * wrapping a HelpSet (possibly null) in an IceHelpModel where needed, and then calls updateUI to
 * map this viewer's UI class ID to IceContentViewerUI.
 */
package sama.gui.swing.help;

import javax.help.HelpSet;
import javax.help.JHelpContentViewer;
import javax.help.TextHelpModel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

public class IceContentViewer extends JHelpContentViewer {
	
	public IceContentViewer (HelpSet model) {
		super ();
		
		setModel (new IceHelpModel (model));
		updateUI ();
	}
	
	public IceContentViewer () {
		super ();

		setModel (new IceHelpModel (null));
		updateUI ();
	}
	
	public IceContentViewer (TextHelpModel model) {
		super ();

		setModel (model);
		updateUI ();
	}
	
   public void updateUI () {
      UIDefaults table = UIManager.getLookAndFeelDefaults ();
      String basicPackageName = "sama.gui.swing.help.";
		Object uiDefaults[] = {		
         "IceContentViewerUI",  basicPackageName + "IceContentViewerUI"};
			

      // The mapping is re-registered on every call so it survives a look-and-feel change, because
      // super.updateUI finds the delegate through getUIClassID.
      table.putDefaults (uiDefaults);
      
      super.updateUI ();
   }
   
   public String getUIClassID() {
      return "IceContentViewerUI";
   }
	
}
