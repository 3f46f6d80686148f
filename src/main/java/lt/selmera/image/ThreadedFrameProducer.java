/*
 * Passes frames from a source producer to its own consumers on a background daemon thread. Adding
 * the first consumer starts the thread, which subscribes to the source. updateFrame copies each
 * incoming bitmap and wakes the thread, and run hands the copy to updateConsumers outside the
 * lock. Removing the last consumer interrupts and joins the thread, which then unsubscribes and
 * clears the field. The thread object also serves as the monitor for the sourceFrame handoff.
 */
package lt.selmera.image;

public class ThreadedFrameProducer extends AbstractFrameProducer implements FrameConsumer, FrameProducer, Runnable {

    protected Thread thread;

    protected FrameProducer sourceProducer;

    /**
     * Holds only the newest pending frame; a newer one replaces one the thread has not taken yet.
     */
    protected RGBBitmap sourceFrame;

    public ThreadedFrameProducer(FrameProducer frameProducer) {
        this.sourceProducer = frameProducer;
    }

    public void addConsumer(FrameConsumer consumer) {
        if (isConsumer(consumer)) {
            return;
        }
        super.addConsumer(consumer);
        // Locking frameConsumers ensures concurrent adds start just one thread.
        synchronized (frameConsumers) {
            if (thread == null) {
                thread = new Thread(this);
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    public void removeConsumer(FrameConsumer consumer) {
        synchronized (frameConsumers) {
            super.removeConsumer(consumer);
            if (frameConsumers.size() == 0 && this.thread != null) {
                Thread thread = this.thread;
                try {
                    thread.interrupt();
                    thread.join();
                }
                catch (InterruptedException ignore) {
                }
            }
        }
    }

    public void updateFrame(RGBBitmap source) {
        // Frames that arrive while no thread exists are dropped.
        if (thread != null) {
            synchronized (thread) {
                sourceFrame = new RGBBitmap(source);
                thread.notify();
            }
        }
    }

    public void run() {
        sourceProducer.addConsumer(this);
        try {
            while (true) {
                RGBBitmap frame = null;
                Thread thread = this.thread;
                synchronized (thread) {
                    // The loop re-checks after each wakeup, so the thread only leaves once a frame
                    // is present.
                    while (sourceFrame == null)
                    {
                        this.thread.wait();
                    }
                    frame = sourceFrame;
                    sourceFrame = null;
                }
                if (frame == null) continue;
                updateConsumers(frame);
            }
        }
        catch (InterruptedException shutdown) {
            // The interrupt from removeConsumer lands here; join there waits until this cleanup is
            // finished.
            sourceProducer.removeConsumer(this);
            this.thread = null;
        }
    }

}
