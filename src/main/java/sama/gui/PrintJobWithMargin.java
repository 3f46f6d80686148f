package sama.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.PrintJob;

import sama.util.Debug;

/**
 * PrintJob wrapper which keeps a margin around the printed page.
 * <p>The default margin is read from the property <code>sama.print.margin.mm</code>.
 * If not specified, the margin is set to 3 mm on MS Windows, 0 mm on MacOS and 5 mm on others.
 */
public class PrintJobWithMargin extends PrintJob {

    private PrintJob job;
    private int mmMargin;
    private Dimension drawablePageSize = null;

    private static int mmMarginDefault;
    private static boolean canFix = true;

    static {
        // A missing or non-numeric property makes parseInt throw, which selects the platform
        // default below.
        try {
            String printMargin = System.getProperty("sama.print.margin.mm");
            mmMarginDefault = Integer.parseInt(printMargin);
        } catch (Throwable e) {
            mmMarginDefault = 5;
            if (Awt.windows()) mmMarginDefault = 3;
            else if (Awt.macos()) mmMarginDefault = 0;
        }
    }

    private PrintJobWithMargin(PrintJob job, int mmMargin) {
        this.job = job;
        this.mmMargin = mmMargin;
    }

    private PrintJobWithMargin(PrintJob job) {
        this(job, mmMarginDefault);
    }

    /**
     * Get a PrintJob wrapper that implements the requested margin.
     * @param job PrintJob object whose methods must be implemented otherwise.
     * @param mmMargin Margin, in millimeters.
     * @return The wrapper print job object (or <code>job</code> if margin fixing is not needed).
     */
    public static PrintJob fix(PrintJob job, int mmMargin) {
        // When canFix is false the job is returned unchanged, and getOriginalJob returns it as is.
        return canFix ? new PrintJobWithMargin(job, mmMargin) : job;
    }

    /**
     * Get a PrintJob wrapper with default margin.
     * @param job PrintJob whose methods must be implemented otherwise.
     * @return The wrapper print job object.
     * @see #fix(PrintJob,int)
     */
    public static PrintJob fix(PrintJob job) {
        return canFix ? new PrintJobWithMargin(job) : job;
    }

    /**
     * Get the original print job object.
     * @param job Print job object, may be just wrapper with margin.
     * @return The original (wrapped) object.
     */
    public static PrintJob getOriginalJob(PrintJob job) {
        return (job instanceof PrintJobWithMargin)
            ? ((PrintJobWithMargin) job).job : job;
    }

    public Graphics getGraphics() {
        Dimension pageSize = getPageDimension();
        int margin = pixelsMargin();
        GraphicsPage g = new GraphicsPage(job.getGraphics(), this, pageSize);

        if (Awt.macos()) g.disableClearRect();

        // Shifts the origin so callers draw from (0,0) inside the margin. Together with the
        // reduced page dimension, this keeps drawing inside the margin on every side.
        g.translate(margin, margin);
        Debug.println("New Page : " + g);
        Debug.println("Size : " + pageSize);
        Debug.println("res  : " + getPageResolution());
        Debug.println("marj : " + margin);
        return g;
    }

    /**
     * Get the dimension of "drawable" area of page - margin excluded.
     */
    public Dimension getPageDimension() {
        // Computed once and cached. The margin is removed from both sides, so a 612 by 792 page
        // with a 14 pixel margin yields 584 by 764.
        if (drawablePageSize == null) {
            drawablePageSize = new Dimension(job.getPageDimension());
            int doubleMargin = 2 * pixelsMargin();
            drawablePageSize.width -= doubleMargin;
            drawablePageSize.height -= doubleMargin;
        }
        return drawablePageSize;
    }

    /**
     * Same as <code>PrintJob.getPageResolution</code>.
     */
    public int getPageResolution() {
        return job.getPageResolution();
    }

    /**
     * Same as <code>PrintJob.lastPageFirst</code>.
     */
    public boolean lastPageFirst() {
        return job.lastPageFirst();
    }

    /**
     * Same as <code>PrintJob.end</code>.
     */
    public void end() {
        job.end();
    }

    private final int pixelsMargin() {
        int pixelsPerInch = job.getPageResolution();
        // Converts millimetres to device pixels, treating an inch as 25 mm and using integer
        // division. For example, 5 mm at 72 dpi gives 360 / 25 = 14 pixels.
        return (mmMargin * pixelsPerInch) / 25;
    }
}
