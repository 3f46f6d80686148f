/*
 * Edits one graph data object, with a name field at the top, a variable selection area in the
 * middle and, when the data supplies one, a specific configuration panel below. The variable
 * selection area uses a card layout: each data object contributes its own centre panel as a new
 * card, and the newest card is shown. The name is written back when the field loses focus. The
 * other panels' values are pushed only through updateOnOkComponents, which the owning dialog calls
 * when OK is pressed. The Add Variable button opens the graph manager's variable creator dialog
 * and stays disabled until that dialog closes or loses activation.
 */
package sama.gui.swing.plot;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import sama.gui.Awt;

/**
 * Panel to configure a GraphData object
 * 
 */
public final class GenericDataGraphConfigPanel extends JPanel {

    private final JLabel nameLabel = new JLabel("Name");
    private static final String textbox = "textbox";
    private static final String combobox = "combobox";
    private final JTextField nameTextField = new JTextField(10);
    private final SpecificGraphDataPanel bottomPanel;
    /**
     * Centre panel of the current data object; it is replaced on each update and used for
     * committing and for change checks.
     */
    private GraphDataVariableSelectionPanel graphDataVariableSelectionPanel = null;
    private GraphData currentGraphData = null;
    private boolean reverse = true;
    private final CardLayout layout = new CardLayout();
    private final JPanel centrePanel = new JPanel(layout);
    private final JButton addButton;
    private JPanel outercenterPanel;
    private final JButton varButton = new JButton("Add Variable");
    private final GraphManager graphManager;

    public GenericDataGraphConfigPanel(final GraphManager graphManager,
            final GraphData graphData, final boolean create,
            final ComboBoxModel datasModel, final JButton addButton) {

        this.addButton = addButton;
        this.graphManager = graphManager;

        currentGraphData = graphData;

        final GridBagLayout glayout = new GridBagLayout();
        final GridBagConstraints c = new GridBagConstraints();

        c.insets.bottom = 2;
        c.insets.top = 2;

        setLayout(glayout);
        //Create Name section

        nameTextField.setText(graphData.getName());
        // Keeps the field from shrinking below its preferred width when space is tight.
        nameTextField.setMinimumSize(nameTextField.getPreferredSize());

        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        glayout.setConstraints(nameLabel, c);
        add(nameLabel);

        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 0.5;
        c.weighty = 0.5;
        c.ipadx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        glayout.setConstraints(nameTextField, c);
        add(nameTextField);

        // Create Centre Section

        graphDataVariableSelectionPanel = graphData.getCentrePanel(addButton);
        // Cards are keyed by the data's name, and layout.last then shows the card just added.
        centrePanel.add(graphDataVariableSelectionPanel, graphData.getName());
        // select the last element
        layout.last(centrePanel);

        final GridBagLayout celayout = new GridBagLayout();
        final GridBagConstraints ce = new GridBagConstraints();

        // Create outerpanel

        outercenterPanel = new JPanel(celayout);
        outercenterPanel.setBorder(new TitledBorder("Variable Selection "));

        // Inside the bordered panel the card area spans rows 0 to 2 over two columns, with the Add
        // Variable button on row 3 below it.
        ce.gridx = 0;
        ce.gridy = 0;
        ce.gridheight = 3;
        ce.gridwidth = 2;
        ce.weightx = 1.0;
        ce.weighty = 1.0;
        ce.anchor = GridBagConstraints.WEST;
        celayout.setConstraints(centrePanel, ce);

        outercenterPanel.add(centrePanel);

        ce.gridx = 0;
        ce.gridy = 3;
        ce.gridheight = 1;
        ce.gridwidth = 2;
        ce.anchor = GridBagConstraints.WEST;
        celayout.setConstraints(varButton, ce);
        outercenterPanel.add(varButton);


        bottomPanel = graphData.getSpecificPanel();
        if (bottomPanel != null) {
            bottomPanel.setBorder(new TitledBorder("Specific Configuration "));
        }

        // The reused constraints still carry weight 0.5, ipadx 1 and anchor WEST from the name
        // field, so the variable area and the specific panel get them too.
        c.gridx = 0;
        c.gridy = 1;
        c.gridheight = 4;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.BOTH;

        glayout.setConstraints(outercenterPanel, c);
        add(outercenterPanel);

        if (bottomPanel != null) {
            c.gridx = 0;
            c.gridy = 5;
            c.gridheight = 4;
            c.gridwidth = 3;
            c.fill = GridBagConstraints.BOTH;
            glayout.setConstraints(bottomPanel, c);
            add(bottomPanel);
        }
        setAction();
    }

    public GraphData getGraphData() {
        return currentGraphData;
    }

    private void setAction() {
        nameTextField.addFocusListener(new FocusListener() {

            @Override
			public void focusGained(final FocusEvent e) {
                //do nothing
            }

            @Override
			public void focusLost(final FocusEvent e) {
                // Focus loss is the only point where the typed name reaches the data object.
                nameChanged();
            }
        });

            varButton.addActionListener(new ActionListener() {

                @Override
			public void actionPerformed(final ActionEvent e) {
                    varAction();
                }
            });
    }

    private final void varAction() {
        final JDialog dia = graphManager
                .getVariableCreatorDialog((JDialog) SwingUtilities
                        .windowForComponent(this));

        // The button is disabled while the creator dialog is open and re-enabled by the listener
        // below.
        varButton.setEnabled(false);

        dia.addWindowListener(new WindowListener() {

            @Override
			public void windowOpened(final WindowEvent e) {
                //do nothing
            }

            @Override
			public void windowClosing(final WindowEvent e) {
                varDialogClosed();
            }

            @Override
			public void windowClosed(final WindowEvent e) {
                varDialogClosed();
            }

            @Override
			public void windowIconified(final WindowEvent e) {
                //do nothing
            }

            @Override
			public void windowDeiconified(final WindowEvent e) {
                //do nothing
            }

            @Override
			public void windowActivated(final WindowEvent e) {
                //do nothing
            }

            // Losing activation is treated like closing, so returning focus to this window
            // re-enables the button even if the creator dialog is still open.
            @Override
			public void windowDeactivated(final WindowEvent e) {
                varDialogClosed();
            }
        });
        Awt.centerWindow(dia, (JDialog) SwingUtilities.windowForComponent(this));
        dia.show();
        dia.toFront();
    }

    private final void varDialogClosed() {
        varButton.setEnabled(true);
        // Repacks the owning window so its size follows any change in the panels' preferred sizes.
        SwingUtilities.getWindowAncestor(this).pack();
    }

    private final void nameChanged() {
        // Sets the name only when the text differs, so focus passing through without an edit
        // leaves the data untouched.
        if (!nameTextField.getText().equals(currentGraphData.getName())) {
            currentGraphData.setName(nameTextField.getText());
        }
    }

    /**
     * Switches the panel to another data object. It refreshes the name, rebinds the existing
     * specific panel and adds the new centre panel as a further card. Earlier cards are not
     * removed.
     */
    public void upDatePanel(final GraphData graphData) {
        currentGraphData = graphData;
        nameTextField.setText(graphData.getName());
        if (bottomPanel != null) {
            bottomPanel.setGraphData(graphData);
        }

        graphDataVariableSelectionPanel = graphData.getCentrePanel(addButton);
        centrePanel.add(graphDataVariableSelectionPanel, graphData.getName());
        layout.last(centrePanel);

        revalidate();
    }

    /**
     * Commits the current centre panel and the specific panel if there is one; the name is not
     * included because focus loss already commits it.
     */
    protected void updateOnOkComponents() {
                graphDataVariableSelectionPanel.updateGraphComponents();
                if (bottomPanel != null) {
                    bottomPanel.updateGraphComponents();
                }
    }
    
    /**
     * True when the centre panel, or the specific panel if present, reports a change; edits to the
     * name field are not counted.
     */
    protected boolean isComponentsChanged() {
        if (bottomPanel != null) {
            if (graphDataVariableSelectionPanel.isGraphComponentsChanged()
                    || bottomPanel.isGraphComponentsChanged()) {
                return true;
            } else {
                return false;
            }
        } else {
            return graphDataVariableSelectionPanel.isGraphComponentsChanged();
        }
    }
}
