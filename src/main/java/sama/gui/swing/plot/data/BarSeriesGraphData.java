/*
 * Supplies bar-chart data to the plotting library. getBarSeries builds one BarSeries over this
 * data set and caches it, remembering the x-axis label mapper so later data changes can refresh
 * its labels. Each change of the data window (step position, plus, minus) first unregisters the
 * labels recorded in keys, lets the parent class change the data, then registers the labels read
 * fresh through getKeys. A nested panel lets the user pick a fill colour, which is held in a
 * swatch until updateGraphComponents copies it to the data set.
 */
package sama.gui.swing.plot.data;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;

import lt.selmera.chart.chart2D.BarSeries;
import lt.selmera.chart.chart2D.PlaneMapper2D;
import lt.selmera.chart.mapper.LabelAxisMapper;
import lt.selmera.chart.mapper.MathAxisMapper;

import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.SpecificGraphDataPanel;
import sama.util.ProgressWatcher;

public final class BarSeriesGraphData extends GraphDataLabeled {

	/**
	 * Default fill, applied when the series is built and kept in step by setFillColour.
	 */
	private Color fillColour = Color.blue;
	private LabelAxisMapper xMapper;
	private BarSeries barSeries = null;
	/**
	 * Labels last produced by getKeys; each data change unregisters exactly these, so labels that
	 * are no longer shown leave the axis.
	 */
	private String[] keys;
	
	public BarSeriesGraphData(String name, GraphManager graphManager) {
		super(name, graphManager);
	}

	/**
	 * Later calls return the cached series and ignore the mappers passed in; xMapper is assigned
	 * only here, so the data-change methods need this to have run first.
	 */
	public BarSeries getBarSeries(LabelAxisMapper xMapper, MathAxisMapper yMapper) {
		if (barSeries != null) return barSeries;
		this.xMapper = xMapper;
		barSeries = new BarSeries(this, new PlaneMapper2D(), xMapper, yMapper);
		barSeries.style.setFlag("label", "position", BarSeries.LABEL_POSITION_INSIDE);
		barSeries.setRelativePosition(0.15f, 0.5f);
		barSeries.setFillColor(fillColour);
		barSeries.setName(getName());
		return barSeries;

	}
	
	public void setStepPosition(int value, int maxValue, ProgressWatcher pw) {
		for (int i = 0; i < keys.length; i++) {
				xMapper.unregisterKey(keys[i]);
		}
		// Old keys must be removed before super changes the values, because afterwards getKeys
		// yields the new labels.
		super.setStepPosition(value, maxValue, pw);
		xMapper.registerKeys(getKeys());
	}

	protected void plusData(ProgressWatcher pw) throws Exception{
		for (int i = 0; i < keys.length; i++) {
				xMapper.unregisterKey(keys[i]);
		}
		super.plusData(pw);
		xMapper.registerKeys(getKeys());
	}
	
	protected void minusData(ProgressWatcher pw) throws Exception{
		for (int i = 0; i < keys.length; i++) {
				xMapper.unregisterKey(keys[i]);
		}
		super.minusData(pw);
		xMapper.registerKeys(getKeys());
	}
	
	public void setFillColour(Color fillcolour) {
		fillColour = fillcolour;
		if (barSeries != null)
			barSeries.setFillColor(fillColour);
		fireModelChanged();
	}

	public String[] getKeys() {
		// Each x value is cast to String, so a non-String x value throws ClassCastException here.
		keys = new String[this.getValueCount()];
		for (int i = 0; i < this.getValueCount(); i++)	keys[i] = (String) this.getXValueAt(i);
		return keys;
	}

	public SpecificGraphDataPanel getSpecificPanel() {
		return new BarSpecificGraphDataPanel(this);
	}
	
	public Color getFillColour() {
		return fillColour;
	}

	
	private class BarSpecificGraphDataPanel extends SpecificGraphDataPanel {

		private final JButton colourButton = new JButton("Fill Colour");
		private final JPanel colourPanel = new JPanel();

		private BarSeriesGraphData currBarSeriesGraphData;

		BarSpecificGraphDataPanel(BarSeriesGraphData barSeries) {
			this.currBarSeriesGraphData = barSeries;
			GridBagLayout layout = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();
			this.setLayout(layout);
			c.gridx = 0; c.gridy = 0; c.weightx = 0.5; c.weighty = 0.5; c.anchor = GridBagConstraints.WEST;
			layout.setConstraints(colourButton, c);
			this.add(colourButton);
			colourPanel.setPreferredSize(colourButton.getPreferredSize());
			c.gridx = 1; c.gridy = 0; c.weightx = 0.5; c.weighty = 0.5; c.anchor = GridBagConstraints.WEST;
			layout.setConstraints(colourPanel, c);
			this.add(colourPanel);
			colourPanel.setBackground(barSeries.fillColour);

			setAction();
		}

		private void setAction() {
			colourButton.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					actionColour();
				}
			});
		}

		public void actionColour() {
			Color temp = JColorChooser.showDialog(this, "Colour Selection", fillColour);
			// A null result means the dialog was cancelled, so the swatch keeps its colour.
			if (temp != null) colourPanel.setBackground(temp);
		}

		protected void setGraphData(GraphData graphData) {
			this.currBarSeriesGraphData = (BarSeriesGraphData) graphData;
			colourPanel.setBackground(((BarSeriesGraphData) graphData).fillColour);
		}

		protected boolean isGraphComponentsChanged() {
			// The swatch background holds the staged colour; any difference from the data set's
			// colour counts as a pending change.
			return (!(currBarSeriesGraphData.getFillColour().equals(colourPanel.getBackground())));
		}

		protected void updateGraphComponents() {
			if (!(currBarSeriesGraphData.getFillColour().equals(colourPanel.getBackground())))
				currBarSeriesGraphData.setFillColour(colourPanel.getBackground());
		}
	}

}
