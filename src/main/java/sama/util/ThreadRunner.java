package sama.util;

/**
 * All threads created by the library should be passed through this class.
 * Threads are sorted into thread groups so that we can debug more easily.
 */
public final class ThreadRunner
{
  private static ThreadGroup lowPriorityThreads;
  private static ThreadGroup standardThreads;
  private static ThreadGroup highPriorityThreads;

  /**
   * The groups exist before any start call. They are created as children of the group of the
   * thread that loads this class.
   */
  static
  {
    resetMainThreadGroups();
  }

  private ThreadRunner()
  {
  }

  /**
   * Starts a thread to run the given Runnable.
   * Thrown exceptions are logged.
   */
  public static Thread startLowPriority(Runnable target)
  {
    return start(lowPriorityThreads, target, null);
  }

  /**
   * Starts a thread to run the given Runnable.
   * Thrown exceptions are logged.
   */
  public static Thread startLowPriority(Runnable target, String threadName)
  {
    return start(lowPriorityThreads, target, threadName);
  }

  /**
   * Starts a thread to run the given Runnable.
   * Thrown exceptions are logged.
   */
  public static Thread start(Runnable target)
  {
    return start(standardThreads, target, null);
  }

  /**
   * Starts a thread to run the given Runnable.
   * Thrown exceptions are logged.
   */
  public static Thread start(Runnable target, String threadName)
  {
    return start(standardThreads, target, threadName);
  }

  /**
   * Starts a thread to run the given Runnable.
   * Thrown exceptions are logged.
   */
  public static Thread startHighPriority(Runnable target)
  {
    return start(highPriorityThreads, target, null);
  }

  /**
   * Starts a thread to run the given Runnable.
   * Thrown exceptions are logged.
   */
  public static Thread startHighPriority(Runnable target, String threadName)
  {
    return start(highPriorityThreads, target, threadName);
  }

  /**
   * Resets the main application thread groups
   */
  public static void resetMainThreadGroups()
  {
    Debug.println(Thread.currentThread().getThreadGroup());

    // Each call makes new groups under the caller's group. Threads already started keep their old
    // groups.
    lowPriorityThreads = new ThreadGroup("Low Priority Threads");
    standardThreads = new ThreadGroup("Standard Priority Threads");
    highPriorityThreads = new ThreadGroup("High Priority Threads");

    // The caps are 2 for low, 5 for standard and 9 for high priority (MIN 1, NORM 5, MAX 10). A
    // cap never exceeds the parent group's maximum.
    lowPriorityThreads.setMaxPriority(Thread.MIN_PRIORITY + 1);
    standardThreads.setMaxPriority(Thread.NORM_PRIORITY);
    highPriorityThreads.setMaxPriority(Thread.MAX_PRIORITY - 1);

    // Non-daemon groups are not destroyed automatically when their last thread ends, so later
    // starts can reuse them.
    lowPriorityThreads.setDaemon(false);
    standardThreads.setDaemon(false);
    highPriorityThreads.setDaemon(false);

    Debug.println(Thread.currentThread());
    Debug.println(lowPriorityThreads);
    Debug.println(standardThreads);
    Debug.println(highPriorityThreads);
  }

  /**
   * Starts a thread to run the given Runnable.
   * Thrown exceptions are logged.
   */
  public static Thread start(ThreadGroup group, Runnable target, String threadName)
  {
    if (group == null)
      throw new IllegalArgumentException("No thread group");

    DebugTimer.tReset( group.getName()+" THREAD Begin");
    Thread th;

    if (threadName == null)
    {
		// ThreadWrapper catches every throwable, so the thread always ends normally.
		th = new Thread(group, new ThreadWrapper(target));
		th.start();
    }
    else
    {
		th = new Thread(group, new ThreadWrapper(target), threadName);
		th.start();
    }

	// A new thread inherits its creator's priority, capped by the group. It is raised to the group
	// cap only after start.
	th.setPriority(group.getMaxPriority());
    DebugTimer.tPrintln( group.getName()+" THREAD Started. "+threadName);
    DebugTimer.tPrintln(" - Returned to "+Thread.currentThread());
    return th;
  }

  //
  // Class to guarantee that libraries will not crash their host program due to
  // exception which will propagate and destroy the thread.
  //
  private static class ThreadWrapper implements Runnable
  {
    private Runnable theThread;

    ThreadWrapper(Runnable runMe)
    {
      theThread = runMe;
    }

    public void run()
    {
      try {
        // Anything thrown is logged with the thread group, and the thread then ends normally.
        theThread.run();
      }
      catch (Throwable e)
      {
        Debug.println("Exception in THREAD : "+theThread);
        Debug.println("          in GROUP  : "+Thread.currentThread().
                               getThreadGroup());
        Debug.printStackTrace(e);
      }

      DebugTimer.tPrintln("THREAD COMPLETE "+Thread.currentThread()+":"+
                        Thread.currentThread().getThreadGroup());
    }
  }
}
