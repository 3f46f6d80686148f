package lt.selmera.util;

import java.util.Vector;

/**
 * JobProcessor is used to process jobs sequentially in a separate thread.
 * It is also possible to block the current thread until the processor
 * thread has executed a passed job.
 * <p/>
 * You can use
 * <blockquote>Thread.currentThread().isInterrupted()</blockquote>
 * method to check if job should be stopped.
 */


public class JobProcessor implements Runnable {
    private static JobProcessor defaultInstance;

    public static synchronized JobProcessor defaultProcessor() {
        if (defaultInstance == null)
            defaultInstance = new JobProcessor("Default JobProcessor");
        return defaultInstance;
    }

    public JobProcessor() {
        this("JobProcessor");
    }

    public JobProcessor(String processorName) {
        this.jobs = new Vector();
        this.processor = new Thread(this);
        this.processor.setName(processorName);
        this.processor.setPriority(Thread.MIN_PRIORITY);
        this.processor.start();
    }

    /**
     * Add new job to job list
     */
    public void add(Runnable runnable) {
        if (this.processor == null) return;
        synchronized (this.jobs) {
            this.jobs.addElement(runnable);
            this.jobs.notify();
            this.jobListEmpty = false;
        }
    }

    /*
     * Add new job to job list and wait for execution of the job.
     * */
    public void addAndWait(Runnable runnable)
            throws InterruptedException {
        if (this.processor == null) return;
        synchronized (runnable) {
            add(runnable);
            runnable.wait();
        }
    }

    /*
     * Add new job to job list and wait for execution of the job.
     * */
    public void addAndWait(Runnable runnable, long timeout)
            throws InterruptedException {
        if (this.processor == null) return;
        synchronized (runnable) {
            add(runnable);
            runnable.wait(timeout);
        }
    }

    /**
     * Interrupt job processor thread.
     */
    public void interruptAndAbort() {
        if (Thread.currentThread() == this.processor) {
            this.stopProcessing = true;
            this.processor = null;
        }

        if (this.processor == null) return;
        try {
            // clean job list
            synchronized (this.jobs) {
                jobs.removeAllElements();
            }

            this.stopProcessing = true;
            this.processor.interrupt();
            this.processor.join();
            this.processor = null;
        } catch (InterruptedException ie) {
            // keep the interrupt status for the caller
            this.processor = null;
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Abort all jobs.
     */
    public void abort() throws InterruptedException {
        if (Thread.currentThread() == this.processor) {
            this.stopProcessing = true;
            this.processor = null;
        }

        // clean job list
        synchronized (this.jobs) {
            jobs.removeAllElements();
        }

        if (this.processor == null) return;
        synchronized (this.processor) {
            waitForAll();
            this.stopProcessing = true;
            this.processor.interrupt();
        }
        this.processor.join();
        this.processor = null;
    }

    /**
     * Shutdown job processor
     */
    public void shutdown()
            throws InterruptedException {
        if (Thread.currentThread() == this.processor) return;
        if (this.processor == null) return;
        synchronized (this.processor) {
            waitForAll();
            this.stopProcessing = true;
            this.processor.interrupt();
        }
        this.processor.join();
        this.processor = null;
    }

    /*
     * Block and wait until all job executed.
     * it is not possible to use inside jobs.
     * */
    public void waitForAll()
            throws InterruptedException {
        if (Thread.currentThread() == this.processor) return;
        if (this.processor == null) return;
        synchronized (this.processor) {
            if (this.jobListEmpty) return;
            this.processor.wait();
        }
    }

    /**
     * Process jobs
     */
    public void run() {
        this.jobListEmpty = false;
        this.stopProcessing = false;
        for (; ; ) {
            if (Thread.interrupted()) return;
            if (this.stopProcessing) return;
            if (!processNextJob()) return;
        }
    }

    /**
     * Process next job on list.
     * Returns whether the processing loop should continue.
     */
    private boolean processNextJob() {
        Runnable job;
        synchronized (this.jobs) {
            // wait if list is empty
            while (this.jobs.size() == 0) {
                synchronized (processor) {
                    processor.notifyAll();
                    this.jobListEmpty = true;
                }
                try {
                    if (Thread.interrupted()) return false;
                    if (this.stopProcessing) return false;
                    this.jobs.wait();
                } catch (InterruptedException ie) {
                    return false;
                }
            }

            job = (Runnable) this.jobs.elementAt(0);
            this.jobs.removeElementAt(0);
        }

        // run job but do not block job list
        processJob(job);
        return true;
    }

    /**
     * Overridables process job.
     */
    @SuppressWarnings({"SynchronizeOnNonFinalField"})
    protected void processJob(Runnable job) {
        try {
            try {
                job.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } finally {
            synchronized (job) {
                job.notify();
            }
        }

        Thread.yield();
    }

    //////////////////////////////////////////////
    // Fields
    //////////////////////////////////////////////

    protected Vector jobs;
    protected Thread processor;
    protected volatile boolean jobListEmpty = true;
    protected volatile boolean stopProcessing = false;
}
