package sama.gui;

import java.awt.Frame;

/**
 *  Displays simple warning or error message and an OK button.
 *
 *  Delphi-like interface:
 *  <br>
 *  Handy creators: <code>show(xxx)</code>
 *  <br>
 *  Constructors:   <code>XxxDialog(xxx)</code>
 */
public class ErrorDialog extends MessageDialog {
    // Constructors: Prompts with specified error message.
    public ErrorDialog(Frame f, String msg) {
        super(f, "Error", msg);
    }

    // static show(...): Instantiate dialog and show it.
    public static void show(Frame frame, String msg) {
        try {
            (new ErrorDialog(frame, msg)).show();
        }
        catch (Throwable e) {
            // Any failure while creating or showing the dialog falls back to dumpMessage with the
            // same text.
            dumpMessage(e, "Error", msg);
        }
    }
    public static void show(String msg) {
        Frame owner = null;
        try {
            owner = new Frame();
            (new ErrorDialog(owner, msg)).show();
        }
        catch (Throwable e) {
            dumpMessage(e, "Error", msg);
        }
        finally {
            if (owner != null) {
                owner.dispose();
            }
        }
    }

    // Appends the exception's message to the error message.
    public static void show(Frame frame, String msg, Throwable th) {
        try {
            // Appended with no separator, so the caller supplies one. For example, "Save failed: "
            // plus "disk full" gives "Save failed: disk full".
            msg += getMessage(th);
            (new ErrorDialog(frame, msg)).show();
        }
        catch (Throwable e) {
            dumpMessage(e, "Error", msg);
        }
    }
    public static void show(String msg, Throwable th) {
        Frame owner = null;
        try {
            msg += getMessage(th);
            owner = new Frame();
            (new ErrorDialog(owner, msg)).show();
        }
        catch (Throwable e) {
            dumpMessage(e, "Error", msg);
        }
        finally {
            if (owner != null) {
                owner.dispose();
            }
        }
    }

    public static String getMessage(Throwable th) {
        String msg = th.getMessage();
        // Falls back to toString() when the message is null or empty.
        if (msg == null || msg.length() == 0) {
            msg = th.toString();
        }
        return msg;
    }
}
