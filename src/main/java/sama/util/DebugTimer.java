package sama.util;

/**
 * A simple timer that can be used to time debugging events
 * (the instance timer starts when the instance is created). To enable, use:<br>
 * <code>
 *    Debug.enable(); // the default level 50 is enough
 * </code><br>
 * <code>
 * DebugTimer t = new DebugTimer("Event1")<br>
 * [...]<br>
 * t.println("After Event1");<br>
 * [...]<br>
 * t.println("Finished");<br>
 * <br>
 * // You can use the global timer :<br>
 * DebugTimer.tReset("Start");<br>
 * [...]<br>
 * DebugTimer.tPrintln("Event2");<br>
 * [...]<br>
 * DebugTimer.tPrintln("Event3");<br>
 * </code>
 *
 */
public class DebugTimer
{
	private long tt0;
    /**
     * Shared by all callers and 0 until tReset, so a tPrintln before any reset prints milliseconds
     * since the epoch.
     */
    private static long t0 = 0;
    private static Object lock = new Object();

    /**
     * Contructor.<br>
     * Starts the instance timer and prints when
     * the instance was created.
     */
    public DebugTimer(String msg)
    {
        // Printed before the start time is read, so the printing is not counted in the first
        // interval.
        Debug.println( Debug.DEFAULT_LEVEL, "T 0 : " + msg );
        tt0 = System.currentTimeMillis();
    }

    /**
     * Prints out the value of a timer after a given event.
     */
    public void println(String msg)
    {
        // The level is checked first so the clock is not read when output is off.
        if (Debug.atLevel(Debug.DEFAULT_LEVEL)) {
            long t1 = System.currentTimeMillis();
            Debug.println( "T " + (t1 - tt0) + " : " + msg );
        }
    }
    
    /**
     * Resets the global timer.
     */
    public static void tReset(String msg)
    {
        // lock keeps a reset and a read of t0 from interleaving; tReset does not take the class
        // monitor held by tPrintln, so lock alone orders the two.
        synchronized (lock) {
            t0 = System.currentTimeMillis();
            Debug.println( Debug.DEFAULT_LEVEL, "T 0 : " + msg );
        }
    }

    /**
     * Prints out the value of the global timer after a given event.
     */
    public static synchronized void tPrintln(String msg)
    {
        if (Debug.atLevel(Debug.DEFAULT_LEVEL)) {
            synchronized (lock) {
                long t1 = System.currentTimeMillis();
                Debug.println( "T " + (t1 - t0) + " : " + msg );
            }
        }
    }
}
