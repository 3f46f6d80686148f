package sama.gui.swing.prefs;

import sama.gui.swing.Application;

/**
 * An object which represents the Files group preferences.
 *
 */
public class FilesPreferenceGroup extends PreferenceGroup
{

    public FilesPreferenceGroup(Application app)
    {
        // Uses the two-argument super, unlike the AppData and Help groups, which pass false.
        super("Files", app);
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
        // "Files" is the same name as FileDialogPrefs.groupName.
        Preferences[] p = {
            new FileDialogPrefs(),// file dialog prefs
        };
        return p;
    }

}
