package sama.gui;

import sama.util.Debug;
import sama.util.ThreadRunner;

/**
  * Run a Runnable in a Thread dedicated to Action.
  *
  */
public final class ActionThreadRunner {

    private static ThreadGroup actionThreads;

    private ActionThreadRunner() { }

    static {
	// Runs once at class load so start never sees a null group.
	resetMainThreadGroup();
    }

    /**
      * Start the target in a new action thread
      * and return the thread.
      */
    public static Thread start(Runnable target) {
	return ThreadRunner.start(actionThreads, target, null);
    }

    /**
      * Start the target in a new action thread,
      * set the Thread's name to the given name,
      * and return the thread.
      */
    public static Thread start(Runnable target, String threadName) {
	return ThreadRunner.start(actionThreads, target, threadName);
    }


    /**
      * Reset the ThreadGroup used for action threads.
      */
    public static void resetMainThreadGroup() {
	Debug.println(Thread.currentThread().getThreadGroup());
	// The new group's parent is the calling thread's group; threads already started stay in the
	// previous group.
	actionThreads = new ThreadGroup("Action Threads");
	// A daemon group would be destroyed when its last thread ends, so later starts could not add
	// threads.
	actionThreads.setDaemon(false);
	Debug.println(Thread.currentThread());
	Debug.println(actionThreads + " " + actionThreads.isDaemon());
    }

}
