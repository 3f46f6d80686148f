/*
 * A dialog that asks for a search string. The constructor builds its contents from
 * newFindPanelComponents, packs it and fixes its size. actionPerformed hides the dialog and
 * records in OK whether the user chose Find, by the button or by Enter in the text field, or
 * Cancel. getString then returns the typed text only after a Find, otherwise null.
 */
package sama.gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import sama.util.Debug;

/**
 * A simple find dialog.
 */
public class FindDialog extends ShadedDialog implements ActionListener {
    private TextField findString;
    /**
     * Starts false, so getString returns null until a Find action; Cancel sets it false again.
     */
    private boolean OK = false;

    public FindDialog(Component parent) {
        super(Awt.getParentFrame(parent), "Find", true);
        setLayout(new BorderLayout());
        add(newFindPanelComponents(), BorderLayout.CENTER);
        // Window events go to the shared HideWindowHandler; OK is private and changed only in
        // actionPerformed, so closing the window keeps the previous result.
        addWindowListener(HideWindowHandler.handler);
        pack();
        setResizable(false);
    }
    public String getString() {
        if (OK) {
            return findString.getText();
        }
        return null;
    }
    public void actionPerformed(ActionEvent evt) {
        String cmd = evt.getActionCommand();
        Object src = evt.getSource();
        Debug.println(evt);

        if ("CANCEL".equals(cmd)) {
            setVisible(false);
            OK = false;
        }
        else if (src == findString || "FIND".equals(cmd)) {
            setVisible(false);
            OK = true;
        }
    }

    protected Container newFindPanelComponents() {
        LightweightPanel p = new LightweightPanel(new GridBagLayout());

        GridBagger gb = new GridBagger(new Insets(3, 3, 3, 3));
        int gx = 0;
        int gy = 0;

        Button b;
        Font fieldFont = Awt.getDialogEntryFont();

        TextField tf;
        // Kept in findString so getString and actionPerformed can reach it.
        findString = tf = new TextField("", 40);
        tf.setBackground(Color.white);
        tf.setFont(fieldFont);

        BoxBorderPanel cp = new BoxBorderPanel(new GridBagLayout(), "Find");
        cp.setFont(Awt.newFont(Awt.getDialogFont(), -1));
        // The field sits in row 0, column 1, spanning two columns.
        gb.addEastTo(cp, gx+1, gy, 2, 1, tf);
        tf.addActionListener(this);

        gy++;
        LightweightPanel bp = new LightweightPanel(new GridBagLayout());

        gb.addTo(bp,   gx,   gy, GridBagConstraints.CENTER, b = new Button("Find"));
        b.setActionCommand("FIND");
        b.addActionListener(this);

        gb.addTo(bp, gx+1, gy, GridBagConstraints.CENTER, b = new Button("Cancel"));
        b.setActionCommand("CANCEL");
        b.addActionListener(this);

        // The button panel fills all three columns of row 1, under the field.
        gb.addFillTo(cp, gx, gy, 3, 1, bp);

        // The boxed panel goes at (0, 0) of the outer panel through the shared GridBagger.col.
        GridBagger.col.addTo(p, 0, 0, cp);

        return p;
    }
}
