package pds.gui;

import synerio.io.SynerioDataFormat;
import synerio.types.Utc;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

import pds.io.PdsProductFile;
import pds.io.ProductFilter;
import pds.io.TimeRangeFilter;

import sama.gui.Awt;
import sama.gui.BoxBorderPanel;
import sama.gui.GridBagger;
import sama.gui.LightweightLabel;
import sama.gui.Shaded;
import sama.util.Debug;

/**
 * Controls the specification of a TimeRangeFilter.
 * 
 */
public class TimeFilterPanel extends FilterPanel {
	private TextField startDateField;

	private TextField stopDateField;

	private String startDate;

	private String stopDate;

	private String lastValidStartDate;

	private String lastValidStopDate;

	/**
	 * Fallback range used when no product is given. These strings must stay in the text form
	 * accepted by Utc.validateAsUtc.
	 */
	private String defaultStopDate = "31-DEC-2005 23:59:59.00";

	private String defaultStartDate = "01-JAN-1995 00:00:00.00";

	private PdsProductFile product = null;

	/**
	 * Constructor.
	 * 
	 * @param The
	 *            product being processed.
	 */
	public TimeFilterPanel(PdsProductFile productFile) {
		super(productFile);
		product = productFile;
	}

	/**
	 * Entry point for testing. Opens the product named by the first argument.
	 */
	public static void main(String[] args) {
		Frame f = new Frame();
		f.setBackground(Shaded.getBackground());
		f.setSize(350, 250);
		PdsProductFile prod = null;
		String formatRoot = "formats.dddb.2.3.ea4.zip";
		SynerioDataFormat pdsFormat;
		try {
			// If the format archive cannot be loaded, the test returns before any window is shown.
			pdsFormat = new SynerioDataFormat(formatRoot);
			Debug.println("Loaded data format");
		} catch (Throwable e) {
			Debug.println("Unable to load data formats:" + formatRoot);
			e.printStackTrace();
			return;
		}
		try {
			// args[0] names the product file. A missing argument or an unreadable file is caught
			// here, leaving prod null so the panel shows the fixed default range.
			prod = pdsFormat.openProduct(args[0]);
			Debug.println("opened product");
		} catch (Throwable ee) {
			Debug.println("failed to open product");
			ee.printStackTrace();
		}
		TimeFilterPanel tfp = new TimeFilterPanel(prod);
		f.setTitle(tfp.getTitle());
		f.add(tfp);
		f.setResizable(true);
		f.show();
	}
	
	/**
	 * Returns a TimeRangeFilter if the user has checked the "Apply this
	 * filter" checkbox. Null otherwise.
	 * 
	 * @return TimeRangeFilter or null.
	 */
	public ProductFilter getFilter() {
		if (applyFilterCheckbox.getState()) {
			// startDate and stopDate hold the field text, or the last valid dates when the text
			// fails validation, and go straight to the Utc constructors.
			getFilterValues();
			return (new TimeRangeFilter(new Utc(
					startDate), new Utc(stopDate)));

		} else
			return null;
	}
	
	/**
	 * Returns "Time".
	 * 
	 * @return "Time"
	 */
	public String getTitle() {
		return "Time";
	}

	/**
	 * Adds the components to this panel.
	 */
	protected void addComponents(PdsProductFile product) {
		// product is stored here so setDefaults, called below, reads the product passed to this
		// method.
		this.product = product;
		
		LightweightLabel infoLabel = new LightweightLabel(
				"\nSelect a time range. The First selected Granule will end after the start time, \nand the last selected Granule will start before the End time. Reset will set \nthe range to the entire range of the product.\nAn example of UTC format is  20-JUN-1996 13:42:20.02\n\n",
				Awt.getDialogAnnotationFont());
		applyFilterCheckbox = new Checkbox("Apply this filter", false);
		applyFilterCheckbox.addItemListener(new FilterItemListener());

		defaultsButton = new Button("Reset");
		defaultsButton.addActionListener(new DefaultsActionListener());

		Container selectedTimesPanel = new BoxBorderPanel(new GridBagLayout(),
				"Time Range Selection");
		GridBagger gb = new GridBagger(new Insets(4, 4, 4, 4)); 

		int gx = 0;
		int gy = 0;

		Label startTimeLabel = new Label("Start Time");
		gb.addTo(selectedTimesPanel, gx, gy, startTimeLabel);

		startDateField = new TextField("", 25);
		gx++;
		gb.addTo(selectedTimesPanel, gx, gy, startDateField);
		startDateField.addFocusListener(new FilterFocusListener(this));
		startDateField.addTextListener(new FilterTextListener());
		startDateField.setEnabled(false);

		gx = 0;
		gy++;
		Label stopTimeLabel = new Label("Stop Time");

		gb.addTo(selectedTimesPanel, gx, gy, stopTimeLabel);
		gx++;
		stopDateField = new TextField("", 25);
		gb.addTo(selectedTimesPanel, gx, gy, stopDateField);
		stopDateField.addFocusListener(new FilterFocusListener(this));
		stopDateField.addTextListener(new FilterTextListener());
		stopDateField.setEnabled(false);

		Panel topPanel = new Panel(new GridBagLayout());
		GridBagger gbTopPanel = new GridBagger(new Insets(3, 3, 3, 3));
		int gbTopPanelX = 0;
		int gbTopPanelY = 0;

		gbTopPanel.addWestTo(topPanel, gbTopPanelX, gbTopPanelY++,
				applyFilterCheckbox);

		gbTopPanel.addWestTo(topPanel, gbTopPanelX, gbTopPanelY++, 3, 1,
				selectedTimesPanel);

		gbTopPanel
				.addCenterTo(topPanel, gbTopPanelX, gbTopPanelY++, defaultsButton);
		gbTopPanelX = 0;
		gbTopPanel.addFillTo(topPanel, gbTopPanelX, gbTopPanelY++, 3, 1,
				infoLabel);
		
		GridBagger.setWeights(topPanel, 1, 0.5, applyFilterCheckbox);
		GridBagger.setWeights(topPanel, 1, 0.2, infoLabel);
		GridBagger.setWeights(topPanel, 1, 0.5, defaultsButton);
		GridBagger.setWeights(topPanel, 1, 0.7, selectedTimesPanel);

		applyFilterCheckbox.setState(false);
		
		setComponentStates(false);
		this.add("Center", topPanel);
		// setDefaults needs the text fields created above and the product stored at the top of
		// this method.
		setDefaults();
		this.add(topPanel);
	}
	
	/**
	 * Returns true if this FilterPanel considers itself in a valid
	 * state. If start time or stop time is not in the right format, does not
	 * update the lastValidStartDate or lastValidStopDate. 
	 * 
	 * @return True if in a valid state, false otherwise.
	 */
	protected boolean validateFilter() {
		boolean valid = true;
		try {
			Utc.validateAsUtc(startDateField.getText());
			// lastValidStartDate changes only when the text passes Utc.validateAsUtc. After a bad
			// entry it keeps the previous good value.
			lastValidStartDate = startDateField.getText();
			startDateField.setForeground(Color.black);
		} catch (IllegalArgumentException e) {
			Debug.println("Invalid start date specified");
			valid = false;
			startDateField.getForeground();
			startDateField.setForeground(Color.red);
			startDateField.requestFocus();
		}
		try {
			Utc.validateAsUtc(stopDateField.getText());
			lastValidStopDate = stopDateField.getText();
			stopDateField.setForeground(Color.black);
		} catch (IllegalArgumentException e) {
			Debug.println("Invalid stop date specified");
			valid = false;
			stopDateField.setForeground(Color.red);
			stopDateField.requestFocus();
		}
		// This returns false when a field was marked invalid, along with the red text and the
		// focus change.
		return valid;
	}

	/**
	 * Sets defaults for the filter settings.
	 */
	protected void setDefaults() {
		Debug.println("set defaults called");
		setDefaultStartDate(product);
		setDefaultStopDate(product);
	}

	/**
	 * Get the current values of the filter fields.
	 */
	protected void getFilterValues() {
		startDate = startDateField.getText();
		// When the field text fails validation, the last valid date is used instead.
		try {
			Utc.validateAsUtc(startDate);
		} catch (Throwable ee) {
			startDate = lastValidStartDate;
		}
		stopDate = stopDateField.getText();
		try {
			Utc.validateAsUtc(stopDate);
		} catch (Throwable ee) {
			stopDate = lastValidStopDate;
		}
	}

	/**
	 * Sets the state of the text fields and reset button in the filter panel.
	 * 
	 * @param State
	 *            of the components.
	 */
	protected void setComponentStates(boolean state) {
		// Both editable and enabled are set, so a disabled field also refuses typing.
		startDateField.setEditable(state);
		stopDateField.setEditable(state);
		startDateField.setEnabled(state);
		stopDateField.setEnabled(state);
		defaultsButton.setEnabled(state);
	}

	private void setDefaultStartDate(PdsProductFile product) {
		Debug.println("setDefaultsStartDate called");
		Debug.println("setDefaults called");
		Debug.println(defaultStartDate);
		// With no product, the fixed default start is used. Otherwise the field shows sensingStart
		// from getMph() in its external text form.
		if (product == null) {
			Debug.println("product is null");
			startDateField.setText(defaultStartDate);
		} else
			startDateField.setText(product.getMph().sensingStart
					.getExternalValue());

	}

	private void setDefaultStopDate(PdsProductFile product) {
		Debug.println("setDefaults called");
		// With no product, the fixed default stop is used. Otherwise the field shows sensingStop
		// from getMph().
		if (product == null) {
			stopDateField.setText(defaultStopDate);
		} else
			stopDateField.setText(product.getMph().sensingStop
					.getExternalValue());

	}
}
