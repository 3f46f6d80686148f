/*
 * Records, for the "Files" group, the last directory a file dialog visited and whether that
 * directory should be kept. getDefaultDirectory picks where dialogs start: the last visited
 * directory while rememberDirOnQuit is set, and otherwise the working directory of the process.
 * getSaveOnQuit reports the same flag. install only calls apply, which does nothing, and editing
 * goes through a FileDialogPrefPanel.
 */
package sama.gui.swing.prefs;

import java.io.File;

import sama.gui.swing.Application;

/**
 * An object which represents the preferences for the File Dialogs
 *
 */
public class FileDialogPrefs extends Preferences
{

    static final long serialVersionUID = 6297375170397689318L;

    public final static transient String preferenceName = "File Dialog";

    /** The Group Name */
    public final static transient String groupName = "Files";


    /**
     * Read once from the user.dir system property when the class is loaded, so it does not follow
     * later changes to that property.
     */
    public final static transient File initialWorkingDirectory = new File(System.getProperty("user.dir"));


    public File lastVisitedDirectory = initialWorkingDirectory;

    // Preferences
    public boolean rememberDirOnQuit = true;

    //--------------------------------------------------------------
    //
    // Constructor stuff
    //
    //--------------------------------------------------------------
    public FileDialogPrefs()
    {
        super(preferenceName, groupName, 1);
    }

    //--------------------------------------------------------------
    //
    // General behaviour
    //
    //--------------------------------------------------------------
    public boolean isEditable() {return true;}

    public boolean getSaveOnQuit()
    {
        return rememberDirOnQuit;
    }
    public File getLastVisitedDirectory()
    {
        return lastVisitedDirectory;
    }
    public void setLastVisitedDirectory(File lastVisitedDirectory)
    {
        this.lastVisitedDirectory = lastVisitedDirectory;
    }
    public File getDefaultDirectory()
    {
        if (rememberDirOnQuit)
        {
            // A remembered directory that no longer exists is replaced in the field itself, so
            // later calls also return the working directory.
            if (!lastVisitedDirectory.exists()) lastVisitedDirectory = initialWorkingDirectory;
            return lastVisitedDirectory;
        } else return initialWorkingDirectory;
    }
    public void install(Application application)
    {
        apply(application);
    }
    public void apply(Application application)
    {
    }
    public PreferencePanel createPreferencePanel()
    {
        return new FileDialogPrefPanel();
    }


}
