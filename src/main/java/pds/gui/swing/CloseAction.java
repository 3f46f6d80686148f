/*
 * Menu action that closes its document by calling close on it; initialise enables it only for
 * documents opened from a file.
 */
package pds.gui.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CloseAction extends AbstractAction {
    private final PdsDocument document;
    CloseAction(PdsDocument document, String name) {
        super(name);
        this.document = document;
    }
    public void actionPerformed(ActionEvent evt) {
        document.close();
    }
}
