/*
 * Wraps a Swing button as a form entry whose single name-value pair is the field name and the
 * button label. The label defaults to the name when no value is given, and the box is sized to the
 * button's preferred size.
 */
package ice.iblite;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JButton;

class BoxInputButton extends Box implements FormEntry {
    protected FormInfo form;
    protected JButton button;
    private String name;
    private String defaultValue;

    BoxInputButton(DocContainer docContainer, FormInfo form, String name, String defaultValue) {
        super(docContainer);
        this.form = form;
        this.name = name;
        if (defaultValue == null) {
            defaultValue = name;
        }
        this.defaultValue = defaultValue;
        this.button = new JButton(this.defaultValue);
        // The button is registered with the document before sizing. The box and button share the
        // preferred size so the painted button fills the box exactly.
        this.doc.addComponent(this, this.button);
        final Dimension size = this.button.getPreferredSize();
        super.resize(size.width, size.height);
        this.button.setSize(size.width, size.height);
        this.button.setOpaque(true);
    }

    @Override
    void paint(Graphics g) {
        this.button.paint(g);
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
        return this.defaultValue;
    }

    /**
     * Nothing to restore, because the label never changes.
     */
    @Override
    public void reset() {
    }
}
