package sama.gui;

import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 *  This class is a message dialog box titled "Warning".
 **/

public class WarningDialog extends MessageDialog {


  //------------------------------------------------------------------------------------------------------------------
  public WarningDialog (Frame f, String msg) {
    super (f, "Warning", msg);   
  }


  public static void show (Frame frame, String msg) {
    new WarningDialog (frame, msg).show ();
  }


  /**
   * A new owner Frame is created on each call, and it is disposed once the dialog is hidden.
   */
  public static void show (String msg) {
    final Frame owner = new Frame ();
    WarningDialog dialog = new WarningDialog (owner, msg);
    dialog.addComponentListener (new ComponentAdapter () {
      public void componentHidden (ComponentEvent e) {
        owner.dispose ();
      }
    });
    dialog.show ();
  }


  //------------------------------------------------------------------------------------------------------------------
}
