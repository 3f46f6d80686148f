/*
 * Stores which Swing look and feel to use for the "Java" group, as a default flag, a native flag
 * and a class name. install first resolves the flags into a class name: default wins over native,
 * and the other flag is cleared. It returns early if UIManager already uses that class; otherwise
 * it sets the class through UIManager and asks the application to update its components. Any of
 * four lookup or instantiation failures is logged and then reported in an error dialog. apply does
 * nothing, and editing goes through a LookAndFeelPrefPanel.
 */
package sama.gui.swing.prefs;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import sama.gui.swing.Application;
import sama.util.Debug;

/**
 * An object which represents the Look and Feel preferences.
 *
 */
public class LookAndFeelPrefs extends Preferences
{

    static final long serialVersionUID = 7902017862105479082L;

    // Preferences
    public String lookAndFeelClassName = "";
    public boolean defaultLookAndFeel = false;
    public boolean nativeLookAndFeel = true;

    /**
     * Both names are fixed when the class loads: "default" is whatever look and feel is active at
     * that moment, and "native" is the platform's system look and feel.
     */
    public final static transient String defaultLnFClassName =
        UIManager.getLookAndFeel().getClass().getName();

    public final static transient String nativeLnFClassName =
        UIManager.getSystemLookAndFeelClassName();



    //--------------------------------------------------------------
    //
    // Consturction stuff
    //
    //--------------------------------------------------------------
    public LookAndFeelPrefs()
    {
        super("Look & Feel", "Java", 1);
    }

    //--------------------------------------------------------------
    //
    // General behaviour
    //
    //--------------------------------------------------------------
    public boolean isEditable() {return true;}

    public void apply(Application application)
    {
    }
    public void install(Application application)
    {
	boolean error = false;
	if (defaultLookAndFeel)
	{
	    lookAndFeelClassName = defaultLnFClassName;
	    nativeLookAndFeel = false;
	}
	else if (nativeLookAndFeel)
	{
	    lookAndFeelClassName = nativeLnFClassName;
	    defaultLookAndFeel = false;
	}

	// install
    	String currentLnFName = UIManager.getLookAndFeel().getClass().getName();
        Debug.println("Apply L&F");
        Debug.println("Current L&F:" + currentLnFName);
        Debug.println("    New L&F:" + lookAndFeelClassName);
        // When neither flag is set, the stored name from the "Other" choice is compared as it is.
        // A match returns here and skips updateLookAndFeel as well.
        if (lookAndFeelClassName.equals(currentLnFName)) return;

	Debug.println("Set L&F : " + lookAndFeelClassName);
	try
	{
	    UIManager.setLookAndFeel(lookAndFeelClassName);
	    // Reached only if setLookAndFeel succeeded, so the application is never asked to refresh
	    // after a failed switch.
	    application.updateLookAndFeel();
	} catch (UnsupportedLookAndFeelException ex1)
	{
	    Debug.printStackTrace(ex1);
	    error = true;
	} catch (ClassNotFoundException ex1)
	{
	    Debug.printStackTrace(ex1);
	    error = true;
	} catch (InstantiationException ex1)
	{
	    Debug.printStackTrace(ex1);
	    error = true;
	} catch (IllegalAccessException ex1)
	{
	    Debug.printStackTrace(ex1);
	    error = true;
	}
	if (error) JOptionPane.showMessageDialog(null,"Unable to change Look and Feel","Error",JOptionPane.ERROR_MESSAGE);
    }
    public PreferencePanel createPreferencePanel()
    {
        return new LookAndFeelPrefPanel();
    }


}
