package sama.gui.swing.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 *  A document that only accepts text forming an integer.
 */
public class IntDocument extends SmallDocument {

  public IntDocument() {
    super();
  }
  public IntDocument(int value) {
    super(Integer.toString(value));
  }

  public void insertString(int offset, String str, AttributeSet a)
  throws BadLocationException {
    /// if this is not a number, prohibit the action.
    try {
      // The piece alone must parse, and the text after inserting it must parse too.
      Integer.parseInt(str);
    } catch(NumberFormatException e) {
      Toolkit.getDefaultToolkit().beep();
      return;
    }
    super.insertString(offset, str, a);

    /// get result
    String newstr = getText(0, getLength());
    try {
      Integer.parseInt(newstr);
    } catch(NumberFormatException e) {
      Toolkit.getDefaultToolkit().beep();
      // Removes exactly the characters just inserted. Inserting "-3" at offset 1 of "12" gives
      // "1-32", so it is taken out again.
      super.remove(offset, str.length());
    }
  }

}
