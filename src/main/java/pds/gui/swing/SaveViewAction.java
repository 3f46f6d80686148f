/*
 * Menu action that saves the frontmost view through saveView; the tab listener enables it only
 * when that view can be saved.
 */
package pds.gui.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SaveViewAction extends AbstractAction {
    private final PdsDocument document;
    SaveViewAction(PdsDocument document, String name) {
        super(name);
        this.document = document;
    }
    public void actionPerformed(ActionEvent evt) {
        document.saveView();
    }
}
