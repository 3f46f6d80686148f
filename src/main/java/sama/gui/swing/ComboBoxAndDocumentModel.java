/*
 * Keeps a combo box model and a text document showing the same string: the document holds the
 * selected combo item, and editing the document rewrites that item in place. Edits flow from
 * SelectionTextDocument.insertString, or from the removal listener, into setCB, which swaps the
 * selected element for the new text. Selection changes flow back through ModelListDataListener
 * into setText. setCB detaches that listener while it works, which keeps the two directions from
 * calling each other without end. Elements are cast to String, so the model must hold strings.
 */
package sama.gui.swing;

import java.awt.Container;
import java.awt.GridLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import sama.util.Debug;

public class ComboBoxAndDocumentModel {
    private DefaultComboBoxModel cbm;
    private SelectionTextDocument pd;
    private ModelListDataListener modelListDataListener;

    public DefaultComboBoxModel getDefaultComboBoxModel() {
        return cbm;
    }

    public SelectionTextDocument getSelectionTextDocument() {
        return pd;
    }

    public void addElement(String element) {
        cbm.addElement(element);
    }

    public void addNewElement(String element) {
        // The only element is the selected one. Removing it first would leave no selection to
        // copy into the document, so the new element goes in first and takes the selection.
        if (cbm.getSize() == 1) {
            cbm.addElement(element);
            cbm.removeElementAt(0);
        } else {
            cbm.removeElementAt(cbm.getSize()-1);
            cbm.addElement(element);
        }
    }

    public ComboBoxAndDocumentModel(String[] s) {
        Debug.println("ComboBoxAndDocumentModel called with "+s);
        cbm = new DefaultComboBoxModel(s);
        Debug.println("ComboBoxAndDocumentModel setting selected item ");
        // We set the first element as the selected one.
        cbm.setSelectedItem(cbm.getElementAt(0));

        modelListDataListener = new ModelListDataListener();
        cbm.addListDataListener(modelListDataListener);
        pd = new SelectionTextDocument(this);
        
        Debug.println("selected item "+(String)cbm.getSelectedItem());
        try {
            // insertString also runs setCB, which swaps the selected item for an equal string, so
            // the list content stays the same.
            pd.insertString(0,(String)cbm.getSelectedItem(),null);
        } catch (BadLocationException e) {
        }
        
        // Added only after the initial fill. Only removals act, since insertions already reach
        // setCB through insertString.
        pd.addDocumentListener(new DocumentListener(){
                public void changedUpdate(DocumentEvent e) {
                    Debug.println("changedUpdate called");
                }
                public void insertUpdate(DocumentEvent e) {
                    Debug.println("insertUpdate called");
                }
                public void removeUpdate(DocumentEvent e) {
                    Debug.println("removeUpdate called");
                    String text = pd.getText();
                    Debug.println("remove text: "+text);
                    // insertString and setText clear the whole document before writing, which
                    // passes through an empty state here; skipping empty text ignores that step,
                    // and clearing the field by hand leaves the combo item unchanged.
                    if (text.length()>0)
                        setCB(text);
                }
            });
    }
    /**
     * Replaces the selected element with text at the same index and reselects it, e.g. "def"
     * selected at index 1 and text "dXef" gives abc, dXef, ghi with dXef selected. The listener is
     * removed first because these changes fire contentsChanged, which would call setText and so
     * setCB again.
     */
    private void setCB(String text) {
        Debug.println("setCB called with text = "+text);
        Debug.println("setCB current selected item"+cbm.getSelectedItem());
        cbm.removeListDataListener(modelListDataListener);
        int i = cbm.getIndexOf(cbm.getSelectedItem());
        cbm.removeElementAt(i);
        cbm.insertElementAt(text, i);
        cbm.setSelectedItem(cbm.getElementAt(i));
        cbm.addListDataListener(modelListDataListener);
    }

    public class ModelListDataListener implements ListDataListener {
        public void intervalAdded(ListDataEvent e) {
        }
        public void intervalRemoved(ListDataEvent e) {
        }
        /**
         * The library model fires this when the selection changes, so choosing another item copies
         * it into the document.
         */
        public void contentsChanged(ListDataEvent e) {
            try {
                pd.setText((String)cbm.getSelectedItem());
            } catch (BadLocationException e1) {
            }
        }
    }
    public static class SelectionTextDocument extends PlainDocument {
        private final ComboBoxAndDocumentModel model;
        public SelectionTextDocument(ComboBoxAndDocumentModel model) {
            this.model = model;
        }
        /**
         * Splices str into the current text at offset and then replaces the whole content, so
         * setCB receives the complete text; e.g. "abc" with "X" at offset 1 gives "aXbc".
         */
        public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
            String newText = "";
            Debug.println("\n\n");
            Debug.println("length "+getLength());
            Debug.println("new text "+str);
            Debug.println("existing text "+getText());
            if (getLength()>0) {
                newText = new StringBuffer(getText()).insert(offset, str).toString();
            } else
                newText = str;
            Debug.println("newText = "+newText);
            try {
	        Debug.println("now length "+getLength());
                Debug.println("now text "+newText);
                super.remove(0,getLength());
                super.insertString(0,newText,a);
            } catch (BadLocationException e) {
            }
            model.setCB(newText);
        }
        public String getText() {
            try {
                return super.getText(0, getLength());
            } catch (BadLocationException e) {
                return " ";
            }
        }
        /**
         * Writes through the superclass methods, bypassing the splicing above, then pushes the
         * text to the combo model.
         */
        public void setText(String str) throws BadLocationException {
            Debug.println("setting text : "+str);
            super.remove(0, getLength());
            super.insertString(0, str, null);
            model.setCB(str);
        }
    }
    public PlainDocument getPD() {
        return pd;
    }
    /**
     * A combo box and a text field share one model, so picking an item shows it in the field and
     * typing renames the selected item.
     */
    public static void main(String[] args) {
        JFrame jf = new JFrame();
        Container c = jf.getContentPane();
        c.setLayout(new GridLayout(2,2));
        String[] aa = {"abc", "def", "ghi"};
        ComboBoxAndDocumentModel mine = new ComboBoxAndDocumentModel(aa);
        c.add(new JLabel("The Combo Box selection"));
        c.add(new JComboBox(mine.cbm));

        mine.cbm.setSelectedItem(mine.cbm.getElementAt(0));

        c.add(new JLabel("The text field for editing"));
        JTextField tf = new JTextField(mine.pd, null, 6);
        c.add(tf);
        jf.setSize(200, 200);
        jf.setVisible(true);
    }
}
