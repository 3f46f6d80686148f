/*
 * Asks the user what to do when a file's REF_DOC version is not recognised, using a JOptionPane
 * whose message area is a DialogBody panel. The panel offers three mutually exclusive radio
 * buttons built from the UserChoice constants, plus a row of version and issue fields. Those
 * fields are editable only while the override choice is selected. Each button click records its
 * action command in the panel. getUserChoice maps that command back to a constant and
 * getOverriddenIssueVersion reads the two fields. Both read whatever state the panel holds when
 * called, so callers query them after displayModal returns.
 */
package pds.gui.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import pds.util.IssueVersion;
import pds.util.UserChoice;

public final class RefDocDialog extends JOptionPane  {
    /* Constants */
    public static final String DIALOG_TITLE  = "File Format not Recognized";
    public static final String USER_MESSAGE  =
    "<html>The file format version wasn't recognized, <br>" +
    "please select one of the available options here below:<br>" +
    "</html>";
    /**
     * Each constant pairs a radio-button label with the action command that identifies it;
     * getUserChoice compares commands, not labels.
     */
    public static final UserChoice OVERRIDE_REFDOC = new UserChoice("Manually override the REF_DOC Version/Issue:", "Override");
    public static final UserChoice SELECT_LATEST_VERSION = new UserChoice("Use latest known version", "SelectLatest");
    public static final UserChoice DO_NOTHING = new UserChoice("Don't open this file", "DoNothing");
    
    /* Fields */
    // The REF_DOC detected in the file
    private String refDocDetected;
    /**
     * Created with the instance so the constructor can install it as the option pane's message.
     */
    private DialogBody body = new DialogBody();

    static class DialogBody extends JPanel implements ActionListener {
        /* Constants */
        private static final String VERSION_FIELD_NAME = "version_field";
        private static final String ISSUE_FIELD_NAME = "issue_field";

        /* Fields */
        // Keeps the Action Command of this panel children (radio buttons)
        // so that other components can know where to get them from.
        private String currentCommand;
        /**
         * Built lazily by getRefDocPanel, which is also the only place versionField and issueField
         * are assigned; actionPerformed relies on the constructor having called it.
         */
        private JPanel refDocPanel;
        private JTextField versionField;
        private JTextField issueField;


        /**
         * Stacks top to bottom in the order added: message, the three radio buttons, a 5-pixel
         * gap, the override fields row, then a 10-pixel bottom gap.
         */
        public DialogBody() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            add(getMessage());
            addMultiple(this, getAvailableChoices());
            add(Box.createRigidArea(new Dimension(0,5)));
            add(getRefDocPanel());
            add(Box.createRigidArea(new Dimension(0,10)));
        }

                /* Helpers */
        private static void addMultiple(JPanel toPanel, Component[] components) {
            for (int i = 0; i < components.length; i++) {
                toPanel.add(components[i]);
            }
        }

        /* Getters */
        private JPanel getRefDocPanel() {
            if (refDocPanel == null) {
                refDocPanel = new JPanel();
                refDocPanel.setLayout(new BoxLayout(refDocPanel, BoxLayout.X_AXIS));
                refDocPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

                JLabel versionLabel = new JLabel("Version (one digit): ");

                versionField = new JTextField();
                versionField.setName(VERSION_FIELD_NAME);
                versionField.setMaximumSize(new Dimension(20, 20));
                // The verifier accepts only text of exactly one digit: "3" passes, while "12", "a"
                // or an empty field fail. Text read through getVersion is not checked again.
                versionField.setInputVerifier(new InputVerifier() {
                    public boolean verify(JComponent input) {
                        JTextField tf = (JTextField)input;
                        String text = tf.getText();
                        return text.length() == 1 && Character.isDigit(text.charAt(0));
                    }
                });
                // Starts read-only; actionPerformed unlocks it only for the override choice.
                versionField.setEditable(false);

                JLabel issueLabel = new JLabel("Issue (one char): ");
                issueField = new JTextField();
                issueField.setName(ISSUE_FIELD_NAME);
                issueField.setMaximumSize(new Dimension(20, 20));
                issueField.setInputVerifier(new InputVerifier() {
                    public boolean verify(JComponent input) {
                        JTextField tf = (JTextField)input;
                        String text = tf.getText();
                        // Character.isLetter accepts any Unicode letter, so "B" passes but "1" or
                        // "BB" fail.
                        return text.length() == 1 && Character.isLetter(text.charAt(0));
                    }
                });
                issueField.setEditable(false);

                // One horizontal row: a 20-pixel indent, then the version label and field, a
                // 5-pixel gap, then the issue label and field.
                addMultiple(refDocPanel, new Component[] {
                    Box.createRigidArea(new Dimension(20,0)),
                    versionLabel,
                    versionField,
                    Box.createRigidArea(new Dimension(5,0)),
                    issueLabel,
                    issueField
                });
            }
            return refDocPanel;
        }
        private JComponent[] getAvailableChoices() {
            JRadioButton doNothingButton = new JRadioButton(RefDocDialog.DO_NOTHING.getMessage());
            doNothingButton.setActionCommand(RefDocDialog.DO_NOTHING.getActionCommand());
            JRadioButton selectLatestButton = new JRadioButton(RefDocDialog.SELECT_LATEST_VERSION.getMessage());
            selectLatestButton.setActionCommand(RefDocDialog.SELECT_LATEST_VERSION.getActionCommand());
            JRadioButton overrideButton = new JRadioButton(RefDocDialog.OVERRIDE_REFDOC.getMessage());
            overrideButton.setActionCommand(RefDocDialog.OVERRIDE_REFDOC.getActionCommand());

            // The panel listens to every button, so each click lands in actionPerformed. No button
            // starts selected, so currentCommand stays null until the first click.
            doNothingButton.addActionListener(this);
            selectLatestButton.addActionListener(this);
            overrideButton.addActionListener(this);

            // Group the radio buttons so that only one choice can be selected at a time.
            ButtonGroup group = new ButtonGroup();
            group.add(doNothingButton);
            group.add(selectLatestButton);
            group.add(overrideButton);

            return new JComponent[] { doNothingButton, selectLatestButton, overrideButton };
        }
        private JComponent getMessage() {
            JLabel message = new JLabel(RefDocDialog.USER_MESSAGE);
            return message;
        }

        /* Event Handlers */
        public void actionPerformed(ActionEvent e) {
            // Any choice other than override clears and locks both fields, so
            // getOverriddenIssueVersion returns empty strings unless override is the active
            // choice.
            currentCommand = e.getActionCommand();

            if (currentCommand.equals(RefDocDialog.OVERRIDE_REFDOC.getActionCommand())) {
                versionField.setEditable(true);
                issueField.setEditable(true);
            } else {
                versionField.setText("");
                versionField.setEditable(false);
                
                issueField.setText("");
                issueField.setEditable(false);
            }

        }

        /* Getters & Setters */
        public String getCurrentCommand() {
            return currentCommand;
        }
        public String getIssue() {
            return issueField.getText();
        }
        public String getVersion() {
            return versionField.getText();
        }

    }

    /* Constructor */
    public RefDocDialog(String refDocDetected) {
        // Starts with no message; DEFAULT_OPTION gives the pane a single OK button, and the body
        // panel is set as the message on the next line.
        super(null, JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
        setMessage(body);
        this.refDocDetected = refDocDetected;

    }
    /**
     * createDialog builds a dialog positioned relative to owner that closes when the pane's value
     * changes. Being modal, setVisible blocks until the user presses OK or closes the window,
     * after which the body's state can be read.
     */
    public void displayModal(JFrame owner) {
        JDialog dialog = this.createDialog(owner, DIALOG_TITLE);
        dialog.setModal(true);
        dialog.setVisible(true);
    }

    /* Getters */
    public UserChoice getUserChoice() {
        // A null command means no radio button was ever clicked, and the method then returns null.
        String command = body.getCurrentCommand();
        UserChoice result = null;
        if (command != null) {
            if (command.equals(OVERRIDE_REFDOC.getActionCommand())) {
                result = OVERRIDE_REFDOC;
            } else if (command.equals(SELECT_LATEST_VERSION.getActionCommand())) {
                result = SELECT_LATEST_VERSION;
            } else if (command.equals(DO_NOTHING.getActionCommand())) {
                result = DO_NOTHING;
            } else {
                // Reached only if currentCommand held a command other than the three set on the
                // buttons.
                throw new AssertionError("Command cannot be different from the one defined in this class");
            }
        }
        return result;
    }
    public IssueVersion getOverriddenIssueVersion() {
        // Passes the issue text first, then the version text, taken straight from the fields.
        return new IssueVersion(body.getIssue(), body.getVersion());
    }
}
