/*
 * Lets the user pick a data set field from a tree of open PDS documents, choose record, field and
 * subfield ranges, and extract that data as a plot variable. Selecting a tree node walks its path
 * (root, document, data set, field, subfield or atom, atom) to reset the three RangeHolder panels
 * and suggest a variable name. Typing in a range's boxes clamps its first index and count to the
 * known size, then re-enables the add buttons according to how many ranges span more than one
 * element. An add button checks the name and dimensionality, builds a field path joined with '.'
 * and '$', and hands everything to CreateVariableAgent. That agent builds a PdsVariable behind a
 * progress dialog, then registers it with the GraphManager, asking for a new name for as long as
 * the manager rejects it.
 */
package pds.gui.swing.plot.variable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import pds.gui.swing.PdsDocument;
import pds.gui.swing.PdsTreeDataBrowser;
import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.gui.Awt;
import sama.gui.GridBagger;
import sama.gui.swing.LazySwingWorker;
import sama.gui.swing.SwingProgressWatcher;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.Variable;
import sama.gui.swing.plot.VariableCreationPanel;
import sama.util.Debug;
import sama.util.ProgressWatcher;

public final class PdsVariablePanel extends VariableCreationPanel {

    private final static boolean DEGUG = false;
    private final JTree pdsTree = new JTree();
    /**
     * Holds the radio button of each range plus the non-adjustable one, so at most one is
     * selected; CreateVariableAgent.finished reads that choice to set the increment type of a new
     * variable.
     */
    private final ButtonGroup buttonGroup = new ButtonGroup();
    private final JRadioButton nonAdjustableRadioButton = new JRadioButton("Non Adjustable Data");
    /**
     * Records are numbered from 1 while field and subfield elements start at 0; this start value
     * is the lowest first index each range will accept.
     */
    private final RangeHolder recordRange = new RangeHolder(this, "Record", 1, buttonGroup);
    private final RangeHolder fieldRange = new RangeHolder(this, "Field", 0, buttonGroup);
    private final RangeHolder subFieldRange = new RangeHolder(this, "SubField", 0, buttonGroup);
    private final JButton add2DButton = new JButton("Add As 2D");
    private final JButton add1DButton = new JButton("Add As 1D");

    private final JTextField nameTextField = new JTextField(30);
    private final JLabel nameLabel = new JLabel("Name");
    private static int noofAdded = 0;
    /**
     * Mirrors nameTextField and is what add1DAction validates and passes on; nameChanged keeps the
     * two in step.
     */
    private String name = "";
    private final GraphManager graphManager;

    /**
     * Lays the tree out on the left spanning rows 1 to 5, with the name row on top and the three
     * ranges, the non-adjustable option and the add buttons stacked on the right.
     */
    public PdsVariablePanel(ListModel pdsDocumentListModel, GraphManager graphManager) {
        super("Extract Data", graphManager);
        this.graphManager = graphManager;
        this.setLayout(new GridBagLayout());
        PdsTreeDataBrowser pdsmodel = new PdsTreeDataBrowser(pdsDocumentListModel);
        pdsTree.setModel(pdsmodel);
        pdsTree.setCellRenderer(pdsmodel.getRenderer());

        // Init
        JPanel namePanel = new JPanel(new GridBagLayout());
        GridBagger gb = new GridBagger(new Insets(2, 3, 2, 3));
        nameTextField.setText(name);
        gb.addEastTo(namePanel, 0, 0, nameLabel);
        gb.addFillTo(namePanel, 1, 0, 1, 1, nameTextField);
        nameTextField.setMinimumSize(nameTextField.getPreferredSize());
        GridBagger.setWeights(namePanel, 1, 0, nameTextField);

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        gb.addEastTo(buttonPanel, 0, 0, add2DButton);
        gb.addEastTo(buttonPanel, 1, 0, add1DButton);
        buttonGroup.add(nonAdjustableRadioButton);
        gb.addFillTo(this, 0, 0, 2, 1, namePanel);
        gb.addFillTo(this, 1, 1, recordRange);
        gb.addFillTo(this, 1, 2, fieldRange);
        gb.addFillTo(this, 1, 3, subFieldRange);
        gb.addFillTo(this, 1, 4, nonAdjustableRadioButton);
        gb.addTo(this, 1, 5, GridBagConstraints.SOUTHEAST, buttonPanel);
        JScrollPane sp = new JScrollPane(pdsTree);
        // The small preferred height stops the tree's content from setting the panel height; the
        // weight given to the scroll pane below lets it grow into spare space instead.
        sp.setPreferredSize(new Dimension(300, 5));
        gb.addFillTo(this, 0, 1, 1, 5, sp);

        GridBagger.setWeights(this, 1, 0, namePanel);
        GridBagger.setWeights(this, 1, 1, sp);
        GridBagger.setWeights(this, 0, 1, buttonPanel);

        // Listeners must be attached before row 0 is selected, so that this first selection runs
        // the tree listener and sets all ranges to their one-element defaults.
        setAction();
        // Select root of pds Tree
        pdsTree.setSelectionRow(0);
        // Any change to the list of open documents disables both add buttons, since the current
        // tree selection may no longer match; a new selection re-enables them through
        // upDateButtons.
        pdsDocumentListModel.addListDataListener(new ListDataListener() {

            public void intervalAdded(ListDataEvent event) {
                ctChanged();
            }

            public void intervalRemoved(ListDataEvent event) {
                ctChanged();
            }

            public void contentsChanged(ListDataEvent event) {
                ctChanged();
            }
        });

    }

    /**
     * Only disables the add buttons; ranges and name stay as they were until the next tree
     * selection resets them.
     */
    public void ctChanged() {
        add2DButton.setEnabled(false);
        add1DButton.setEnabled(false);
    }

    private final void setAction() {
        // Single selection guarantees getSelectionPath is the one node that the ranges and
        // add1DAction describe.
        pdsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        pdsTree.addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent e) {
                // get last Selected Node if null then return
                Object nodeInfo = pdsTree.getLastSelectedPathComponent();
                if (nodeInfo == null) return;
                TreePath path = pdsTree.getSelectionPath();
                // Path positions are fixed: 0 is the root, 1 the PdsDocument, 2 the Dsd, 3 the
                // field entry, 4 a subfield or atom, 5 an atom of that subfield.
                Object objs[] = path.getPath();
                if (objs != null) {
                    // The record range only knows its size once a data set is on the path;
                    // shallower selections fall back to a single record.
                    if (objs.length >= 3) {
                        if (objs[2] instanceof Dsd) {
                            setDsd((Dsd) objs[2]);
                        }
                    }
                    else {
                        setDsd(null);
                    }
                    if (objs.length >= 4) {
                        if (objs[3] instanceof DataSetRecordFormatEntry) {
                            // An atom at depth 5 sits directly under the field, so the field range
                            // is sized by the field and the atom only affects the suggested name.
                            if (objs.length >= 5 && ((DataSetRecordFormatEntry) objs[4]).isAtom()) {
                                setField(((DataSetRecordFormatEntry) objs[3]), ((DataSetRecordFormatEntry.Atom) objs[4]));
                            }
                            else {
                                setField(((DataSetRecordFormatEntry) objs[3]), null);
                            }
                        }
                    }
                    else {
                        setField(null, null);
                    }
                    if (objs.length >= 5) {
                        if (objs[4] instanceof DataSetRecordFormatEntry) {
                            // A non-atom entry at depth 5 is a subfield: it is first shown without
                            // an atom, then set again with the atom at depth 6 so the suggested
                            // name includes it.
                            if (!((DataSetRecordFormatEntry) objs[4]).isAtom()) {
                                setSubField(((DataSetRecordFormatEntry) objs[4]), null);
                                if (objs.length >= 6 && ((DataSetRecordFormatEntry) objs[5]).isAtom()) {
                                    setSubField(((DataSetRecordFormatEntry) objs[4]), ((DataSetRecordFormatEntry.Atom) objs[5]));
                                }
                            }
                            else {
                                setSubField(null, null);
                            }
                        }
                    }
                    else {
                        setSubField(null, null);
                    }
                }
                // Recomputes the add buttons for the new ranges and makes the record range the
                // default adjustable dimension for every new selection.
                upDateButtons();
                recordRange.indexRadioButton.setSelected(true);
            }
        });

        add2DButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                add2DAction();
            }
        });
        add1DButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                add1DAction();
            }
        });

        // Programmatic setText does not raise key events, which is why setField and setSubField
        // call nameChanged themselves after filling in a name.
        nameTextField.addKeyListener(new KeyListener() {

            public void keyPressed(KeyEvent e) {
            }

            public void keyReleased(KeyEvent e) {
                nameChanged();
            }

            public void keyTyped(KeyEvent e) {
            }
        });

    }

    private final void nameChanged() {
        if (name.equals(nameTextField.getText())) return;
        name = nameTextField.getText();
    }

    /**
     * Both buttons share one path; whether the result is one or two dimensional comes from the
     * range lengths, and upDateButtons only decides which button is enabled.
     */
    private final void add2DAction() {
        add1DAction();
    }

    private final void add1DAction() {
        // Names containing a space are refused before anything else is checked, leaving the ranges
        // and selection untouched.
        if (name.indexOf(" ") != -1) {
            JOptionPane.showMessageDialog(PdsVariablePanel.this, "Variable name can not contain any spaces", "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The three-dimensional case is checked again here and disables both buttons, matching
        // what upDateButtons does when all three lengths exceed one.
        boolean threeD = recordRange.length > 1 && fieldRange.length > 1 && subFieldRange.length > 1;
        if (threeD) {
            add2DButton.setEnabled(false);
            add1DButton.setEnabled(false);
            JOptionPane.showMessageDialog(PdsVariablePanel.this, "Cannot extract three Dimensional Data", "Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }

        TreePath path = pdsTree.getSelectionPath();
        Object objs[] = path.getPath();
        String dsdname = null;
        String fieldname = null;
        PdsVariable pdsVariable = null;
        if (objs != null) {
            // A path of fewer than 3 nodes stops at a document, and fewer than 4 at a data set;
            // either way there is no field to extract and a warning is shown.
            if (objs.length < 3) {
                JOptionPane.showMessageDialog(PdsVariablePanel.this, "No Data Set Selected", "Warning", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (objs[2] instanceof Dsd) {
                dsdname = ((Dsd) objs[2]).name;
            }
            if (objs.length < 4) {
                JOptionPane.showMessageDialog(PdsVariablePanel.this, "No Field Selected", "Warning", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (objs[3] instanceof DataSetRecordFormatEntry) {
                fieldname = ((DataSetRecordFormatEntry) objs[3]).getFieldName();
            }
            // Builds the field path: an atom under the field replaces the name with its own, '.'
            // turned into '$'; a subfield is appended after '.'. For example field A, subfield B
            // and atom c give "A.B$c".
            if (objs.length >= 5 && objs[4] instanceof DataSetRecordFormatEntry) {
                if (((DataSetRecordFormatEntry) objs[4]).isAtom()) {
                    fieldname = ((DataSetRecordFormatEntry) objs[4]).getFieldName();
                    fieldname = fieldname.replace('.', '$');
                }
                else {
                    fieldname += "." + ((DataSetRecordFormatEntry) objs[4]).getFieldName();
                }
            }
            if (objs.length == 6) {
                if (((DataSetRecordFormatEntry) objs[5]).isAtom()) {
                    fieldname += "$" + ((DataSetRecordFormatEntry.Atom) objs[5]).getAtomName();
                }
                else {
                    fieldname += "." + ((DataSetRecordFormatEntry) objs[4]).getFieldName();
                }
            }
        }

        // Node 1 of the path is the PdsDocument whose product file is read; this panel is passed
        // both as owner and as the panel the dialogs attach to.
        new CreateVariableAgent(this,
                this,
                ((PdsDocument) objs[1]).getPdsProductFile(),
                name,
                dsdname,
                recordRange.index,
                recordRange.length,
                fieldname,
                fieldRange.index,
                fieldRange.length,
                subFieldRange.index,
                subFieldRange.length);
        reset();
    }

    /**
     * Counts ranges longer than one: all three is refused, any two enables only "Add As 2D",
     * otherwise only "Add As 1D". For example record length 10 and field length 4 give 2D; record
     * length 10 alone gives 1D.
     */
    private boolean upDateButtons() {
        boolean threeD = recordRange.length > 1 && fieldRange.length > 1 && subFieldRange.length > 1;
        boolean twoD = (recordRange.length > 1 && fieldRange.length > 1) ||
                (recordRange.length > 1 && subFieldRange.length > 1) ||
                (fieldRange.length > 1 && subFieldRange.length > 1);
        boolean oneD = !twoD;
        // only leaf nodes can be extracted
        Object nodeInfo = pdsTree.getLastSelectedPathComponent();
        // Only leaf nodes can be extracted, so selecting a data set or a subfield that has atoms
        // below it leaves both buttons disabled.
        boolean extractable = pdsTree.getModel().isLeaf(nodeInfo);
        // Returning false tells the RangeHolder that called it to drop its length back to 1 and
        // recompute, after the warning has been shown.
        if (threeD) {
            add2DButton.setEnabled(false);
            add1DButton.setEnabled(false);
            JOptionPane.showMessageDialog(PdsVariablePanel.this, "Cannot extract three Dimensional Data", "Warning", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        add2DButton.setEnabled(twoD && extractable);
        add1DButton.setEnabled(oneD && extractable);
        return true;
    }

    private void disableButtons() {
        add2DButton.setEnabled(false);
        add1DButton.setEnabled(false);
    }

    private final void reset() {
    }

    /**
     * A null data set, or one whose record count cannot be read, leaves the record range at a
     * total of 1, which also disables its controls.
     */
    private final void setDsd(Dsd dsd) {
        if (dsd == null) {
            recordRange.setTotalValue(1);
            return;
        }
        // If the record count cannot be read, the record range falls back to a total of 1.
        try {
            recordRange.setTotalValue(dsd.getDataSet().getRecordCount());
        }
        catch (IOException ie) {
            Debug.printStackTrace(ie);
            recordRange.setTotalValue(1);
        }
    }

    private final void setField(DataSetRecordFormatEntry recordFormatEntry, DataSetRecordFormatEntry.Atom atomRecordFormatEntry) {
        if (recordFormatEntry == null) {
            fieldRange.setTotalValue(1);
            nameTextField.setText("");
        }
        else {
            // variable length fields have no fixed element count
            if (recordFormatEntry.isVariableLengthComplexField() || recordFormatEntry.isVariableLength()) {
                fieldRange.setTotalValue(Integer.MAX_VALUE);
            }
            else {
                // For fixed-length fields the minimum element count is taken as the full size that
                // index and count are clamped against.
                fieldRange.setTotalValue(recordFormatEntry.getMinimumElementCount());
            }
            // Suggests a name of the form "Variable_<field>" or "Variable_<field>_<atom>"; the
            // user may edit it before adding.
            if (atomRecordFormatEntry != null) {
                nameTextField.setText("Variable_" + recordFormatEntry.getFieldName() + "_" + atomRecordFormatEntry.getAtomName());
            }
            else {
                nameTextField.setText("Variable_" + recordFormatEntry.getFieldName());
            }
        }
        // Copies the suggested name into the name field, because setText alone raises no key
        // event; on a null field this clears the name.
        nameChanged();
    }

    /**
     * Hides the subfield range when no subfield is on the path and shows it otherwise, sizing it
     * like setField and overriding the name with the subfield's.
     */
    private final void setSubField(DataSetRecordFormatEntry recordFormatEntry, DataSetRecordFormatEntry.Atom atomRecordFormatEntry) {
        if (recordFormatEntry == null) {
            subFieldRange.setVisible(false);
            subFieldRange.setTotalValue(1);
        }
        else {
            subFieldRange.setVisible(true);
            if (recordFormatEntry.isVariableLengthComplexField() || recordFormatEntry.isVariableLength()) {
                subFieldRange.setTotalValue(Integer.MAX_VALUE);
            }
            else {
                subFieldRange.setTotalValue(recordFormatEntry.getMinimumElementCount());
            }
            if (atomRecordFormatEntry != null) {
                nameTextField.setText("Variable_" + recordFormatEntry.getFieldName() + "_" + atomRecordFormatEntry.getAtomName());
            }
            else {
                nameTextField.setText("Variable_" + recordFormatEntry.getFieldName());
            }
            nameChanged();
        }
        // Showing or hiding the subfield range changes the preferred size, so the enclosing
        // window, if any, is re-packed to fit.
        Component rootWindow = SwingUtilities.getRoot(this);
        if (rootWindow != null && rootWindow instanceof Window) {
            ((Window) rootWindow).pack();
        }
    }

    public Variable getVariable() throws IllegalArgumentException {
        return null;
    }

    /**
     * One titled block of first-index and count boxes plus a size label for records, fields or
     * subfields, with a radio button marking it as the adjustable dimension. It keeps startValue
     * <= index and index + length <= startValue + totalValue, and asks the owner panel to update
     * the add buttons after each edit.
     */
    static class RangeHolder extends JPanel {
        private final JTextField lengthTextField;
        private final JTextField indexTextField;
        private final JLabel lengthLabel;
        private final JLabel indexLabel;
        private final JLabel sizeLabel;
        private final JLabel sizeIndLabel;
        private final JRadioButton indexRadioButton;

        private final PdsVariablePanel owner;

        private RangeHolder(PdsVariablePanel owner, String label, int startValue, ButtonGroup buttonGroup) {
            this.owner = owner;
            lengthTextField = new JTextField(10);
            indexTextField = new JTextField(10);
            lengthLabel = new JLabel();
            indexLabel = new JLabel();
            sizeLabel = new JLabel();
            sizeIndLabel = new JLabel();
            indexRadioButton = new JRadioButton("Adjustable Dimension");
            // totalValue stays 0 until the first setTotalValue call, which the tree selection made
            // in the panel constructor supplies.
            totalValue = 0;
            length = 1;
            setBorder(new TitledBorder(label));
            buttonGroup.add(indexRadioButton);
            indexLabel.setText("First " + label);
            lengthLabel.setText(label + " Count");
            sizeLabel.setText("Number of " + label + "s");
            defaultStartValue = startValue;
            this.startValue = startValue;
            index = startValue;
            setLayout(new GridBagLayout());
            GridBagger gb = new GridBagger(new Insets(2, 3, 2, 3));
            gb.getDefaultConstraints().weightx = 1;
            gb.getDefaultConstraints().weighty = 1;
            gb.addEastTo(this, 0, 0, indexLabel);
            gb.addEastTo(this, 1, 0, indexTextField);
            gb.addEastTo(this, 0, 1, lengthLabel);
            gb.addEastTo(this, 1, 1, lengthTextField);
            gb.addEastTo(this, 0, 2, sizeLabel);
            gb.addEastTo(this, 1, 2, sizeIndLabel);
            gb.addEastTo(this, 1, 3, indexRadioButton);
            indexTextField.setMinimumSize(indexTextField.getPreferredSize());
            lengthTextField.setMinimumSize(lengthTextField.getPreferredSize());
            setAction();
        }

        private void setAction() {
            indexTextField.addKeyListener(new KeyListener() {

                public void keyPressed(KeyEvent e) {
                }

                public void keyReleased(KeyEvent e) {
                    indexChanged();
                }

                public void keyTyped(KeyEvent e) {
                }
            });
            lengthTextField.addKeyListener(new KeyListener() {

                public void keyPressed(KeyEvent e) {
                }

                public void keyReleased(KeyEvent e) {
                    lengthChanged();
                }

                public void keyTyped(KeyEvent e) {
                }
            });
        }

        /**
         * Clamps a typed first index. With start 1 and total 100: 0 becomes 1; 95 with count 10
         * keeps 95 and cuts the count to 6; 150 becomes 100 with count 1.
         */
        protected final void indexChanged() {
            try {
                int newIndex = Integer.parseInt(indexTextField.getText());
                if (newIndex < startValue) {
                    indexTextField.setText(String.valueOf(startValue));
                    index = startValue;
                }
                else if (newIndex + length > startValue + totalValue) {
                    if (newIndex >= startValue + totalValue) {
                        indexTextField.setText(String.valueOf(startValue + totalValue - 1));
                        index = startValue + totalValue - 1;
                        lengthTextField.setText(String.valueOf(1));
                        length = 1;
                    }
                    else {
                        index = newIndex;
                        lengthTextField.setText(String.valueOf(startValue + totalValue - index));
                        length = startValue + totalValue - index;
                    }
                }
                else {
                    index = newIndex;
                }
                // If the change makes all three ranges longer than one, this range's count is
                // forced back to 1 and the buttons are recomputed.
                if (!owner.upDateButtons()) {
                    lengthTextField.setText(String.valueOf(1));
                    length = 1;
                    owner.upDateButtons();
                }
            }
            catch (NumberFormatException ne) {
                owner.disableButtons();
            }
        }

        /**
         * Clamps a typed count to at least 1 and to what remains after the index. With start 0,
         * total 8 and index 5, a count of 10 becomes 3.
         */
        protected final void lengthChanged() {
            try {
                int newLength = Integer.parseInt(lengthTextField.getText());
                if (newLength < 1) {
                    lengthTextField.setText(String.valueOf(1));
                    length = 1;
                }
                else if (newLength + index > startValue + totalValue) {
                    lengthTextField.setText(String.valueOf(startValue + totalValue - index));
                    length = startValue + totalValue - index;
                }
                else {
                    length = newLength;
                }
                if (!owner.upDateButtons()) {
                    lengthTextField.setText(String.valueOf(1));
                    length = 1;
                    owner.upDateButtons();
                }
            }
            catch (NumberFormatException ne) {
                owner.disableButtons();
            }
        }

        /**
         * Resets the range to its first element with count 1 and shows the size. Integer.MAX_VALUE
         * marks a variable-length entry, shown as "Variable", so counts are effectively unbounded.
         */
        protected void setTotalValue(int totalValue) {
            // A total of exactly 1 leaves nothing to choose, so the boxes and the radio button are
            // greyed out.
            setEnabled(totalValue != 1);
            indexTextField.setText(String.valueOf(startValue));
            lengthTextField.setText("1");
            if (totalValue == Integer.MAX_VALUE) {
                sizeIndLabel.setText("Variable");
            }
            else {
                sizeIndLabel.setText(String.valueOf(totalValue));
            }
            startValue = defaultStartValue;
            this.totalValue = totalValue;
            length = 1;
            index = defaultStartValue;

        }

        /**
         * Enables or disables each child, since disabling the JPanel itself would not grey out its
         * contents.
         */
        public void setEnabled(boolean en) {
            indexLabel.setEnabled(en);
            indexTextField.setEnabled(en);
            lengthLabel.setEnabled(en);
            lengthTextField.setEnabled(en);
            sizeLabel.setEnabled(en);
            sizeIndLabel.setEnabled(en);
            indexRadioButton.setEnabled(en);
        }

        /**
         * Applies visibility to each child as well as to the panel itself.
         */
        public void setVisible(boolean en) {
            indexLabel.setVisible(en);
            indexTextField.setVisible(en);
            lengthLabel.setVisible(en);
            lengthTextField.setVisible(en);
            sizeLabel.setVisible(en);
            sizeIndLabel.setVisible(en);
            indexRadioButton.setVisible(en);
            super.setVisible(en);
        }

        /**
         * Bounds and current selection of the range: elements run from startValue to startValue +
         * totalValue - 1, and the chosen block is index to index + length - 1.
         */
        private int totalValue;
        private final int defaultStartValue;
        private int startValue;
        private int index;
        private int length;
    }

    /**
     * Carries a snapshot of the selection, taken when an add button is pressed, so later edits in
     * the panel do not change the data being extracted.
     */
    private static class CreateVariableAgent extends LazySwingWorker {
        private PdsVariablePanel panel;
        private PdsProductFile product;
        private String name;
        private String dataSetName;
        private int recordStart;
        private int recordLength;
        private String fieldName;
        private int fieldStart;
        private int fieldLength;
        private int subfieldStart;
        private int subfieldLength;

        CreateVariableAgent(PdsVariablePanel owner,PdsVariablePanel panel,
                            PdsProductFile product,
                            String name,
                            String dataSetName,
                            int recordStart,
                            int recordLength,
                            String fieldName,
                            int fieldStart,
                            int fieldLength,
                            int subfieldStart,
                            int subfieldLength) {
            this.owner = owner;
            this.panel = panel;
            this.product = product;
            this.name = name;
            this.dataSetName = dataSetName;
            this.recordStart = recordStart;
            this.recordLength = recordLength;
            this.fieldName = fieldName;
            this.fieldStart = fieldStart;
            this.fieldLength = fieldLength;
            this.subfieldStart = subfieldStart;
            this.subfieldLength = subfieldLength;
            // All fields are assigned before start() is called, since construct and finished read
            // them.
            start();
        }

        public Object construct() {
            // The panel's window is cast to JDialog, so this agent expects the panel to be hosted
            // in a dialog.
            SwingProgressWatcher dialog = new SwingProgressWatcher((JDialog) SwingUtilities.windowForComponent(panel));
            ProgressWatcher pw = new ProgressWatcher.Regulator(dialog);
            try {
                Awt.centerWindow(dialog, panel, null);
                dialog.show();
                PdsVariable pdsVariable = new PdsVariable(product,
                        name,
                        dataSetName,
                        recordStart,
                        recordLength,
                        fieldName,
                        fieldStart,
                        fieldLength,
                        subfieldStart,
                        subfieldLength,
                        pw);
                dialog.dispose();
                return pdsVariable;
            }
            catch (Exception e) {
                Debug.printStackTrace(e);
                JOptionPane.showMessageDialog(panel, "Data Not Extracted " + e.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
                dialog.dispose();
                return null;
            }
        }

        /**
         * Uses the value returned by construct; the increment type follows whichever radio button
         * is selected, and stays unset when none is.
         */
        public void finished() {
            PdsVariable var = (PdsVariable) getValue();
            // extraction failed and was already reported
            if (var == null) return;
            // The increment type follows the selected radio button.
            if (panel.nonAdjustableRadioButton.isSelected()) {
                var.setIncrementType(PdsVariable.INCREMENTNO);
            }
            else if (panel.recordRange.indexRadioButton.isSelected()) {
                var.setIncrementType(PdsVariable.INCREMENTRECORD);
            }
            else if (panel.fieldRange.indexRadioButton.isSelected()) {
                var.setIncrementType(PdsVariable.INCREMENTFIELD);
            }
            else if (panel.subFieldRange.indexRadioButton.isSelected()) {
                var.setIncrementType(PdsVariable.INCREMENTSUBFIELD);
            }
            // Keeps offering the variable to the GraphManager; each IllegalArgumentException
            // prompts for a new name, prefilled with the current one, and the next pass retries.
            while (true) {
                try {
                    owner.graphManager.addVariable(var);
                }
                catch (IllegalArgumentException e) {
                    String value =
                            (String)
                            JOptionPane.showInputDialog(
                                    panel,
                                    e.getMessage() +
                                    " Please Enter a new Name : ",
                                    "Warning",
                                    JOptionPane.INFORMATION_MESSAGE,
                                    null, null,
                                    var.getName());
                    // Cancelling the prompt returns null and abandons the variable without adding
                    // it.
                    if (value == null) break;

                    var.setName(value);
                    continue;
                }
                break;
            }
        }

        private final PdsVariablePanel owner;
    }
}
