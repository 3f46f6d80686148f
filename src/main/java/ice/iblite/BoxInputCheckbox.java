/*
 * Wraps a Swing checkbox as a form entry that yields its value only while checked, and null
 * otherwise. The value defaults to "on", and reset returns the box to its initial checked state.
 */
package ice.iblite;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JCheckBox;

class BoxInputCheckbox extends Box implements FormEntry {
    protected FormInfo form;
    protected JCheckBox checkbox;
    private String name;
    private String defaultValue;
    private boolean initialChecked;

    BoxInputCheckbox(DocContainer docContainer, FormInfo form, String name, String value, boolean initialChecked) {
        super(docContainer);
        this.form = form;
        this.name = name;
        if (value == null) {
            value = "on";
        }
        this.defaultValue = value;
        // Kept so reset can restore the initial state.
        this.initialChecked = initialChecked;
        this.checkbox = new JCheckBox();
        this.checkbox.setSelected(initialChecked);
        this.doc.addComponent(this, this.checkbox);
        // Box and checkbox take the same preferred size so the painted control fills the box.
        final Dimension size = this.checkbox.getPreferredSize();
        super.resize(size.width, size.height);
        this.checkbox.setSize(size.width, size.height);
    }

    @Override
    void paint(Graphics g) {
        this.checkbox.paint(g);
    }

    @Override
    int getHeight2() {
        return this.height - 4;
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
        if (this.checkbox.isSelected()) {
            return this.defaultValue;
        }
        return null;
    }

    @Override
    public void reset() {
        this.checkbox.setSelected(this.initialChecked);
    }
}
