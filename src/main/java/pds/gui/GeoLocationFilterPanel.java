package pds.gui;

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
import java.awt.Toolkit;

import pds.io.GeoLocationRangeFilter;
import pds.io.PdsProductFile;
import pds.io.ProductFilter;

import sama.dataset.geo.GeoLocation;
import sama.gui.Awt;
import sama.gui.BoxBorderPanel;
import sama.gui.GridBagger;
import sama.gui.LightweightLabel;
import sama.gui.Shaded;
import sama.util.Debug;

/**
 * Controls the specification of a GeoLocationRangeFilter. All dimensions below
 * are expressed as decimal degrees.
 * 
 */
public class GeoLocationFilterPanel extends FilterPanel {
	private TextField topLeftLatitudeField;

	private TextField topLeftLongitudeField;

	private TextField bottomRightLatitudeField;

	private TextField bottomRightLongitudeField;

	/**
	 * Holds the corner built from the top-left fields. getFilterValues sets it to the default
	 * corner when that pair fails to parse before any successful read.
	 */
	private GeoLocation topRightCorner;

	private GeoLocation bottomRightCorner;

	/**
	 * Whole-globe box in decimal degrees. It matches the text written by setDefaultTopLeftCorner
	 * and setDefaultBottomRightCorner.
	 */
	private GeoLocation defaultTopLeftCorner = new GeoLocation(90.0, -180.0);

	private GeoLocation defaultBottomRightCorner = new GeoLocation(-90.0,
			180.0);

	private PdsProductFile product = null;

	/**
	 * Constructor.
	 * 
	 * @param The
	 *            product being processed.
	 */
	public GeoLocationFilterPanel(PdsProductFile productFile) {
		super(productFile);
		product = productFile;
	}

	/**
	 * Entry point for testing. No Synerio product required.
	 */
	public static void main(String[] args) {
		Frame f = new Frame("GeoLocation Filter");
		f.setBackground(Shaded.getBackground());
		f.setSize(400, 400);
		// A null product lets the panel run with no product file loaded.
		GeoLocationFilterPanel gfp = new GeoLocationFilterPanel(null);
		f.setTitle(gfp.getTitle());
		f.add(gfp);
		f.pack();
		f.setResizable(true);
		f.show();

	}

	/**
	 * Returns a GeoLocationRangeFilter if the user has checked the "Apply this
	 * filter" checkbox. Null otherwise.
	 * 
	 * @return GeoLocationRangeFilter or null.
	 */
	public ProductFilter getFilter() {
		if (applyFilterCheckbox.getState()) {
			// getFilterValues runs first so the corners match the current field text. A pair that
			// fails to parse leaves its corner at the previous value, which is the default corner
			// before any successful read.
			getFilterValues();
			// The filter's first corner is topRightCorner, which getFilterValues fills from the
			// top-left latitude and longitude fields.
			return (new GeoLocationRangeFilter(topRightCorner,
					bottomRightCorner));
		} else
			return null;
	}

	/**
	 * Returns "GeoLocation".
	 * 
	 * @return "GeoLocation"
	 */
	public String getTitle() {
		return "GeoLocation";
	}

	/**
	 * Adds the components to this panel.
	 */
	protected void addComponents(PdsProductFile product) {
		Panel topPanel = new Panel(new GridBagLayout());
		GridBagger gbTopPanel = new GridBagger(new Insets(4, 4, 4, 4));
		int gbTopPanelX = 0;
		int gbTopPanelY = 0;

		// applyFilterCheckbox and defaultsButton are inherited fields. They must be assigned here
		// before setComponentStates uses defaultsButton.
		applyFilterCheckbox = new Checkbox("Apply this filter", false);
		applyFilterCheckbox.addItemListener(new FilterItemListener());

		LightweightLabel infoLabel = new LightweightLabel(
				"\nSelect a bounding box for overlapping granules. Reset will select \nthe entire globe. Note: use decimal degrees for coordinate values",
				Awt.getDialogAnnotationFont());

		Container selectedCornersPanel = new BoxBorderPanel
		(new GridBagLayout(), "Geographical Area Selection");
		GridBagger gb = new GridBagger(); // default insets

		// top row of labels
		int gx = 0;
		int gy = 0;
		gx++;
		Label topLeftLabel = new Label("Top Left Corner");
		gb.addCenterTo(selectedCornersPanel, gx, gy, topLeftLabel);

		gx++;
		Label bottomRightLabel = new Label("Bottom Right Corner");
		gb.addCenterTo(selectedCornersPanel, gx, gy, bottomRightLabel);

		gx = 0;
		gy++;
		Label latitudeLabel = new Label("Latitude");
		gb.addWestTo(selectedCornersPanel, gx, gy, latitudeLabel);
		gx++;

		// latitude row
		topLeftLatitudeField = new TextField("", 20);
		gb.addCenterTo(selectedCornersPanel, gx, gy, topLeftLatitudeField);
		topLeftLatitudeField.addFocusListener(new FilterFocusListener(this));
		topLeftLatitudeField.addTextListener(new FilterTextListener());
		topLeftLatitudeField.setEnabled(false);
		gx++;

		bottomRightLatitudeField = new TextField("", 20);
		gb.addCenterTo(selectedCornersPanel, gx, gy, bottomRightLatitudeField);
		bottomRightLatitudeField.addFocusListener(new FilterFocusListener(this));
		bottomRightLatitudeField.addTextListener(new FilterTextListener());
		bottomRightLatitudeField.setEnabled(false);

		// longitude row
		gx = 0;
		gy++;
		Label longitudeLabel = new Label("Longitude");
		gb.addWestTo(selectedCornersPanel, gx, gy, longitudeLabel);

		gx++;
		topLeftLongitudeField = new TextField("", 20);
		gb.addCenterTo(selectedCornersPanel, gx, gy, topLeftLongitudeField);
		topLeftLongitudeField.addFocusListener(new FilterFocusListener(this));
		topLeftLongitudeField.addTextListener(new FilterTextListener());
		topLeftLongitudeField.setEnabled(false);
		gx++;
		bottomRightLongitudeField = new TextField("", 20);
		gb.addCenterTo(selectedCornersPanel, gx, gy, bottomRightLongitudeField);
		bottomRightLongitudeField.addFocusListener(new FilterFocusListener(
				this));
		bottomRightLongitudeField.addTextListener(new FilterTextListener());
		bottomRightLongitudeField.setEnabled(false);

		// defaults button
		defaultsButton = new Button("Reset");
		defaultsButton.addActionListener(new DefaultsActionListener());

		gbTopPanel.addWestTo(topPanel, gbTopPanelX, gbTopPanelY,
				applyFilterCheckbox);
		gbTopPanelY++;
		gbTopPanel.addWestTo(topPanel, gbTopPanelX, gbTopPanelY, 2, 1,
				selectedCornersPanel);
		gbTopPanelY++;
		gbTopPanel.addCenterTo(topPanel, gbTopPanelX, gbTopPanelY,
				defaultsButton);

		gbTopPanelY++;
		gbTopPanelX = 0;
		gbTopPanel.addWestTo(topPanel, gbTopPanelX, gbTopPanelY, 2, 1,
				infoLabel);

		// These vertical weights decide how extra height is shared. The corners panel gets the
		// largest share (.7) and the info label and Reset button get the least (.2).
		GridBagger.setWeights(topPanel, 1.0, .2, infoLabel);
		GridBagger.setWeights(topPanel, 1.0, .5, applyFilterCheckbox);
		GridBagger.setWeights(topPanel, 1.0, .2, defaultsButton);
		GridBagger.setWeights(topPanel, 1.0, .7, selectedCornersPanel);

		// The checkbox starts cleared and the fields disabled, so getFilter returns null until the
		// box is checked.
		applyFilterCheckbox.setState(false);
		setComponentStates(false);
		// setDefaults must run after the four text fields exist because it writes to them
		// directly. It fills them with the whole-globe box.
		setDefaults();
		this.add(topPanel);

	}

	/**
	 * Returns true if this FilterPanel considers itself in a valid state.
	 * 
	 * @return True if in a valid state, false otherwise.
	 */
	protected boolean validateFilter() {
		// The fields are checked in this order: top-left latitude, top-left longitude,
		// bottom-right latitude, bottom-right longitude. The first value out of range turns red,
		// takes focus, beeps and ends the check with false. Bounds are inclusive, so 90 and -180
		// pass but 90.1 does not.
		try {
			double lat = Double.valueOf(
					topLeftLatitudeField.getText()).doubleValue();
			if (lat > 90 || lat < -90) {
				topLeftLatitudeField.setForeground(Color.red);

				topLeftLatitudeField.requestFocus();
				Toolkit.getDefaultToolkit().beep();
				return false;
			} else
				topLeftLatitudeField.setForeground(Color.black);
		} catch (Throwable e) {
			// Text that does not parse is marked red and focused, and the check ends with false.
			topLeftLatitudeField.setForeground(Color.red);
			topLeftLatitudeField.requestFocus();
			Debug.println("Invalid Top Left latitude");
			return false;
		}
		try {
			double longi = Double.valueOf(
					topLeftLongitudeField.getText()).doubleValue();
			if (longi > 180 || longi < -180) {
				topLeftLongitudeField.setForeground(Color.red);

				topLeftLongitudeField.requestFocus();
				Toolkit.getDefaultToolkit().beep();
				return false;
			} else
				topLeftLongitudeField.setForeground(Color.black);
		} catch (Throwable e) {
			topLeftLongitudeField.setForeground(Color.red);
			topLeftLongitudeField.requestFocus();
			Debug.println("Invalid Top Left longitude");
			return false;
		}
		try {
			double lat = Double.valueOf(
					bottomRightLatitudeField.getText()).doubleValue();
			if (lat > 90 || lat < -90) {
				bottomRightLatitudeField.setForeground(Color.red);

				bottomRightLatitudeField.requestFocus();
				Toolkit.getDefaultToolkit().beep();
				return false;
			} else
				bottomRightLatitudeField.setForeground(Color.black);
		} catch (Throwable e) {
			bottomRightLatitudeField.setForeground(Color.red);
			bottomRightLatitudeField.requestFocus();
			Debug.println("Invalid bottom right latitude");
			return false;
		}
		try {
			double longi = Double.valueOf(
					bottomRightLongitudeField.getText()).doubleValue();
			if (longi > 180 || longi < -180) {
				bottomRightLongitudeField.setForeground(Color.red);

				bottomRightLongitudeField.requestFocus();
				Toolkit.getDefaultToolkit().beep();
				return false;
			} else
				bottomRightLongitudeField.setForeground(Color.black);
		} catch (Throwable e) {
			bottomRightLongitudeField.setForeground(Color.red);
			bottomRightLongitudeField.requestFocus();
			Debug.println("Invalid bottom righ longitude");
			return false;
		}

		return true;
	}

	/**
	 * Sets defaults for the filter settings. Calls the setDefaultTopLeftCorner
	 * and setDefaultBottomRightCorner methods.
	 */
	protected void setDefaults() {
		setDefaultTopLeftCorner();
		setDefaultBottomRightCorner();
	}

	/**
	 * Get the current values of the filter fields.
	 */
	protected void getFilterValues() {
		// Each corner is read in its own try block, so a bad top-left pair does not stop the
		// bottom-right pair from being read. A failure leaves that corner at its last valid value,
		// or at the default corner when none has been read.
		try {
			GeoLocation.validateAsGeoLocation(topLeftLatitudeField.getText(),
					topLeftLongitudeField.getText());
			double lat = Double.valueOf(
					topLeftLatitudeField.getText()).doubleValue();
			double longi = Double.valueOf(
					topLeftLongitudeField.getText()).doubleValue();
			topRightCorner = new GeoLocation(lat, longi);
		} catch (Throwable ee) {
			if (topRightCorner == null) topRightCorner = defaultTopLeftCorner;
		}
		try {
			GeoLocation.validateAsGeoLocation(bottomRightLatitudeField.getText(),
					bottomRightLongitudeField.getText());
			double lat = Double.valueOf(
					bottomRightLatitudeField.getText()).doubleValue();
			double longi = Double.valueOf(
					bottomRightLongitudeField.getText()).doubleValue();
			bottomRightCorner = new GeoLocation(lat, longi);
		} catch (Throwable ee) {
			if (bottomRightCorner == null) bottomRightCorner = defaultBottomRightCorner;
		}
	}

	/**
	 * Sets the state of the text fields and reset button.
	 */
	protected void setComponentStates(boolean state) {
		// The four fields and the Reset button always share one enabled state.
		topLeftLatitudeField.setEnabled(state);
		topLeftLongitudeField.setEnabled(state);
		bottomRightLatitudeField.setEnabled(state);
		bottomRightLongitudeField.setEnabled(state);
		defaultsButton.setEnabled(state);
	}

	/**
	 * Sets the top left corner to coordinates: (90, -180)
	 */
	private void setDefaultTopLeftCorner() {
		topLeftLatitudeField.setText("90.0");
		topLeftLongitudeField.setText("-180.0");
	}

	/**
	 * Sets the bottom right corner to coordinates: (-90, 180)
	 */
	private void setDefaultBottomRightCorner() {
		bottomRightLatitudeField.setText("-90.0");
		bottomRightLongitudeField.setText("180.0");
	}

}
