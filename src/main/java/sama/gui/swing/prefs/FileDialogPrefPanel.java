package sama.gui.swing.prefs;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.border.TitledBorder;

import sama.gui.BetterInsets;
import sama.gui.GridBagger;

/**
 * The Preference Panel for the File Dialog.
 * Most of the stuff takes place on a "Change" method.
 * the changed() method is then called. This will fire a
 * PreferencesWatcher.changed().
 */
public class FileDialogPrefPanel extends PreferencePanel
{

    /**
     * Set by resetPreferences. Clicks are ignored while it is null.
     */
    public FileDialogPrefs fileDialogPrefs = null; // ref. to prefs

    private JCheckBox rememberDirButton;


    public FileDialogPrefPanel()
    {
        super();

        setBorder(new TitledBorder("File Dialog Options"));
        setLayout(new GridBagLayout());
        GridBagger gb = new GridBagger(new BetterInsets(5));

        // The Options
        ActionListener bal = new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                if (fileDialogPrefs == null) return;
                // Writes the box state into the prefs before changed(), so watchers see the new
                // value.
                fileDialogPrefs.rememberDirOnQuit = rememberDirButton.isSelected();
                changed();
            }
        };

        // Starts checked, matching the FileDialogPrefs default of rememberDirOnQuit true.
        rememberDirButton = new JCheckBox("Remember directory on Quit", true);
        rememberDirButton.addActionListener(bal);
        gb.addWestTo(this, 0,0,2,1, rememberDirButton);


    }


    //--------------------------------------------------------------------------
    //
    // Methods that must be overriden from PreferencePanel
    //
    //--------------------------------------------------------------------------
    public Preferences getPreferences()
    {
        return fileDialogPrefs;
    }

    // reset the values in this panel with the values in params
    protected void resetPreferences(Preferences p)
    {
        // A null argument clears the reference and leaves the checkbox showing its previous state.
        fileDialogPrefs = (FileDialogPrefs) p;
        if (fileDialogPrefs != null)
        {
            rememberDirButton.setSelected(fileDialogPrefs.rememberDirOnQuit);

        } else return;
    }


}
