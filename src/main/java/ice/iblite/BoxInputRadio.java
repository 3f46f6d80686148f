/*
 * Wraps a Swing radio button as a form entry that yields its value only while selected, and null
 * otherwise. Each button joins the button group the form supplies for its name, and a Swing
 * ButtonGroup lets only one member be selected at a time. Reset restores the initial selection.
 */
package ice.iblite;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JRadioButton;

class BoxInputRadio extends Box implements FormEntry {
    protected FormInfo form;
    protected JRadioButton checkbox;
    private String name;
    private String defaultValue;
    private boolean initialChecked;

    BoxInputRadio(DocContainer docContainer, FormInfo form, String name, String value, boolean initialChecked) {
        super(docContainer);
        this.form = form;
        this.name = name;
        // The value may be null, in which case a selected radio still yields null.
        this.defaultValue = value;
        this.initialChecked = initialChecked;
        this.checkbox = new JRadioButton();
        this.checkbox.setSelected(initialChecked);
        this.doc.addComponent(this, this.checkbox);
        final Dimension size = this.checkbox.getPreferredSize();
        super.resize(size.width, size.height);
        this.checkbox.setSize(size.width, size.height);
        // The button is added to the group the form returns for this name.
        this.form.getButtonGroup(name).add(this.checkbox);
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
