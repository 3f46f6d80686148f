/*
 * A non-modal dialog that edits the range of a GraphAxis through Auto and Manual radio boxes, an
 * Exact box and From and To text fields. The controls are built once in the constructor. The
 * static show reuses a dialog or creates one, binds the axis and graph view, and show(Point)
 * centers the dialog if it is hidden, retitles the border and loads the axis state through
 * updateInfo. Apply writes the auto flag and, in manual mode, the parsed range to the axis, then
 * reloads the fields and repaints the graph view. Close clears the axis and hides the dialog.
 */
package sama.gui.plot;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import sama.gui.Awt;
import sama.gui.BoxBorderPanel;
import sama.gui.FocusLostActionHandler;
import sama.gui.GridBagger;
import sama.gui.HideWindowHandler;
import sama.gui.LightweightLabel;
import sama.gui.LightweightPanel;
import sama.gui.ShadedDialog;
import sama.util.Debug;

public class AxisDialog
        extends ShadedDialog
        implements ActionListener, ItemListener {

    /**
     * While this is null, show(Point) does nothing and any action only hides the dialog.
     */
    private GraphAxis      axis             = null;
    /**
     * Used to find the parent frame, to center the dialog and to be repainted after Apply.
     */
    private Component      graphView        = null;

    /**
     * Kept so that show can put the current axis name into the border title.
     */
    private BoxBorderPanel  panelBorder      = null;

    /**
     * Auto and Manual share one CheckboxGroup, so only one of them is selected at a time. Exact is
     * a separate box.
     */
    private Checkbox        autoCheckbox      = null;
    private Checkbox        manualCheckbox    = null;
    private Checkbox        exactCheckbox    = null;
    private TextField       minRangeRequested   = null;
    private TextField       maxRangeRequested   = null;

    /**
     * The components are built by the delegated constructor before the axis is bound. This
     * constructor does not show the dialog.
     */
    public AxisDialog(GraphAxis axis, Component graphView) {
        this(graphView);
        this.axis = axis;
    }

    /**
     * pack runs after the components are added so the size fits them, and resizing is then turned
     * off.
     */
    public AxisDialog(Component graphView) {
        super(Awt.getParentFrame(graphView), "Axis Parameters", false);
        this.graphView = graphView;

        setLayout(new BorderLayout());
        add(newAxisPanelComponents(), "Center");

        addWindowListener(HideWindowHandler.handler);
        pack();
        setResizable(false);
    }

    /**
     * The caller keeps the returned dialog and passes it back next time, e.g. dlg =
     * AxisDialog.show(dlg, axis, view, p), so that only one dialog is built.
     */
    public static AxisDialog show(AxisDialog axisDialog,
            GraphAxis axis,
            Component graphView,
            Point p) {
        if (axisDialog == null) {
            axisDialog = new AxisDialog(graphView);
        }
        axisDialog.show(axis, graphView, p);
        return axisDialog;
    }

    public void show(GraphAxis axis,
            Component graphView,
            Point p) {
        this.axis = axis;
        this.graphView = graphView;
        show(p);
    }

    /**
     * Any Throwable is printed through Debug rather than passed on to the caller.
     */
    public void show(Point p) {
        if (axis == null) {
            return;
        }

        try {
            // Centering only a hidden dialog leaves a dialog that is already showing where it is.
            if (!isVisible()) {
                /* Center only when not already showing */
                Awt.centerWindow(this, graphView, p);
            }

            // An axis named X gives the title "X Range".
            panelBorder.setTitle(axis.getName() + " Range");

            updateInfo();
            panelBorder.repaint();
            show();
            toFront();

        } catch (Throwable e) {
            Debug.printStackTrace(e);
        }
    }

    /**
     * Copies the axis state into the controls and must run after the axis changes. Auto disables
     * the fields and Exact, and Manual enables them. The Exact check state is not read from the
     * axis and keeps its last value.
     */
    public void updateInfo() {
        if (axis == null) {
            return;
        }

        boolean auto = axis.isAutoRange();

        if (auto) {
            autoCheckbox.setState(true);
            minRangeRequested.setEnabled(false);
            maxRangeRequested.setEnabled(false);
            exactCheckbox.setEnabled(false);
        } else {
            manualCheckbox.setState(true);
            minRangeRequested.setEnabled(true);
            maxRangeRequested.setEnabled(true);
            exactCheckbox.setEnabled(true);
        }
        // The formatted values have their newlines replaced by spaces because a TextField holds a
        // single line.
        minRangeRequested.setText(
                axis.valueToString(
                axis.getRangeMin(),
                0).replace('\n', ' '));
        maxRangeRequested.setText(
                axis.valueToString(
                axis.getRangeMax(),
                0).replace('\n', ' '));
    }

    public void actionPerformed(ActionEvent evt) {
        String cmd = evt.getActionCommand();
        Object src = evt.getSource();
        Debug.println(evt);

        if (axis == null) {
            setVisible(false);
            return;
        }

        // Enter in a range field fires an action from that field. It is ignored so that only Apply
        // writes to the axis.
        if (src == minRangeRequested ||
            src == maxRangeRequested) {
            // Actions from the range fields are ignored
        } else if ("CANCEL".equals(cmd)) {
            // With the axis cleared, later events only hide the dialog until show binds an axis
            // again.
            axis = null;
            setVisible(false);
        } else if ("APPLY".equals(cmd)) {
            // setAutoRange is called on every Apply. The fields are parsed by the axis only in
            // manual mode, and Exact chooses between setRange and setApproximateRange.
            boolean auto  = autoCheckbox.getState();
            boolean exact = exactCheckbox.getState();
            axis.setAutoRange(auto);
            if (!auto) {
                double[] range = new double[] {
                        axis.valueFromString(minRangeRequested.getText()),
                        axis.valueFromString(maxRangeRequested.getText())
                };
                if (exact) {
                    axis.setRange(range);
                } else {
                    axis.setApproximateRange(range);
                }
            }

            // The fields are refilled from the axis, so they show the range it now stores in the
            // axis's own format.
            updateInfo();
            if (graphView != null) {
                graphView.repaint();
            }
        }
    }

    public void itemStateChanged(ItemEvent evt) {
        Object src = evt.getSource();
        Debug.println(evt);

        // Events other than SELECTED are ignored. Selecting Exact matches neither branch below, so
        // it changes nothing here.
        if (evt.getStateChange() != ItemEvent.SELECTED) {
            return;
        }

        if (src == autoCheckbox) {
            minRangeRequested.setEnabled(false);
            maxRangeRequested.setEnabled(false);
            exactCheckbox.setEnabled(false);
        } else if (src == manualCheckbox) {
            minRangeRequested.setEnabled(true);
            maxRangeRequested.setEnabled(true);
            exactCheckbox.setEnabled(true);
        }
    }

    /**
     * Builds the grid inside the titled border: row 0 holds the three boxes, rows 1 and 2 hold the
     * labelled fields spanning columns 1 and 2, and row 3 holds the button panel spanning all
     * three columns.
     */
    protected Container newAxisPanelComponents() {
        ButtonKeyActionHandler keyHandler = new ButtonKeyActionHandler();
        LightweightPanel p
                = new LightweightPanel(new GridBagLayout());
        GridBagger gb = new GridBagger(new Insets(3, 3, 3, 3));
        Button    b;
        int gx = 0;
        int gy = 0;
        Font fieldFont = Awt.getDialogEntryFont();

        CheckboxGroup cbg = new CheckboxGroup();

        minRangeRequested   = new TextField("", 26);
        maxRangeRequested   = new TextField("", 26);

        minRangeRequested.setBackground(Color.white);
        minRangeRequested.setFont(fieldFont);

        maxRangeRequested.setBackground(Color.white);
        maxRangeRequested.setFont(fieldFont);

        // The fields start disabled to match Auto, which is selected below.
        minRangeRequested.setEnabled(false);
        maxRangeRequested.setEnabled(false);

        // The placeholder title is replaced by show with the axis name.
        BoxBorderPanel cp = new BoxBorderPanel(new GridBagLayout(), " Range");
        cp.setFont(
                Awt.newFont(
                Awt.getDialogFont(),
                -1));
        panelBorder = cp;

        gb.addWestTo(cp, gx,   gy,
                autoCheckbox    = new Checkbox("Auto"));
        autoCheckbox.setCheckboxGroup(cbg);
        autoCheckbox.setState(true);
        autoCheckbox.addItemListener(this);

        gb.addWestTo(cp, gx+1, gy,
                manualCheckbox    = new Checkbox("Manual"));
        manualCheckbox.setCheckboxGroup(cbg);
        manualCheckbox.addItemListener(this);

        gb.addWestTo(cp, gx+2, gy,
                exactCheckbox    = new Checkbox("Exact"));
        exactCheckbox.addItemListener(this);
        exactCheckbox.setState(true);

        gy++;
        gb.addEastTo(cp, gx,  gy,
                new LightweightLabel("From :"));
        gb.addEastTo(cp, gx+1,  gy,
                2, 1,
                minRangeRequested);
        minRangeRequested.addActionListener(this);
        minRangeRequested.addFocusListener(FocusLostActionHandler.handler);

        gy++;
        gb.addEastTo(cp, gx,  gy,
                new LightweightLabel("To :"));
        gb.addEastTo(cp, gx+1,  gy,
                2, 1,
                maxRangeRequested);
        maxRangeRequested.addActionListener(this);
        maxRangeRequested.addFocusListener(FocusLostActionHandler.handler);

        gy++;
        LightweightPanel bp = new LightweightPanel(new GridBagLayout());
        gb.addTo(
                bp,
                gx,  gy,
                GridBagConstraints.CENTER,
                b = new Button("Apply"));
        b.setActionCommand("APPLY");
        b.addActionListener(this);
        b.addKeyListener(keyHandler);
        gb.addTo(
                bp,
                gx+1,  gy,
                GridBagConstraints.CENTER,
                b = new Button("Close"));
        b.setActionCommand("CANCEL");
        b.addActionListener(this);
        b.addKeyListener(keyHandler);

        gb.addFillTo(cp, gx,  gy, 3, 1, bp);

        GridBagger.col.addTo(p, 0, 0, cp);

        return p;
    }

    /**
     * When Enter is released on Apply or Close, an ActionEvent with that button's command and the
     * key's modifiers is built and passed to actionPerformed, just as a click does. The cast holds
     * because the handler is only added to those two buttons.
     */
    private class ButtonKeyActionHandler extends KeyAdapter {
        ButtonKeyActionHandler() {
        }

        public void keyReleased(KeyEvent evt) {
            int kc = evt.getKeyCode();
            if (kc == KeyEvent.VK_ENTER) {
                Button b = (Button) evt.getSource();
                actionPerformed(
                        new ActionEvent(
                        b,
                        ActionEvent.ACTION_PERFORMED,
                        b.getActionCommand(),
                        evt.getModifiers()));
            }
        }
    }
}
