/*
 * Stores the originalJavaHelp flag for the "Help" group and is edited through a HelpPrefPanel.
 * install delegates to apply, which calls setHelpBrokerType(false) on the application's help
 * manager when one exists. main builds an instance and calls printSerialNumber on it.
 */
package sama.gui.swing.prefs;

import sama.gui.swing.Application;

/**
 * An object which represents the Help Manager preferences.
 *
 */
public class HelpPrefs extends Preferences
{
    static final long serialVersionUID = -257391252857878816L;

    public final static transient String preferenceName = "Help";

    /** The Group Name */
    public final static transient String groupName = "Help";


    // Preferences
    protected boolean originalJavaHelp = true;

    //--------------------------------------------------------------
    //
    // Consturction stuff
    //
    //--------------------------------------------------------------
    public HelpPrefs()
    {
        super(preferenceName, groupName, 1);
    }

    //--------------------------------------------------------------
    //
    // General behaviour
    //
    //--------------------------------------------------------------
    public boolean isEditable() {return false;}

    public boolean getOriginalJavaHelp() {return false;}

    public void install(Application application)
    {
	apply(application);
    }
    public void apply(Application application)
    {
        // Skipped when the application has no help manager, so apply can run before one is
        // created.
        if (application.getHelpManager() != null)
	{

		application.getHelpManager().setHelpBrokerType(false);

	}
    }
    public PreferencePanel createPreferencePanel()
    {
        return new HelpPrefPanel();
    }

    /**
     * @param args the command line arguments
     */
    public static void main (String args[])
    {
        HelpPrefs hp = new HelpPrefs();
        hp.printSerialNumber();
    }


}
