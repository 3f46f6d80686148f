package sama.gui.swing.prefs;

import sama.gui.swing.Application;

/**
 * An object which represents the Help Manager group preferences.
 *
 */
public class HelpPreferenceGroup extends PreferenceGroup
{

    public HelpPreferenceGroup(Application app)
    {
        // "Help" is the same name as HelpPrefs.groupName.
        super("Help", false, app);
    }

    //--------------------------------------------------------------
    //
    // Methods that must be overriden from PreferenceGroup
    //
    //--------------------------------------------------------------

    /**
      * Create the default Preferences.
      */
    protected Preferences[] createDefaultPreferences()
    {
        // A single entry for the help manager settings.
        Preferences[] p = {
            new HelpPrefs(),// help manager prefs
        };
        return p;
    }

}
