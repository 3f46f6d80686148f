package pds.gui.swing;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Enabled the 'enabled' menu and tool items depending on the frontmost view.
 */
class DocumentTabListener implements ChangeListener {
    private final PdsDocument.Frame frame;
    DocumentTabListener(PdsDocument.Frame frame) {
        this.frame = frame;
    }
    /**
     * Brings print and save enablement in line with the view whose tab just became active.
     */
    public void stateChanged(ChangeEvent evt) {
        frame.owner.updatePrintEnabled();
        frame.owner.updateSaveViewEnabled();
    }
}
