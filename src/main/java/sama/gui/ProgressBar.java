package sama.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.PrintWriter;
import java.io.StringWriter;

import sama.util.ProgressWatcher;

/**
 * ProgressBar is component which displays progress of an operation. The operation
 * notifies ProgressBar about current progress by calling the <code>setProgress(int)</code> method.
 */
public class ProgressBar extends Component implements ProgressWatcher {

    private int maxValue = 100;
    private int progressValue = 0;
    private BetterInsets insets = new BetterInsets(0);
    private StringWriter errorMessages = new StringWriter();
    private PrintWriter errorWriter = new PrintWriter(errorMessages, true);

    private static final BetterInsets borderInsets = new BetterInsets(2);
    private static final String base = "progressBar";
    private static int minHeight = 14;
    private static int nameCounter = 0;

    private static Color accent = new Color(0xff6666cc);
    private static Color accentShadow = new Color(0xff333399);
    private static Color accentDarkShadow = new Color(0xff000055);
    private static Color accentHighlight = new Color(0xff9999ff);
    private static Color accentLightHighlight = new Color(0xffccccff);

    /**
     * A progress bar with default completed progress value is constructed.
     * @see #ProgressBar(int)
     */
    public ProgressBar() { this(100); }

    /**
     * A progress bar with given completed value is constructed.
     * @see #ProgressBar()
     */
    public ProgressBar(int completeProgressValue) {
        // maxValue is kept at least 1 so the division in paint never divides by zero.
        if (completeProgressValue < 1) completeProgressValue = 1;
        maxValue = completeProgressValue;
    }

    /**
     * Get value of progress
     */
    public int getProgress() { return progressValue; }

    /**
     * Set the progress. A number between zero and current completed progress value
     * should be specified.
     */
    public void setProgress(int newProgressValue) {
        if (newProgressValue < 0) newProgressValue = 0;
        // Progress is clamped to the range 0 to maxValue.
        progressValue = Math.min(newProgressValue, maxValue);
        repaint();
    }

    /**
     * Get the completed progress value, i.e. value when the operation will complete.
     */
    public int getCompletedValue() { return maxValue; }

    /**
     * Get a <code>PrintWriter</code> to be used for possible error information.
     * @see #getErrorMessages()
     */
    public PrintWriter getErrorWriter() {
        return errorWriter;
    }

    /**
     * Get all error/warning messages from the error stream.
     * @see #getErrorWriter()
     */
    public String getErrorMessages() {
        return errorMessages.toString();
    }

    /**
     * Set a new completed progress value.
     */
    public void setCompletedValue(int completeProgressValue) {
        if (completeProgressValue < 1) completeProgressValue = 1;
        maxValue = completeProgressValue;
        // Lowering the completed value also pulls the current progress down to it.
        progressValue = Math.min(progressValue, maxValue);
        repaint();
    }

    /**
     * Ignored.
     */
    public void setHeading(String text) {}

    /**
     * Get minimum size of this component.
     * @return Minimum size.
     */
    public Dimension getMinimumSize() {
        return new Dimension(202 + insets.left + insets.right,
                             minHeight + insets.top + insets.bottom);
    }

    /**
     * Get preferred size of this component.
     * @return Preferred size.
     */
    public Dimension getPreferredSize() {
        return getMinimumSize();
    }

    /**
     * Set margin around this component.
     */
    public void setMargin(Insets in) {
        insets = new BetterInsets(in);
    }

    /**
     * Get maximum size of this component.
     * @return Maximum size.
     */
    public Dimension getMaximumSize() {
        // Stretches horizontally only; the height stays at the minimum.
        return new Dimension(Short.MAX_VALUE, getMinimumSize().height);
    }

    /**
     * Update this component. Calls paint.
     */
    public void update(Graphics g) { paint(g); }

    /**
     * Paint this component.
     */
    public synchronized void paint(Graphics g) {
        Dimension size = getSize();
        new Rectangle(size);

        Shaded.drawBoxedInnerBorder(g, size, insets);

        BetterInsets barInsets = new BetterInsets(insets);
        // The bar sits inside both the margin and the 2 pixel border drawn by
        // drawBoxedInnerBorder.
        barInsets.add(borderInsets);

        int totalBarWidth = size.width - (barInsets.left + barInsets.right);
        int barWidth = totalBarWidth;
        // At maxValue the bar takes the full width, so no rounding gap is left at completion.
        if (progressValue < maxValue) {
            // The long product avoids int overflow for large progress values; 196 pixels at 30 of
            // 100 gives 58. A nonzero bar is widened to at least 5 pixels, so 1 of 100 draws 5,
            // not 1.
            barWidth = (int) ((long) totalBarWidth * progressValue / maxValue);
            if (barWidth > 0) barWidth = Math.max(barWidth, 5);
        }

        // The unfilled part lies to the right of the filled part. Each part is drawn only when it
        // has positive width.
        int backWidth = totalBarWidth - barWidth;
        if (backWidth > 0) {
            BetterInsets todoInsets = new BetterInsets(barInsets);
            todoInsets.left += barWidth;
            drawBarBackground3D(g, size, todoInsets);
        }

        if (barWidth > 0) {
            BetterInsets doneInsets = new BetterInsets(barInsets);
            doneInsets.right += backWidth;
            Shaded.drawHorizontalBar3D(g, size, doneInsets);
        }
    }

    protected String paramString() {
        return new StringBuffer(String.valueOf(super.paramString()))
            .append(",progress=").append(progressValue).toString();
    }

    protected void drawBar(Graphics g, Dimension size, BetterInsets barInsets) {
        Shaded.insetFill(g, size, barInsets, Shaded.getDarkControlColor());
    }

    protected void drawBarBackground(Graphics g, Dimension size, BetterInsets backgroundInsets) {
        Shaded.insetFill(g, size, backgroundInsets, Shaded.getControlColor());
    }

    protected void drawBarBackground3D(Graphics g, Dimension size, BetterInsets backgroundInsets) {
        int y = backgroundInsets.top;
        int y2 = size.height - backgroundInsets.bottom;
        // A black divider is drawn only where the background starts right of the bar area's left
        // edge, which means some progress is shown. The background then starts one pixel further
        // right. This changes the passed insets, so paint hands over a copy.
        if (backgroundInsets.left > insets.left + borderInsets.left) {
            g.setColor(Color.black);
            g.drawLine(backgroundInsets.left, y, backgroundInsets.left, y2);
            backgroundInsets.left++;
        }
        Shaded.drawDeepBackground(g, size, backgroundInsets);
    }
}
