package sama.gui;

import java.awt.Frame;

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
   * A new owner Frame is created on each call, and this method never disposes it.
   */
  public static void show (String msg) {
    new WarningDialog (new Frame (), msg).show ();
  }


  //------------------------------------------------------------------------------------------------------------------
}
