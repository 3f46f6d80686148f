/*
 * Wraps a Swing text field as a single-value form entry that reports the current text, with reset
 * restoring the default text. A column count below 1 falls back to the default text's length, or
 * to 20 when there is no default.
 */
package ice.iblite;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JTextField;

class BoxInputText extends Box implements FormEntry {
    protected FormInfo form;
    protected JTextField textField;
    private String name;
    private String defaultValue;
    private int columns;
    private int maxLength;

    BoxInputText(DocContainer docContainer, FormInfo form, String name, String defaultValue, int columns, int maxLength) {
        super(docContainer);
        this.form = form;
        this.name = name;
        this.defaultValue = defaultValue;
        if (columns < 1) {
            if (defaultValue != null) {
                // For example, columns 0 with default hello gives 5 columns.
                columns = defaultValue.length();
            } else {
                columns = 20;
            }
        }
        this.columns = columns;
        // maxLength is raised to at least columns: 30 columns with maxLength 10 stores 30.
        if (maxLength < columns) {
            maxLength = columns;
        }
        this.maxLength = maxLength;
        this.textField = new JTextField(this.defaultValue, this.columns);
        this.doc.addComponent(this, this.textField);
        // Box and field share the preferred size so the painted field fills the box.
        final Dimension size = this.textField.getPreferredSize();
        super.resize(size.width, size.height);
        this.textField.setSize(size.width, size.height);
    }

    @Override
    int getHeight2() {
        return this.height - 4;
    }

    @Override
    void paint(Graphics g) {
        this.textField.paint(g);
    }

    @Override
    public int getNumValues() {
        return 1;
    }

    @Override
    public String getName(int valnum) {
        return this.name;
    }

    @Override
    public String getValue(int valnum) {
        return this.textField.getText();
    }

    @Override
    public void reset() {
        this.textField.setText(this.defaultValue);
    }
}
