/*
 * Checks that invokeAndWait keeps its caller blocked until the queued task has finished, even when
 * another thread notifies the lock object the caller waits on before that. The task holds itself
 * back on a second object, so the early notify arrives while the task is still running.
 */
package sama.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A task handed to the queue's worker thread and waited for. */
public class RunnableQueueTest {

	@Test (timeout = 20000)
	public void invokeAndWaitWaitsForItsTaskWhenTheLockIsNotifiedFirst () throws Exception {
		final RunnableQueue queue = new RunnableQueue ("test queue");
		final Object lock = new Object ();
		final Object gate = new Object ();
		final boolean[] ran = new boolean[2];
		Thread caller = new Thread () {
			public void run () {
				try {
					queue.invokeAndWait (new Runnable () {
						public void run () {
							synchronized (gate) {
								// The task stays here until the test thread sets ran[0], so it is
								// still unfinished when the lock is notified.
								while (!ran[0])
									try { gate.wait (); } catch (InterruptedException e) { }
							}
						}
					}, lock);
					ran[1] = true;
				} catch (Exception e) {
				}
			}
		};
		caller.start ();
		// Polls until the caller is parked in a wait, so the notifyAll below reaches a waiting
		// thread instead of passing unseen.
		while (caller.getState () != Thread.State.WAITING)
			Thread.sleep (10);
		synchronized (lock) { lock.notifyAll (); }
		caller.join (500);
		// A caller still alive after half a second shows that the early notify did not release
		// invokeAndWait.
		boolean waited = caller.isAlive ();
		// Lets the task end, so the caller can return and the join below finishes.
		synchronized (gate) { ran[0] = true; gate.notifyAll (); }
		caller.join ();
		queue.dispose ();
		assertTrue (waited);
		assertTrue (ran[1]);
	}
}
