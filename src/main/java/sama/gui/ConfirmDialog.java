/*
 * Asks the user to confirm a message and reports the answer as a boolean. The static confirm and
 * confirmYesNo helpers build a dialog and call its instance methods. Helpers without a Frame
 * create a temporary owner Frame and dispose of it in finally, even if the dialog throws. The
 * answer lives in OK, which starts true and is cleared only when the button held in noButton
 * fires; confirm() shows the dialog through the superclass and then reads OK. The public show()
 * does nothing, so the dialog appears only through the confirm methods.
 */
package sama.gui;

import java.awt.Button;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ConfirmDialog extends MessageDialog implements ActionListener {
    /**
     * Read by confirm(); it is true unless the no button fired, and nothing sets it back to true.
     */
    private boolean OK = true;

    /**
     * Set only in addButtonPanel, labelled Cancel; confirmUsing relabels it.
     */
    protected Button noButton;

    // Constructors.
    public ConfirmDialog(Frame f, String msg) {
        super(f, msg);
    }
    public ConfirmDialog(Frame f, String title, String msg) {
        super(f, title, msg);
    }

    // Instantiate dialog and get confirmation.
    public static boolean confirm(Frame frame, String title, String msg) {
        return (new ConfirmDialog(frame, title, msg)).confirm();
    }
    public static boolean confirm(Frame frame, String msg) {
        return (new ConfirmDialog(frame, msg)).confirm();
    }

    // Dialog provides new frame.
    public static boolean confirm(String title, String msg) {
        // The owner Frame exists only for this call and is disposed in finally whatever confirm()
        // returns or throws.
        Frame owner = new Frame();
        try {
            return (new ConfirmDialog(owner, title, msg)).confirm();
        } finally {
            owner.dispose();
        }
    }
    public static boolean confirm(String msg) {
        Frame owner = new Frame();
        try {
            return (new ConfirmDialog(owner, msg)).confirm();
        } finally {
            owner.dispose();
        }
    }

    // Use 'Yes/No' for button labels.
    public static boolean confirmYesNo(Frame frame, String title, String msg) {
        return (new ConfirmDialog(frame, title, msg)).confirmYesNo();
    }
    public static boolean confirmYesNo(Frame frame, String msg) {
        return (new ConfirmDialog(frame, msg)).confirmYesNo();
    }

    // Dialog provides new frame.
    public static boolean confirmYesNo(String title, String msg) {
        Frame owner = new Frame();
        try {
            return (new ConfirmDialog(owner, title, msg)).confirmYesNo();
        } finally {
            owner.dispose();
        }
    }
    public static boolean confirmYesNo(String msg) {
        Frame owner = new Frame();
        try {
            return (new ConfirmDialog(owner, msg)).confirmYesNo();
        } finally {
            owner.dispose();
        }
    }

    public boolean confirm() {
        // Calls the superclass show because this class's show() is empty; OK is returned as it
        // stands once that call returns.
        super.show();
        return OK;
    }
    /**
     * Confirm using specified button labels.
     */
    public boolean confirmUsing(String okLabel, String noLabel) {
        okButton.setLabel(okLabel);
        noButton.setLabel(noLabel);
        return confirm();
    }
    public boolean confirmYesNo() {
        return confirmUsing("Yes", "No");
    }

    public void show() {
        // Users should use confirmXXX(...).
    }
    public void actionPerformed(ActionEvent evt) {
        if (noButton == evt.getSource()) {
            OK = false;
        }
        // Every event, from either button, is still passed on to MessageDialog.
        super.actionPerformed(evt);
    }
    /**
     * Assemble standard buttons.
     */
    protected LightweightPanel addButtonPanel(String buttonPanelPosition) {
        super.addButtonPanel(buttonPanelPosition);
        // Added after the superclass buttons at grid (0, 2); confirmYesNo later relabels it No.
        noButton = addButton("Cancel", 0, 2);
        return buttonPanel;
    }
}
