package sama.gui.swing.text;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import sama.util.Debug;

/**
 * A document for a short text (a label, a field, a number), which is
 * usually read and replaced as a whole: getText() and setText(String).
 */
public class SmallDocument extends PlainDocument {

  public SmallDocument() {
    super();
  }

  public SmallDocument(String initialText) {
    this();
    setText(initialText);
  }

  /**
   * Replaces the whole text. Subclasses that refuse some text (through
   * insertString) leave the document empty then.
   */
  public void setText(String text) {
    try {
      remove(0, getLength());
      if (text != null && text.length() > 0) insertString(0, text, null);
    } catch(BadLocationException e) {
      Debug.printStackTrace(e);
    }
  }

  /** the whole text */
  public String getText() {
    try {
      return getText(0, getLength());
    } catch(BadLocationException e) {
      return "";
    }
  }
}
