package sama.gui;

import java.awt.Window;
import java.awt.event.WindowEvent;

/**
 * HideWindowHandler hides a closed Window
instead of disposing of resources for immediate reuse
 */
public class HideWindowHandler
extends ActivateWindowHandler
{
	public static final HideWindowHandler handler
		= new HideWindowHandler();
	protected HideWindowHandler() {}

	@Override
	public void windowClosing(WindowEvent e) {
		Window w = e.getWindow();
		if(w.isVisible()) w.setVisible(false);
	}
}
