/*
 * Holds the application's stack of window bounds as a non-editable preference in the "AppData"
 * group. install hands the stored stack object to the application, and apply does nothing.
 * createPreferencePanel returns null, so no panel is offered for it.
 */
package sama.gui.swing.prefs;

import sama.gui.swing.Application;

/**
 * An object which represents the preferences for the application window positions.
 *
 */
public class AppWindowPrefs extends Preferences
{

    static final long serialVersionUID = 7902017862105479082L;

    public Application.WindowBoundsStack windowPositions = new Application.WindowBoundsStack();

    //--------------------------------------------------------------
    //
    // Constructor stuff
    //
    //--------------------------------------------------------------
    public AppWindowPrefs()
    {
        super("Window Prefs", "AppData", 1);
    }

    //--------------------------------------------------------------
    //
    // General behaviour
    //
    //--------------------------------------------------------------
    public boolean isEditable() {return false;}

    public void apply(Application application)
    {
    }
    public void install(Application application)
    {
        application.setWindowBoundsStack(windowPositions);
    }
    public PreferencePanel createPreferencePanel() {return null;}


}
