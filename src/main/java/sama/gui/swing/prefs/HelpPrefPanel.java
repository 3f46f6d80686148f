/*
 * Edits the HelpPrefs choice between two help display components with a pair of radio buttons in
 * one group, plus an explanatory label. A shared listener maps the selected button to
 * originalJavaHelp and then calls changed(). resetPreferences does the reverse: it binds the panel
 * to a HelpPrefs and selects the matching button. Until a non-null preference has been bound,
 * clicks change only the buttons.
 */
package sama.gui.swing.prefs;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import sama.gui.BetterInsets;
import sama.gui.GridBagger;
import sama.gui.LightweightLabel;

/**
 * The Preference Panel for the Help Manager.
 * Most of the stuff takes place on a "Change" method.
 * the changed() method is then called. This will fire a
 * PreferencesWatcher.changed().
 */
public class HelpPrefPanel extends PreferencePanel
{
    public HelpPrefs helpPrefs = null; // ref. to prefs

    private ButtonGroup helpButtonGroup = new ButtonGroup();
    /**
     * Both models are kept so that the listener and resetPreferences can tell which button is
     * selected by comparing identities.
     */
    private ButtonModel originalButtonModel;
    private ButtonModel iceButtonModel;


    public HelpPrefPanel()
    {
        super();

        setBorder(new TitledBorder("Help Options"));
        setLayout(new GridBagLayout());
        GridBagger gb = new GridBagger(new BetterInsets(5));

        // The Options
        ActionListener bal = new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                if (helpPrefs == null) return;
                // The highlighting button ("originalButtonModel") maps to true and the faster one
                // ("iceButtonModel") maps to false.
                if (helpButtonGroup.getSelection() == originalButtonModel)
                {
                    helpPrefs.originalJavaHelp = true;
                }
                else if (helpButtonGroup.getSelection() == iceButtonModel)
                {
                    helpPrefs.originalJavaHelp = false;
                }
                // Called after the field is written, so whatever changed() notifies sees the new
                // value.
                changed();
            }
        };


        JRadioButton rb;

        rb = new JRadioButton("highlighting and slower", true);
        originalButtonModel = rb.getModel();
        rb.addActionListener(bal);
        // Putting both buttons in one ButtonGroup makes the choice exclusive; the first button
        // starts selected.
        helpButtonGroup.add(rb);
        gb.addWestTo(this, 0,0,2,1, rb);

        rb = new JRadioButton("no highlighting and faster", false);
        iceButtonModel = rb.getModel();
        rb.addActionListener(bal);
        helpButtonGroup.add(rb);
        gb.addWestTo(this, 0,1,2,1, rb);


// The buttons take grid rows 0 and 1, and this label starts at row 2, spanning two columns and
// five rows.
String text = "You can choose between 2 different components\n"+
              "to display the on-line help system.\n"+
              "The first component has a highlighting ability\n"+
              "used by the search functionality, but it is slightly slower.\n"+
              "The second component dosen't have the highlighting\n"+
              "ability but is slightly quicker\n";
LightweightLabel label = new LightweightLabel(text);
gb.addWestTo(this,0,2,2,5,label);


    }


    //--------------------------------------------------------------------------
    //
    // Methods that must be overriden from PreferencePanel
    //
    //--------------------------------------------------------------------------
    public Preferences getPreferences()
    {
        return helpPrefs;
    }

    // reset the values in this panel with the values in params
    protected void resetPreferences(Preferences p)
    {
        // A preference of another type makes the cast throw ClassCastException; a null one unbinds
        // the panel and leaves the buttons as they are.
        helpPrefs = (HelpPrefs) p;
        if (helpPrefs != null)
        {
            if (helpPrefs.originalJavaHelp) helpButtonGroup.setSelected(originalButtonModel,true);
            else helpButtonGroup.setSelected(iceButtonModel,true);
        } else return;
    }


}
