/*
 * Lets the user choose a Swing look and feel: native, default, or any installed one picked from a
 * combo box. The three radio buttons share one group, and together with the combo they write the
 * two flags and the class name into the bound LookAndFeelPrefs, then call changed().
 * resetPreferences reads those values back into the widgets. Combo positions match the array
 * returned by UIManager.getInstalledLookAndFeels(), because each selected index is used to look up
 * a class name in that array. The panel never installs anything itself; the note tells the user
 * that changes need a restart.
 */
package sama.gui.swing.prefs;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import sama.gui.BetterInsets;
import sama.gui.GridBagger;
import sama.util.Debug;

/**
 * The Preference Panel for the Look and Feel.
 * Most of the stuff takes place on a "Change" method.
 * the changed() method is then called. This will fire a
 * PreferencesWatcher.changed().
 */
public class LookAndFeelPrefPanel extends PreferencePanel
{
    public LookAndFeelPrefs lookAndFeelPrefs = null; // ref. to prefs

    /**
     * Captured once in the constructor; the combo items are added in the order of this array, so
     * both share indices.
     */
    private UIManager.LookAndFeelInfo[] inst;
    private JComboBox lnfChoice;
    private ButtonGroup lnFButtonGroup = new ButtonGroup();
    private ButtonModel defaultLnFButtonModel;
    private ButtonModel nativeLnFButtonModel;
    private ButtonModel otherLnFButtonModel;



    public LookAndFeelPrefPanel()
    {
        super();
        inst =  UIManager.getInstalledLookAndFeels();

        setBorder(new TitledBorder("Pluggable Look And Feel"));
        setLayout(new GridBagLayout());
	GridBagger gb = new GridBagger(new BetterInsets(5));

	// The Options
	ActionListener bal = new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // Guard for clicks made before resetPreferences has bound a preference.
                if (lookAndFeelPrefs == null) return;
                if (lnFButtonGroup.getSelection() == nativeLnFButtonModel)
                {
                    lookAndFeelPrefs.defaultLookAndFeel = false;
                    lookAndFeelPrefs.nativeLookAndFeel = true;
                    // The native and default choices copy class names that LookAndFeelPrefs
                    // computes statically, and they disable the combo because its selection does
                    // not count for them.
                    lookAndFeelPrefs.lookAndFeelClassName = LookAndFeelPrefs.nativeLnFClassName;
                    lnfChoice.setEnabled(false);
                }
                else if (lnFButtonGroup.getSelection() == defaultLnFButtonModel)
                {
                    lookAndFeelPrefs.defaultLookAndFeel = true;
                    lookAndFeelPrefs.nativeLookAndFeel = false;
                    lookAndFeelPrefs.lookAndFeelClassName = LookAndFeelPrefs.defaultLnFClassName;
                    lnfChoice.setEnabled(false);
                }
                else
                {
                    lookAndFeelPrefs.defaultLookAndFeel = false;
                    lookAndFeelPrefs.nativeLookAndFeel = false;
                    // "Other" takes the class of whichever installed entry the combo is currently
                    // showing, and enables the combo.
                    lookAndFeelPrefs.lookAndFeelClassName = inst[lnfChoice.getSelectedIndex()].getClassName();
                    lnfChoice.setEnabled(true);
                }
                changed();
            }
        };


        JRadioButton rb;

        rb = new JRadioButton("Native Look And Feel", true);
        nativeLnFButtonModel = rb.getModel();
        rb.addActionListener(bal);
        lnFButtonGroup.add(rb);
        gb.addWestTo(this, 0,0,2,1, rb);

	rb = new JRadioButton("Default Look And Feel", false);
        defaultLnFButtonModel = rb.getModel();
        rb.addActionListener(bal);
        lnFButtonGroup.add(rb);
        gb.addWestTo(this, 0,1,2,1, rb);

	rb = new JRadioButton("Other", false);
        otherLnFButtonModel = rb.getModel();
        rb.addActionListener(bal);
        lnFButtonGroup.add(rb);
        gb.addWestTo(this, 0,2,1,1, rb);


        lnfChoice = new JComboBox();
        // Makes the popup a heavyweight window so that it can appear above heavyweight components.
        lnfChoice.setLightWeightPopupEnabled(false);
        for (int i=0; i<inst.length; i++)
        {
            lnfChoice.addItem(inst[i].getName());
            Debug.println(inst[i].getName());
        }
        lnfChoice.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                if (lookAndFeelPrefs == null) return;
                // Changes only the class name and leaves both flags untouched, so the "Other"
                // choice picks up a new combo selection directly.
                lookAndFeelPrefs.lookAndFeelClassName = inst[lnfChoice.getSelectedIndex()].getClassName();
                changed();
            }
        });
	gb.addWestTo(this, 1,2, lnfChoice);


	JLabel note = new JLabel("Changes take effect after quit and restart");
	gb.addTo(this, 0,3,2,1, GridBagConstraints.CENTER, note);

    }




    //--------------------------------------------------------------------------
    //
    // Methods that must be overriden from PreferencePanel
    //
    //--------------------------------------------------------------------------
    public Preferences getPreferences()
    {
        return lookAndFeelPrefs;
    }

    // reset the values in this panel with the values in params
    protected void resetPreferences(Preferences p)
    {
        lookAndFeelPrefs = (LookAndFeelPrefs) p;
        if (lookAndFeelPrefs != null)
        {
            // Combo Box
            String currentLnFName = lookAndFeelPrefs.lookAndFeelClassName;
            // Falls back to the first entry when the stored class name matches no installed one;
            // if several entries match, the last one wins.
            int currentIndex = 0;
            for(int i=0; i<inst.length; i++)
            {
                if (currentLnFName.equals(inst[i].getClassName()))
		    currentIndex = i;
            }
            lnfChoice.setSelectedIndex(currentIndex);

	    // buttons
	    if (lookAndFeelPrefs.defaultLookAndFeel)
	    {
	        lnFButtonGroup.setSelected(defaultLnFButtonModel,true);
		lnfChoice.setEnabled(false);
	    }
	    else if (lookAndFeelPrefs.nativeLookAndFeel)
	    {
	    	lnFButtonGroup.setSelected(nativeLnFButtonModel,true);
		lnfChoice.setEnabled(false);
	    }
	    else
	    {
	        // With neither flag set the preference is a specific class, so "Other" is selected and
	        // the combo stays usable.
	        lnFButtonGroup.setSelected(otherLnFButtonModel,true);
		lnfChoice.setEnabled(true);
	    }

        } else return;
    }


}
