/*
 * Builds the editing panel for ImageViewPrefs, with a zoom-out checkbox above an explanatory label
 * in a grid-bag layout. resetPreferences binds the panel to a preferences object and sets the
 * checkbox from its flag. Ticking the box writes the choice straight into that same object and
 * then calls changed(). getPreferences returns the bound object, so the caller sees edits without
 * a separate copy step.
 */
package synerio.gui.swing.prefs;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.border.TitledBorder;

import sama.gui.BetterInsets;
import sama.gui.GridBagger;
import sama.gui.LightweightLabel;
import sama.gui.swing.prefs.PreferencePanel;
import sama.gui.swing.prefs.Preferences;

public class ImageViewPrefPanel extends PreferencePanel
  {
  public ImageViewPrefPanel()
    {
    super();
    setBorder(new javax.swing.border.TitledBorder("Image View Options"));
    setLayout(new java.awt.GridBagLayout());
    GridBagger gb = new GridBagger(new BetterInsets(5));
    ActionListener allowZoomOutListener = new ActionListener() {
        public void actionPerformed(ActionEvent evt)
          {
          // Clicks that arrive before resetPreferences has bound an object are dropped.
          if (ivPrefs == null) return;
          ivPrefs.allowZoomOut = allowZoomOutButton.isSelected();
          changed();
          }
        };
    allowZoomOutButton = new JCheckBox("Allow Image Zoom Out",false);
    allowZoomOutButton.addActionListener(allowZoomOutListener);
    // The checkbox goes at column 0, row 0, spanning two columns and one row.
    gb.addWestTo(this,0,0,2,1,allowZoomOutButton);
    String text = "By default the Image Viewer allows an image\n"
                + "to be zoomed in to 200 % or 400 %.\n"
                + " \n"
                + "Checking this option adds the capability to\n"
                + "zoom out to 50 % or 25 %.\n"
                + " \n"
                + "WARNING : Zoom in requires significant free\n"
                + "memory and processor and I/O speed for adequate\n"
                + "performance. Do not use when reading from CD-ROM.\n"
                + " \n"
                + "It is not recomended for Java 1.1 (Mac OS 9) but\n"
                + "works well under Java 1.3.1 (Win, Unix, Max OS X).\n"
                + " \n"
                + "Change takes effect on new Image Viewers.";
    LightweightLabel label = new LightweightLabel(text);
    // The label starts at row 2, spanning two columns and five rows, so row 1 stays empty.
    gb.addWestTo(this,0,2,2,5,label);
    }

  public Preferences getPreferences()
    {
    return((Preferences) ivPrefs);
    }

  protected void resetPreferences(Preferences prefs)
    {
    // Keeps a reference to the passed object, so later checkbox clicks change that object
    // directly.
    ivPrefs = (ImageViewPrefs) prefs;
    if (ivPrefs == null) return;
    if (ivPrefs == null) return;
    allowZoomOutButton.setSelected(ivPrefs.allowZoomOut);
    }

  public ImageViewPrefs ivPrefs = null;

  private JCheckBox allowZoomOutButton;
  }
