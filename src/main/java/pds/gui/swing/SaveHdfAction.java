/*
 * Menu action that starts HDF export by calling the document's saveAsHdf, which shows the subset
 * selection dialog.
 */
package pds.gui.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SaveHdfAction extends AbstractAction {
    private final PdsDocument document;
    SaveHdfAction(PdsDocument document, String name) {
        super(name);
        this.document = document;
    }
    public void actionPerformed(ActionEvent evt) {
        document.saveAsHdf();
    }
}
