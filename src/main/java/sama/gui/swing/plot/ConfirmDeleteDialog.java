/*
 * Asks the user to confirm a deletion in a modal dialog that lists the affected graphs and reports
 * whether OK was pressed. The constructor is private, so dialogs are built only by the static show
 * methods, one pair for a variable and one for a graph data object. Each show method builds the
 * dialog, centres it over the owner window and blocks in show() until a button disposes it. It
 * then returns the recorded answer. The JComponent overloads first find the window that contains
 * the component and delegate to the Window overloads.
 */
package sama.gui.swing.plot;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import sama.gui.Awt;

public final class ConfirmDeleteDialog extends JDialog {

    /**
     * The graphData flag selects the texts: this one and graphMessage for a variable, the two
     * Graph Data texts for a graph data object.
     */
    private static final String message = "Do you wish to delete this Variable and "
            + "close all the associated Graphs ? ";
    private static final String graphDataMessage = "Do you wish to delete this \"Graph Data\" and "
            + "remove it from  all the associated Graphs ? ";
    private static final String graphMessage = "This is a list of graphs that plot the"
            + " Variable selected for deletion";
    private static final String graphGraphDataMessage = "This is a list of graphs that plot the"
            + " \"Graph Data\" selected for deletion";
    private final JLabel graphMessageLabel = new JLabel();
    private static final String title = "Confirm Delete";
        private final JLabel messageLabel = new JLabel();
	private final JButton okButton = new JButton("OK");
	private final JButton cancelButton = new JButton("Cancel");
	private final JList list;
        /**
         * Stays false unless OK is pressed, so closing the window from its frame counts as a
         * refusal.
         */
        private boolean ok = false;
	
	private ConfirmDeleteDialog(final JDialog owner, final String[] graphnames,
                final boolean graphData) {
            super(owner, "Confirm Delete");
            // Modality makes show() in the static methods return only after the dialog is disposed
            // or hidden, which is why they can read ok straight afterwards.
            setModal(true);
            list = new JList(graphnames);
            if (!graphData) {
                messageLabel.setText(message);
                graphMessageLabel.setText(graphMessage);
            } else {
                messageLabel.setText(graphDataMessage);
                graphMessageLabel.setText(graphGraphDataMessage);
            }

            final GridBagLayout layout = new GridBagLayout();
            final GridBagConstraints c = new GridBagConstraints();
            getContentPane().setLayout(layout);

            graphMessageLabel.setBorder(new EtchedBorder());

            // Every row spans five columns: the explanatory label on row 0, the scrolling list on
            // rows 1 to 3, the question on rows 4 and 5 and the buttons on row 6. The constraints
            // object is reused, so fill BOTH carries over and anchor WEST applies from the
            // question onward.
            c.gridx = 0;
            c.gridy = 0;
            c.gridheight = 1;
            c.gridwidth = 5;
            c.weightx = 0.5;
            c.weighty = 0.5;
            c.fill = GridBagConstraints.BOTH;
            layout.setConstraints(graphMessageLabel, c);
            getContentPane().add(graphMessageLabel);

            final JScrollPane sp = new JScrollPane(list);
            sp.setBorder(new TitledBorder("Associated Graphs"));

            c.gridx = 0;
            c.gridy = 1;
            c.gridheight = 3;
            c.gridwidth = 5;
            c.weightx = 0.5;
            c.weighty = 0.5;
            c.fill = GridBagConstraints.BOTH;
            layout.setConstraints(sp, c);
            getContentPane().add(sp);

            messageLabel.setBorder(new EtchedBorder());

            c.gridx = 0;
            c.gridy = 4;
            c.weightx = 0.5;
            c.weighty = 0.5;
            c.gridheight = 2;
            c.gridwidth = 5;
            c.anchor = GridBagConstraints.WEST;
            layout.setConstraints(messageLabel, c);
            getContentPane().add(messageLabel);

            final JPanel buttonPanel = new JPanel(new FlowLayout(
                    FlowLayout.RIGHT));
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);

            c.gridx = 0;
            c.gridy = 6;
            c.weightx = 0.5;
            c.weighty = 0.5;
            c.gridheight = 1;
            c.gridwidth = 5;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            layout.setConstraints(buttonPanel, c);
            getContentPane().add(buttonPanel);
            this.pack();
            this.setResizable(false);
            setAction();
	}

        private final void setAction() {
            okButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    close(true);
                }
            });

            cancelButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    close(false);
                }   
            });
        }

        /**
         * Records the answer before disposing so it is already set when the blocked show() call
         * returns.
         */
        private final void close(final boolean ok) {
            this.ok = ok;
            dispose();
        }

        /**
         * Returns true only when OK was pressed.
         */
        public static final boolean showConfirmDeleteDialog(final String[] graphnames,
			final JComponent component) {
            return showConfirmDeleteDialog(graphnames,
                    SwingUtilities.windowForComponent(component));
        }
        
	/**
	 * The window is cast to JDialog, so the caller must sit inside a dialog; any other window type
	 * makes the cast throw ClassCastException.
	 */
	public static final boolean showConfirmDeleteDialog(final String[] graphnames,
			final Window window) {
                final ConfirmDeleteDialog dia = new ConfirmDeleteDialog(
                        (JDialog) window, graphnames, false);
		Awt.centerWindow(dia, window);
		dia.show();
                return dia.ok;
	}

        /**
         * Same flow as the variable version, but with the graph data wording.
         */
        public static final boolean showConfirmDeleteGraphDataDialog(
                final String[] graphnames, final Window window) {
            final ConfirmDeleteDialog dia = new ConfirmDeleteDialog(
                    (JDialog) window, graphnames, true);
            Awt.centerWindow(dia, window);
            dia.show();
            return dia.ok;
        }

        public static final boolean showConfirmDeleteGraphDataDialog(
                final String[] graphnames, final JComponent component) {
                return showConfirmDeleteGraphDataDialog(graphnames,
                    SwingUtilities.windowForComponent(component));
        }
}
