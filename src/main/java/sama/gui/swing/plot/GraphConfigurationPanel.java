/*
 * A Swing toolbar panel for moving through a graph model's steps with back and forward buttons, a
 * slider and a typed step number, and for starting and stopping animation. The slider uses the
 * model's step range as its own model, so a step change made here or by the model reaches the
 * slider's change listener and then stepValuesChanged. That method keeps the text field, the
 * maximum label, the enabled buttons and the remembered current step and maximum in line. A popup
 * menu sets the animation delay passed to the model, and another rescales the slider maximum by a
 * step fraction of the total set through setMax.
 */
package sama.gui.swing.plot;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sama.image.ImageResourceLoader;

/**
 * Configure, Add Data and Modify Data get no listeners here; the package-level getters let other
 * classes attach their handlers.
 */
public class GraphConfigurationPanel extends JPanel {

	// Toolbar buttons
	private Action plusButton, minusButton, animateButton, pauseAnimateButton,
			timerButton, stepFractionButton;

	private final JLabel stepLabel = new JLabel("Step");

	private final JSlider stepSlider = new JSlider();

	private final JToolBar stepToolBar = new JToolBar();

	private final JTextField stepTextField = new JTextField(4);

	private final JButton configureButton = new JButton("Configure");

	private final JButton addDataButton = new JButton("Add Data");

	private final JButton modifyDataButton = new JButton("Modify Data");

	/**
	 * Always maps 0 to zeroLabel, plus at most one more entry, the current maximum mapped to
	 * maxLabel, once a non-zero maximum has been seen.
	 */
	private final Hashtable labelHash = new Hashtable();

	private final JLabel zeroLabel = new JLabel("0");

	private final JLabel maxLabel = new JLabel("0");

	private final Integer zeroInteger = new Integer(0);

	private final JButton speedButton, stepSizeButton;

	/**
	 * The last settled slider value seen by stepValuesChanged; plus and minus count from it and
	 * invalid typed input is reset to it.
	 */
	private int currValue = 0;

	/**
	 * The slider maximum at 100 % step size; setStepFraction divides it by the chosen fraction.
	 */
	private int totalMaxValue = 0;

	/**
	 * The maximum currently labelled on the slider, also the upper bound for a typed step.
	 */
	private int maxValue = 0;

	/**
	 * Milliseconds, passed to model.animate; 500 matches the "1/2 second" item that starts
	 * selected, because adding a preselected item to a ButtonGroup does not go through the
	 * overridden setSelected.
	 */
	private int timerDelay = 500;

	/**
	 * Matches the "100 %" item that starts selected, for the same reason as timerDelay.
	 */
	private float stepFraction = 1.0f;

	private final GraphModel model;

	private JPopupMenu timerMenu, stepSizeMenu;

	public GraphConfigurationPanel(GraphModel model) {
		this.timerMenu = new JPopupMenu("Animation Speed");
		this.stepSizeMenu = new JPopupMenu("Step Size");
		this.model = model;
		model.setGraphConfigPanel(this);
		initaliseActions();
		initialiseStepSizeMenu();
		initialiseTimerMenu();
		labelHash.put(zeroInteger, zeroLabel);
		stepSlider.setLabelTable(labelHash);
		stepSlider.setPaintLabels(true);
		stepTextField.setText("0");
		stepToolBar.setFloatable(false);
		// Sharing the model's range makes the model's step and maximum the slider's own, so no
		// copying between them is needed.
		stepSlider.setModel(model.getStepRange());
		stepSlider.setPreferredSize(new Dimension(stepSlider
				.getPreferredSize().width
				+ 10, stepSlider.getPreferredSize().height));
		JButton tmpButton = stepToolBar.add(minusButton);
		tmpButton.setToolTipText("Previous Step");
		tmpButton = stepToolBar.add(plusButton);
		tmpButton.setToolTipText("Next Step");
		stepToolBar.addSeparator();
		stepToolBar.add(stepSlider);
		stepToolBar.addSeparator();
		tmpButton = stepToolBar.add(animateButton);
		tmpButton.setToolTipText("Play");
		tmpButton = stepToolBar.add(pauseAnimateButton);
		tmpButton.setToolTipText("Pause");
		stepToolBar.addSeparator();
		speedButton = stepToolBar.add(timerButton);
		speedButton.setToolTipText("Speed");
		stepSizeButton = stepToolBar.add(stepFractionButton);
		stepSizeButton.setToolTipText("Step Size");
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(layout);
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.insets.bottom = 5;
		c.insets.top = 5;
		c.insets.right = 10;
		c.insets.left = 10;
		c.anchor = GridBagConstraints.EAST;
		c.gridx = 0;
		c.gridy = 0;
		add(configureButton);
		layout.setConstraints(configureButton, c);
		
		c.gridx = 1;
		c.gridy = 0;
		add(addDataButton);
		layout.setConstraints(addDataButton, c);
		c.gridx = 2;
		c.gridy = 0;
		add(modifyDataButton);
		layout.setConstraints(modifyDataButton, c);
		c.gridx = 3;
		c.gridy = 0;
		add(stepLabel);
		layout.setConstraints(stepLabel, c);
		c.gridx = 4;
		c.gridy = 0;
		add(stepTextField);
		layout.setConstraints(stepTextField, c);
		c.gridx = 5;
		c.gridy = 0;
		add(stepToolBar);
		layout.setConstraints(stepToolBar, c);
		addActions();
		
		// Starting from step 0 with maximum 0 leaves the step buttons, text field and slider
		// disabled; a step range the model already has is then taken up as the slider reports it.
		enableButtons(this.currValue, this.maxValue);
		// Records the model's existing maximum as the 100 % total so a later step-size choice
		// scales from it.
		setMax(stepSlider.getMaximum());
		// The event argument is never read, so null is enough to run the first label and button
		// update.
		stepValuesChanged(null);
	}

	private final void addActions() {
		speedButton.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				timerMenu.show(speedButton, 0, speedButton.getSize().height + 2);
			}
		});
		stepSizeButton.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				stepSizeMenu.show(stepSizeButton, 0,
						stepSizeButton.getSize().height + 2);
			}
		});
	}

	/**
	 * Same rules as enableButtons, each ANDed with the flag; only editability of the text field is
	 * changed here, not its enabled state.
	 */
	protected void setStepEnabled(boolean enabled) {
		int stepValue = stepSlider.getValue();
		int stepMax = stepSlider.getMaximum();
		plusButton.setEnabled(enabled && stepValue < stepMax);
		minusButton.setEnabled(enabled && stepValue > 0);
		animateButton.setEnabled(stepValue < stepMax && enabled && model.isGraphAnimatable());
		stepSizeButton.setEnabled(enabled && model.isGraphAnimatable());
		speedButton.setEnabled(enabled && model.isGraphAnimatable());
		pauseAnimateButton.setEnabled(false);
		stepTextField.setEditable(enabled && stepMax != 0);
		stepSlider.setEnabled(enabled && stepMax != 0);
	}

	private final void setStepFraction(float stepFraction) {
		if (stepFraction == this.stepFraction)
			return;
		this.stepFraction = stepFraction;
		// Example: a total of 200 at 0.25 gives a maximum of 800, at 0.01 gives 20000; the cast
		// truncates and a total of 0 keeps the maximum at 0.
		stepSlider.setMaximum((int) (this.totalMaxValue / stepFraction));
	}

	private final void initialiseStepSizeMenu() {
		// When an item becomes selected its action command is parsed as the fraction; selecting
		// the fraction already in use returns early in setStepFraction.
		ButtonGroup bg = new ButtonGroup() {
			public void setSelected(ButtonModel m, boolean b) {
				if (b) {
					String selectedScrollSpeed = m.getActionCommand();
					setStepFraction(Float.parseFloat(selectedScrollSpeed));
				}
				super.setSelected(m, b);
			}
		};
		JCheckBoxMenuItem mi = new JCheckBoxMenuItem("100 %", true);
		mi.setActionCommand("1");
		bg.add(mi);
		stepSizeMenu.add(mi);
		mi = new JCheckBoxMenuItem("75 %");
		mi.setActionCommand("0.75");
		bg.add(mi);
		stepSizeMenu.add(mi);
		mi = new JCheckBoxMenuItem("50 %");
		mi.setActionCommand("0.5");
		bg.add(mi);
		stepSizeMenu.add(mi);
		mi = new JCheckBoxMenuItem("25 %");
		mi.setActionCommand("0.25");
		bg.add(mi);
		stepSizeMenu.add(mi);
		mi = new JCheckBoxMenuItem("10 %");
		mi.setActionCommand("0.1");
		bg.add(mi);
		stepSizeMenu.add(mi);
		mi = new JCheckBoxMenuItem("1 %");
		mi.setActionCommand("0.01");
		bg.add(mi);
		stepSizeMenu.add(mi);
	}

	private final void initialiseTimerMenu() {
		// When an item becomes selected its action command is parsed as the delay in milliseconds;
		// it only affects the next call to animate.
		ButtonGroup bg = new ButtonGroup() {
			public void setSelected(ButtonModel m, boolean b) {
				if (b) {
					String selectedScrollSpeed = m.getActionCommand();
					timerDelay = Integer.parseInt(selectedScrollSpeed);
				}
				super.setSelected(m, b);
			}
		};
		JCheckBoxMenuItem mi = new JCheckBoxMenuItem("1/10 second");
		mi.setActionCommand("100");
		bg.add(mi);
		timerMenu.add(mi);
		mi = new JCheckBoxMenuItem("1/4 second");
		mi.setActionCommand("250");
		bg.add(mi);
		timerMenu.add(mi);
		mi = new JCheckBoxMenuItem("1/2 second", true);
		mi.setActionCommand("500");
		bg.add(mi);
		timerMenu.add(mi);
		mi = new JCheckBoxMenuItem("3/4 second");
		mi.setActionCommand("750");
		bg.add(mi);
		timerMenu.add(mi);
		mi = new JCheckBoxMenuItem("1 second");
		mi.setActionCommand("1000");
		bg.add(mi);
		timerMenu.add(mi);
		mi = new JCheckBoxMenuItem("1 1/2 seconds");
		mi.setActionCommand("1500");
		bg.add(mi);
		timerMenu.add(mi);
		mi = new JCheckBoxMenuItem("2 seconds");
		mi.setActionCommand("2000");
		bg.add(mi);
		timerMenu.add(mi);
	}

	/**
	 * The Timer and step Fraction actions do nothing on click; their buttons open the popup menus
	 * through the mouse listeners added in addActions.
	 */
	private final void initaliseActions() {
		plusButton = new AbstractAction("next step", new ImageIcon(ImageResourceLoader.getImage("/resources/jlfgr/toolbarButtonGraphics/media/StepForward16.gif"))) {
			public void actionPerformed(ActionEvent evt) {
				plusAction();
			}
		};
		minusButton = new AbstractAction("prevoius step", new ImageIcon(ImageResourceLoader.getImage("/resources/jlfgr/toolbarButtonGraphics/media/StepBack16.gif"))) {
			public void actionPerformed(ActionEvent evt) {
				minusAction();
			}
		};
		animateButton = new AbstractAction("play", new ImageIcon(ImageResourceLoader.getImage("/resources/jlfgr/toolbarButtonGraphics/media/Play16.gif"))) {
			public void actionPerformed(ActionEvent evt) {
				animate();
			}
		};
		pauseAnimateButton = new AbstractAction("pause", new ImageIcon(ImageResourceLoader.getImage("/resources/jlfgr/toolbarButtonGraphics/media/Pause16.gif"))) {
			public void actionPerformed(ActionEvent evt) {
				pauseAnimation();
			}
		};
		timerButton = new AbstractAction("Timer", new ImageIcon(ImageResourceLoader.getImage("/resources/icons/Stopwatch16.gif"))) {
			public void actionPerformed(ActionEvent evt) {

			}
		};
		stepFractionButton = new AbstractAction("step Fraction", new ImageIcon(ImageResourceLoader.getImage("/resources/icons/Application16.gif"))) {
			public void actionPerformed(ActionEvent evt) {
			}
		};
		stepSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				stepValuesChanged(evt);
			}
		});
		stepTextField.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {

			}

			// Handled on release so the text field already contains the typed character when
			// indexChanged reads it.
			public void keyReleased(KeyEvent e) {
				indexChanged(e);
			}

			public void keyTyped(KeyEvent e) {

			}
		});
		stepTextField.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {

			}

			// Leaving the field commits the typed step or restores the current one.
			public void focusLost(FocusEvent e) {
				stepFocusLost(e);
			}
		});
	}

	protected void setPauseEnabled(boolean enabled) {
		pauseAnimateButton.setEnabled(true);
	}

	private final void animate() {
		pauseAnimateButton.setEnabled(true);
		// The delay is read now, so changing speed later does not alter an animation already
		// running.
		model.animate(timerDelay, this);
	}

	private final void pauseAnimation() {
		model.stopAnimate();
		pauseAnimateButton.setEnabled(false);
	}

	private final void plusAction() {
		// The change listener then updates currValue; the button is disabled at the maximum by
		// enableButtons.
		stepSlider.setValue(currValue + 1);
	}

	private final void minusAction() {
		stepSlider.setValue(currValue - 1);
	}

	private final void stepFocusLost(FocusEvent e) {
		try {
			// Example with maxValue 20: "25" or "-1" restores currValue, "7" moves the slider when
			// 7 differs from currValue, and non-numeric text lands in the catch.
			int value = Integer.parseInt(stepTextField.getText());
			if (value < 0 || value > maxValue) {
				stepTextField.setText(String.valueOf(currValue));
				return;
			} else {
				if (value != currValue)
					stepSlider.setValue(value);
			}
		} catch (Exception se) {
			stepTextField.setText(String.valueOf(currValue));
		}
	}

	private final void indexChanged(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
			stepFocusLost(null);
		// Digits and Backspace pass; any other character resets the field. Enter's character is
		// below '0', so after the commit above the field is reset to currValue, which the slider
		// listener has already updated to the committed step.
		if ((e.getKeyCode() != KeyEvent.VK_BACK_SPACE && e.getKeyChar() < '0')
				|| e.getKeyChar() > '9') {
			stepTextField.setText(String.valueOf(currValue));
			return;
		}
		try {
			// An empty field is left as is so the user can clear it before typing a new number.
			if (stepTextField.getText().length() == 0)
				return;
			int value = Integer.parseInt(stepTextField.getText());
			if (value < 0 || value > maxValue)
				stepTextField.setText(String.valueOf(currValue));
		} catch (Exception se) {
			stepTextField.setText(String.valueOf(currValue));
		}
	}

	private final void stepValuesChanged(ChangeEvent evt) {
		// While the thumb is being dragged only the text field follows; labels, buttons and
		// currValue wait for the settled value.
		if (stepSlider.getValueIsAdjusting()) {
			stepTextField.setText(String.valueOf(stepSlider.getValue()));
			return;
		}
		int stepValue = stepSlider.getValue();
		int stepMax = stepSlider.getMaximum();
		// Nothing to update when neither the value nor the maximum moved since the last settled
		// change.
		if (currValue == stepValue && stepMax == maxValue)
			return;
		stepTextField.setText(String.valueOf(stepValue));
		stepSlider.setSnapToTicks(true);
		// When the maximum becomes 0 the old label and maxValue are kept. Example: maximum 10 to
		// 40 removes key 10, relabels maxLabel as "40" and stores it under key 40.
		if (stepMax != 0 && maxValue != stepMax) {
			if (labelHash.size() > 1)
				labelHash.remove(new Integer(maxValue));
			maxLabel.setText(String.valueOf(stepMax));
			labelHash.put(new Integer(stepMax), maxLabel);
			stepSlider.setLabelTable(labelHash);
			stepSlider.setPaintLabels(true);
			maxValue = stepMax;
			stepSlider.invalidate();
		}
		// currValue is set only after the buttons, so plus and minus keep counting from the value
		// just settled.
		enableButtons(stepValue, stepMax);
		currValue = stepValue;
	}

	protected void setMax(int totalMaxValue) {
		// Only records the total; the slider maximum changes when a different step fraction is
		// chosen.
		this.totalMaxValue = totalMaxValue;
	}

	/**
	 * Example with step 0 of 10: next and play (if animatable) are enabled, previous is not. With
	 * maximum 0 the slider and text field are disabled; pause is always disabled here until
	 * animate enables it.
	 */
	private void enableButtons(int stepValue, int stepMax) {
		plusButton.setEnabled(stepValue < stepMax);
		minusButton.setEnabled(stepValue > 0);
		animateButton
				.setEnabled(stepValue < stepMax && model.isGraphAnimatable());
		stepSizeButton.setEnabled(model.isGraphAnimatable());
		speedButton.setEnabled(model.isGraphAnimatable());
		pauseAnimateButton.setEnabled(false);
		stepTextField.setEditable(stepMax != 0);
		stepTextField.setEnabled(stepMax != 0);
		stepSlider.setEnabled(stepMax != 0);
	}

	protected JButton getModifyDataButton() {
		return modifyDataButton;
	}

	protected JButton getConfigureButton() {
		return configureButton;
	}

	protected JButton getAddDataButton() {
		return addDataButton;
	}

}
