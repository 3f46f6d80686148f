package sama.gui.swing.prefs;

import sama.gui.swing.Application;

/**
 * An object which represents the Java group preferences.
 *
 */
public class JavaPreferenceGroup extends PreferenceGroup
{

    public JavaPreferenceGroup(Application app)
    {
        // "Java" is the same group name that LookAndFeelPrefs passes to its superclass.
        super("Java", app);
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
        // A single entry for the look and feel.
        Preferences[] p = {
            new LookAndFeelPrefs(),// look and feel
        };
        return p;
    }

}
