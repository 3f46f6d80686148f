/*
 * Dialog that saves the graph held by a GraphModel to a text file through a GraphPlotterParser,
 * under a menu group name typed by the user. The constructor builds a label, a text field and
 * Save/Cancel buttons, fills the field from the model's GraphObject, and packs the window. Save
 * runs saveAction, which makes sure the parser's base directory exists, picks the target file (the
 * existing user graph's file, or a fresh graphN.txt from createNewGraphFile), and hands the model,
 * file and group to the parser. Cancel, success and every abandoned path dispose the dialog; only
 * a failed save leaves it open.
 */
package sama.gui.swing.plot;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import sama.gui.GridBagger;
import sama.io.parser.graphplot.GraphObject;
import sama.io.parser.graphplot.GraphPlotterParser;

public class SaveGraphDialog extends JDialog {
    private GraphModel graphModel;
    private GraphPlotterParser parser;
    private JTextField groupTextField = new JTextField(20);
    /**
     * Static, so it is shared by every dialog in the JVM and file numbers keep rising across
     * saves; createNewGraphFile moves it past every name it tries.
     */
    private static int graphNumber = 0;

    public SaveGraphDialog(GraphModel graphModel, GraphPlotterParser parser) {
        this.graphModel = graphModel;
        this.parser = parser;

        // setup the UI
        setTitle("Save Graph");
        getContentPane().setLayout(new GridBagLayout());
        GridBagger gb = new GridBagger(new Insets(2, 3, 2, 3));
        gb.getDefaultConstraints().weightx = 0;
        gb.getDefaultConstraints().weighty = 0;

        gb.addTo(getContentPane(), 0, 0, GridBagConstraints.NORTHWEST,
                 new JLabel("Menu Item Name"));
        gb.addEastTo(getContentPane(), 1, 0, 1, 1,
                 groupTextField);
        // Setting the minimum to the preferred size stops GridBagLayout from shrinking the
        // 20-column field when the dialog has too little room for it.
        groupTextField.setMinimumSize(
            groupTextField.getPreferredSize());

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        JButton saveButton = new JButton("Save");
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveAction();
            }
        });
        gb.addEastTo(buttonPanel, 0, 0, saveButton);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        gb.addEastTo(buttonPanel, 1, 0, cancelButton);
        gb.addTo(getContentPane(), 1, 1, GridBagConstraints.SOUTHEAST,
                 buttonPanel);

        // set any initial component data
        GraphObject obj = graphModel.getGraphObject();
        // A group of "-" is the placeholder that saveAction stores for an empty name, so it is not
        // shown back to the user.
        if ((obj != null) && !obj.getGroup().equals("-")) {
            groupTextField.setText(obj.getGroup());
        }

        pack();
    }

    private void saveAction() {
        // create dir if it doesn't exist
        File dir = new File(parser.getBaseDirectory());
        // mkdir creates only the last path element; if a parent directory is also missing, the
        // error is shown and the dialog closes without saving.
        if (!dir.exists() && !dir.mkdir()) {
            JOptionPane.showMessageDialog(this,
                                          "Unable to create the directory to save graph to",
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
            close();
            return;
        }

        File graphFile;
        GraphObject graphObject = graphModel.getGraphObject();
        // Only a graph flagged as a user graph offers overwriting; any other graph, or no graph
        // object, goes to a new numbered file.
        if ((graphObject != null) && graphObject.getUserGraph()) {
            Object[] options = {"overwrite", "new", "cancel"};
            int returnVal =
                JOptionPane.showOptionDialog(this, "This graph already exists. Do you want to overwrite " +
            "the graph or create a new graph?",
                                             "Graph Exists",
                                             JOptionPane.OK_CANCEL_OPTION,
                                             JOptionPane.QUESTION_MESSAGE, null, options,
                                             options[0]);

            // showOptionDialog returns the index of the chosen button, so YES_OPTION (0) means
            // "overwrite" and NO_OPTION (1) means "new"; "cancel" (2) and closing the window
            // (CLOSED_OPTION, -1) both take the else branch.
            if (returnVal == JOptionPane.YES_OPTION) {
                graphFile =
                        new File(parser.getBaseDirectory(), graphModel.getGraphObject().getFileName());
            } else if (returnVal == JOptionPane.NO_OPTION) {
                graphFile = createNewGraphFile();
            } else {
                close();
                return;
            }
        } else {
            graphFile = createNewGraphFile();
        }
        
        String groupName = groupTextField.getText();
        // An empty name is stored as "-", the same placeholder the constructor skips when filling
        // the field.
        if (groupName.equals("")) {
            groupName = "-";
        }
        
        // create file
        boolean fileExisted = graphFile.exists();
        // Existence is recorded before saveGraph runs, because the save itself may create the
        // file.
        try {
            parser.saveGraph(graphModel, graphFile, groupName);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null,
                                          new StringBuffer(
                                              "Could not save graph.\n").append(e.
                                              getMessage()).toString(),
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
            // This deletes graphFile only if it did not exist before the save. The dialog stays
            // open for another try.
            if (!fileExisted) {
                graphFile.delete();
            }
            return;
        }

        close();
    }

    private void close() {
        dispose();
    }

    /**
     * Builds "graph" + counter + ".txt" in the base directory and recurses until the name is free.
     * Example: with graph0.txt and graph1.txt present and the counter at 0, it tries both, returns
     * graph2.txt and leaves the counter at 3.
     */
    private File createNewGraphFile() {
        String fileName =
            new StringBuffer("graph").append(graphNumber++).append(
            ".txt").toString();
        File graphFile = new File(parser.getBaseDirectory(), fileName);

        if (graphFile.exists()) {
            return createNewGraphFile();
        } else {
            return graphFile;
        }
    }
}
