package sama.util;

import java.lang.reflect.InvocationTargetException;

/**
 * Manages a simple one-thread queue to which runnables can be submitted.
 * The runnables will be processed in a thread managed by the queue in the
 * order in which they are received.
 */
public class RunnableQueue
{
  private final Queue theQueue = new Queue();
  private Thread theThread = null;
  private final String threadName;
  private boolean quit = false;
  private final boolean DEBUG = false;

  /**
   * Creates a new queue with a named thread that waits to
   * process incoming runnables.
   */
  public RunnableQueue(String threadName)
  {
    this.threadName = threadName;
    // The worker loops until dispose sets quit. On exit it clears theThread, so isCurrentThread is
    // false for every caller afterwards.
    theThread = ThreadRunner.start(
      new Runnable()
        {
          public void run()
          {
            Thread thisThread = Thread.currentThread();
            thisThread.setName(threadName);

            while (!quit)
              processNextRequest();

            theThread = null;
          }
        });
  }

  /**
   * Is the calling thread the queue's worker thread ?
   * @return true if the current thread is the worker thread.
   */
  public final boolean isCurrentThread()
  {
    // This compares by reference. After the worker has ended, theThread is null and this returns
    // false.
    return theThread == Thread.currentThread();
  }

  /**
   * Submits a Runnable to the Queue for execution in a special thread
   * managed by the queue.
   * @param run The runnable to be executed.
   * @return A Receipt which the invoking task can use to ensure that the target
   * runnable has completed.
   */
  public Receipt invokeLater(Runnable run)
  {
    // Pass a null lock so that the trappedRunnable uses
    // its own lock.
    return invokeLater(run, null);
  }

  /**
   * Submits a runnable to the queue and sends a notification after it has executed.
   * @param run The runnable to be executed.
   * @param lock  The lock to be used by the runnable object.
   * @return A Receipt which the invoking task can use to ensure that the target
   * runnable has completed.
   */
  protected Receipt invokeLater(Runnable run, Object lock)
  {
    // The TrappedRunnable wrapper records completion and any throwable so the Receipt can report
    // them.
    Receipt receipt = new Receipt( new TrappedRunnable(run, lock) );

    synchronized(theQueue)
    {
      theQueue.post( receipt.theRunnable );
      // Posting and notifying under the same monitor means a worker between its size check and its
      // wait cannot miss the task. This also wakes a DelayedRunnable that is waiting on theQueue.
      theQueue.notifyAll();
    }

    return receipt;
  }

  /**
   * Submits a runnable to the queue for execution, but delaying execution for the
   * given period.
   * @param run The runnable to be executed.
   * @param delay  The time from now in milliseconds before the runnable should be executed.
   * @return A Receipt which the invoking task can use to ensure that the target
   * runnable has completed.
   */
  public Receipt invokeLater(Runnable run, long delay)
  {
    // A delayed task occupies a queue slot and is re-posted until its deadline. It therefore runs
    // behind anything queued in the meantime.
    Receipt receipt = new Receipt( new DelayedRunnable(this, run, delay) );

    synchronized(theQueue)
    {
      theQueue.post( receipt.theRunnable );
      theQueue.notifyAll();
    }

    return receipt;
  }

  /**
   * Submits a Runnable to the Queue for execution and waits for it to complete.
   * @param run The runnable to be executed.
   */
  public void invokeAndWait(Runnable run)
    throws InterruptedException, InvocationTargetException
  {
    invokeAndWait(run, null);
  }

  /**
   * Submits a Runnable to the Queue for execution and waits for it to complete.
   * @param theRunnable The runnable to be executed.
   * @param lock  The locking object to be used by the runnable.
   */
  public void invokeAndWait(final Runnable theRunnable, Object lock)
    throws InterruptedException, InvocationTargetException
  {
    // The worker would be waiting for a task queued behind itself, so this call could never
    // return.
    if (isCurrentThread())
      throw new Error("Cannot call invokeAndWait from the queue thread");

    // Post the new runnable to the queue for processing.
    Receipt receipt = invokeLater(theRunnable, lock);

    // Wait for the runnable to complete.
    receipt.waitForCompletion();

    // Propagate the exception invoked by the runnable to the caller.
    Throwable exc = receipt.getThrowable();

    // A TargetException has already been unwrapped. The cause is the throwable that was passed to
    // throwRunnableException.
    if (exc != null)
      throw new InvocationTargetException(exc);
  }

  /**
   * Used by a Runnable to throw any exception necessary to the
   * queue that called it.<p>
   *
   * This method may be used as follows <br>
   *
   * <pre>
   * Runnable run = new Runnable() {
   *   public void run()
   *   {
   *     // Do something that caused an exception to be thrown
   *     // ...
   *     RunnableQueue.throwRunnableException(anExceptionThrowable);
   *   }
   * }
   * </pre>
   */
  public static void throwRunnableException(Throwable th)
  {
    // TargetException is unchecked, so run() can raise checked exceptions through it.
    // TrappedRunnable unwraps it and stores the inner throwable.
    throw new TargetException(th);
  }


  /**
   * Clears the queue of all pending requests.
   */
  public void clear()
  {
    synchronized(theQueue)
    {
      // Removed tasks never run, so their receipts never become complete.
      theQueue.clear();
    }
  }

  /**
   * Destroys the queue
   */
  public void dispose()
  {
    // quit is set before the interrupt so the worker sees it when it leaves wait. A task already
    // running finishes first, and pending tasks are left unrun.
    quit = true;

    Thread worker = theThread;
    if (worker != null)
    {
      worker.interrupt();

      // This blocks until the worker's loop ends. An interrupt of the disposing thread is
      // swallowed here.
      try { worker.join(); }
      catch (InterruptedException e) { }

      theThread = null;
    }
  }

  /**
   * Handle given to submitters. Completion and the throwable come from the wrapped
   * TrappedRunnable.
   */
  public static class Receipt
  {
    protected final TrappedRunnable theRunnable;

    protected Receipt(TrappedRunnable theRunnable)
    {
      this.theRunnable = theRunnable;
    }

    /**
     * Waits for the target runnable to complete.
     * @throws InterruptedException Thrown when this thread is interrupted.  The
     * target runnable may not have completed when the Thread has been interrupted.
     */
    public final void waitForCompletion()
      throws InterruptedException
    {
      theRunnable.waitForCompletion();
    }

    /**
     * Waits for the target runnable to complete, ignoring interruptions.
     */
    public final void waitForCompletionNoInterrupt()
    {
      theRunnable.waitForCompletionNoInterrupt();
    }

    public final boolean isComplete()
    {
      return theRunnable.isComplete();
    }

    public final Throwable getThrowable()
    {
      return theRunnable.getThrowable();
    }
  }

  /**
   * Takes the next request from the queue and runs it.
   * If there are none, then it waits for one to arrive.
   */
  private void processNextRequest()
  {
    Runnable run;

    synchronized(theQueue)
    {
      // The loop re-checks after every wakeup. Interrupts are swallowed, so only quit or a posted
      // task ends the wait.
      while ( (theQueue.getSize() == 0) && !quit)
      {
        try { theQueue.wait(); }
        catch (InterruptedException e) { }
      }

      if (quit) return;

      // The task is taken under the lock but run outside it, so submitters are not blocked while
      // it executes.
      run = (Runnable) theQueue.pop();
    }

    try
    {
      run.run();
    }
    catch (Throwable th)
    {
      // TrappedRunnable catches everything itself. This catch only keeps the worker loop alive.
      Debug.printStackTrace(th);
    }
  }


  /**
   * Holds the outcome of one task and wakes the threads waiting on its lock.
   */
  private static class TrappedRunnable implements Runnable
  {
    protected final Runnable theRunnable;
    private final Object lock;
    private Throwable theThrowable;
    private volatile boolean complete = false;

    /**
     * Creates an object on which the current thread can wait for notification
     * of completion of the given runnable object.
     * @param theRunnable  The external runnable object to execute.
     * @param lock         Lock to be notified on completion. If null then
     * use the internal lock.
     */
    public TrappedRunnable(Runnable theRunnable, Object lock)
    {
      this.theRunnable = theRunnable;
      // With a null lock the task itself is the monitor. A shared lock lets waiters be woken by
      // other tasks' notifications too.
      this.lock = (lock != null) ? lock : (Object)this;
    }

    /**
     * Runs the given runnable object.
     * Handles all exceptions.
     * Notifies threads waiting for completion.
     */
    public void run()
    {
      // Run the task encapsulated in the runnable
      try
      {
        theRunnable.run();
      }
      catch (TargetException te)
      {
        // Stores the throwable given to throwRunnableException rather than the wrapper.
        theThrowable = te.getTargetException();
        Debug.printStackTrace(theThrowable);
      }
      catch (Throwable th)
      {
        theThrowable = th;
        Debug.printStackTrace(theThrowable);
      }

      // Notify anyone who was waiting for this to happen.
      complete = true;

      // complete is already true here, so a waiter woken by this notification sees it.
      synchronized(lock)
      { lock.notifyAll(); }
    }

    /**
     * Has the target operation completed ?
     */
    public final boolean isComplete()
    {
      return complete;
    }


    /**
     * Waits for the target runnable to complete.
     * @throws InterruptedException Thrown when this thread is interrupted.  The
     * target runnable may not have completed when the Thread has been interrupted.
     */
    public final void waitForCompletion()
      throws InterruptedException
    {
      synchronized(lock)
      {
        while (!complete)
          lock.wait();
      }
    }

    /**
     * Waits for the target runnable to complete, ignoring interruptions.
     */
    public final void waitForCompletionNoInterrupt()
    {
      synchronized(lock)
      {
        // Keeps waiting through interrupts and through notifications from other tasks that share
        // the lock.
        while (!complete)
        {
          try { lock.wait(); }
          catch (InterruptedException e) { }
        }
      }
    }

    /**
     * Gets the exception thrown by the runnable if any was thrown
     */
    public final Throwable getThrowable()
    {
      return theThrowable;
    }
  }


  private static class DelayedRunnable extends TrappedRunnable
  {
    private final long delayedUntil;
    private final RunnableQueue owner;

    public DelayedRunnable(RunnableQueue owner, Runnable theRunnable,
                           long delayMs)
    {
      super(theRunnable, null);
      this.owner = owner;
      // This is an absolute deadline and re-posting does not move it. For example, posted at 1000
      // ms with delayMs 250, the task runs no earlier than 1250. A zero or negative delay runs on
      // the first dequeue.
      delayedUntil = System.currentTimeMillis() + delayMs;
    }

    /**
     * Runs the target runnable once its delay has elapsed, otherwise
     * re-posts this task to the queue.
     */
    public void run()
    {
      // Until the deadline, each dequeue re-posts this object wrapped in a new TrappedRunnable
      // whose receipt is discarded. The original receipt completes only through super.run.
      long delay = delayedUntil - System.currentTimeMillis();

      // If this task's delay has elapsed then start immediately.
      if (delay <= 0.0)
      {
        // This is the only path that runs the target and completes the receipt.
        super.run();
      }
      else
      {
        // Wait for the remaining delay only while nothing else is queued.
        synchronized(owner.theQueue)
        {

          // There are no further tasks to process so it is quite safe to hang
          // on to the queue thread for a little longer.
          if (owner.theQueue.getSize() == 0)
          {
            // The wait holds the worker only while the queue is empty. Any post's notifyAll ends
            // it early, and the loop then re-posts.
            try
            {
              delay = delayedUntil - System.currentTimeMillis();
              // wait(0) would block until notified, so a deadline already reached skips the wait.
              if (delay > 0)
                owner.theQueue.wait(delay);
            }
            catch (InterruptedException e)
            {
              // OK to be interrupted
            }
          }
        }

        // Re-process without a delay.
        owner.invokeLater(this);
      }
    }
  }

  /**
   * Exception thrown by runnables for execution by the RunnableQueue executor
   * thread.
   */
  private static class TargetException extends RuntimeException
  {
    private Throwable target;

    /**
     * Constructs an exception for the given exception to be thrown
     * by a runnable object and caught by the RunnableQueue that executed it.
     * @param target The actual exception to be thrown.
     */
    public TargetException(Throwable target)
    {
      this.target = target;
    }

    /**
     * Constructs an exception for the given exception to be thrown
     * by a runnable object and caught by the RunnableQueue that executed it.
     * @param target The actual exception to be thrown.
     */
    public TargetException(Throwable target, String s)
    {
      super(s);
      this.target = target;
    }

    /**
     * Wraps up the exception in an InvocationTargetException
     */
    public InvocationTargetException getNewInvocationTargetException()
    {
      return new InvocationTargetException(target, this.getMessage());
    }

    /**
     * Gets the actual exception thrown by the target runnable.
     */
    public Throwable getTargetException()
    {
      return target;
    }
  }
}
