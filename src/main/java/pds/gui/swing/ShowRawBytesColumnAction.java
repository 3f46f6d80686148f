/*
 * Toggle in the record view options menu that flips the group's raw-bytes column flag and applies
 * it to every open record view.
 */
package pds.gui.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

class ShowRawBytesColumnAction extends AbstractAction {
    private final PdsDocument.RecordViewGroup viewGroup;
    ShowRawBytesColumnAction(PdsDocument.RecordViewGroup viewGroup, String name) {
        super(name);
        this.viewGroup = viewGroup;
    }
    public void actionPerformed(ActionEvent evt) {
        // The label is set from the old state, so it names what the next click will do: after
        // showing the column it reads Hide, and after hiding it reads Show.
        if(viewGroup.showColumn) {
            this.putValue(Action.NAME, viewGroup.showRawBytesColumn);
        } else {
            this.putValue(Action.NAME, viewGroup.hideRawBytesColumn);
        }
        
        viewGroup.showColumn = !viewGroup.showColumn;
        viewGroup.changeColumnVisiblity();
    }
}
