/*
 * Shows a progress panel in a dialog owned by another dialog and estimates time to completion from
 * the rate of progress. The estimate is measured from a reference time and value, which are reset
 * when the completed value changes or progress fails to advance. The dialog is shown only once the
 * estimate exceeds the minimum delay. Completion or termination adds a close button and window
 * handler and repacks.
 */
package sama.gui.swing;

import java.awt.BorderLayout;
import java.io.PrintWriter;

import javax.swing.JDialog;

import sama.gui.CloseWindowHandler;
import sama.gui.ProgressPanel;
import sama.util.ProgressWatcher;

/* This class provides a progress panel in a swing dialog */

public class SwingProgressWatcher
  extends JDialog
  implements ProgressWatcher
{
  private ProgressPanel progressPanel;
  private long minimumDelay = 3000; // only post a dialog if the requested completion delay is more than 3 seconds
  private long msToCompletion; // the estimated time remaining in milli seconds to completion 
  private long msT0; // the time at which the progress value was progressValueT0
  private int progressValueT0;

  public SwingProgressWatcher(JDialog parent)
  {
    super(parent);
    setTitle("Progress");
    progressPanel  = new ProgressPanel(0,null);
    getContentPane().setLayout(new java.awt.BorderLayout());
    msToCompletion = 0;
    msT0 = System.currentTimeMillis();
    progressValueT0 = 0;
    getContentPane().add(progressPanel,BorderLayout.CENTER);
    setResizable(false);
    pack();
  }



  public SwingProgressWatcher()
  {
  }


  public final ProgressPanel getProgressPanel()
  {
    return progressPanel;
  }


  public final int getProgress()
  {
    return progressPanel.getProgress();
  }

  public final long getTimeToCompletion()
  {
    return msToCompletion;
  }


  public final long getMinimumDelay()
  {
    return minimumDelay;
  }


  public final void setMinimumDelay(long minimumDelay)
  {
    this.minimumDelay = minimumDelay;
  }

  public void setProgress(int newProgressValue)
  {
    // Progress that stays the same or goes back restarts the reference point and zeroes the
    // estimate, so the division below never has a zero divisor.
    if (newProgressValue - progressValueT0 <= 0) {
      msToCompletion = 0;
      msT0 = System.currentTimeMillis();
      progressValueT0 = newProgressValue;
    }
    else {
      long msNow = System.currentTimeMillis() - msT0;
      int completedValue = progressPanel.getCompletedValue();
      // Scales the time elapsed since the reference by total span over span covered: 2000 ms for
      // progress 0 to 20 out of 100 gives 10000 ms, above the default 3000, so the dialog is
      // shown.
      msToCompletion = (long)((double)(msNow * (completedValue-progressValueT0))/(newProgressValue-progressValueT0));
    }
    if (!isVisible() && msToCompletion > minimumDelay)
      show();
    progressPanel.setProgress(newProgressValue);
  }


  /**
   * Restarts timing from the current progress, so the estimate covers only progress made toward
   * the new target.
   */
  public void setCompletedValue(int completeProgressValue)
  {
    msToCompletion = 0;
    msT0 = System.currentTimeMillis();
    progressValueT0 = progressPanel.getProgress();
    progressPanel.setCompletedValue(completeProgressValue);
  }


  public void setComplete(String infoText)
  {
    progressPanel.setComplete(infoText);
    progressPanel.showCloseButton();
    addWindowListener(CloseWindowHandler.handler);
    invalidate();
    pack();
  }


  public void setHeading(String text)
  {
    progressPanel.setHeading(text);
  }


  public void setTerminated(String infoText)
  {
    progressPanel.setTerminated(infoText);
    progressPanel.showCloseButton();
    addWindowListener(CloseWindowHandler.handler);
    invalidate();
    pack();
  }


  public PrintWriter getErrorWriter()
  {
    return progressPanel.getErrorWriter();
  }


  public String getErrorMessages()
  {
    return progressPanel.getErrorMessages();
  }


}
