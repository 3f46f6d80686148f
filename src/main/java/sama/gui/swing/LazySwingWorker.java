package sama.gui.swing;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import sama.util.Debug;

/**
  A LazySwingWorker is a swingWorker subclass that delays its execution
 (whether in the current thread or a swing worker thread) by calling
 its initialise() method first in the event thread.
 */
public abstract class LazySwingWorker extends SwingWorker implements Runnable {
	
	/**
	 True once this worker has been constructed and may be started.
	 */
	protected boolean readyToRun = false;
	
	/**
	 Create a new LazySwingWorker that is ready to run (it needs no target).
	 */
	public LazySwingWorker() {
		// The cast selects the Object constructor, so readyToRun is still set.
		this((Object)null);
	}
	
	/**
	 Create a new LazySwingWorker that is ready to run with the given
	 worker argument.
	 */
	public LazySwingWorker(Object workerArgument) {
		super(workerArgument);
		readyToRun = true;
	}
	
	/**
	 Called in the event dispatching thread before the worker runs.
	 Does nothing by default.
	 */
	public void initialise() {
	}
	
	/**
	 First call initialise() in the event dispatching thread.  If that
	 succeeds then schedule this worker to be run in its own thread.
	 */
	public final void start() {
		// start() does nothing until the constructor has set readyToRun.
		if (!readyToRun) {
			return;
		}
		if (!successfullyInitialised()) {
			return;
		}
		super.start();
	}
	
	/**
	 This just calls start().
	 */
	public final void run() {
		// This lets the worker be handed to anything that takes a Runnable.
		start();
	}
	
	/**
	 Try to run initialise() in the AWT dispatching thread.  Return false
	 if waiting for it was interrupted or it threw an exception.
	 */
	protected final boolean successfullyInitialised() {
		
		// invokeAndWait throws an Error when called on the event thread, so initialise() is called
		// directly here. Its exceptions then reach the caller instead of producing false.
		if (SwingUtilities.isEventDispatchThread()) {
			initialise();
		}
		else {
			try {
				SwingUtilities.invokeAndWait(
				new Runnable() {
					public void run() {
						initialise();
					}
				}
				);
			}
			catch (InterruptedException e) {
				Debug.printStackTrace(e);
				return false;
			}
			catch (InvocationTargetException e) {
				// An exception thrown by initialise() arrives wrapped, so its target is printed.
				Debug.println(e);
				Debug.printStackTrace(e.getTargetException());
				return false;
			}
		}
		return true;
	}
	
	/**
	 This overrides the inherited method to ensure that initialise() is
	 called before the work is run in the current thread.
	 */
	protected final void runInThisThread() {
		if (!successfullyInitialised()) {
			return;
		}
		super.runInThisThread();
	}
	
	/**
	 Just a small test.
	 */
	public static void main(String[] args) {
		Debug.println(new StringBuffer("main()  on event Thread:").append(SwingUtilities.isEventDispatchThread()).toString());
		LazySwingWorker w = new LazySwingWorker() {
			public void initialise() {
				Debug.println(new StringBuffer("initialise() on event Thread:").append(SwingUtilities.isEventDispatchThread()).toString());
			}
			public void finished() {
				Debug.println(new StringBuffer("finished()   on event Thread:").append(SwingUtilities.isEventDispatchThread()).toString());
			}
			public Object construct() {
				Debug.println(new StringBuffer("construct()  on event Thread:").append(SwingUtilities.isEventDispatchThread()).toString());
				return new Integer(4);
			}
		};
		w.start();
		Debug.println("Done");
	}
	
}
