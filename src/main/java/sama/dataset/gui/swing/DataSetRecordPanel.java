package sama.dataset.gui.swing;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import sama.dataset.DataSet;
import sama.dataset.ExtractedFieldValues;
import sama.gui.ActionThreadRunner;
import sama.gui.Awt;
import sama.gui.glyph.StyledText;
import sama.gui.plot.Plot;
import sama.util.Debug;
import sama.util.ProgressWatcher;

/**
 * Base class for graph display panels in the GUI
 */
public abstract class DataSetRecordPanel extends JPanel {
    protected DataSet ds;

    // annotation for this plot
    protected final StyledText recordAnnotationTitle = new StyledText("Records : ", Plot.getAnnotationBoldFont());
    protected final StyledText recordAnnotationText = new StyledText("none");
    protected final StyledText fileAnnotationTitle = new StyledText("File Title : ", Plot.getAnnotationBoldFont());
    protected final StyledText dataSetAnnotationTitle = new StyledText("Data Set : ", Plot.getAnnotationBoldFont());
    protected final StyledText dataSetNameAnnotation = new StyledText("none");

    protected boolean averageSamples = false; // average or subsample samples ?
    private boolean animateRecords = false; // set to true if we should continue to plot the records

    protected int firstRecord; // index of first record to plot
    protected int lastRecord; // index of last record to plot
    protected int numRecords; // number of records per plot
    /**
     * Must be at least 1, because it is used as a stride, a batch size and a divisor.
     */
    protected int sampling; // every Nth record is plotted

    /** Minimum length of frames, in milliseconds, when animating */
    private int minAnimationFrameLength = 500;

    /**
     * One instance serves every plot, and its running flag is what isPlotting reports.
     */
    GraphPlotterThread graphPlotterThread = new GraphPlotterThread();

    public interface PlotParams {
    }

    /**
     * Create a new DataSetRecordPanel for a particular dataset
     */
    public DataSetRecordPanel(DataSet ds) {
        super(new BorderLayout());
        setBorder(new BevelBorder(BevelBorder.LOWERED));
        this.ds = ds;
        // ds must not be null here, because its name is read straight away.
        dataSetNameAnnotation.setText(ds.getName());
        // Record indices start at 1.
        this.firstRecord = 1;
        this.lastRecord = 1;
        this.numRecords = 1;
        this.sampling = 1;

        // Runs while the base constructor is still executing. Subclass field initialisers and
        // constructor bodies have not run yet, so overrides cannot rely on them.
        addComponents();
    }

    public void setFirstRecord(int recordIndex) {
        // Changes to the window are ignored while a plot is in progress.
        if (isPlotting()) {
            return;
        }
        firstRecord = recordIndex;
        // lastRecord is derived from the current page size. For example, first 11 with 10 records
        // per page gives 20.
        lastRecord = Math.min(firstRecord + numRecords - 1, ds.getRecordCount());
    }

    /**
     * Set the length of animation frames
     * @param milliseconds The minimum length of frames when animating records
     */
    public void setMinAnimationFrameLength(int milliseconds) {
        this.minAnimationFrameLength = milliseconds;
    }

    /**
     * Get the length of animation frames
     * When animating records, at least this much time will be spent on each frame
     * @return The minimum length of frames when animating
     */
    public int getMinAnimationFrameLength() {
        return minAnimationFrameLength;
    }

    public void setDataSet(DataSet ds) {
        this.ds = ds;
        dataSetNameAnnotation.setText(ds.getName());
    }

    public void dispose() {
        removeAll();
    }

    /**
     * Add the components to the plot panel to build it's contents
     */
    protected abstract void addComponents();

    protected boolean validateFields() {
        return true;
    }

    protected void updateInfo() {
    }

    protected abstract void prepareForPlot();

    /**
     * Called once per plot run with the size of the record window.
     */
    protected abstract PlotParams preparePlotParams(int maxRecords);

    /**
     * Any exception thrown here ends the current plot or animation.
     */
    protected abstract void doSinglePlot(PlotParams parameters) throws IOException;

    /**
     * Replot the current graphs
     */
    protected final void newPlot() {
        if (isPlotting()) {
            return;
        }
        // prepareForPlot is skipped when a plot is already running, as well as the plot itself.
        prepareForPlot();
        doPlot();
    }

    protected final synchronized void doPlot() {
        if (isPlotting()) {
            return;
        }
        graphPlotterThread.running = true;
        ActionThreadRunner.start(graphPlotterThread, "Graph Plot");
    }

    /**
     * Check if we are currently plotting the graphs
     * @returns true if there are any active graph plotting threads, or false to indicate it's probably safe to make changes to the graphs
     */
    protected final boolean isPlotting() {
        return graphPlotterThread.running;
    }

    /**
     * Updates the on-screen display of which records are being plotted
     */
    protected void setRecordAnnotation() {
        // A single record is shown as "Record : n", and a range as "Records : a to b".
        if (lastRecord == firstRecord) {
            recordAnnotationTitle.setText("Record : ");
            recordAnnotationText.setText(Integer.toString(firstRecord));
        } else {
            recordAnnotationTitle.setText("Records : ");
            recordAnnotationText.setText(new StringBuffer().append(firstRecord)
                    .append(" to ").append(lastRecord).toString());
        }
    }

    /**
     * Read new records and display
     */
    protected void plotNextRecords() {
        if (!validateFields()) {
            return; // validateFields will have shown an error message
        }

        int dsRecordCount = ds.getRecordCount();
        // This clamps numRecords itself, so the page size stays reduced for later paging.
        numRecords = Math.min(numRecords, dsRecordCount);

        // No page starts past the end. For example, with 100 records and pages of 10, first 91
        // stops here, while first 81 moves on to 91-100.
        if (firstRecord + numRecords > dsRecordCount) {
            return;
        }
        firstRecord += numRecords;
        lastRecord = Math.min(firstRecord + numRecords - 1, dsRecordCount);

        updateInfo();
        newPlot();
    }

    /**
     * Read new records and display
     */
    protected void plotPreviousRecords() {
        if (!validateFields()) {
            return; // validateFields will have shown an error message
        }
        if (firstRecord <= 1) {
            return; // we can't have records less than one
        }
        int dsRecordCount = ds.getRecordCount();
        numRecords = Math.min(numRecords, dsRecordCount);

        // The page is clamped to start at record 1. For example, first 5 with pages of 10 gives
        // 1-10.
        firstRecord = Math.max(firstRecord - numRecords, 1);
        lastRecord = Math.min(firstRecord + numRecords - 1, dsRecordCount);

        updateInfo();
        newPlot();
    }

    /**
     * Display successive records
     */
    protected void plotPlay() {
        if (animateRecords) { // If we're already animating, don't bother starting another animation loop.
            return;
        }

        if (!validateFields()) {
            return; // validateFields will have shown an error message
        }

        // The flag is set before newPlot, so a plot that is already running picks it up after its
        // current frame.
        animateRecords = true;
        newPlot();
        // Plot will loop until either an error occurs or the animateRecords flag is set to false
    }

    /**
     * Stop animating and leave the current graph on the display
     */
    protected void plotStop() {
        animateRecords = false;
    }

    /**
     * Go to the beginning of the data set and plot new graphs
     */
    protected void plotRewind() {
        if (!validateFields()) {
            return; // validateFields will have shown an error message
        }

        int dsRecordCount = ds.getRecordCount();
        numRecords = Math.min(numRecords, dsRecordCount);

        firstRecord = 1;
        lastRecord = Math.min(firstRecord + numRecords - 1, dsRecordCount);

        updateInfo();
        newPlot();
    }

    /**
     * Called to start a continual plot operation.
     * Subclasses implement doSinglePlot(), which this method calls for each frame.
     */
    protected void beginPlot() {
        int dsRecordCount = 0;
        try {
            Debug.println(Thread.currentThread());
            dsRecordCount = ds.getRecordCount();
            boolean continuePlot = true;
            // Averaging batches of one record changes nothing, so it is switched off. This clears
            // the field, not just this run.
            if (averageSamples && (sampling == 1)) {
                averageSamples = false;
            }

            // The window size is fixed once for the whole loop, and preparePlotParams is sized
            // from it only once.
            int recordCount = (1 + lastRecord - firstRecord);
            PlotParams parameters = preparePlotParams(recordCount);
            while (continuePlot) {
                // Record how long it takes to generate this frame, so we can pause so
                // we meet the minimum animation speed requirement
                long startPlot = System.currentTimeMillis();

                try {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    setRecordAnnotation();
                    doSinglePlot(parameters);
                    Awt.syncAndYield();
                } catch (Exception e) {
                    Debug.printStackTrace(e);
                    // Any failure in a frame ends the whole loop. The finally block still restores
                    // the cursor.
                    animateRecords = false;
                    return;
                } finally {
                    setCursor(Cursor.getDefaultCursor());
                }
                continuePlot = false;
                // plotPlay can set animateRecords while a single plot is already running. That
                // plot then carries on into an animation. plotStop only takes effect here, after
                // the current frame has been drawn.
                if (animateRecords) {
                    if (lastRecord < dsRecordCount) {
                        firstRecord = lastRecord + 1;
                        // The window keeps the width of the first frame and stops at the last
                        // record. For example, frames of 10 over 25 records give 1-10, 11-20, then
                        // a shorter 21-25.
                        lastRecord = Math.min(firstRecord + recordCount - 1, dsRecordCount);
                        updateInfo();
                        continuePlot = true; // We must redisplay the same number of records each time we animate
                    } else {
                        animateRecords = false;
                    }
                }
                try {
                    if (continuePlot) {
                        // Subtract the time spent generating this frame from the minimum frame length,
                        // if there's more time left, pause for that long so we run at the minimum
                        // animation speed.
                        startPlot = minAnimationFrameLength - (System.currentTimeMillis() - startPlot);
                        // Make sure we give time to other threads even if no time is left
                        startPlot = Math.max(10, startPlot);
                        Thread.sleep(startPlot);
                    }
                } catch (java.lang.InterruptedException intEx) {
                }
            }

        } catch (Throwable e) {
            Debug.printStackTrace(e);
        }
    }

    /**
     * Called after a continual plot has finished
     */
    protected void endPlot() {
        ds.getRecordCount();
    }

    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    /**
     * Standard routine to gather one point per record
     */
    protected static void gatherOnePointPerRecord(ExtractedFieldValues xx, ExtractedFieldValues yy, ExtractedFieldValues y2, int firstRecord, int lastRecord, int sampling,
                                                  boolean averageSamples, ProgressWatcher pw)
            throws IOException {
        int recordCount = (1 + lastRecord - firstRecord);
        // One point per batch or per step, rounded up. For example, 10 records with sampling 3
        // give 4 points.
        int pointsPerPlot = (int) Math.ceil((float) recordCount / sampling);
        pw.setCompletedValue(pointsPerPlot);
        // Plot all the records
        xx.initialiseExtraction(0, pointsPerPlot, averageSamples);
        yy.initialiseExtraction(0, pointsPerPlot, averageSamples);
        if (y2 != null) {
            y2.initialiseExtraction(0, pointsPerPlot, averageSamples);
        }
        int s = 1; // current position in the sub-sampling/averaging section
        if (averageSamples) {
            int p = 0;
            for (int r = firstRecord; r <= lastRecord; r++) {
                xx.addValue(0, p, r, 0);
                yy.addValue(0, p, r, 0);
                if (y2 != null) {
                    y2.addValue(0, p, r, 0);
                }
                // s counts records in the current batch, from 1 to sampling. For example, 10
                // records with sampling 3 give three full averages of 3 records, then 1 record
                // left over.
                if (s % sampling == 0) {
                    xx.divideValue(0, p, sampling);
                    yy.divideValue(0, p, sampling);
                    if (y2 != null) {
                        y2.divideValue(0, p, sampling);
                    }
                    s = 0; // start new section from 1 again
                    p++;
                    pw.setProgress(p);
                }
                s++;
            }
            // Undo the last s++. If the record count is a multiple of sampling, s is now 0 and no
            // partial batch remains.
            s--;
            // If the last batch was incomplete, average out the remaining samples
            if (s % sampling != 0) {
                s %= sampling; // number of samples yet to average
                xx.divideValue(0, p, s);
                yy.divideValue(0, p, s);
                if (y2 != null) {
                    y2.divideValue(0, p, s);
                }
            }
        } else {
            // Takes records first, first+sampling, and so on, which gives exactly pointsPerPlot
            // values.
            for (int r = firstRecord, i = 0; r <= lastRecord; r += sampling, i++) {
                pw.setProgress(i);
                xx.setValue(0, i, r, 0);
                yy.setValue(0, i, r, 0);
                if (y2 != null) {
                    y2.setValue(0, i, r, 0);
                }
            }
        }
    }

    /**
     * Helper method to gather points from records into fields ready to be plotted
     */
    protected static void gatherManyPointsPerRecord(ExtractedFieldValues xx, ExtractedFieldValues yy, ExtractedFieldValues y2, int firstRecord, int lastRecord, int elementCount,
                                                    int sampling, boolean averageSamples, ProgressWatcher pw)
            throws IOException {
        int recordCount = (1 + lastRecord - firstRecord);
        int rr = 0; // Row, or number of points for this plot
        int prevPlot = -1;
        // When averaging, every record is read and sampling sets the batch size. Otherwise
        // sampling is the stride between records.
        int sampleStep = averageSamples ? 1 : sampling; // We always process all samples when averaging
        // Check if we have variable length records
        boolean variableElementCount = (elementCount == 0);
        int s = 1; // Record position in the sub-sampling/averaging section
        pw.setCompletedValue(recordCount);
        for (int r = firstRecord; r <= lastRecord; r += sampleStep, s++) {
            // if the number of elements varies then we need to work out how many to plot
            if (variableElementCount) {
                int xe = Integer.MAX_VALUE;
                int ye = Integer.MAX_VALUE;
                int y2e = Integer.MAX_VALUE;

                // Work out how many elements we have - which may be different for X and Y fields
                if (xx.isRealField()) {
                    xe = xx.getArraySize(r);
                }
                if (yy.isRealField()) {
                    ye = yy.getArraySize(r);
                }
                if ((y2 != null) && y2.isRealField()) {
                    y2e = y2.getArraySize(r);
                }

                // Find the lesser of the element counts
                elementCount = Math.min(xe, Math.min(ye, y2e));

                // Nothing to read or count? Don't add this item to the dataset to be plotted
                if (elementCount == 0) {
                    // The row rr is not advanced here, so the next record with data reuses it. r
                    // and s still advance in the loop update.
                    if (prevPlot != rr) {
                        xx.initialiseExtraction(rr, 0, false);
                        yy.initialiseExtraction(rr, 0, false);
                        if (y2 != null) {
                            y2.initialiseExtraction(rr, 0, false);
                        }
                    }
                    continue;
                }

                // If one of the sample counts is fixed then we should treat all the sample counts as fixed.
                if (!xx.isVariableLengthPerRecord() || !yy.isVariableLengthPerRecord()
                        || ((y2 != null) && !y2.isVariableLengthPerRecord())) {
                    // Once this is cleared, every later record reuses the elementCount worked out
                    // for this record.
                    variableElementCount = false;
                }
            }

            // Only initialise a new plot if we must
            if (prevPlot != rr) {
                xx.initialiseExtraction(rr, elementCount, averageSamples);
                yy.initialiseExtraction(rr, elementCount, averageSamples);
                if (y2 != null) {
                    y2.initialiseExtraction(rr, elementCount, averageSamples);
                }
                prevPlot = rr;
            }

            if (averageSamples) { // This record is being averaged with others
                for (int j = 0; j < elementCount; j++) {
                    xx.addValue(rr, j, r, j);
                    yy.addValue(rr, j, r, j);
                    if (y2 != null) {
                        y2.addValue(rr, j, r, j);
                    }
                }
                // Are we ready to save this average into the axis fields?
                if (s % sampling == 0) {
                    for (int j = 0; j < elementCount; j++) {
                        xx.divideValue(rr, j, sampling);
                        yy.divideValue(rr, j, sampling);
                        if (y2 != null) {
                            y2.divideValue(rr, j, sampling);
                        }
                    }
                    s = 0; // start new section from 1 again
                    rr++; // start the next plot
                }
            } else { // This record is either being sub-sampled or plotted unmodified
                for (int j = 0; j < elementCount; j++) {
                    xx.setValue(rr, j, r, j);
                    yy.setValue(rr, j, r, j);
                    if (y2 != null) {
                        y2.setValue(rr, j, r, j);
                    }
                }
                rr++;
            }
            pw.setProgress(s);
        }
        s--;
        if (averageSamples) {
            //If the last value we calculated was part-way between sample increments then we must
            //now average out this incomplete region
            if (s % sampling != 0) {
                for (int j = 0; j < elementCount; j++) {
                    s %= sampling; // number of samples yet to average
                    xx.divideValue(rr, j, s);
                    yy.divideValue(rr, j, s);
                    if (y2 != null) {
                        y2.divideValue(rr, j, s);
                    }
                }
            }
        }
    }

    /**
     * Add the contents of the records to the histogram field.
     *
     * @param pw     A progress watcher
     */
    protected static void buildHistogram(ExtractedFieldValues xx, ExtractedFieldValues yy, ExtractedFieldValues y2, int firstRecord, int lastRecord,
                                         int sampling, boolean averageSamples, ProgressWatcher pw)
            throws IOException {

        int recordCount = (1 + lastRecord - firstRecord);
        int sampleStep = averageSamples ? 1 : sampling; // We always process all samples when averaging
        // The number of histogram bins comes from the length of the first value array of xx.
        int bins = xx.getValues()[0].length;
        int s = 1; // Record position in the sub-sampling/averaging section
        double[] yySum = null;
        double[] y2Sum = null;
        boolean variableElementCount = (yy.isVariableLengthPerRecord() || ((y2 != null) && y2.isVariableLengthPerRecord()));
        int yyElementCount = 0;
        int y2ElementCount = 0;
        int elementCount = 0;

        // Get ready to count items in the channels
        yy.initialiseExtraction(0, bins, true); // Extract one field even if we're going to average across many records
        // The sums are sized from the first record. Without averaging, this elementCount is used
        // for every record unless the lengths vary per record.
        yyElementCount = yy.getArraySize(firstRecord);
        yySum = new double[yyElementCount];
        if (y2 != null) {
            y2.initialiseExtraction(0, bins, true); // Extract one field even if we're going to average across many records
            y2ElementCount = y2.getArraySize(firstRecord);
            y2Sum = new double[y2ElementCount];
        }
        // elementCount covers the longer field. The j bounds checks below keep the shorter field
        // in range.
        elementCount = Math.max(yyElementCount, y2ElementCount);
        pw.setCompletedValue(recordCount);
        for (int r = firstRecord; r <= lastRecord; r += sampleStep) {
            if (averageSamples) {
                // If we're averaging the samples then check if we're passed an average-count boundary

                // Resize the sums if the element count has changed for this record
                if (variableElementCount) {
                    yyElementCount = yy.getArraySize(r);
                    y2ElementCount = (y2 != null) ? y2.getArraySize(r) : 0;
                    // A new array starts at zero, so a change of size drops the sums already
                    // gathered in this batch.
                    if ((yySum == null) || (yySum.length != yyElementCount)) {
                        yySum = new double[yyElementCount];
                    }
                    if ((y2Sum == null) || (y2Sum.length != y2ElementCount)) {
                        y2Sum = new double[y2ElementCount];
                    }
                    elementCount = Math.max(yyElementCount, y2ElementCount);
                }

                // Add values to the totals
                for (int j = 0; j < elementCount; j++) {
                    if (yy.hasValue(r, j)) {
                        yySum[j] += yy.getValue(r, j);
                    }
                    if ((y2 != null) && y2.hasValue(r, j)) {
                        y2Sum[j] += y2.getValue(r, j);
                    }
                }
                // Each full batch adds one averaged value per element to the histogram, then its
                // sums are reset.
                if (s % sampling == 0) {
                    for (int j = 0; j < elementCount; j++) {
                        if (j < yyElementCount) {
                            yy.countValue(xx, yySum[j] / sampling);
                            yySum[j] = 0;
                        }
                        if ((y2 != null) && (j < y2ElementCount)) {
                            y2.countValue(xx, y2Sum[j] / sampling);
                            y2Sum[j] = 0;
                        }
                    }
                    s = 0; // start new section from 1 again
                }
            } else {
                // If we're plotting every sample then we can simply count the values
                if (variableElementCount) {
                    yyElementCount = yy.getArraySize(r);
                    y2ElementCount = (y2 != null) ? y2.getArraySize(r) : 0;
                    elementCount = Math.max(yyElementCount, y2ElementCount);
                }
                for (int j = 0; j < elementCount; j++) {
                    if (j < yyElementCount) {
                        yy.countValue(xx, yy.getValue(r, j));
                    }
                    if ((y2 != null) && (j < y2ElementCount)) {
                        y2.countValue(xx, y2.getValue(r, j));
                    }
                }
            }
            pw.setProgress(s);
            s++;
        }
        s--;
        if (averageSamples) {
            //If the last value we calculated was part-way between sample increments then we must
            //now average out this incomplete region
            if (s % sampling != 0) {
                // For example, 7 records with sampling 3 give two full batches, then one record
                // counted here with a divisor of 1.
                s %= sampling; // number of samples yet to average
                for (int j = 0; j < elementCount; j++) {
                    if (j < yyElementCount) {
                        yy.countValue(xx, yySum[j] / s);
                    }
                    if ((y2 != null) && (j < y2ElementCount)) {
                        y2.countValue(xx, y2Sum[j] / s);
                    }
                }
            }
        }
        // The range is refreshed only after all the counts are in.
        yy.updateRange();
        if (y2 != null) {
            y2.updateRange();
        }
    }

    /**
     * The GraphPlotter class reads values from the dataset and applies them
     * to the axis fields attached to each plot
     *
     */
    private class GraphPlotterThread implements Runnable {
        protected volatile boolean running = false; // also accessed by the isPlotting() method

        public void run() {
            Thread.currentThread().setName("GraphPlotter");

            // The flag is cleared even when beginPlot or endPlot throws, because everything is
            // caught above it.
            running = true;

            try {
                DataSetRecordPanel.this.beginPlot();
                DataSetRecordPanel.this.endPlot();
            } catch (Throwable e) {
                Debug.println("GraphPlotter Exception :");
                Debug.printStackTrace(e);
            }
            running = false;
        }
    }
}
