/*
 * Menu action that opens the calibration dialog through the document's createL1C; initialise
 * enables it by product type.
 */
package pds.gui.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class Level1CAction extends AbstractAction {
    private final PdsDocument document;
    Level1CAction(PdsDocument document, String name) {
        super(name);
        this.document = document;
    }
    public void actionPerformed(ActionEvent evt) {
        document.createL1C();
    }
}
