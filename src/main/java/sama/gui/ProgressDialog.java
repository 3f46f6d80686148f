package sama.gui;

import java.awt.Frame;
import java.io.PrintWriter;

import sama.util.ProgressWatcher;

/**
 * ProgressDialog is dialog which displays progress of an operation. The operation
 * notifies ProgressDialog about current progress by calling the <code>setProgress(int)</code> method.
 * <p>This dialog may be configured not to appear until some delay passes (let say 3 seconds).
 * In case that the progress period is short and the progress completes before the delay passes,
 * the dialog will not appear at all.
 */
public class ProgressDialog extends ShadedDialog implements ProgressWatcher {

    protected ProgressPanel progressPanel;

    /**
     * Default wait of 3 seconds that the estimate must exceed before the dialog appears.
     */
    private long minimumDelay = 3 * 1000;
    private long msToCompletion;
    private long msT0;
    private int progressValueT0;

    /**
     * A non-modal progress dialog is constructed.
     * @param f Owner frame.
     * @see #ProgressDialog(java.awt.Frame,int)
     */
    public ProgressDialog(Frame f) {
	this(f, "Progress", 100, null);
	progressPanel.setInfoOfText(" % complete.");
	progressPanel.setInfoEndText(null);
    }

    /**
     * A non-modal progress dialog is constructed.
     * @param f Owner frame.
     * @param thread The thread that should be interrupted when user presses abort.
     * @see #ProgressDialog(java.awt.Frame,int)
     */
    public ProgressDialog(Frame f, Thread thread) {
	this(f, "Progress", 100, thread);
	progressPanel.setInfoOfText(" %complete");
	progressPanel.setInfoEndText(null);
    }

    /**
     * A non-modal progress dialog is constructed.
     * @param f Owner frame.
     * @param completedValue Value when the operation will complete.
     * @see #ProgressDialog(java.awt.Frame,int,java.lang.Thread)
     */
    public ProgressDialog(Frame f, int completedValue) {
	this(f, completedValue, null);
    }

    /**
     * A non-modal progress dialog is constructed.
     * @param f Owner frame.
     * @param completedValue Value when the operation will complete.
     * @param thread The thread that should be interrupted when user presses abort.
     */
    public ProgressDialog(Frame f, int completedValue, Thread thread) {
	this(f, "Progress", completedValue, thread);
    }

    /**
     * A non-modal progress dialog is constructed.
     * @param f Owner frame.
     * @param title Title - to appear in border.
     * @param completedValue Value when the operation will complete.
     * @param thread The thread that should be interrupted when user presses abort.
     */
    public ProgressDialog(Frame f, String title, int completedValue, Thread thread) {
	this(f, title, completedValue, thread, false);
    }

    // The same, with given modality
    protected ProgressDialog(Frame f, String title, int completedValue,
		   Thread thread, boolean modal) {
	super(f, title, modal);
	progressPanel = new ProgressPanel(completedValue, thread);
	msToCompletion = 0;
	// Time and value baseline for the completion estimate.
	msT0 = System.currentTimeMillis();
	progressValueT0 = 0;
	add(progressPanel, "Center");
	setResizable(false);
	pack();
	// Centred after pack so the final size is known.
	centerDialog();
    }

    /**
     * Modal progress dialog.
     */
    public static class Modal extends ProgressDialog {
	public Modal(Frame f) { this(f, "Progress", 100, null);
				progressPanel.setInfoOfText(" % complete.");
				progressPanel.setInfoEndText(null); 
	}
	public Modal(Frame f, Thread thread) { this(f, "Progress", 100, thread);
					       progressPanel.setInfoOfText(" %complete");
					       progressPanel.setInfoEndText(null); 
	}
	public Modal(Frame f, int completedValue) { this(f, completedValue, null); }
	public Modal(Frame f, int completedValue, Thread thread) { this(f, "Progress", completedValue, thread); }
	/**
	 * Every Modal constructor ends here, passing modal as true; the outer class constructors stay
	 * non-modal.
	 */
	public Modal(Frame f, String title, int completedValue, Thread thread) { super(f, title, completedValue, thread, true); }
    }

    public final ProgressPanel getProgressPanel()        { return progressPanel; }
    public final int           getProgress()             { return progressPanel.getProgress(); }
    public final long          getTimeToCompletion()     { return msToCompletion; } // [ms] - estimation
    public final long          getMinimumDelay()         { return minimumDelay;   }
    public final void          setMinimumDelay(long msec){ minimumDelay = msec;   }

    public void setProgress(int newProgressValue) {
	// Progress that does not advance past the baseline restarts the estimate with a new time and
	// value baseline, and the estimate drops to zero.
	if (newProgressValue - progressValueT0 <= 0) {
	    msToCompletion = 0;
	    msT0 = System.currentTimeMillis();
	    progressValueT0 = newProgressValue;
	} else {
	    long msNow = System.currentTimeMillis() - msT0;
	    int completedValue = progressPanel.getCompletedValue();
	    // Linear extrapolation from the baseline: elapsed time is scaled by the whole span to
	    // complete over the span done so far. The result is the estimated total time from the
	    // baseline, not the time left; 500 ms for 10 of 100 gives 5000 ms. The double division
	    // keeps the fraction.
	    msToCompletion = (long) (msNow * (completedValue - progressValueT0)
				     / (double) (newProgressValue - progressValueT0));
	}
	// The dialog appears only once the estimate exceeds minimumDelay, so operations estimated to
	// finish sooner never show it. This method never hides it.
	if (! isVisible()
	    && msToCompletion > minimumDelay) show();
	progressPanel.setProgress(newProgressValue);
    }

    public void setCompletedValue(int completeProgressValue) {
	// A new completed value restarts the estimate from the current progress, so the rate measured
	// against the old value is discarded.
	msToCompletion = 0;
	msT0 = System.currentTimeMillis();
	progressValueT0 = progressPanel.getProgress();
	progressPanel.setCompletedValue(completeProgressValue);
    }

    /**
     * Indicate completing of the operation - display the close button.
     * @param infoText Text to be displayed when the operation completes.
     */
    public void setComplete(String infoText) {
	progressPanel.setComplete(infoText);
	progressPanel.showCloseButton();
	// A close handler is registered only here, once the close button is offered.
	addWindowListener(CloseWindowHandler.handler);
	invalidate();
	// Repacked because the close button changes the preferred size.
	pack();
    }
    
    public void setHeading(String text) {
	progressPanel.setHeading(text);
    }

    /**
     * Indicate termination of the operation - display the close button.
     * @param infoText Text to be displayed when the operation terminates. 
     * This text should also be written in the error writer.
     */
    public void setTerminated(String infoText) {
	progressPanel.setTerminated(infoText);
	progressPanel.showCloseButton();
	addWindowListener(CloseWindowHandler.handler);
	invalidate();
	pack();
    }

    /**
     * Get a <code>PrintWriter</code> to be used for writing of error messages.
     * The error messages can then be retrieved by calling <code>getErrorMessages</code>.
     * @see #getErrorMessages()
     */
    public PrintWriter getErrorWriter(){
        return progressPanel.getErrorWriter();
    }

    /**
     * Get all error/warning messages from the error stream.
     * @see #getErrorWriter()
     */
    public String getErrorMessages() {
        return progressPanel.getErrorMessages();
    }
}
