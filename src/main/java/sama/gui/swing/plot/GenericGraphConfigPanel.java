/*
 * Builds a Swing panel for editing a graph model's name and, for each axis the model reports, its
 * title, minimum, maximum and logarithmic flag. The outer panel holds the name field and a column
 * of nested RangePanel rows, one per axis, which read and write their axis directly.
 * updateChartComponents is the commit step: it validates and applies the name first, then each
 * axis in turn as title, maximum, minimum and log flag, and stops with an error dialog at the
 * first invalid field. Any applied name, title or log change sets the outer panel's shared changed
 * flag.
 */
package sama.gui.swing.plot;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/** Configuration panel for a graph's name and axis ranges.
 */
public final class GenericGraphConfigPanel extends JPanel {

	/**
	 * Model whose name and axes are edited; each RangePanel also reads it to decide whether the
	 * log check box is enabled and passes it to setAsLogarithmic.
	 */
	private final GraphModel graphModel;
	private final JTextField nameTextField = new JTextField(20);

	/**
	 * Set to true by nameChanged here and by nameChanged and logChanged in each RangePanel;
	 * nothing in this class sets it back to false.
	 */
	private boolean changed;
	/**
	 * Owning graph panel, told the new tab title when the name changes.
	 */
	private final GraphPanel parent;
	/**
	 * One entry per axis, in the model's axis order; null when the model has no axes, which
	 * updateChartComponents checks before looping.
	 */
	private final RangePanel[]rangePanels;


	public GenericGraphConfigPanel(GraphModel graphModel, GraphPanel parent) {
		this.graphModel = graphModel;
		this.parent = parent;

		setLayout(new BorderLayout());

		nameTextField.setText(graphModel.getName());
		nameTextField.setMinimumSize(nameTextField.getPreferredSize());

		final JPanel topPanel = new JPanel();
		topPanel.setBorder(new TitledBorder("Name"));
		topPanel.add(nameTextField);

		final JPanel centrePanel = new JPanel();
		if (graphModel.getAxis() != null ) {
			centrePanel.setBorder(new TitledBorder("Axes"));

			final GridBagLayout layout = new GridBagLayout();
			final GridBagConstraints c = new GridBagConstraints();
			centrePanel.setLayout(layout);

			// Each row gets its own grid row i in a single column and fills horizontally, so the
			// axes stack top to bottom.
			rangePanels = new RangePanel[graphModel.getAxis().length];
			for(int i = 0; i < graphModel.getAxis().length; i++ ) {
				rangePanels[i] = new RangePanel(graphModel.getAxis()[i], this);

				c.gridx = 0;
				c.gridy = i;
				c.weightx = 1.0;
				c.weighty = 1.0;
				c.ipadx = 0;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.anchor = GridBagConstraints.WEST;

				layout.setConstraints(rangePanels[i], c);
				centrePanel.add(rangePanels[i]);
			}
		}
		else
			rangePanels = null;

		add(topPanel, BorderLayout.NORTH);
		add(centrePanel, BorderLayout.CENTER);

		setAction();

	}

	private final void setAction() {

		nameTextField.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
			}

		});

	}

	/** Updates all chart components on the chart model
	 * @return true if valid, false if a field is incorrect.
	 */
	public boolean updateChartComponents() {

		String error = null;
		// The name is validated and applied before any axis, so a rejected name returns false with
		// nothing written to the model.
		if ((error = checkNameChanged()) == null) {
			nameChanged();
		}
		else {
			JOptionPane.showConfirmDialog(this, error, "Name Error", JOptionPane.DEFAULT_OPTION);
			return false;
		}

		// Per axis, the maximum is checked and applied before the minimum is checked. Example: for
		// an axis at 0..10, the user enters min 20 and max 30; checkEndMax compares 30 with the
		// typed 20 and passes, maxChanged writes 30, then checkEndMin compares 20 with 30 and
		// passes. A failure on a later field or axis returns false but leaves earlier fields and
		// axes already written.
		if (rangePanels != null) {
			for(int i = 0; i < rangePanels.length; i++ ) {

				if ((error = rangePanels[i].checkNameChanged()) == null) {
					rangePanels[i].nameChanged();
				} else {
					JOptionPane.showConfirmDialog(this, error, "Range Error", JOptionPane.DEFAULT_OPTION);
					return false;
				}

				if ((error = rangePanels[i].checkEndMax()) == null) {
					rangePanels[i].maxChanged();
				} else {
					JOptionPane.showConfirmDialog(this, error, "Range Error", JOptionPane.DEFAULT_OPTION);
					return false;
				}

				if ((error = rangePanels[i].checkEndMin()) == null) {
					rangePanels[i].minChanged();
				} else {
					JOptionPane.showConfirmDialog(this, error, "Range Error", JOptionPane.DEFAULT_OPTION);
					return false;
				}

				// The log flag has no check of its own; checkEndMin and checkEndMax above already
				// reject a bound of zero or below while the box is ticked.
				if (rangePanels[i].axis.isLogAllowed()) {
					rangePanels[i].logChanged();
				}
			}
		}

		return true;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean  changed) {
		this.changed = changed;
	}

	/**
	 * Returns a message only when the text differs from the model's name and is empty; any other
	 * text, including the unchanged name, passes with null.
	 */
	private final String checkNameChanged() {
		if (nameTextField.getText().equals(graphModel.getName()))
			return null;

		if (nameTextField.getText().equals(""))
			return new StringBuffer("A graph name must be specified ").toString();

		return null;
	}

	/**
	 * Writes only when the text differs, so repeated commits without edits leave the changed flag
	 * alone; the tab title is kept in step with the model name.
	 */
	private final void nameChanged() {
		if (!nameTextField.getText().equals(graphModel.getName())) {
			setChanged(true);
			graphModel.setName(nameTextField.getText());
			parent.setTabName(nameTextField.getText());
		}
		return;
	}



	/**
	 * One axis's editor: the maximum and minimum fields sit in the left two columns, the title
	 * field in row 0 to their right and, when the axis allows it, the log check box under the
	 * title. The check methods validate text and reset a bad field to the axis's current value;
	 * the changed methods write to the axis. The key and focus handlers run the live and final
	 * checks for the range fields.
	 */
	private static final class RangePanel extends JPanel implements KeyListener, FocusListener {
	    private final GraphAxis axis ;

		private final JLabel titleLabel = new JLabel("Title");
		private final JTextField titleTextField = new JTextField(10);

		private final JLabel maxLabel 	= new JLabel("Maximum");
		private final JLabel minLabel 	= new JLabel("Minimum");
		private final JTextField maxTextField 	= new JTextField(10);
		private final JTextField minTextField 	= new JTextField(10);
		private final GenericGraphConfigPanel genericGraphConfigPanel;
		private final JCheckBox logCheckBox = new JCheckBox("Logarithmic");
		RangePanel(GraphAxis axis, GenericGraphConfigPanel genericGraphConfigPanel) {
		    this.axis = axis;
			this.genericGraphConfigPanel = genericGraphConfigPanel;

			setBorder(new TitledBorder(axis.getName()));

			final GridBagLayout layout = new GridBagLayout();
			final GridBagConstraints c = new GridBagConstraints();
			setLayout(layout);

			maxTextField.setText(String.valueOf(axis.getMaxValue()));
			minTextField.setText(String.valueOf(axis.getMinValue()));
			titleTextField.setText(axis.getTitle());
			maxTextField.setMinimumSize(maxTextField.getPreferredSize());
			minTextField.setMinimumSize(minTextField.getPreferredSize());
			titleTextField.setMinimumSize(titleTextField.getPreferredSize());

			// c is reused for every cell, so the ipadx of 1 set for the maximum field stays 1 for
			// all later cells, labels included.
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;

			c.anchor = GridBagConstraints.WEST;

			layout.setConstraints(maxLabel, c);
			add(maxLabel);

			c.gridx = 1;
			c.gridy = 0;
			c.ipadx = 1;
			c.anchor = GridBagConstraints.WEST;
			layout.setConstraints(maxTextField, c);
			add(maxTextField);

			c.gridx = 0;
			c.gridy = 1;
			c.anchor = GridBagConstraints.WEST;
			layout.setConstraints(minLabel, c);
			add(minLabel);

			c.gridx = 1;
			c.gridy = 1;
			c.ipadx = 1;
			c.anchor = GridBagConstraints.WEST;
			layout.setConstraints(minTextField, c);
			add(minTextField);

			c.gridx = 2;
			c.gridy = 0;
			c.anchor = GridBagConstraints.WEST;
			layout.setConstraints(titleLabel, c);
			add(titleLabel);

			c.gridx = 3;
			c.gridy = 0;
			c.ipadx = 1;
			c.anchor = GridBagConstraints.WEST;
			layout.setConstraints(titleTextField, c);

			add(titleTextField);

			if (axis.isLogAllowed() ) {
				c.gridx = 3;
				c.gridy = 1;
				c.ipadx = 1;
				c.anchor = GridBagConstraints.WEST;
				layout.setConstraints(logCheckBox, c);

				add(logCheckBox);
			}

			// A non-configurable axis keeps its range and log flag read-only, though its title
			// stays editable.
			if (!axis.isConfigurable()) {
				maxTextField.setEnabled(false);
				minTextField.setEnabled(false);
				logCheckBox.setEnabled(false);
			}

			// Runs after the configurable check, so for a GraphLogable model the check box's
			// enabled state is set again from the model's per-axis answer, replacing what the
			// lines above set.
			if (genericGraphConfigPanel.graphModel instanceof GraphLogable )
				logCheckBox.setEnabled(((GraphLogable)genericGraphConfigPanel.graphModel).isLogAllowed(axis.getName()));
            
			// Starts in step with the axis; logChanged compares the two to detect a change.
			logCheckBox.setSelected(axis.isLogarithmic());

			setActions();
		}

		private final void setActions() {
		}

		/**
		 * Writes the parsed maximum unless it equals the axis's current value; unparsable text is
		 * put back to the current value and nothing is written. Only the axis is updated, not the
		 * changed flag.
		 */
		private void maxChanged() {
			double newMax;
			try {
				newMax = Double.parseDouble(maxTextField.getText() );

				if (newMax == axis.getMaxValue())
					return;  // unchanged data
			}
			catch(NumberFormatException ne) {
				maxTextField.setText(String.valueOf(axis.getMaxValue()));
				return;
			}

			axis.setMaxValue(newMax);
		}

		/**
		 * Checks the title field, not the axis name shown in the border: only an edited title that
		 * is empty is rejected, and the message appends the current title.
		 */
		private final String checkNameChanged() {
			if (titleTextField.getText().equals(axis.getTitle()))
				return null;

			if (titleTextField.getText().equals(""))
				return new StringBuffer("An axis name must be specified ").append(axis.getTitle()).toString();

			return null;
		}

		private final void nameChanged() {
			if (!titleTextField.getText().equals(axis.getTitle())) {
				genericGraphConfigPanel.setChanged(true);
				axis.setTitle(titleTextField.getText());
			}
			return;
		}

		/**
		 * Applies the check box only when it differs from the axis, passing the graph model along
		 * with the new flag.
		 */
		private void logChanged() {
			if (logCheckBox.isSelected()!=axis.isLogarithmic()) {
				genericGraphConfigPanel.setChanged(true);
				axis.setAsLogarithmic(logCheckBox.isSelected(), genericGraphConfigPanel.graphModel);
			}
		}

		/**
		 * Live check while typing the minimum: empty text or a lone minus sign is left as partial
		 * input; otherwise a minimum at or above the maximum text beeps and restores the axis's
		 * minimum. The catch covers both parses, so an unparsable maximum field also resets the
		 * minimum field.
		 */
		private void checkMin() {
			double newMin;
			try {
				if (minTextField.getText().length() == 0) {

				}
				else if (minTextField.getText().indexOf('-') == 0 && minTextField.getText().length() == 1) {
					// a lone minus sign is still being typed
				}
				else {
					newMin = Double.parseDouble(minTextField.getText() );
					final double oldMax = Double.parseDouble(maxTextField.getText() );

					if (newMin >= oldMax) {
						Toolkit.getDefaultToolkit().beep();
						minTextField.setText(String.valueOf(axis.getMinValue()));
					}
				}
			}
			catch(NumberFormatException ne) {
				minTextField.setText(String.valueOf(axis.getMinValue()));
				return;
			}
		}

		/**
		 * Final check of the minimum: returns null when it passes, otherwise a message, after
		 * restoring the axis minimum and selecting the text. An unparsable maximum makes it pass,
		 * leaving that field to checkEndMax.
		 */
		private String checkEndMin() {
			double newMin = 0;
			try {
				newMin = Double.parseDouble(minTextField.getText() );
				double oldMax = 0;
				try {
					oldMax = Double.parseDouble(maxTextField.getText() );
				}
				catch(NumberFormatException ne) {
					return null;
				}

				// Only the check box is consulted here, whereas checkEndMax also treats an axis
				// that is already logarithmic as needing positive bounds; e.g. min -1 against max
				// 10 fails here only while the box is ticked.
				if (logCheckBox.isSelected()) {
					if (newMin <= 0.0) {
						minTextField.setText(String.valueOf(axis.getMinValue()));
						minTextField.selectAll();
						return new StringBuffer(" Minimum range for Axis ").append(axis.getTitle()).append(" cannot be ").append(newMin).append(" . Axis is Logarithmic. ").toString();
					}
				}

				// Equal bounds are rejected too: min 5 against max 5 fails.
				if (newMin >= oldMax) {
					minTextField.setText(String.valueOf(axis.getMinValue()));
					minTextField.selectAll();
					return new StringBuffer(" Minimum range for Axis ").append(axis.getTitle()).append(" cannot be more than maximum. ").toString();
				}
				else
					return null;
			}
			catch(NumberFormatException ne) {
				minTextField.setText(String.valueOf(axis.getMinValue()));
				minTextField.selectAll();
				return new StringBuffer(" Minimum range for Axis ").append(axis.getTitle()).append(" not a valid number. ").toString();
			}
		}

		/**
		 * Live check while typing the maximum, with the same partial-input handling as checkMin. A
		 * maximum of zero or below on a logarithmic axis is skipped here and left to checkEndMax;
		 * otherwise a maximum at or below the minimum text beeps and restores the axis's maximum.
		 */
		private void checkMax() {
			double newMax;
			try {
				if (maxTextField.getText().length() == 0) {

				}
				else if (maxTextField.getText().indexOf('-') == 0 && maxTextField.getText().length() == 1) {
					// a lone minus sign is still being typed
				}
				else {
					newMax = Double.parseDouble(maxTextField.getText() );

					final double oldMin = Double.parseDouble(minTextField.getText() );

					if (axis.isLogarithmic() || logCheckBox.isSelected()) {
						if (newMax <= 0.0) {
							return; // we'll deal with in focus lost
						}
					}


					if (newMax <= oldMin) {
						Toolkit.getDefaultToolkit().beep();
						maxTextField.setText(String.valueOf(axis.getMaxValue()));
					}
				}
			}
			catch(NumberFormatException ne) {
				maxTextField.setText(String.valueOf(axis.getMaxValue()));
				return;
			}
		}

		/**
		 * Final check of the maximum, mirroring checkEndMin. The log rule is tested before
		 * ordering, so max 0 against min -5 fails as logarithmic, though without the log rule it
		 * would pass since 0 exceeds -5.
		 */
		private String checkEndMax() {
			double newMax = 0;
			try {
				newMax = Double.parseDouble(maxTextField.getText() );
				double oldMin = 0;
				try {
					oldMin = Double.parseDouble(minTextField.getText() );
				}
				catch(NumberFormatException ne) {
					return null;
				}

				if ( (axis.isLogarithmic() || logCheckBox.isSelected()) && newMax <=0.0 ) {
					maxTextField.setText(String.valueOf(axis.getMaxValue()));
					maxTextField.selectAll();
					return new StringBuffer(" Maximum range for Axis ").append(axis.getTitle()).append(" cannot be ").append(newMax).append(". Axis is Logarithmic. ").toString();
				}
				else if (newMax <= oldMin) {
					maxTextField.setText(String.valueOf(axis.getMaxValue()));
					maxTextField.selectAll();
					return new StringBuffer(" Maximum range for Axis ").append(axis.getTitle()).append(" cannot be less than the minumum. ").toString();
				}
				else
					return null;
			}
			catch(NumberFormatException ne) {
				maxTextField.setText(String.valueOf(axis.getMaxValue()));
				maxTextField.selectAll();
				return new StringBuffer(" Maximum range for Axis ").append(axis.getTitle()).append(" not a valid number. ").toString();
			}
		}

		/**
		 * Mirrors maxChanged for the minimum: equal values and unparsable text write nothing.
		 */
		private void minChanged() {
			double newMin;
			try {
				newMin = Double.parseDouble(minTextField.getText() );

				if (newMin == axis.getMinValue())
					return;  // unchanged data
			}
			catch(NumberFormatException ne) {
				minTextField.setText(String.valueOf(axis.getMinValue()));
				return;
			}

			axis.setMinValue(newMin);
		}

		public void keyPressed(KeyEvent keyEvent) {
		}


		/**
		 * Runs the live check for whichever range field the key was released in; other sources are
		 * ignored.
		 */
		public void keyReleased(KeyEvent keyEvent) {
			if (keyEvent.getSource().equals(minTextField)) {
				checkMin();
			}
			else if (keyEvent.getSource().equals(maxTextField)) {
				checkMax();
			}
		}

		public void keyTyped(KeyEvent keyEvent) {
		}

		public void focusGained(FocusEvent focusEvent) {
		}

		/**
		 * Runs the final check when a range field loses focus; the returned message is discarded,
		 * but the field reset and text selection still happen.
		 */
		public void focusLost(FocusEvent focusEvent) {
			if (focusEvent.getSource().equals(minTextField)) {
				checkEndMin();
			}
			else if (focusEvent.getSource().equals(maxTextField)) {
				checkEndMax();
			}
		}

	}

	
	
}
