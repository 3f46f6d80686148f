/*
 * Each checkCreateClassLoader call logs a message and a stack dump, then throws SecurityException
 * when enabled is set.
 */
package sama.lang;

import sama.util.Debug;

public class NoClassLoaderSecurityManager extends LaxSecurityManager{
	public void checkCreateClassLoader(){
		Debug.println("TRIED TO CREATE CLASS LOADER");
		Debug.dumpStack();
		if( enabled ) throw new SecurityException();
	}
}
