package sama.gui.swing.prefs;

import sama.gui.swing.Application;

/**
 * An object which represents the application data group preferences.
 *
 */
public class AppDataGroup extends PreferenceGroup
{

    public AppDataGroup(Application app)
    {
        // Uses the same group name that AppWindowPrefs passes to its superclass.
        super("AppData", false, app);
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
        // A single entry that carries the saved window positions.
        Preferences[] p = {
            new AppWindowPrefs(),// window prefs
        };
        return p;
    }

}
