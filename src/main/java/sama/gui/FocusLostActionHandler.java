package sama.gui;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 *      Posts an action event when a component loses focus.
 */
public class FocusLostActionHandler extends FocusAdapter {
    // Shared instances.
    public static final FocusLostActionHandler handler = new FocusLostActionHandler();

    // Use the shared instance.
    protected FocusLostActionHandler() {
        super();
    }

    public void focusLost(FocusEvent e) {
        // The action event has a null command, and its source is the component that lost focus.
        // One shared instance serves every component.
        Awt.postEvent(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, null));
    }
}
