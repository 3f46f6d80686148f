package sama.io;

import java.lang.reflect.InvocationTargetException;

import sama.util.RunnableQueue;

/**
 * The one application-wide queue on which file I/O jobs (image loading) run, one after
 * the other on a single thread. The queue and its thread are created on first use.
 */
public final class ApplicationIOJobQueue
{
  private static RunnableQueue queue;

  private ApplicationIOJobQueue()
  {
  }

  private static synchronized RunnableQueue getQueue()
  {
    if (queue == null)
      queue = new RunnableQueue("ApplicationIOJobQueue");
    return queue;
  }

  public static RunnableQueue.Receipt invokeLater(Runnable run)
  {
    return getQueue().invokeLater(run);
  }

  public static RunnableQueue.Receipt invokeLater(Runnable run, long delay)
  {
    return getQueue().invokeLater(run, delay);
  }

  public static void invokeAndWait(Runnable run)
    throws InterruptedException, InvocationTargetException
  {
    getQueue().invokeAndWait(run);
  }

  /**
   * Called from a job to pass a (checked) exception to the queue.
   * @see RunnableQueue#throwRunnableException
   */
  public static void throwRunnableException(Throwable th)
  {
    RunnableQueue.throwRunnableException(th);
  }

  public static boolean isCurrentThread()
  {
    return getQueue().isCurrentThread();
  }

  /**
   * Throws an Error with the message when not called from the queue's thread.
   */
  public static void checkRunningThread(String message)
  {
    if (!isCurrentThread())
      throw new Error(message);
  }
}
