package sama.gui.swing;

import java.awt.Frame;
import java.io.PrintWriter;

import javax.swing.JSeparator;

import sama.gui.ProgressPanel;
import sama.util.ProgressWatcher;

/**
 An implementation of ProgressWatcher using the ProgressPanel class.
 */
public class ProgressInstance implements ProgressWatcher {
	
    private ProgressPanel progressPanel;
    private JSeparator    theSeparator = new JSeparator();
    /**
     * Three seconds.
     */
    private long          minimumDelay = 3000; // ms
    private long          msToCompletion;
    private long          msT0;
    private int           progressValueT0;
	
    /**
      Instantiates a progress-instance that increments from 0 to 100
      without any thread/task association.
     */
    public ProgressInstance(Frame f) {
        this(f, "Progress", 100, null);
    	// The panel text is set after delegation because the panel only exists once the main
    	// constructor has run.
    	progressPanel.setInfoOfText(" % complete.");
    	progressPanel.setInfoEndText(null);
    }
    
    /**
      Instantiates a progress-instance that increments from 0 to 100
      and has an associated thread/task.
     */
    public ProgressInstance(Frame f, Thread thread) {
        this(f, "Progress", 100, thread);
    	progressPanel.setInfoOfText(" %complete");
    	progressPanel.setInfoEndText(null);
    }
    
    /**
      Instantiates a progress-instance that increments from 0 to
      <i>completedValue</i>, without an associated thread/task.
     */
    public ProgressInstance(Frame f, int completedValue) {
        this(f, completedValue, null);
    }
    
    /**
      Instantiates a progress-instance that increments from 0 to
      <i>completedValue</i>, with an associated thread/task.
     */
    public ProgressInstance(Frame f, int completedValue, Thread thread) {
        this(f, "Progress", completedValue, thread);
    }
    
    /**
      Instantiates a progress-instance that increments from 0 to
      <i>completedValue</i>, with an associated thread/task.
     */
    public ProgressInstance(Frame f, String title, int completedValue, Thread thread) {
        this(f, title, completedValue, thread, false);
    }
    
    /**
      Instantiates a progress-instance that increments from 0 to
      <i>completedValue</i>, with an associated thread/task, and
      registers it with the progress manager.  The frame, title and
      modal arguments are not used.
     */
    protected ProgressInstance(Frame f, String title, int completedValue, Thread thread, boolean modal) {
    	// The frame, title and modal arguments are ignored. Only completedValue and thread reach
    	// the panel.
    	progressPanel = new ProgressPanel(completedValue, thread);
    	msToCompletion = 0;
    	msT0           = System.currentTimeMillis();
    	progressValueT0 = 0;
    	// Registration is queued on the event thread, so the dialog does not list this instance
    	// yet when the constructor returns.
    	ProgressManagement.addProgressInstance(this);
    }
    
    /**
      Returns the panel that displays this progress.
    */
    public final ProgressPanel getProgressPanel() {
    	return progressPanel;
    }
    
    /**
      Returns the current progress of the associated thread.
     */
    public final int getProgress() {
        return progressPanel.getProgress();
    }
    
    /**
      Returns the separator belonging to this progress instance.
    */
    public JSeparator getSeparator() {
    	return theSeparator;
    }
    
    /**
      This is the best guess in milliseconds of how long it will take to
      complete the task.  It is calculated from the rate of progress since
      the last reset and is 0 until progress has been made.
    */
    public final long getTimeToCompletion() {
    	return msToCompletion;
    }
    
    /**
      The minimum delay in milliseconds before any progress indication
      is displayed.
     */
    public final long getMinimumDelay() {
    	return minimumDelay;
    }
    
    /**
      See getMinimumDelay().
     */
    public final void setMinimumDelay(long minimumDelay) {
    	this.minimumDelay = minimumDelay;
    }
	
    /**
      Sets the current progress of the associated thread.
     */
    public void setProgress(int newProgressValue) {
		// A value equal to or below the baseline, such as a restart at 0, resets the baseline to
		// this value and the current time.
		if(newProgressValue - progressValueT0 <= 0) { // resetting
			msToCompletion = 0;
			msT0           = System.currentTimeMillis();
			progressValueT0 = newProgressValue;
		} else {
			long msNow = System.currentTimeMillis() - msT0;
			int completedValue = progressPanel.getCompletedValue();
			// This estimates the total time from the baseline to completion, including time
			// already spent. For example, with baseline 0, completed value 100, and 20 reached
			// after 5000 ms, the estimate is 5000*100/20 = 25000 ms.
			msToCompletion = msNow*(completedValue-progressValueT0);
			msToCompletion /= (newProgressValue - progressValueT0);
		}
        progressPanel.setProgress(newProgressValue);
    }
    
    /**
      Sets the value that represents 100% progress of the associated
      thread.
     */
    public void setCompletedValue(int completeProgressValue) {
		msToCompletion = 0;
		msT0           = System.currentTimeMillis();
		// A new scale makes earlier timing meaningless, so the estimate restarts from the current
		// progress.
		progressValueT0 = progressPanel.getProgress();
        progressPanel.setCompletedValue(completeProgressValue);
    }
    
    /**
     Signals that the task is complete, shows the close button and removes
     this instance from the progress manager.
     */
    public void setComplete(String infoText) {
		progressPanel.setComplete(infoText);
		progressPanel.showCloseButton();
		// Removal is queued, so the instance leaves the dialog after any additions queued before
		// it.
		ProgressManagement.removeProgressInstance(this);
    }
    
    public void setHeading(String text) {
		progressPanel.setHeading(text);
    }

    public void setTerminated(String infoText) {
		progressPanel.setTerminated(infoText);
		progressPanel.showCloseButton();
		ProgressManagement.removeProgressInstance(this);
    }
    
    /**
      Removes this instance from the progress manager.
     */
    public void dispose() {
		ProgressManagement.removeProgressInstance(this);
    }
    
	/**
	 Returns a PrintWriter through which messages, usually errors about the
	 running task, can be passed to the watcher.
	 */
    public PrintWriter getErrorWriter() {
    	return progressPanel.getErrorWriter();
    }
    
    /**
    Return the error messages sent to this watcher.
    */
    public String getErrorMessages() {
    	return progressPanel.getErrorMessages();
    }

}
