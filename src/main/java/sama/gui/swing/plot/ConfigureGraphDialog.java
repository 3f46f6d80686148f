/*
 * Edits the settings of an existing graph in a dialog titled with the graph's name. It always
 * shows the generic settings panel and, when the model supplies one, a model-specific panel
 * beneath it. OK applies the specific panel's values first, then the generic ones, and redraws the
 * chart only when the generic panel reports a change. Cancel disposes without applying anything.
 */
package sama.gui.swing.plot;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * The GraphModel decides what type of specific panel it requires.
 * 
 */
public final class ConfigureGraphDialog extends JDialog {

    private final JButton okButton = new JButton("OK");
    private final JButton cancelButton = new JButton("Cancel");
    private final GraphModel graphModel;
    GenericGraphConfigPanel genericGraphConfigPanel;
    private final GraphModel.SpecificPanel specificPanel;

    public ConfigureGraphDialog(
            final Frame owner, final GraphModel graphModel, final GraphPanel parent) {
        super(owner, graphModel.getName());
        this.graphModel = graphModel;

        getContentPane().setLayout(new BorderLayout());

        specificPanel = graphModel.getSpecificConfigPanel();
        genericGraphConfigPanel = new GenericGraphConfigPanel(graphModel, parent);
        // Both panels go into a nested panel so the generic one fills the centre and the specific
        // one sits below it, leaving the outer south slot free for the buttons.
        if (specificPanel != null) {
            // GenericConfig is at top
            final JPanel centrePanel = new JPanel();
            centrePanel.setLayout(new BorderLayout());
            centrePanel.add(specificPanel, BorderLayout.SOUTH);
            centrePanel.add(genericGraphConfigPanel, BorderLayout.CENTER);
            getContentPane().add(centrePanel, BorderLayout.CENTER);
        } else {
            getContentPane().add(genericGraphConfigPanel, BorderLayout.CENTER);
        }
        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        this.pack();
        setActions();
    }

    private final void setActions() {
        okButton.addActionListener(new ActionListener() {

            @Override
			public void actionPerformed(final ActionEvent e) {
                close();
            }
        });
        cancelButton.addActionListener(new ActionListener() {

            @Override
			public void actionPerformed(final ActionEvent e) {
                cancel();
            }
        });
    }

    private void close() {
        if (specificPanel != null) {
            specificPanel.updateOnOkButton();
        }
        // A false result keeps the dialog open, but the specific panel's values applied just above
        // stay applied.
        if (!genericGraphConfigPanel.updateChartComponents()) {
            return;
        }
        // The redraw and event depend only on the generic panel's change flag.
        if (genericGraphConfigPanel.isChanged()) {
            graphModel.updateChartAndFireEvent();
        }
        dispose();
    }

    private void cancel() {
        dispose();
    }
}
