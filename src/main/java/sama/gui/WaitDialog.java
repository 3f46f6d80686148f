/*
 * Shows a modal message dialog without blocking the caller: the static show methods build the
 * dialog and hand its show call to ActionThreadRunner, returning the dialog at once. The caller
 * later calls enableDoneButton so the user can dismiss it, or calls close to take it down
 * directly. close hides the dialog, which releases the blocked show, and then disposes of it
 * through a second runnable. If building or showing fails, the text goes to standard error and
 * null is returned.
 */
package sama.gui;

import java.awt.Button;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *  This class is a modal dialog box that shows a message
 *  while the user waits. Its Done button stays disabled
 *  until enableDoneButton is called.
 **/

public class WaitDialog extends ShadedDialog implements ActionListener {


  //------------------------------------------------------------------------------------------------------------------
  public WaitDialog (Frame f, String msg) {
    this (f, "Please Wait", msg);   
  }


  public WaitDialog (Frame f, String title, String msg) {
    super (f, title, true);

    addMessage (msg);
    addButtonPanel ("South");
    // addButtonPanel is overridden below to create doneButton, so it must run before this line.
    doneButton.setEnabled (false);
    pack ();
    setResizable (false);
    centerDialog ();
  }


  /**
   * Returns null when construction throws; callers must check for null before calling close or
   * enableDoneButton.
   */
  public static WaitDialog show (Frame frame, String title, String msg) {
    WaitDialog wd = null;
    
    try {
      wd = new WaitDialog (frame, title, msg);
      wd.showInBackGround ();
    }
    catch (Throwable e) {
      dumpMessage (e, title, msg);
    }

    return wd;
  }


  public static WaitDialog show (Frame frame, String msg) {
    WaitDialog wd = null;
    
    try {
      wd = new WaitDialog (frame, msg);
      wd.showInBackGround ();
    }
    catch (Throwable e) {
      dumpMessage (e, msg);
    }

    return wd;
  }


  public static WaitDialog show (String title, String msg) {
    WaitDialog wd = null;
    
    try {
      wd = new WaitDialog (new Frame (), title, msg);
      wd.showInBackGround ();
    }
    catch (Throwable e) {
      dumpMessage (e, title, msg);
    }

    return wd;
  }


  public static WaitDialog show (String msg) {
    WaitDialog wd = null;
    
    try {
      wd = new WaitDialog (new Frame (), msg);
      wd.showInBackGround ();
    }
    catch (Throwable e) {
      dumpMessage (e, msg);
    }

    return wd;
  }

  //------------------------------------------------------------------------------------------------------------------
  public void actionPerformed (ActionEvent evt) {
    close ();
  }


  public void enableDoneButton () {
    // The window listener is attached only here, so window-level close handling applies only once
    // Done is enabled.
    addWindowListener (CloseWindowHandler.handler);
    doneButton.setEnabled (true);
    repaint ();
  }


  public void close () {
    // Hiding comes first so that a modal show blocked in ShowThread returns; disposal follows on
    // its own runnable.
    setVisible (false);

    ActionThreadRunner.start (new DisposalThread ());
  }


  //------------------------------------------------------------------------------------------------------------------
  protected LightweightPanel addButtonPanel (String buttonPanelPosition) {
    super.addButtonPanel (buttonPanelPosition);

    // Kept in a field so the constructor can disable the button and enableDoneButton can turn it
    // back on.
    doneButton = addButton ("Done", 0, 1);

    return buttonPanel;
  }


  /**
   * Fallback for when the dialog cannot be displayed, so the message still reaches standard error.
   */
  protected static void dumpMessage (Throwable th, String title, String msg) {
    System.err.println ("An error occurred when display message on-screen :");
    System.err.println (th.toString ());
    System.err.println ("Message : " + title);
    System.err.println (msg);
  }


  protected static void dumpMessage (Throwable th, String msg) {
    System.err.println ("An error occurred when display message on-screen :");
    System.err.println (th.toString ());
    System.err.println ("Message : ");
    System.err.println (msg);
  }



  //------------------------------------------------------------------------------------------------------------------
  private void addMessage (String msg) {
    LightweightLabel l = new LightweightLabel (msg, 1);

    add (l, "Center");
  }


  private void showInBackGround () {
    ActionThreadRunner.start (new ShowThread ());
  }


  //------------------------------------------------------------------------------------------------------------------
  private class ShowThread implements Runnable {
    ShowThread () {
    }


    public void run () {
      Thread.currentThread ().setName ("Wait Dialog ShowThread");
      // Dialog.show on a modal dialog blocks until the dialog is hidden, so this call waits
      // instead of the caller.
      WaitDialog.this.show ();
    }


  }


  //------------------------------------------------------------------------------------------------------------------
  private class DisposalThread implements Runnable {
    DisposalThread () {
    }


    public void run () {
      Thread.currentThread ().setName ("Wait Dialog DisposalThread");
      // Releases the dialog's native resources after close has hidden it.
      WaitDialog.this.dispose ();
    }


  }


  //------------------------------------------------------------------------------------------------------------------
  private Button doneButton;
}
