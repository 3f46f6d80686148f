package sama.util;

import java.io.OutputStream;
import java.io.PrintWriter;

import sama.io.NullWriter;

/**
 * This interface contains the methods to implement in a class that watches
 * the progress of a process.  A process can update us with an integer
 * showing progress, with the integer value that represents completion,
 * and with a heading describing the current phase.
 */
public interface ProgressWatcher {
    /**
     * Fill in the progress value to reflect how much has happened at this
     * point of the process.  For example, if you have 5 out of 10 steps
     * complete, the progressValue would be 5 and the completedValue set
     * in the previous call would be 10.
     */
    void setProgress(int progressValue);

    /**
     * The progress watcher must ignore all but the most recent value set
     * as the completedValue, which represents completion.
     */
    void setCompletedValue(int completedValue);

    /**
     * The progress watcher must ignore all but the most recent value set
     * as the heading, so that the most recent heading is displayed.
     */
    void setHeading(String theHeading);

    /**
     * The progress watcher must provide a way to write error messages
     * to the user.
     */
    PrintWriter getErrorWriter();

    /**
     * A watcher that ignores every progress call; use the shared WATCHER instance.
     */
    public final static class Null implements ProgressWatcher {
        /// These are shared and immutable
        public final static ProgressWatcher WATCHER = new Null();
        /**
         * Private so WATCHER is the only instance.
         */
        private Null() {}

        /**
         * Every call to getErrorWriter returns this same writer.
         */
        private PrintWriter wr = new PrintWriter(new NullWriter());

        public void setCompletedValue(int completedValue) {}
        public void setProgress(int progressValue) {}
        public void setHeading(String theHeading) {}
        public PrintWriter getErrorWriter() {return wr;}
    }

    /**
     * Reports progress as a line of dots on a text stream.
     */
    public final static class CommandLineProgressWatcher
        implements ProgressWatcher {
        private int completedValue;

        private PrintWriter wr;

        /** Create command-line progress watcher */
        public CommandLineProgressWatcher(OutputStream out) {
            // Auto-flush only fires on println, so dots from print appear once a line ends or the
            // buffer fills.
            this.wr = new PrintWriter(out, true);
        }

        /** Create command-line progress watcher */
        public CommandLineProgressWatcher(PrintWriter wr) {
            // The writer is used as given; its own flush setting decides when dots show.
            this.wr = wr;
        }

        /** Create command-line progress watcher on stdout */
        public CommandLineProgressWatcher() {
            this(System.out);
        }

        /** Method from ProgressWatcher interface */
        public void setCompletedValue(int completedValue) {
            this.completedValue = completedValue;
        }

        /** Method from ProgressWatcher interface */
        public void setProgress(int progressValue) {
            // One dot per call; the line ends once progress reaches completedValue - 1. With
            // completedValue 10, calls 0 to 8 print "." and call 9 ends the line. If
            // completedValue was never set it is 0, so every call ends a line.
            if (progressValue < completedValue - 1) {
                wr.print(".");
            }
            else {
                wr.println(".");
            }
        }

        /** Method from ProgressWatcher interface */
        public void setHeading(String theHeading) {
            // Starts a fresh line first so the heading does not trail a row of dots.
            wr.println("");
            wr.println(theHeading);
        }

        /** Method from ProgressWatcher interface */
        public PrintWriter getErrorWriter() {
            // Ends any pending row of dots so error text starts on its own line.
            wr.println("");
            return wr;
        }
    }

    /**
     * Forwards messages to another ProgressWatcher, but drops progress
     * updates that arrive sooner than the minimum delay after the last
     * forwarded one.
     */
    public final static class Regulator
        implements ProgressWatcher {
        /**
         * The delegate pattern is used.
         */
        private ProgressWatcher pw;

        /**
         * The time it was last updated.
         */
        private long lastUpdate = System.currentTimeMillis();

        /**
         * The minimum number of milliseconds between updates to the
         * ProgressWatcher
         */
        private final long MIN_UPDATE_DELAY = 333;

        /**
         * The actual minimum number of milliseconds between updates to the
         * ProgressWatcher.  It is initialized to MIN_UPDATE_DELAY but
         * may be changed by constructor.
         */
        private long minDelay = MIN_UPDATE_DELAY;

        /** Creates a new ProgressWatcher instance */
        public Regulator(ProgressWatcher pw, int minDelayMillis) {
            this.pw = pw;
            // Replaces the 333 ms default for this instance.
            minDelay = minDelayMillis;
        }

        /** Creates a new ProgressWatcher instance */
        public Regulator(ProgressWatcher pw) {
            this.pw = pw;
        }

        public void setCompletedValue(int complete) {
            // Completed value, heading and error writer are always forwarded; only setProgress is
            // throttled.
            pw.setCompletedValue(complete);
        }

        public void setProgress(int value) {
            long now = System.currentTimeMillis();
            // The comparison is strict, and lastUpdate starts at construction, so calls in the
            // first minDelay ms are dropped. Dropped values are never replayed, so the delegate
            // may not see the final progress value.
            if (now - lastUpdate > minDelay) {
                pw.setProgress(value);
                lastUpdate = now;
            }
        }

        public void setHeading(String theHeading) {
            pw.setHeading(theHeading);
        }

        public PrintWriter getErrorWriter() {
            return pw.getErrorWriter();
        }
    }

    /**
     * This remaps the progress messages to scale up or down the
     * progress amounts.  This is so when a process that reports
     * progress in 10000 units can be scaled into a 0 to 100 percent.
     * This holds the scale and offset.  Call setOffset(int) and
     * setScale(double) between each phase of the operation
     * being performed so the remapper can change the mapping.
     */
    public final class Scaler
        implements ProgressWatcher {
        private ProgressWatcher pw;

        private int offset = 0;

        /**
         * Starts at 0.0, so until setScale is called every progress maps to offset alone.
         */
        private double scale = 0.0;

        /**
         * Construct a progress scaler.
         * @param width is the completed value passed on to the
         * wrapped ProgressWatcher.
         */
        public Scaler(ProgressWatcher pw, int width) {
            this.pw = pw;
            // The delegate's completed value is set once here; later calls to this watcher's
            // setCompletedValue do nothing.
            pw.setCompletedValue(width);
        }

        public void setCompletedValue(int complete) {
        }

        public void setProgress(int value) {
            // The cast truncates. With width 100, offset 40 and scale 0.003, a value of 10000
            // reports 70 and 3333 reports 49.
            this.pw.setProgress(this.offset + (int)(scale * value));
        }

        public void setHeading(String theHeading) {
            pw.setHeading(theHeading);
        }

        public PrintWriter getErrorWriter() {
            return pw.getErrorWriter();
        }

        /**
         * Set offset
         */
        public void setOffset(int offset) {
            this.offset = offset;
        }

        /**
         * Set scale (fraction of progress to report)
         */
        public void setScale(double scale) {
            this.scale = scale;
        }
    }

    /**
     * This accumulates the individual progress throughout a loop
     * while adding a total to the percentage.  This holds the total
     * accumulated progress and ignores calls to setCompletedValue.
     * After calling setAccumulatedProgress(int) or
     * addAccumulatedProgress(int), the user calls setProgress with an
     * integer which should range from zero to some maximum.
     */
    public final class Accumulator
        implements ProgressWatcher {
        private ProgressWatcher pw;

        private int accumulatedProgress = 0;

        public Accumulator(ProgressWatcher pw, int width) {
            this.pw = pw;
            // As in Scaler, the delegate's completed value is fixed here and setCompletedValue
            // below is ignored.
            pw.setCompletedValue(width);
        }

        public void setCompletedValue(int complete) {
        }

        public void setProgress(int value) {
            // With 50 accumulated, setProgress(7) reports 57 to the delegate.
            pw.setProgress(accumulatedProgress + value);
        }

        /**
         * Actually store the accumulatedProgress internally for use in
         * transmitting setProgress(int) messages to the parent ProgressWatcher.
         */
        public void setAccumulatedProgress(int accumulatedProgress) {
            this.accumulatedProgress = accumulatedProgress;
        }

        /**
         * Add to the accumulatedProgress internally for use in
         * transmitting setProgress(int) messages to the parent ProgressWatcher.
         */
        public void addAccumulatedProgress(int accumulatedProgress) {
            this.accumulatedProgress += accumulatedProgress;
        }

        public void setHeading(String theHeading) {
            pw.setHeading(theHeading);
        }

        public PrintWriter getErrorWriter() {
            return pw.getErrorWriter();
        }
    }
}
