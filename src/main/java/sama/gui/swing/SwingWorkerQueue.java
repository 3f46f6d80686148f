package sama.gui.swing;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import sama.util.Queue;
import sama.util.ThreadRunner;

/**
 * Runs posted workers one at a time on a single background thread. Busy and not-busy changes go to
 * ChangeListeners on the event dispatch thread.
 */
public class SwingWorkerQueue {

  /** Only one ChangeEvent of each kind is needed per SwingWorkerQueue instance since the
      event's only (read-only) state is the source property.  The source
      of events generated here is always "this". */
  public final transient ChangeEvent BUSY_EVENT = new ChangeEvent(this);
  public final transient ChangeEvent NOT_BUSY_EVENT = new ChangeEvent( this );


  private Queue theQueue;
  private Thread theThread = null;
  private boolean quit = false;
  private boolean busy = false;
  private Runnable fireBusyEvent;
  private Runnable fireNotBusyEvent;


  protected transient EventListenerList listenerList = new EventListenerList();
  private final boolean DEBUG = false;


  public SwingWorkerQueue()
  {
    theQueue = new Queue();
    fireBusyEvent = new Runnable() {
	public void run() {
	  fireStateChanged(BUSY_EVENT);
	}
      };
    fireNotBusyEvent = new Runnable() {
	public void run() {
	  fireStateChanged(NOT_BUSY_EVENT);
	}
      };
    // The worker thread starts with the queue, and its loop ends only when quit is set.
    theThread = ThreadRunner.start(new Runnable() {
	public void run() {
	  Thread thisThread = Thread.currentThread();
	  thisThread.setName("Swing Worker Queue Thread");
	  while (!quit) processNextRequest();
	  busy = false;
	  theThread = null;
	}
      });
  }


  public void invokeLater(LazySwingWorker sw)
  {
    synchronized(theQueue) {
      theQueue.post(sw);
      theQueue.notifyAll(); // ensure any waiting thread wakes up!
    }
  }


  public void invokeLater(final Runnable runnable)
  {
    // construct does nothing, so the runnable runs as the worker's finished step.
    LazySwingWorker sw = new LazySwingWorker() {
      public Object construct() { return null; } // do nothing
      public void finished() { runnable.run(); }
    };
    synchronized(theQueue) {
      theQueue.post(sw);
      theQueue.notifyAll(); // ensure any waiting thread wakes up!
    }
  }



  /* removes any objects in the queue.  It is up to the caller to notify any waiting thread instances. */
  public void clear()
  {
    synchronized(theQueue) {
      while (theQueue.getSize() != 0)
  	theQueue.pop();
    }
  }


  public void dispose()
  {
    // quit must be set before the interrupt, so that the woken thread sees it and exits. The join
    // waits for the current request, so this must not be called from the queue thread itself.
    quit = true;
    final Thread t = theThread;
    if (t != null) {
      t.interrupt();
      try {
	t.join();
      } catch (InterruptedException e) {}
      theThread = null;
    }
  }


  public void addChangeListener(final ChangeListener l ) {
      listenerList.add( ChangeListener.class, l );
  }

  public void removeChangeListener(final ChangeListener l ) {
      listenerList.remove( ChangeListener.class, l );
  }

  public boolean isBusy() {
      return busy;
  }


  protected void fireStateChanged(final ChangeEvent changeEvent ) {
      // Guaranteed to return a non-null array
      final Object[] listeners = listenerList.getListenerList();
      // Process the listeners last to first, notifying
      // those that are interested in this event
      for(int i = listeners.length-2; i>=0; i-=2) {
          if (listeners[i]==ChangeListener.class) {
              ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
          }
      }
  }




  private void processNextRequest()
  {
    final LazySwingWorker sw;

    synchronized(theQueue) {
      // The wait is in a loop, so an interrupt or early wake-up re-checks the queue. busy is false
      // only while idle.
      while (theQueue.getSize() == 0 && !quit) {
	busy = false;
	try {
	  theQueue.wait();
	} catch (InterruptedException e) {}
      }
      // Requests still queued are dropped on quit.
      if (quit) return;

      sw = (LazySwingWorker)theQueue.pop();
      busy = true;
    }

    // Both events go through the event queue, so listeners see BUSY before NOT_BUSY.
    SwingUtilities.invokeLater(fireBusyEvent);
    sw.runInThisThread();
    SwingUtilities.invokeLater(fireNotBusyEvent);
  }
}
