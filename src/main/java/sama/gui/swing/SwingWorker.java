package sama.gui.swing;

import javax.swing.SwingUtilities;

import sama.util.Debug;

/**
 * Runs construct() in a worker thread of its own and then finished() in the
 * event dispatching thread, so that slow work does not block the GUI.
 * The worker starts as soon as it is made; subclasses that must prepare
 * first (LazySwingWorker) override start() and start later.
 * <p>
 * A worker may be given an argument when it is made (getWorkerArgument),
 * and its result is kept for finished() and other threads (getValue, get).
 */
public abstract class SwingWorker {

    private Object workerArgument;
    private Object value;
    private boolean started = false;
    private boolean done = false;

    /** makes and starts a worker without argument */
    public SwingWorker() {
        this(null);
    }

    /** makes and starts a worker with the given argument */
    public SwingWorker(Object workerArgument) {
        this.workerArgument = workerArgument;
        start();
    }

    /** the work, run in the worker thread; its result becomes the value */
    public abstract Object construct();

    /** called in the event dispatching thread when construct() has returned; does nothing by default */
    public void finished() {
    }

    public Object getWorkerArgument() {
        return workerArgument;
    }

    /** the result of construct(), or null before it has returned */
    public synchronized Object getValue() {
        return value;
    }

    private synchronized void setValue(Object value) {
        this.value = value;
    }

    /**
     * Waits until construct() has returned and gives its result; null if
     * the waiting thread is interrupted.
     */
    public Object get() {
        synchronized (this) {
            while (!done) {
                if (!started) return null;
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return value;
        }
    }

    /** starts the work in a new thread; a worker runs only once */
    public void start() {
        Thread t;
        synchronized (this) {
            if (started) return;
            started = true;
            t = new Thread(new Runnable() {
                public void run() {
                    work();
                }
            }, "SwingWorker");
        }
        t.start();
    }

    /** runs the work in the calling thread instead of a worker thread */
    protected void runInThisThread() {
        synchronized (this) {
            if (started) return;
            started = true;
        }
        work();
    }

    private void work() {
        try {
            setValue(construct());
        } catch (RuntimeException e) {
            // A failed construct leaves the value null, which finished() reads as a failed job
            // (e.g. a refused product file), and the worker queue's thread lives on.
            Debug.printStackTrace(e);
        } finally {
            synchronized (this) {
                done = true;
                notifyAll();
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    finished();
                }
            });
        }
    }
}
