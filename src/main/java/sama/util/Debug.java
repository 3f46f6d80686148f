package sama.util;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * This class implements a static Debug class, with the capability to conditionally
 * disable debug info, to allow JIT compiler optimizations.<br>
 * It's a bit dangerous, but provides a way to keep the debug statements in
 * the code and still compile for release.<br>
 * You should ensure the code isn't abused, by compiling the code with debug
 * disabled and make some testing before deploying ANY version of your code.
 */
public final class Debug
{
    public static final int DEFAULT_LEVEL = 50;
    
    /**
     * Replaced by setOutputStream without flushing or closing the previous writer.
     */
    private static PrintWriter out;
    
    static {
        // Set before anything else in this block, because enable() prints straight away.
        setOutputStream(System.err);

        level = DEFAULT_LEVEL;
        // Off by default; only the system properties below turn it on.
        disabled = true;

        // sama.debug.level wins over sama.debug; once it is set, the level alone decides whether
        // output is on. disabled and level are declared below without initializers; giving them
        // one would overwrite what this block sets, since initializers run in text order.
        String p = System.getProperty("sama.debug.level");
        if (p == null) {
            p = System.getProperty("sama.debug", "false");
            if ("true".equals(p)) enable();
        } else {
            try {
                setLevel( Integer.parseInt(p) );
            } catch (NumberFormatException e) {
                println("Error reading property sama.debug.level :");
                printStackTrace(e);
            }
        }
    }
    
    /**
     * Interface implemented by any class capable
     * of watching a thrown Error or an Error thrown
     * because of an out of resources condition such as
     * when running out of memory.
     */
    public interface ErrorWatcher {
    	void errorOccurred(Error e);
    }
    
    /**
     * Interface implemented by any class capable
     * of watching an OutOfMemoryError error.
     */
    public interface OutOfMemoryWatcher {
    	void outOfMemory(OutOfMemoryError e);
    }
    
    private static ErrorWatcher errorWatcher = null;
    private static OutOfMemoryWatcher memoryWatcher = null;
    private static boolean disabled;
    private static int level;
    
    private Debug() {}
    
    /**
     * Redirect output to an OutputStream.
     */
    public static void setOutputStream(OutputStream o) {
        out = new PrintWriter(o);
    }
   
    /**
     * Redirect output to a Writer.
     */
    public static void setOutputStream(Writer o) {
        out = new PrintWriter(o);
    }
   
    /**
     * Redirect output to a PrintWriter.
     */
    public static void setOutputStream(PrintWriter o) {
        out = o;
    }
    
    public static void setErrorWatcher(ErrorWatcher w) {
    	errorWatcher = w;
    }
    
    public static void setOutOfMemoryWatcher(OutOfMemoryWatcher w)
    {
    	memoryWatcher = w;
    }
    
    public static boolean atLevel(int level) {
    	// Levels 0 and below never print; a message prints when its level is at most the current
    	// level, so at 50 level 30 prints and level 70 does not.
    	return !disabled && (level > 0 && level <= Debug.level);
    }
    
    public static boolean disabled() {
    	return disabled;
    }
    
    public static void disable() {
        disabled = true;
        Compiler.enable();
    }
   
    public static void enable() {
    	disabled = false;
        Compiler.disable();
        // Printed after clearing disabled, otherwise println would drop it.
        println("Debugging Enabled.");
    }
    
    public static void flush() {
        if (disabled) return;
        out.flush();
    }
    
    public static final void println(Object o) {
        if (disabled) return;

        out.println(o);
        // println flushes every line, print does not; call flush after a run of prints.
        out.flush();
    }

    public static final void print(Object o) {
        if (disabled) return;

        out.print(o);
    }

    public static final void printStackTrace(Throwable t)
    {
    	// If we have memory watcher or error watcher, enable error
    	// checking
    	if (memoryWatcher != null) {
    		if (t instanceof OutOfMemoryError) {
    			memoryWatcher.outOfMemory((OutOfMemoryError)t);
    		}
    	} else if (errorWatcher!= null) {
    		if (t instanceof Error) {
    			errorWatcher.errorOccurred((Error)t);
    		}
    	}
    	printStackTraceNoCheck(t);
    }
    
    public static final void printStackTraceNoCheck(Throwable t) {
        if (disabled) return;
        t.printStackTrace(out);
        out.flush();
    }

    public static final void dumpStack() {
        if (disabled) return;
        (new Exception("Stack trace")).printStackTrace(out);
        out.flush();
    }
    
    public static final void println(int level, Object o) {
    	if (atLevel(level)) println(o);
    }

    public static final void print(int level, Object o) {
    	if (atLevel(level)) print(o);
    }

    public static final void printStackTrace(int level, Throwable t)
    {
    	// If we have memory watcher or error watcher, enable error
    	// checking
    	if (memoryWatcher != null) {
    		if (t instanceof OutOfMemoryError) {
    			memoryWatcher.outOfMemory((OutOfMemoryError)t);
    		}
    	} else if (errorWatcher!= null) {
    		if (t instanceof Error) {
    			errorWatcher.errorOccurred((Error)t);
    		}
    	}
    	// Watchers are called whatever the level; only the trace printing depends on it.
    	if (atLevel(level)) printStackTraceNoCheck(t);
    }
    
    public static final void dumpStack(int level) {
    	if (atLevel(level)) dumpStack();
    }
    
    private static void setLevel( int level )
    {
        // Clamped to 0..100; -5 becomes 0, which disables output, and 150 becomes 100.
        if (level < 0) {
            Debug.level = 0;
        }
        else if (level > 100) {
            Debug.level = 100;
        }
        else {
            Debug.level = level;
        }
        if (Debug.level == 0) {
            disable();
        } else {
            enable();
        }
    }
}
