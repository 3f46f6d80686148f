package sama.gui.swing;

import javax.swing.SwingUtilities;

/**
* Provides quick access to a manager class for progress monitors 
*/
public class ProgressManagement {

    // the progress monitor manager dialog class
    private static ProgressManagerDialog theDialog = null;
    
	/**
	* constructor - instanciate the progress manager dialog
	*/
	public ProgressManagement() {
	    // A ProgressManagement must be constructed before any queued add or remove runs, because
	    // those tasks use this static dialog.
	    theDialog = new ProgressManagerDialog();
	}

    /**
    * add a progress instance to the progress manager dialog
    * @param inProgressInstance - the process instance to be added
    */
    public static void addProgressInstance(ProgressInstance inProgressInstance) {
        final ProgressInstance theProgressInstance = inProgressInstance;
        // The dialog is only touched on the event thread. Callers on any thread return at once,
        // and adds and removes run in the order they were queued.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                theDialog.addProgressInstance(theProgressInstance);
            }
        });
    }
    
    /**
    * remove a progress instance from the progress manager dialog
    * @param inProgressInstance - the process instance to be removed
    */
    public static void removeProgressInstance(ProgressInstance inProgressInstance) {
        final ProgressInstance theProgressInstance = inProgressInstance;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                theDialog.removeProgressInstance(theProgressInstance);
            }
        });
    }
    
}
