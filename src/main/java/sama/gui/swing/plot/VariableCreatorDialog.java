package sama.gui.swing.plot;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import sama.gui.GridBagger;
import sama.gui.swing.plot.variable.ExpressionVariablePanel;
import sama.io.DelimitedTextWriter;

/**
 * Lists the model's variables (the combo model less its first two entries), shows the selected one
 * in a data table, and holds one tab per variable creation panel.
 */
public class VariableCreatorDialog extends JDialog {

    private final JButton closeButton = new JButton("Close");
    
    private final JButton saveButton = new JButton("Save");

    private final JTabbedPane tabbedPane = new JTabbedPane();

    private final JTable varTable = new JTable();

    private final JList availList;
    
    private final VariableCreationPanel[] panels = null;
    
    private final JButton deleteButton = new JButton("Delete");

    private final static String VIEWDATA = "View Data";

    private final GraphManager graphManager;

    /**
     * Creates a new dialog for adding new variables to a model.
     * @param owner the owning dialog.
     * @param varList the model of available variables.
     * @param graphManager the GraphManager this variable dialog is for.
     */
    public VariableCreatorDialog(final JDialog owner, final ComboBoxModel varList, final GraphManager graphManager ) {
        super(owner, "Add Variables");

        this.graphManager = graphManager;
        
        //Remove menu bar.
        this.setJMenuBar(null);

        getContentPane().setLayout(new GridBagLayout());
        final GridBagger gb = new GridBagger(new Insets(2, 3, 2, 3));

//        Load a list of Variables for the available list
        
        availList = new JList(new VariableListModel(varList));
        
        // Delete and display act on one variable at a time.
        availList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        final JPanel availPanel = new JPanel();
        availPanel.setBorder(new TitledBorder("Variables"));
        availPanel.setLayout(new BorderLayout());
        final JScrollPane jsp = new JScrollPane(availList);
        availPanel.add(jsp, BorderLayout.CENTER);
        availPanel.add(deleteButton, BorderLayout.SOUTH);
        jsp.setPreferredSize(new Dimension(150, 100));
        
        // Stays disabled until setVariable sees a selection.
        deleteButton.setEnabled(false);
        

        tabbedPane.revalidate();
        // Auto-resize is off so the widths set in setVariable hold and the horizontal scroll bar
        // appears instead of squeezed columns.
        varTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        final JScrollPane jspTb = new JScrollPane(varTable);
        jspTb.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        tabbedPane.add(VIEWDATA, jspTb);
        //Create a panel for the close button and space.
        final JPanel buttonPanel = new JPanel(new GridBagLayout());
        
        gb.addEastTo(buttonPanel, 0, 0, saveButton);
        
        gb.addEastTo(buttonPanel, 1, 0, closeButton);

        gb.addTo(getContentPane(), 1, 1, GridBagConstraints.SOUTHEAST, buttonPanel);
        
        gb.addFillTo(getContentPane(), 0, 0, 1, 2, availPanel);

        gb.addFillTo(getContentPane(), 1, 0, 1, 1, tabbedPane);

        // Both the variable list and the tabs take extra space when the dialog is resized; the
        // button panel gets none.
        GridBagger.setWeights(getContentPane(), 1, 1, availPanel);
        GridBagger.setWeights(getContentPane(), 1, 1, tabbedPane);
        
        //Create a expression parser tab and add it;
        addPanel(new ExpressionVariablePanel(graphManager));
        
        //Pack to sizes.
        pack();
        
        //Finally set some actions
        setActions();

        //Remove save Buttons unless required.
        enableSave();
    }

    //Set up listeners
    private final void setActions() {
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                close();
            }
        });

        // Each selection change reloads the table and switches to the data tab.
        availList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(final ListSelectionEvent e) {
                setVariable();
            }
        });

        deleteButton.addActionListener(new ActionListener(){
            public void actionPerformed(final ActionEvent e){
                deleteVariable();
            }
        });

        saveButton.addActionListener(new ActionListener(){
            public void actionPerformed(final ActionEvent e){
                save();
            }
        });

        // This listener is added after the expression tab has already been selected, so the
        // constructor calls enableSave itself to set the first state.
        tabbedPane.addChangeListener( new ChangeListener(){
            public void stateChanged(ChangeEvent evt){
                enableSave();
            }
        });

    }

    private final void deleteVariable(){
        if (availList.getSelectedValue() != null){
            final Variable variable =
                (Variable) availList.getSelectedValue();
            
            final String[] graphStrs = graphManager.whoIsVariableUsedBy(variable);
            
            // A null result means no graph uses the variable, so it is deleted without asking;
            // otherwise the user must confirm, and cancelling leaves the variable and the
            // selection untouched.
            if( graphStrs == null ){
                
                graphManager.deleteVariable(variable);
                
            }else{
                
                if (!ConfirmDeleteDialog.showConfirmDeleteDialog(graphStrs,
                        this)) {
                    return;
                }
                
                graphManager.deleteVariable(variable);
            }
            
            // Reselects the first entry so the table and delete button follow a remaining
            // variable.
            availList.setSelectedIndex(0);
        }
        
    }

    /**
     * Adds a VariableCreationPanel into a new Tab, titled with the panel's name.
     *
     * @param panel The panel containing elements specific to a variable type.
     */
    protected void addPanel(final VariableCreationPanel panel) {
        //Do not add a panel if its title has already been added.
        for( int i=0 ; i < tabbedPane.getTabCount() ; i++ ){
            // Tab titles stay unique, so a second panel with an existing name is dropped and the
            // existing tab is not selected; a panel named "View Data" is never added.
            if( tabbedPane.getTitleAt(i).equals( panel.getName() ) ){
                return;
            }
        }

        tabbedPane.addTab(panel.getName(),panel);

        //Show the tab we have just added.
        tabbedPane.setSelectedIndex(tabbedPane.getTabCount()-1);

        //Resize the dialog to fit the new tab.
        pack();
    }


    /**
     * Display the selected variable into the table.
     *
     */
    public final void setVariable() {
        // Delete is enabled only while a variable is selected; an index of -1 means no selection.
        deleteButton.setEnabled(availList.getSelectedIndex() != -1);

        if (availList.getSelectedValue() != null) {
            final Variable variable = (Variable) availList.getSelectedValue();
            // The selected Variable is used directly as the table's model.
            varTable.setModel(variable);
        
            //Set column widths from the header and first row so scroll bars work.

            TableCellRenderer renderer =
                varTable.getTableHeader().getDefaultRenderer();

            for (int i = 0; i < varTable.getColumnCount() ; i++) {
                // Only the first row sets the width; a column whose first value is null keeps its
                // default width.
                if (variable.getValueAt(0, i) != null) {

                    final javax.swing.table.TableColumn column = varTable.getColumnModel().getColumn(i);
                    Component comp = renderer.getTableCellRendererComponent(varTable,
                            column.getHeaderValue(), false, false, 0, i);

                    //Add 20 pixels to create a blank border.
                    final int hWidth = comp.getPreferredSize().width + 20;

                    final TableCellRenderer cellRenderer =
                        varTable.getDefaultRenderer(varTable.getColumnClass(i));
                    //Get width from the renderer pick the one of the widest
                    comp = cellRenderer.getTableCellRendererComponent(varTable, variable.getValueAt(0, i),
                            false, false, 0, i);

                    // Each width gets 20 pixels of padding; a header of 60 and a first cell of 90
                    // give 80 and 110, so the column is set to 110.
                    final int rWidth = comp.getPreferredSize().width + 20;
                    
                    if (hWidth > rWidth) {
                        column.setPreferredWidth(hWidth);
                    } else {
                        column.setPreferredWidth(rWidth);
                    }

                }
            }

            //Switch to the data view tab.
            tabbedPane.setSelectedIndex(0);

            varTable.invalidate();
            
        }
    }

    private void close() {
        // Hiding rather than disposing keeps the dialog and its tabs for the next time it is
        // shown.
        hide();
    }

    private void enableSave() {
        // The save button is shown only while the data tab is selected, since save writes the
        // table on that tab; this goes by title, so the tab name and VIEWDATA must match.
        if( tabbedPane.getTitleAt(tabbedPane.getSelectedIndex()).equals(VIEWDATA) ){
            saveButton.setEnabled(true);
            saveButton.setVisible(true);
        }else{
            saveButton.setEnabled(false);
            saveButton.setVisible(false);
        }
    }

    //Saves the data of the viewed variable to a file.
    private void save() {
        // The chooser opens in the working directory of the process.
        final JFileChooser saveDialog =
            new JFileChooser(System.getProperty("user.dir"));

        final int option = saveDialog.showSaveDialog(this);
        if (option == JFileChooser.APPROVE_OPTION) {
            try {
                final File file = saveDialog.getSelectedFile();
                final DelimitedTextWriter out =
                    new DelimitedTextWriter(new OutputStreamWriter(new FileOutputStream(file)));
                try {

                final TableModel model = varTable.getModel();
                
                for (int r = 0; r < model.getRowCount(); r++) {
                    
                    for (int c = 0; c < model.getColumnCount(); c++) {
                        
                        out.write(model.getValueAt(r, c) == null ? "" : model.getValueAt(r, c).toString());
                        
                    }
                    
                    out.flush();
                    
                }
                
                } finally {
                    out.close();
                }
                
            } catch (final IOException e) {
                JOptionPane.showMessageDialog(this,  "Unable to save data to file, \n " + e.getMessage());
            }

        }
    }

    private final class VariableListModel extends AbstractListModel
            implements ListDataListener {
        
        private final ComboBoxModel model;

        VariableListModel(final ComboBoxModel model) {
            this.model = model;
            // Registers this model with the combo model so its changes are re-fired to the list;
            // the combo model keeps a reference to this listener.
            model.addListDataListener(this);
        }
        
        public Object getElementAt(final int index) {
            //Remember we ignore the first 2 models for the Combo box.
            return model.getElementAt(index + 2); 
        }

        public int getSize() {
            //Remember we ignore the first 2 models for the Combo box.
            return model.getSize() - 2;
        }

        public void contentsChanged(final ListDataEvent listDataEvent) {
            fireContentsChanged(
                    this, listDataEvent.getIndex0() - 2, listDataEvent.getIndex1() - 2);
        }

        public void intervalAdded(final ListDataEvent listDataEvent) {
            // Rows 0 and 1 of the combo model are not in this list.
            if (listDataEvent.getIndex1() >= 2)
                fireIntervalAdded(this, Math.max(listDataEvent.getIndex0() - 2, 0), listDataEvent.getIndex1() - 2);
        }

        public void intervalRemoved(final ListDataEvent listDataEvent) {
            // Rows 0 and 1 of the combo model are not in this list.
            if (listDataEvent.getIndex1() >= 2)
                fireIntervalRemoved(this, Math.max(listDataEvent.getIndex0() - 2, 0), listDataEvent.getIndex1() - 2);
        }
    }

}
