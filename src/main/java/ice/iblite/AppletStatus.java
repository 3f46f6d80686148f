package ice.iblite;

//Used to store the current applet status as it passes through the applet lifecycle. init()/start()/stop()/destroy().
class AppletStatus 
{
	/**
	 * Volatile so a flag set on one thread is seen by others. Each flag is updated on its own, not
	 * together with the rest.
	 */
	volatile boolean started	= false;	//set to true when ready for normal operation.
	volatile boolean inited	= false;	//set to true when the Applet/App is ready to receive events.
	volatile boolean stopped	= false;	//set to true when document has been stopped.
	volatile boolean destroyed = false;	//set to true when document has been destroyed.
	volatile boolean painted	= false;	//set to true when the first paint has been executed.
}
