/*
 * Manages a bounded pool of reusable objects whose creation, validity check and disposal come from
 * subclass hooks. Borrowers take an idle valid object, create a new one while borrowed objects
 * number below the maximum, or otherwise wait under the pool lock until returnObject or
 * setMaximumSize notifies them. Both tables map an object to a timestamp: borrow time for inUse
 * and return time for available. A background thread periodically expires idle objects older than
 * the timeout, and close stops that thread, waits for every borrowed object to return, then
 * expires the idle ones.
 */
package lt.selmera.util;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class ObjectPool {

    protected abstract Object create()
            throws Exception;

    protected abstract boolean valid(Object object);

    protected abstract void expire(Object object);

    public void setExpirationTimeout(long newExpirationTimeout) {
        this.expirationTimeout = newExpirationTimeout;
    }

    public synchronized void setMaximumSize(int newMaximumSize) {
        this.maximumSize = newMaximumSize;
        // Wakes waiting borrowers so a raised limit lets them create objects at once.
        notifyAll();
    }

    protected ObjectPool(int numberOfObjects, long expTimeout) {
        this.expirationTimeout = expTimeout;
        this.maximumSize = numberOfObjects;
        this.inUse = new Hashtable();
        this.available = new Hashtable();
        // The cleaner runs cleanUp, then sleeps expirationTimeout milliseconds, repeating until
        // interrupted; a changed timeout applies from its next sleep.
        this.cleanerThread = new Thread(
                new Runnable() {
                    public void run() {
                        for (; ; ) {
                            cleanUp();
                            try {
                                Thread.sleep(
                                        ObjectPool.this.expirationTimeout
                                );
                            } catch (InterruptedException e) {
                                // time to stop
                                break;
                            }
                        }
                    }
                }
        );
        this.cleanerThread.setName("ObjectPool Cleaner");
        this.cleanerThread.start();
    }

    protected synchronized Object borrowObject()
            throws Exception {
        for (; ; ) {
            // The borrow time recorded for the object in the inUse table.
            Long now = new Long(System.currentTimeMillis());
            // check if there is available instance
            if (this.available.size() > 0) {
                // Idle objects failing valid are removed and expired, and the scan moves on; the
                // first valid one moves to inUse and is returned.
                for (Enumeration objects = this.available.keys();
                     objects.hasMoreElements();
                        ) {
                    Object object = objects.nextElement();
                    if (!valid(object)) {
                        this.available.remove(object);
                        expire(object);
                        continue;
                    }
                    this.available.remove(object);
                    this.inUse.put(object, now);
                    return object;
                }
            }

            // check if there is room to create a new one
            if (this.inUse.size() < this.maximumSize) {
                // Only borrowed objects count against maximumSize, idle ones do not; an exception
                // from create reaches the caller with neither table changed.
                Object object = create();
                this.inUse.put(object, now);
                return object;
            }
            // Releases the lock until returnObject or setMaximumSize calls notifyAll, then the
            // whole check repeats.
            wait();
        }
    } // borrowObject()


    protected synchronized void returnObject(Object object) {
        Long now = new Long(System.currentTimeMillis());
        this.inUse.remove(object);
        // The return time stored here is what cleanUp measures idle age from.
        this.available.put(object, now);
        notifyAll();
    }


    protected void close() {
        try {
            // The cleaner is stopped and joined first so it cannot expire objects while close
            // drains the pool.
            this.cleanerThread.interrupt();
            this.cleanerThread.join();
        } catch (InterruptedException ie) {
            // ignore
        } finally {
            this.cleanerThread = null;
        }

        synchronized (this) {
            try {
                // Waits for every borrowed object to be returned; an interrupt ends the wait early
                // and close goes on to expire the idle objects.
                while (this.inUse.size() != 0)
                    wait();
            } catch (InterruptedException ie) {
                // ignore
            }

            for (Enumeration objects = this.available.keys(); objects.hasMoreElements();
                 ) {
                Object object = objects.nextElement();
                this.available.remove(object);
                expire(object);
            }
        }
    } // close()

    protected synchronized void cleanUp() {
        long now = System.currentTimeMillis();
        for (Enumeration objects = this.available.keys(); objects.hasMoreElements();
                ) {
            Object object = objects.nextElement();
            // Example: with a 60000 ms timeout, an object returned at time t is expired by a
            // cleanup at t + 61000, but kept at t + 59000.
            long time = ((Long) this.available.get(object)).longValue();
            // remove object if expired
            if (now - time > this.expirationTimeout) {
                this.available.remove(object);
                expire(object);
            }
        }
    } // cleanUp()

    //////////////////////////////////////////////////////////
    // Fields
    //////////////////////////////////////////////////////////

    private long expirationTimeout;
    private Thread cleanerThread;
    private Hashtable inUse;
    private Hashtable available;
    private int maximumSize;

}
