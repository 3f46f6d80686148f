package sama.gui;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.junit.Test;

/** A pseudo-modal dialog as ShadedDialogManager runs it: show, then wait for it to be disposed. */
public class ShadedDialogTest {

    @Test(timeout = 20000)
    public void waitForCloseReturnsForADialogDisposedWhileShown() {
        Frame owner = new Frame();
        final ShadedDialog d = new ShadedDialog(owner);
        d.setPsuedoModal(true);
        d.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) { d.dispose(); }
        });
        d.show();
        d.waitForClose();
        owner.dispose();
    }
}
