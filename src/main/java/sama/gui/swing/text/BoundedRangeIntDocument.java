package sama.gui.swing.text;

import java.awt.Toolkit;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import sama.util.Debug;

/**
 This Document allows only integers to be entered into it.  The constructor also takes a
 BoundedRangeModel; a ChangeListener is attached to this model that updates the Document's
 text when the model changes.
 */
public class BoundedRangeIntDocument extends IntDocument {

  private BoundedRangeModel model;
  private ChangeListener listener;

  public BoundedRangeIntDocument(BoundedRangeModel theModel) {
    this.model = theModel;
    try {
      // This goes through the overridden insertString, which reads the model's bounds, so the
      // model must be assigned first.
      insertString(0, Integer.toString(model.getValue()), null);
    } catch(BadLocationException e) {}
    listener = new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        // Every model change replaces the whole text.
        setText(Integer.toString(model.getValue()));
      }
    };
    theModel.addChangeListener(listener);
  }

  public void setText(String text) {
    try {
      // An empty or non-integer text is refused by insertString, so the document is left empty.
      remove(0, getLength());
      insertString(0, text, null);
    } catch(BadLocationException e) {
      Debug.printStackTrace(e);
    }
  }
  public String getText() {
    try {
      return getText(0, getLength());
    } catch(BadLocationException e) {
      return "";
    }
  }

  /**
   This method does a few things in an attempt to make sure that this Document's value will
   be a valid value to set in the model.   First, attempt to parse this document's value as
   an integer.  If this value is greater or less than the model's max or min value respectively,
   don't set the model value.
   */
  public void setModelValueFromDocument() {
    int v = 0;
    String str = getText();
    // Empty or unparsable text counts as 0 and is range-checked like any other value. With a model
    // range of 1..100, empty text beeps and shows the model value again.
    try {
      v = Integer.parseInt(str);
    } catch(NumberFormatException e) {
      v = 0;
    }
    if(v < model.getMinimum() || v > model.getMaximum()) {
      Toolkit.getDefaultToolkit().beep();
      setText(Integer.toString(model.getValue()));
    } else {
      model.setValue(v);
    }
  }

  public BoundedRangeModel getModel() {
    return model;
  }
  public void setModel(BoundedRangeModel model) {
    if(this.model != null) {
      this.model.removeChangeListener(listener);
    }
    this.model = model;
    if(model != null) {
      model.addChangeListener(listener);
    }
  }

  public void insertString(int offset, String str, AttributeSet a)
  throws BadLocationException {
    /// if this is not a number, prohibit the action.
    try {
      // Each inserted piece must parse on its own, so a lone "-" cannot be typed.
      Integer.parseInt(str);
    } catch(NumberFormatException e) {
      Toolkit.getDefaultToolkit().beep();
      return;
    }
    super.insertString(offset, str, a);
    /// get result
    String text = getText(0, getLength());
    int v;
    try {
      v = Integer.parseInt(text);
    } catch(NumberFormatException e) {
      // IntDocument has already taken the piece out again and beeped; what is left, such as a
      // lone "-", is no number yet.
      return;
    }
    // Out-of-range values only beep; the text is kept until setModelValueFromDocument restores the
    // model value.
    if(v > model.getMaximum()) {
      Toolkit.getDefaultToolkit().beep();
    }
    if(v < model.getMinimum()) {
      Toolkit.getDefaultToolkit().beep();
    }
  }
}
