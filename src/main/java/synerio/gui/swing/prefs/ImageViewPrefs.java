/*
 * Holds the image-view zoom-out option as a serializable preference in the "EnviView" group,
 * edited through ImageViewPrefPanel. install and apply both push the flag into
 * ImageViewPanel.Model, so the two calls have the same effect.
 */
package synerio.gui.swing.prefs;

import pds.gui.swing.ImageViewPanel;

import sama.gui.swing.Application;
import sama.gui.swing.prefs.PreferencePanel;
import sama.gui.swing.prefs.Preferences;

public class ImageViewPrefs extends Preferences
  {
  public ImageViewPrefs()
    {
    super(preferenceName,groupName,1);
    }

  public boolean isEditable()
    {
    return(true);
    }

  static final long serialVersionUID = -257391252857878812L;
  public static final transient String preferenceName = "Image View";
  public static final transient String groupName = "EnviView";

  /**
   * Returns the same public field that the panel's checkbox writes into directly.
   */
  public boolean getAllowZoomOut()
    {
    return(allowZoomOut);
    }

  public void install(Application application)
    {
    apply(application);
    }

  public void apply(Application application)
    {
    ImageViewPanel.Model.setAllowZoomOut(allowZoomOut);
    }

  public PreferencePanel createPreferencePanel()
    {
    return((PreferencePanel) new ImageViewPrefPanel());
    }

  // serializable fields

  public boolean allowZoomOut = false;

  public static void main(String[] args)
    {
    ImageViewPrefs prf = new ImageViewPrefs();
    prf.printSerialNumber();
    }

  }
