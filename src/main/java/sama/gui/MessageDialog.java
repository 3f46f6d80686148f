/*
 * Shows a modal dialog with a centred message label above an OK button. The static show helpers
 * build the dialog and display it. If anything is thrown, they print the error and the message to
 * System.err instead of passing it on. The variants without a Frame create a hidden owner Frame
 * and dispose it in a finally block. Clicking OK hides the dialog at once and leaves disposal to a
 * DisposalThread.
 */
package sama.gui;

import java.awt.Button;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A modal dialog for displaying simple text messages.
 */
public class MessageDialog extends ShadedDialog implements ActionListener {
    /** The button that the user should click. */
    protected Button okButton;


    public MessageDialog(final Frame frame, final String message) {
        this(frame, "Message", message);
    }


    public MessageDialog(final Frame frame, final String title, final String message) {
        super(frame, title, true);
        addWindowListener(CloseWindowHandler.handler);
        // The label and button panel are added before pack() so the packed size fits both, and
        // centerDialog() runs after pack() so it centres the final size.
        addMessage(message);
        addButtonPanel("South");
        pack();
        centerDialog();
    }


    public static void show(final Frame frame, final String title, final String message) {
        // Catching Throwable rather than Exception also turns errors thrown while building or
        // showing the dialog into stderr output.
        try {
            new MessageDialog(frame, title, message).show();
        } catch (final Throwable th) {
            dumpMessage(th, title, message);
        }
    }


    public static void show(final Frame frame, final String message) {
        try {
            new MessageDialog(frame, message).show();
        } catch (final Throwable th) {
            dumpMessage(th, message);
        }
    }


    public static void show(final String title, final String message) {
        Frame owner = null;
        try {
            // The new Frame is only an owner for the dialog. It is never shown, and is disposed
            // once the dialog closes.
            owner = new Frame();
            new MessageDialog(owner, title, message).show();
        } catch (final Throwable th) {
            dumpMessage(th, title, message);
        } finally {
            // The null check covers the case where new Frame() itself threw, for example a
            // HeadlessException, leaving nothing to dispose.
            if (owner != null) {
                owner.dispose();
            }
        }
    }


    public static void show(final String message) {
        Frame owner = null;
        try {
            owner = new Frame();
            new MessageDialog(owner, message).show();
        } catch (final Throwable th) {
            dumpMessage(th, message);
        } finally {
            if (owner != null) {
                owner.dispose();
            }
        }
    }


    public void actionPerformed(final ActionEvent evt) {
        // The dialog is hidden here, and dispose() is called later from DisposalThread.run,
        // started through ActionThreadRunner.start.
        setVisible(false);
        ActionThreadRunner.start(new DisposalThread());
    }


    protected LightweightPanel addButtonPanel(final String buttonPanelPosition) {
        super.addButtonPanel(buttonPanelPosition);
        okButton = addButton("OK", 0, 1);
        return buttonPanel;
    }


    protected static void dumpMessage(final Throwable th, final String title, final String message) {
        // The title follows the "Message : " prefix, and the message body is printed on its own
        // line.
        System.err.println("An error occurred when display message on-screen :");
        System.err.println(th.toString());
        System.err.println(new StringBuffer("Message : ").append(title).toString());
        System.err.println(message);
    }


    protected static void dumpMessage(final Throwable th, final String message) {
        System.err.println("An error occurred when display message on-screen :");
        System.err.println(th.toString());
        System.err.println("Message : ");
        System.err.println(message);
    }


    private void addMessage(final String message) {
        // LightweightLabel splits the text on carriage returns and line feeds, so a message with
        // line breaks is shown as several centred lines.
        final LightweightLabel l = new LightweightLabel(message, LightweightLabel.CENTER);
        add(l, "Center");
    }




    private class DisposalThread implements Runnable {
        DisposalThread() {
        }


        public void run() {
            Thread.currentThread().setName("Message Dialog DisposalThread");
            dispose();
        }
    }
}
