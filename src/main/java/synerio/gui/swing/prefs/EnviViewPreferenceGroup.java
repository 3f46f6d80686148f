/*
 * Defines the "EnviView" preference group, whose defaults are a single ImageViewPrefs instance.
 */
package synerio.gui.swing.prefs;

import sama.gui.swing.Application;
import sama.gui.swing.prefs.PreferenceGroup;
import sama.gui.swing.prefs.Preferences;

public class EnviViewPreferenceGroup extends PreferenceGroup
  {
  public EnviViewPreferenceGroup(Application app)
    {
    super("EnviView",app);
    }

  protected Preferences[] createDefaultPreferences()
    {
    // The array length sets how many preference sets the group starts with; here there is one.
    Preferences[] prefs = new Preferences[1];
    prefs[0] = (Preferences) new ImageViewPrefs();
    return(prefs);
    }

  }
