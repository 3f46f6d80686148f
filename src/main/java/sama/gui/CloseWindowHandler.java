package sama.gui;

import java.awt.Window;
import java.awt.event.WindowEvent;

import sama.util.DebugTimer;

/** closes window using dispose and requests garbage collection */

public class CloseWindowHandler extends ActivateWindowHandler {

	/** singleton */
	public static final CloseWindowHandler handler = new CloseWindowHandler();
	
	/** protected constructor */
	protected CloseWindowHandler() {
	}
	
	/** dispose the window and request garbage collection */
	public void windowClosing(WindowEvent e) {
		Window w = e.getWindow();
		DebugTimer.tPrintln("W CLOSING " + w);
		// dispose releases the window's native resources; System.gc afterwards is only a request
		// to the JVM.
		w.dispose();
		DebugTimer.tPrintln("GC !!! ");
		System.gc();		
	}
}
