/*
 * Lets the user choose a data set from a combo box and a record within it using a text field, a
 * slider and step buttons, all bound to the single BoundedRangeModel held by
 * PdsDataSetRecordModel. The model resets that range's maximum to the selected data set's record
 * count whenever the combo box reports changed contents. Change listeners on the range keep the
 * step actions, and in the animated subclass the play and pause actions, enabled according to
 * where the value sits. The animated model adds a Swing Timer that advances one record per tick
 * and a popup menu of speeds that sets the timer's delay. The panel reads the model's shared
 * fields while building itself, so the model must be fully constructed first.
 */
package pds.gui.swing;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.BoundedRangeModel;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SingleSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import pds.gui.swing.PdsDocument.DsdComboBoxModel;
import pds.io.Dsd;

import sama.gui.GridBagger;
import sama.gui.swing.Application;
import sama.gui.swing.ApplicationDocument;
import sama.gui.swing.text.BoundedRangeIntDocument;
import sama.image.ImageResourceLoader;
import sama.util.Debug;

/**
 * Labels go in column 0 and controls in column 1 onward. Every record widget shares the model's
 * recModel, so typing, sliding or stepping all change one value.
 */
public class PdsRecordSelector extends JPanel {
    /**
     * These icons are static and loaded lazily, once for all instances: prev and next by the first
     * PdsDataSetRecordModel constructor to run, play, pause and speed by the first animated one.
     */
    private static ImageIcon
        prevIcon,
        nextIcon,
        playIcon,
        pauseIcon,
        speedIcon;

    /**
     * JPanel's constructor calls updateUI before this field is assigned, so it is still null
     * during that first call.
     */
    PdsDataSetRecordModel model;
    public PdsRecordSelector(final PdsDataSetRecordModel model) {
        super(new GridBagLayout());
        this.model = model;
        BoundedRangeModel recModel = model.recModel;
        final BoundedRangeIntDocument recordCountDoc = model.recordCountDoc;

        // One label object marks the upper end; the range listener below moves it to the key of
        // each new maximum.
        final JLabel maxLabel = new JLabel("0", SwingConstants.RIGHT);
        // Keys are Integer slider positions and values are JLabels, the form JSlider.setLabelTable
        // expects.
        final Hashtable labelTable = new Hashtable();

        GridBagger gb = new GridBagger(new Insets(2, 3, 2, 3));
        JComboBox cb = new JComboBox(model.cbModel);
        gb.addEastTo(this, 0, 0, new JLabel("Data Set"));
        gb.addEastTo(this, 0, 1, new JLabel("Record"));
        gb.addFillTo(this, 1, 0, 10, 1, cb);

        // The field's document is recordCountDoc, which is tied to recModel; pressing Enter
        // commits the typed text to the model.
        JTextField tf = new JTextField(recordCountDoc, null, 10);
        tf.addActionListener(
                            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    recordCountDoc.setModelValueFromDocument();
                }
            });
        gb.addWestTo(this, 1, 1, tf);
            
        // The starting maximum sets the first labels and the listener's initial oldMax. For
        // example, a set with 1 record gets only the label "1" and a disabled slider, while one
        // with 20 records gets labels at 1 and 20.
        final int maxV = model.recModel.getMaximum();
        labelTable.put(new Integer(1), new JLabel("1", SwingConstants.LEFT));
        if (maxV != 1) {
            maxLabel.setText(Integer.toString(maxV));
            labelTable.put(new Integer(maxV), maxLabel);
        }
        
        final JSlider recordSlider =
            new JSlider(model.recModel);
        recordSlider.setLabelTable(labelTable);
        recordSlider.setEnabled(maxV > 1);
        recordSlider.setPaintLabels(true);

        JToolBar tb = new JToolBar();
        tb.setFloatable(false);

        JButton b;

        b = tb.add(model.prevRecordAction);
        b.setToolTipText("Previous Record");

        b = tb.add(model.nextRecordAction);
        b.setToolTipText("Next Record");

        tb.add(recordSlider);

        if (model instanceof AnimatedPdsDataSetRecordModel) {
            final AnimatedPdsDataSetRecordModel animatedModel =
                (AnimatedPdsDataSetRecordModel)model;

            tb.addSeparator();

            b = tb.add(animatedModel.playRecordAction);
            b.setToolTipText("Play");

            b = tb.add(animatedModel.pauseRecordAction);
            b.setToolTipText("Pause");

            // bb is a final copy of the speed button for the anonymous listener, because b is
            // reassigned.
            final JButton bb = b = tb.add(animatedModel.speedRecordAction);
            b.setToolTipText("Speed");

            bb.addMouseListener(
                new MouseAdapter() {
                    public void mousePressed(MouseEvent e) {
                        // The popup opens on mouse press, 2 pixels below the button's bottom edge.
                        // speedRecordAction itself only writes debug output.
                        animatedModel.timerMenu.show(
                            bb, 0, bb.getSize().height + 2);
                    }
                }
            );
        }
        gb.addEastTo(this, 2, 1, 9, 1, tb);
        // Keeps the slider's end label and enabled state in step with the range maximum, which
        // changes when another data set is selected.
        model.recModel.addChangeListener(
            new ChangeListener() {
                int oldMax = maxV;
                public void stateChanged(ChangeEvent evt) {
                    // The slider shares recModel, so this is the model's new maximum. Value-only
                    // changes leave it equal to oldMax and return at once.
                    int max = recordSlider.getMaximum();
                    if (max == oldMax) {
                        return;
                    }
                    boolean revalidate = false;
                    // The label at 1 is permanent, so it is never removed. The first event sees
                    // oldMax as the initial maximum, whose label is removed here.
                    if (oldMax != 1) {
                        labelTable.remove(new Integer(oldMax));
                        revalidate = true;
                    }
                    oldMax = max;
                    // Example: going from 20 to 1 removes label 20 and disables the slider; going
                    // from 1 to 35 removes nothing and adds "35" at 35.
                    if (max == 1) {
                        recordSlider.setEnabled(false);
                    } else {
                        recordSlider.setEnabled(true);
                        revalidate = true;
                        maxLabel.setText(Integer.toString(max));
                        labelTable.put(new Integer(max), maxLabel);
                        recordSlider.setLabelTable(labelTable);
                    }
                    if (revalidate) {
                        // Reinstalling the same UI delegate makes the slider rebuild its layout
                        // with the label table edited in place.
                        recordSlider.setUI(recordSlider.getUI());
                    }
                }
            }
        );
    }
    /**
     * While hidden, the timer popup is outside the component tree, so a look-and-feel change would
     * not reach it. It is updated and repacked here before the panel itself.
     */
    public void updateUI() {
        if (model instanceof AnimatedPdsDataSetRecordModel) {
            AnimatedPdsDataSetRecordModel animatedModel =
                (AnimatedPdsDataSetRecordModel)model;
            // Any failure is printed and swallowed so that super.updateUI still runs.
            try {
                SwingUtilities.updateComponentTreeUI(animatedModel.timerMenu);
            } catch (Throwable th) {
                Debug.printStackTrace(th);
            }
            animatedModel.timerMenu.pack();
        }
        super.updateUI();
    }

    /**
     * Adds the help action only when a help set is loaded. helpId is carried as the button's
     * action command, and the toolbar is added without GridBag constraints.
     */
    public void addContextSensitiveHelpButton(String helpId, String tooltip) {
        if (!model.getApplication().getHelpManager().isHelpSetNull()) {
            JToolBar tb = new JToolBar();
            tb.setFloatable(false);
            JButton b = tb.add(model.getApplication().getHelpManager().getHelpAction);
            b.setContentAreaFilled(false);
            b.setMargin(new Insets(0, 0, 0, 0));
            b.setToolTipText(tooltip);
            b.getModel().setActionCommand(helpId);
            add(tb);
        }
    }

    /**
     * Adds timer-driven playback and a speed menu to the record model.
     */
    public static
    class AnimatedPdsDataSetRecordModel extends PdsDataSetRecordModel {
        AbstractAction playRecordAction;
        AbstractAction pauseRecordAction;
        private AbstractAction speedRecordAction;
        /**
         * The tick handler reads this field, and the play, pause and speed handlers use it.
         */
        Timer timer;
        JPopupMenu timerMenu = new JPopupMenu("Animation Speed");

        public AnimatedPdsDataSetRecordModel(PdsDocument document) {
            this(new DsdComboBoxModel(document), document);
        }

        public AnimatedPdsDataSetRecordModel(
            PdsDocument document, Dsd selectedDsd) {

            this(new DsdComboBoxModel(document, selectedDsd), document);
        }

        public AnimatedPdsDataSetRecordModel(
            DsdComboBoxModel comboBoxModel, ApplicationDocument document) {

            super(comboBoxModel, document);

            // All three icons are set together, so a single null check covers them.
            if (playIcon == null) {
                playIcon =
                    new ImageIcon(
                        ImageResourceLoader.getImage(
                            "/resources/jlfgr/toolbarButtonGraphics/media/Play16.gif"));
                pauseIcon =
                    new ImageIcon(
                        ImageResourceLoader.getImage(
                            "/resources/jlfgr/toolbarButtonGraphics/media/Pause16.gif"));
                speedIcon =
                    new ImageIcon(
                        ImageResourceLoader.getImage(
                            "/resources/icons/Stopwatch16.gif"));
            }

            // Each tick advances one record and stops at the last. Example: with a maximum of 3
            // and a value of 2, the tick sets 3, which equals the maximum, so the timer stops and
            // both play and pause are disabled. The range listener runs inside setValue while the
            // timer is still running and briefly enables pause before this disables it. The 500 ms
            // here matches the menu item that starts selected.
            timer =
                new Timer(
                    500, new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                            recModel.setValue(recModel.getValue() + 1);
                            if (recModel.getValue() == recModel.getMaximum()) {
                                timer.stop();
                                playRecordAction.setEnabled(false);
                                pauseRecordAction.setEnabled(false);
                            }
                        }
                    }
                );
            
            timer.setInitialDelay(500);


            /* **** [BEGIN] Button Group for Speed selection **** */

            final ButtonGroup bg = new ButtonGroup() {
                public void setSelected(ButtonModel m, boolean b) {
                    if (b) {
                        String selectedScrollSpeed = m.getActionCommand();
                        setMinAnimationFrameLength(
                            Integer.parseInt(selectedScrollSpeed));
                    }
                    super.setSelected(m, b);
                }
            };

            JCheckBoxMenuItem mi =
                new JCheckBoxMenuItem("1/10 second");
            mi.setActionCommand("100");
            timerMenu.add(mi);
            bg.add(mi);

            mi =
                new JCheckBoxMenuItem("1/4 second");
            mi.setActionCommand("250");
            timerMenu.add(mi);
            bg.add(mi);

            mi =
                new JCheckBoxMenuItem("1/2 second", true);
            mi.setActionCommand("500");
            timerMenu.add(mi);
            bg.add(mi);

            mi =
                new JCheckBoxMenuItem(
                    "3/4 second");
            mi.setActionCommand("750");
            timerMenu.add(mi);
            bg.add(mi);

            mi =
                new JCheckBoxMenuItem("1 second");
            mi.setActionCommand("1000");
            timerMenu.add(mi);
            bg.add(mi);

            mi =
                new JCheckBoxMenuItem("1 1/2 seconds");
            mi.setActionCommand("1500");
            timerMenu.add(mi);
            bg.add(mi);

            mi =
                new JCheckBoxMenuItem("2 seconds");
            mi.setActionCommand("2000");
            timerMenu.add(mi);
            bg.add(mi);

            // A heavyweight popup can appear above heavyweight components.
            timerMenu.setLightWeightPopupEnabled(false);

            /* **** [END] Button Group for Speed selection **** */


            playRecordAction = new AbstractAction(null, playIcon) {
                // Play disables itself and enables pause before starting; the first tick comes
                // after the initial delay.
                public void actionPerformed(ActionEvent evt) {
                    playRecordAction.setEnabled(false);
                    pauseRecordAction.setEnabled(true);
                    timer.start();
                }
            };

            pauseRecordAction = new AbstractAction(null, pauseIcon) {
                // After stopping, play is re-enabled only if records remain after the current one.
                public void actionPerformed(ActionEvent evt) {
                    timer.stop();
                    int v = recModel.getValue();
                    playRecordAction.setEnabled(v != recModel.getMaximum());
                    pauseRecordAction.setEnabled(false);
                }
            };

            speedRecordAction = new AbstractAction(null, speedIcon) {
                // Only logs the event and selection.
                public void actionPerformed(ActionEvent evt) {
                    Debug.println(evt);
                    int i = timerMenu.getSelectionModel().getSelectedIndex();
                    Debug.println(
                        "Selected :" + i + " : " + bg.getSelection());
                }
            };

            // Initial state: play is available unless the set has only one record, and pause stays
            // off until play starts.
            int rv = recModel.getValue();
            playRecordAction.setEnabled(rv != recModel.getMaximum());
            pauseRecordAction.setEnabled(false);

            recModel.addChangeListener(
                new ChangeListener() {
                    // On any value or range change, play is enabled unless at the last record, and
                    // pause mirrors whether the timer is running.
                    public void stateChanged(ChangeEvent evt) {
                        int v = recModel.getValue();
                        playRecordAction.setEnabled(
                            v != recModel.getMaximum());
                        pauseRecordAction.setEnabled(timer.isRunning());
                    }
                }
            );

        }

        public AbstractAction getPlayRecordAction() {
            return playRecordAction;
        }

        public AbstractAction getPauseRecordAction() {
            return pauseRecordAction;
        }

        public SingleSelectionModel getTimerSelectionModel() {
            return timerMenu.getSelectionModel();
        }

        public JPopupMenu getTimerMenu() {
            return timerMenu;
        }

        /**
         * The delay changes only when it differs. A running timer is stopped and restarted so the
         * new delay applies, which means the next tick waits the 500 ms initial delay first.
         */
        public void setMinAnimationFrameLength(int delay) {
            int orig_delay = timer.getDelay();
            if (delay != orig_delay) {
                timer.setDelay(delay);
                if (timer.isRunning()) {
                    timer.stop();
                    timer.start();
                }
            }
        }

    }

    /**
     * Holds the combo box model, the 1-based record range, its text document and the step actions
     * shared by the selector's widgets.
     */
    public static class PdsDataSetRecordModel {
        private DsdComboBoxModel cbModel;
        BoundedRangeModel recModel;
        private BoundedRangeIntDocument recordCountDoc;
        private AbstractAction prevRecordAction;
        private AbstractAction nextRecordAction;
        private Application app;

        public PdsDataSetRecordModel(PdsDocument document) {
            this(new DsdComboBoxModel(document), document);
        }

        public PdsDataSetRecordModel(PdsDocument document, Dsd selectedDsd) {
            this(new DsdComboBoxModel(document, selectedDsd), document);
        }

        public PdsDataSetRecordModel(
                                    DsdComboBoxModel comboBoxModel,
                                    ApplicationDocument document) {

            cbModel = comboBoxModel;
            app = document.getApplication();

            // Precondition: the list holds at least one data set. With nothing selected, the first
            // one is selected.
            int dsdIndex = cbModel.getSelectedIndex();
            if (dsdIndex < 0) {
                dsdIndex = 0;
                cbModel.setSelectedItem(cbModel.getElementAt(0));
            }

            Dsd dsd = (Dsd)cbModel.getListModel().getElementAt(dsdIndex);

            // The arguments are value 1, extent 0, minimum 1 and maximum dsrCount, so records
            // number from 1 and the zero extent lets the value reach the maximum. Example:
            // dsrCount 12 gives a range of 1 to 12 starting at 1. A dsrCount below 1 makes the
            // constructor throw IllegalArgumentException.
            recModel =
                new DefaultBoundedRangeModel(
                    1, 0, 1, dsd.dsrCount);

            cbModel.addListDataListener(
                new ListDataListener() {
                    public void intervalAdded(ListDataEvent evt) {
                    }
                    public void intervalRemoved(ListDataEvent evt) {
                    }
                    // DefaultBoundedRangeModel.setMaximum clamps the value. Example: at record 30,
                    // switching to a set of 10 records moves the value to 10.
                    public void contentsChanged(ListDataEvent evt) {
                        recModel.setMaximum(cbModel.getSelectedDsd().dsrCount);
                    }
                }
            );

            // Mirrors recModel as text and writes typed values back when asked.
            recordCountDoc =
                new BoundedRangeIntDocument(recModel);

            if (prevIcon == null) {
                prevIcon =
                    new ImageIcon(
                        ImageResourceLoader.getImage(
                            "/resources/jlfgr/toolbarButtonGraphics/media/StepBack16.gif"));
                nextIcon =
                    new ImageIcon(
                        ImageResourceLoader.getImage(
                            "/resources/jlfgr/toolbarButtonGraphics/media/StepForward16.gif"));
            }

            // The step actions move by one record; the listener below disables them at the ends.
            prevRecordAction = new AbstractAction(null, prevIcon) {
                public void actionPerformed(ActionEvent evt) {
                    recModel.setValue(recModel.getValue() - 1);
                }
            };

            nextRecordAction = new AbstractAction(null, nextIcon) {
                public void actionPerformed(ActionEvent evt) {
                    recModel.setValue(recModel.getValue() + 1);
                }
            };

            // Example: the value starts at 1, the minimum, so prev starts disabled, and next is
            // disabled too when dsrCount is 1.
            int rv = recModel.getValue();
            prevRecordAction.setEnabled(rv != recModel.getMinimum());
            nextRecordAction.setEnabled(rv != recModel.getMaximum());

            recModel.addChangeListener(
                new ChangeListener() {
                    public void stateChanged(ChangeEvent evt) {
                        int v = recModel.getValue();
                        prevRecordAction.setEnabled(v != recModel.getMinimum());
                        nextRecordAction.setEnabled(v != recModel.getMaximum());
                    }
                }
            );

        }

        public boolean isSelectedDsd(Dsd dsd) {
            // Compares by identity, not by equals.
            return cbModel.getSelectedDsd() == dsd;
        }

        public DsdComboBoxModel getComboBoxModel() {
            return cbModel;
        }

        public BoundedRangeModel getRecordModel() {
            return recModel;
        }

        public AbstractAction getPrevRecordAction() {
            return prevRecordAction;
        }

        public AbstractAction getNextRecordAction() {
            return nextRecordAction;
        }

        public Application getApplication() {
            return app;
        }

    }

}
