/*
 * Makes a form button submit its form when pressed, contributing its name and label only to the
 * submission it triggered.
 */
package ice.iblite;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BoxInputSubmit extends BoxInputButton implements ActionListener {
    private boolean submitting;

    BoxInputSubmit(DocContainer docContainer, FormInfo form, String name, String defaultValue) {
        super(docContainer, form, name, defaultValue);
        this.submitting = false;
        this.button.addActionListener(this);
        this.button.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The flag must be set before submit so getValue reports the label during this submit; at
        // any other time it reports null.
        this.submitting = true;
        this.form.submit();
        this.submitting = false;
    }

    @Override
    public String getValue(int valnum) {
        if (!this.submitting) {
            return null;
        }
        return super.getValue(valnum);
    }
}
