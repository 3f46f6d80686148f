package ice.iblite;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Reset button: pressing it returns every entry of its form to its initial value. It never sends
 * a value of its own.
 */
class BoxInputReset extends BoxInputButton implements ActionListener {

    BoxInputReset(DocContainer docContainer, FormInfo form, String name, String defaultValue) {
        super(docContainer, form, name, defaultValue);
        this.button.addActionListener(this);
        this.button.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.form.reset();
    }

    @Override
    public String getValue(int valnum) {
        return null;
    }
}
