/*
 * Reports errors and warnings and asks yes/no questions through modal option dialogs placed over
 * the given window. The throwable variant appends the exception text straight after the message
 * with no separator, using the throwable's toString when it has no message.
 */
package sama.gui.swing;

import java.awt.Window;

import javax.swing.JOptionPane;

import sama.util.UserInterfaceFeedback;

public final class SwingGuiFeedback
  implements UserInterfaceFeedback
{

  private Window f;

  public SwingGuiFeedback(Window f)
    {
      this.f = f;
    }


  public void error(String message, Throwable th)
    {
      error(message + getMessage(th));
    }

  public void error(String message)
    {
      JOptionPane.showMessageDialog(f, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

  public void warning(String message)
    {
      JOptionPane.showMessageDialog(f, message, "Warning", JOptionPane.WARNING_MESSAGE);
    }

  public boolean confirm(String message)
    {
      // Choosing No or closing the dialog gives false.
      return JOptionPane.showConfirmDialog(f, message, "?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }


  public static String getMessage(Throwable th)
    {
      String msg = th.getMessage();
      if (msg == null || msg.length() == 0) {
	msg = th.toString();
      }
      return msg;
    }

}
