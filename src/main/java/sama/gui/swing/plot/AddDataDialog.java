/*
 * Collects a new graph data object from the user and adds it to a graph model. The constructor
 * asks the model for a fresh data object and builds a configuration panel around it. It hands the
 * OK button to that panel and leaves it disabled here. Pressing OK reads back the data the panel
 * currently holds, commits the panel's edits, adds that data to the model and redraws the chart;
 * Cancel only disposes the dialog.
 */
package sama.gui.swing.plot;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Allows the user to specifiy and cofigure a new graph data object.
 * 
 */
public final class AddDataDialog extends JDialog {

    private final JButton closeButton = new JButton("Cancel");
    private final JButton okButton = new JButton("Ok");
    private final GenericDataGraphConfigPanel genericPanel;
    /**
     * Initial data object given to the panel; OK adds the panel's current data, which is a
     * different object only if the panel has since been switched to another one.
     */
    private final GraphData origgraphData;
    private final GraphModel graphModel;
    private final ComboBoxModel dataGraphList;

    public AddDataDialog(
            final Frame owner, final GraphModel graphModel,
            final ComboBoxModel dataGraphList, final GraphManager graphManager) {

        super(owner, "Add Graph Data");
        this.graphModel = graphModel;
        this.dataGraphList = dataGraphList;

        origgraphData = graphModel.getNewGraphData();

        genericPanel = new GenericDataGraphConfigPanel(
                graphManager, origgraphData, true, dataGraphList, okButton);

        okButton.setText("OK");
        // Starts disabled; the same button instance is passed into the panel, so whatever enables
        // it works on this object.
        okButton.setEnabled(false);

        getContentPane().setLayout(new BorderLayout());
        final JPanel centrePanel = new JPanel();
        centrePanel.setLayout(new BorderLayout());
        centrePanel.setBorder(new TitledBorder("Configure Data"));
        centrePanel.add(genericPanel, BorderLayout.CENTER);

        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(closeButton);
        getContentPane().add(centrePanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        this.pack();
        setAction();
    }

    private final void setAction() {
        closeButton.addActionListener(new ActionListener() {

            @Override
			public void actionPerformed(final ActionEvent e) {
                close();
            }
        });
        okButton.addActionListener(new ActionListener() {

            @Override
			public void actionPerformed(final ActionEvent e) {
                addAction();
            }
        });
    }

    private final void addAction() {
        final GraphData graphData = genericPanel.getGraphData();
        // An IllegalArgumentException from committing, adding or redrawing is shown as a warning
        // and the method returns without disposing, so the user can correct the input and press OK
        // again; steps completed before the failing one are not undone.
        try {
            genericPanel.updateOnOkComponents();
            graphModel.addGraphData(graphData);
            graphModel.updateChartAndFireEvent();
        } catch (final java.lang.IllegalArgumentException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Warning",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        dispose();
    }

    private void close() {
        dispose();
    }
}
