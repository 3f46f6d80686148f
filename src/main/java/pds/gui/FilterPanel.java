/*
 * Abstract base for the product filter panels. Its constructor sets a BorderLayout and at once
 * calls the subclass's addComponents, which creates applyFilterCheckbox and the other controls.
 * The listener classes route user actions back into the abstract hooks: the checkbox's
 * FilterItemListener calls setComponentStates with the new state, and focus loss, Enter and text
 * changes call validateFilter. The defaults listener calls setDefaults, and callers obtain the
 * finished result through getFilter.
 */
package pds.gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import pds.io.PdsProductFile;
import pds.io.ProductFilter;

public abstract class FilterPanel extends Panel {
	protected Button defaultsButton;
	/**
	 * Created by the subclass in addComponents; getApplyFilterCheckboxState reads it directly, so
	 * it must exist before that call.
	 */
	protected Checkbox applyFilterCheckbox;

	// ------------------------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------------------------

	public FilterPanel(PdsProductFile product) {
		super(new BorderLayout());
		// Runs before the subclass constructor body and its field initializers. addComponents must
		// therefore work from its parameter, and subclass fields with declared initial values do
		// not hold them yet.
		addComponents(product);
	}

	// ------------------------------------------------------------------------------------------
	// Abstract methods
	// ------------------------------------------------------------------------------------------

	public abstract ProductFilter getFilter();

	public abstract String getTitle();

	// ------------------------------------------------------------------------------------------

	public boolean getApplyFilterCheckboxState() {
		return applyFilterCheckbox.getState();
	}

	// ------------------------------------------------------------------------------------------
	// Protected abstract methods
	// ------------------------------------------------------------------------------------------

	protected abstract void addComponents(PdsProductFile product);

	/**
	 * The listeners here ignore its boolean result; they call it only for what it does to the
	 * panel.
	 */
	protected abstract boolean validateFilter();

	protected abstract void getFilterValues();

	protected abstract void setDefaults();

	/**
	 * true enables and false disables the controls that depend on the filter being applied;
	 * FilterItemListener passes the checkbox's new state.
	 */
	protected abstract void setComponentStates(boolean state);

	// ------------------------------------------------------------------------------------------
	// GUI listener classes
	// ------------------------------------------------------------------------------------------

	protected static class FilterFocusListener extends FocusAdapter {
		/**
		 * This is a static nested class, so the panel to validate is passed in explicitly rather
		 * than taken from an enclosing instance.
		 */
		private final FilterPanel filterPanel;

		// -----------------------------------------------------------
		protected FilterFocusListener(FilterPanel filterPanel) {
			this.filterPanel = filterPanel;
		}

		// -----------------------------------------------------------
		public void focusLost(FocusEvent evt) {
			filterPanel.validateFilter();
		}
	}

	// ------------------------------------------------------------------------------------------

	protected static class FilterKeyListener extends KeyAdapter {
		private final FilterPanel filterPanel;

		// -----------------------------------------------------------
		protected FilterKeyListener(FilterPanel filterPanel) {
			this.filterPanel = filterPanel;
		}

		// -----------------------------------------------------------
		public void keyPressed(KeyEvent evt) {
			// Only Enter triggers validation; other keys pass without action.
			if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
				filterPanel.validateFilter();
			}
		}
	}

	// ------------------------------------------------------------------------------------------

	public class FilterItemListener implements ItemListener {
		// -----------------------------------------------------------
		public void itemStateChanged(ItemEvent evt) {
			if (evt.getStateChange() == ItemEvent.SELECTED) { // checkbox has just
																// been
																// selected darken rest of panel
				setComponentStates(true);
			} else { // checkbox has just been turned off grey out rest of panel
				setComponentStates(false);
			}
		}
	}

	// ------------------------------------------------------------------------------------------

	protected class FilterTextListener implements TextListener {
		// -----------------------------------------------------------
		public void textValueChanged(TextEvent evt) {
			// Every text change validates at once, in addition to the checks on focus loss and
			// Enter.
			validateFilter();
		}
	}

	// ------------------------------------------------------------------------------------------

	protected class DefaultsActionListener implements ActionListener {
		// -----------------------------------------------------------
		public void actionPerformed(ActionEvent evt) {
			setDefaults();
		}
	}
}
