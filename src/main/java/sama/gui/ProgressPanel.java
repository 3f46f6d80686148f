/*
 * Shows a heading label above a progress bar, with an info label and a Stop button below it.
 * Progress comes from setProgress or from adjustment events, and each update rewrites the info
 * line as "value of completed." using the configurable of and end texts. A terminated flag, set by
 * setComplete or setTerminated, freezes later progress and completed-value changes. It also
 * switches the button from interrupting the watched thread to hiding and disposing the enclosing
 * window. Error output is delegated to the progress bar.
 */
package sama.gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.PrintWriter;

import sama.util.ProgressWatcher;

public class ProgressPanel extends LightweightPanel
                           implements AdjustmentListener,  ProgressWatcher   {

    /**
     * Once true, setProgress and setCompletedValue ignore calls, and the button closes the window
     * instead of interrupting the thread.
     */
    private boolean terminated = false;

    private ProgressBar progressBar;
    private LightweightLabel headingLabel;
    private LightweightLabel infoLabel;
    private Button stopButton;
    /**
     * Text between the current and completed values; when null, setProgress leaves the info line
     * untouched.
     */
    private String ofText = " of ";
    /**
     * Appended after the completed value; when null, the info line stops after ofText and omits
     * the completed value.
     */
    private String endText = ".";

    /**
     * Thread that the button interrupts; when null at construction, the button starts hidden.
     */
    private Thread thread;
    private BetterInsets panelInsets = new BetterInsets(4);

    public    ProgressPanel () {
        // Defaults to a completed value of 100 and no thread.
        this (100, null);
    }

    public    ProgressPanel (int completedValue) {
        this (completedValue, null );
    }

    public    ProgressPanel (int completedValue, Thread thread) {
        super(new BorderLayout() );
        this.thread = thread;
        addComponents(completedValue);
    }


    public    void        setHeading(String text) {
        // A null text keeps the current label text.
        if (text == null)  return;
        headingLabel.setText(text);
    }

    public    void        setInfo(String text) {
        if (text == null)  return;
        infoLabel.setText(text);
    }

    public    void        setInfoOfText(String text) {
        ofText = text;
    }

    public    void        setInfoEndText(String text) {
        endText = text;
    }


    public    int            getProgress () {
        return  progressBar.getProgress();
    }

    public    void        setComplete(String infoText) {
        // The bar is filled before terminated is set, because setProgress returns early once
        // terminated; with completed 100 the bar reaches 100, then infoText replaces the "100 of
        // 100." line.
        setProgress(progressBar.getCompletedValue() );
        terminated = true;
        setInfo(infoText);
    }

    public    void        setTerminated(String infoText) {
        terminated = true;
        setInfo(infoText);
    }




    public    void        setProgress(int newProgressValue) {
        if (terminated)  return;

        progressBar.setProgress(newProgressValue);
        if (ofText != null) {
            if (endText != null) {
                // With progress 40, completed 100 and the default texts, the info line reads "40
                // of 100.".
                setInfo(new StringBuffer(String.valueOf(newProgressValue)
                                         ).append(ofText
                                         ).append(progressBar.getCompletedValue()
                                         ).append(endText).toString() );
            } else {
                setInfo(new StringBuffer(String.valueOf(newProgressValue)
                                         ).append(ofText).toString() );
            }
        }
    }

    public    void        setCompletedValue (int completeProgressValue ) {
        if (terminated)  return;
        progressBar.setCompletedValue(completeProgressValue);
        // Reapplies the current progress so the info line shows the new completed value.
        setProgress(getProgress());
    }

    public    int        getCompletedValue() {
        return  progressBar.getCompletedValue( );
    }

    public    PrintWriter    getErrorWriter() {
        return  progressBar.getErrorWriter();
    }

    public    String         getErrorMessages() {
        return  progressBar.getErrorMessages();
    }

    public    Insets        getInsets() {
        if (panelInsets != null)  return  panelInsets;

        panelInsets = new BetterInsets(Shaded.panelInsets());
        return  panelInsets;
    }

    public    Insets        insets() {
        return getInsets();
    }

    public    void        showStopButton(Thread thread) {
        // Passing the thread already held changes nothing, including the button's visibility.
        if  (this.thread == thread)  return;

        this.thread = thread;
        stopButton.setVisible(thread != null);
    }

    public    void        showCloseButton() {
        // Only the label changes; a click still closes the window only after setComplete or
        // setTerminated.
        stopButton.setLabel("Close");
        stopButton.setVisible(true);
        invalidate();
    }

    public    void    adjustmentValueChanged(AdjustmentEvent ev) {
       // The adjustable's current value becomes the progress value.
       setProgress(ev.getValue());
    }

    public  void    paint( Graphics  g ) {
        // The cast holds because both assignments to panelInsets create a BetterInsets.
        Dimension    size  =  getSize( );
        // keep painting inside the panel insets
        g.setClip( g.getClipBounds().intersection( ((BetterInsets)insets()).shrinkRect(size) ) );
        super.paint(g);
    }

    private class StopHandler implements ActionListener {

        public void actionPerformed(ActionEvent evt) {
            // If not terminated and there is no thread, a click does nothing.
            if (terminated) {
                Window w = Awt.getParentWindow(ProgressPanel.this);
                w.hide();
                w.dispose();
            }
            else if (thread != null)  thread.interrupt( );
        }
    }


    /**
     * Packs the enclosing window if there is one; otherwise it validates the parent, or the panel
     * itself when it has no parent.
     */
    private    void        relayoutParent() {
        Window f = Awt.getParentWindow(this);

        if (f != null) {
            f.pack();
        }
        else {
            Container c = getParent();
            if (c != null) c.validate();
            else  validate();
        }
        repaint();
    }


    private    void        addComponents(int completedValue) {
        headingLabel = new LightweightLabel( " ",  LightweightLabel.LEFT  );
        headingLabel.setFont(Awt.getDialogFont());

        infoLabel = new LightweightLabel( " ",  LightweightLabel.LEFT  );
        infoLabel.setFont(Awt.getDialogAnnotationFont());

        progressBar = new ProgressBar(completedValue);
        progressBar.setMargin(new Insets(8, 30, 8, 30));

        stopButton = new Button("Stop");
        stopButton.addActionListener(new StopHandler());
        Container stopButtonPanel = new LightweightPanel(new GridLayout(1,1));
        stopButtonPanel.add(stopButton);

        GridBagger gb = new GridBagger(new Insets(3,3,3,3));
        // Full horizontal weight lets the info label and the button column share extra width.
        gb.getDefaultConstraints().weightx = 1.0;

        LightweightPanel p = new LightweightPanel(new GridBagLayout());
        p.setOpaque(true);

        add(headingLabel, "North");
        add(progressBar, "Center");

        int gx = 0;   int gy = 0;
        gb.addWestTo(p, gx, gy, infoLabel);
        gx++;
        gb.addEastTo(p, gx, gy, stopButtonPanel);

        // The button stays hidden until showStopButton gets a thread or showCloseButton is called.
        if (thread == null)  stopButton.setVisible(false);

        add(p, "South");
    }
}
