package sama.gui.swing.plot.data;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JPanel;

import lt.selmera.chart.chart3D.ConnectedSeries3D;
import lt.selmera.chart.chart3D.ProjectionPlane;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.marker.Dot3DMarker;

import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.SpecificGraphDataPanel;

/**
 * This represents a 3D data series that can be plotted on a graph.
 */
public final class ConnectedSeriesGraphData3D extends GraphData3D
{

private Color lineColour =  Color.black;
private boolean fillFlag =  false;
private Color fillColour =  Color.red;

private ConnectedSeries3D series =  null;
private Dot3DMarker marker =  null;

/**
 * Construct a Connected Series Graph Data object. The name is the caption that
 * appears on the graph.
 */
public ConnectedSeriesGraphData3D(String name, GraphManager graphManager) {
	super(name, graphManager);
}

/**
 * Set the line colour
 */
public void setLineColour(Color colour) {
	lineColour =  colour;

	// If this series has already been initialised we should update it
	if (series != null) {
		// Only a built series gets the new colour and a model change event; before that the colour
		// is just stored for getConnectedSeries.
		series.setLineColor(colour);
		fireModelChanged();
	}
}

/**
 * Set the fillflag
 */
public void setFill(boolean fill) {
	this.fillFlag =  fill;

	// If this series has already been initialised we should update it
	if (series != null) {
		marker = new Dot3DMarker();
		if (fill)
			marker.setFillColor(fillColour);
		series.showMarkers(marker);
		fireModelChanged();
	}
}

/**
 * Set the fill colour
 */
public void setFillColour(Color colour) {
	fillColour =  colour;

	// If this series has already been initialised we should update it
	if (marker != null) {
		marker.setFillColor(colour);
		fireModelChanged();
	}
}


/**
 * Get the GUI panel that fits inside the Graph Data specific panel of the
 * Graph Data dialog window.
 */
public SpecificGraphDataPanel getSpecificPanel() {
	return new SpecificGraphDataPanel3D(this);
}

/**
 * Get the <code>ConnectedSeries3D</code> for this data, creating it on the
 * first call.
 */
public ConnectedSeries3D getConnectedSeries(MathAxisMapper xMapper,
		MathAxisMapper yMapper, MathAxisMapper zMapper) {
	// If this series has already been initialised return it
	if (series != null)
		return series;

	// Otherwise create a 3D connected series object
	series =  new ConnectedSeries3D(this, xMapper, yMapper, zMapper);
	series.setLineColor(lineColour);
	series.showProjection(new ProjectionPlane(ProjectionPlane.XY),
			Color.red);

	// The marker exists only from here on, so a fill colour set before this is only stored and is
	// applied here when the fill flag is set.
	marker = new Dot3DMarker();
	// For a series that is already built, setFill replaces this marker.
	if (fillFlag)
		marker.setFillColor(fillColour);

	series.showMarkers(marker);
	series.setName(getName());

	return series;
}

/**
 * Get the line colour
 */
public Color getLineColour() {
	return lineColour;
}

/**
 * Get the fill colour
 */
public Color getFillColour() {
	return fillColour;
}

public boolean getFillFlag() {
	return fillFlag;
}

private class SpecificGraphDataPanel3D extends SpecificGraphDataPanel
{
	private final JButton lineColourButton =  new JButton("Line Colour");
	private final JPanel lineColourPanel =  new JPanel();

	private final JCheckBox fillFlagCheckBox =  new JCheckBox("Fill");
	private final JButton fillColourButton =  new JButton("Fill Colour");
	private final JPanel fillColourPanel =  new JPanel();
	private ConnectedSeriesGraphData3D currconnectedSeriesGraphData3D;

	/**
	 * Initialises the GUI components inside the specific Graph Data Panel.
	 */
	SpecificGraphDataPanel3D(ConnectedSeriesGraphData3D connectedSeriesGraphData3D) {
		super();

		currconnectedSeriesGraphData3D =  connectedSeriesGraphData3D;

		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(layout);

		lineColourPanel.setBackground(connectedSeriesGraphData3D.lineColour);
		fillColourPanel.setBackground(connectedSeriesGraphData3D.fillColour);
		fillFlagCheckBox.setSelected(connectedSeriesGraphData3D.fillFlag);
		// The fill colour button is usable only while fill is on, matching actionFillFlag.
		fillColourButton.setEnabled(currconnectedSeriesGraphData3D.fillFlag);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.anchor = GridBagConstraints.WEST;
		layout.setConstraints(lineColourButton, c);
		add(lineColourButton);

		// The colour swatch takes the button's preferred size so the two line up in the grid.
		lineColourPanel.setPreferredSize(lineColourButton.getPreferredSize());
		c.gridx = 1;
		c.gridy = 0;
		layout.setConstraints(lineColourPanel, c);
		add(lineColourPanel);

		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		layout.setConstraints(fillFlagCheckBox, c);
		add(fillFlagCheckBox);

		// The constraints object is reused, so the two-column span of the check box must be reset;
		// weights and anchor carry over from the first row.
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 2;
		layout.setConstraints(fillColourButton, c);
		add(fillColourButton);

		fillColourPanel.setPreferredSize(fillColourButton.getPreferredSize());
		c.gridx = 1;
		c.gridy = 2;
		layout.setConstraints(fillColourPanel, c);
		add(fillColourPanel);

		setAction();
	}

	/**
	 * Set the listener for all the different buttons.
	 */
	public void setAction() {
		lineColourButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionLineColour();
			}
		});
		fillColourButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionFillColour();
			}
		});
		fillFlagCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionFillFlag();
			}
		});
	}

	/**
	 * This action is called when the line colour button is pressed.
	 */
	public void actionLineColour() {
		Color temp =  JColorChooser.showDialog(this, "Colour Selection",currconnectedSeriesGraphData3D.lineColour);
		// showDialog returns null when the chooser is cancelled, which leaves the swatch
		// unchanged.
		if (temp != null)
			lineColourPanel.setBackground(temp);
	}

	/**
	 * This action is called when the fill colour button is pressed.
	 */
	public void actionFillColour() {
		Color temp =  JColorChooser.showDialog(this, "Colour Selection", currconnectedSeriesGraphData3D.fillColour);
		if (temp != null)
			fillColourPanel.setBackground(temp);
	}

	/**
	 * This action is called when the fill check box is pressed.
	 */
	public void actionFillFlag() {
		fillColourButton.setEnabled(fillFlagCheckBox.isSelected());
	}

	/**
	 * Set the panel display based on the connectedSeriesGraphData3D that has
	 * been selected.
	 */
	protected void setGraphData(GraphData graphData) {
		// The caller must pass a ConnectedSeriesGraphData3D, or the cast throws
		// ClassCastException.
		ConnectedSeriesGraphData3D connectedSeriesGraphData3D =  (ConnectedSeriesGraphData3D)graphData;

		currconnectedSeriesGraphData3D =  connectedSeriesGraphData3D;
		lineColourPanel.setBackground(connectedSeriesGraphData3D.lineColour);
		fillColourPanel.setBackground(connectedSeriesGraphData3D.fillColour);
		fillFlagCheckBox.setSelected(connectedSeriesGraphData3D.fillFlag);
		fillColourButton.setEnabled(connectedSeriesGraphData3D.fillFlag);
	}

	/**
	 * Test if the Graph Components have changed
	 */
	protected boolean isGraphComponentsChanged() {
		// The panel's swatch backgrounds and check box hold the pending values; they reach the
		// data only in updateGraphComponents.
		if (currconnectedSeriesGraphData3D.getLineColour().equals(lineColourPanel.getBackground())
				&& currconnectedSeriesGraphData3D.getFillFlag() == fillFlagCheckBox.isSelected()
				&& currconnectedSeriesGraphData3D.getFillColour().equals(fillColourPanel.getBackground()))
			return false;
		return true;

	}

	/**
	 * If the GraphComponent has changed the graphData will have to be updated.
	 */
	protected void updateGraphComponents() {
		if (!currconnectedSeriesGraphData3D.getLineColour().equals(lineColourPanel.getBackground()))
			currconnectedSeriesGraphData3D.setLineColour(lineColourPanel.getBackground());
		// The flag is stored before it is tested below, so turning fill on in the same update also
		// copies the fill colour.
		if (currconnectedSeriesGraphData3D.getFillFlag() != fillFlagCheckBox.isSelected())
			currconnectedSeriesGraphData3D.setFill(fillFlagCheckBox.isSelected());

		// With fill off, a changed fill colour in the panel is not copied back.
		if (!currconnectedSeriesGraphData3D.getFillFlag())
			return;

		if (!currconnectedSeriesGraphData3D.getFillColour().equals(fillColourPanel.getBackground()))
			currconnectedSeriesGraphData3D.setFillColour(fillColourPanel.getBackground());

	}

}


}
