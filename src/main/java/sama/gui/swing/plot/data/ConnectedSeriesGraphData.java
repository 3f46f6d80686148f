/*
 * Holds the drawing settings for one data set drawn as a line through its points (interpolation
 * type, line colour, fill colour, fill on or off) and builds the chart series that draws it.
 * getConnectedSeries builds a spline or connected series for a pair of axes and caches it until
 * asked for other axes. The setters push changes into the cached series and fire a model change.
 * The nested panel shows these settings in Swing controls, keeps edits in its own swatches,
 * checkbox and combo box, and writes them back only when updateGraphComponents is called.
 */
package sama.gui.swing.plot.data;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lt.selmera.chart.ChartObject;
import lt.selmera.chart.chart2D.Axis2D;
import lt.selmera.chart.chart2D.ConnectedSeries;
import lt.selmera.chart.chart2D.SplineSeries;

import sama.gui.swing.plot.GraphAxis;
import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.SpecificGraphDataPanel;

public class ConnectedSeriesGraphData extends GraphData2D {

    /**
     * The constants double as indices into names: 0 shows "Spline" and 1 shows "Linear", so the
     * panel's combo box index is stored directly as the interpolation type.
     */
    public final static int SPLINESERIES = 0;
    public final static int CONNECTEDSERIES = 1;
    
    private final String[] names = { "Spline", "Linear" };

    private int interpol_type = CONNECTEDSERIES;
    private Color lineColour = Color.red;
    private Color fillColour = Color.gray;
    private boolean fillFlag = false;

    /**
     * These are the axes of the last built series; getConnectedSeries compares against them to
     * decide whether the cached series can be reused.
     */
    private Axis2D xAxis = null;
    private Axis2D yAxis = null;

    /**
     * This stays null until getConnectedSeries first runs, and setLineType clears it to force a
     * rebuild.
     */
    ConnectedSeries series = null;

    public ConnectedSeriesGraphData(String name, GraphManager graphManager) {
        super(name, graphManager);
    }

    /**
     * A logarithmic axis fails only when its data minimum is below zero, so a minimum of exactly 0
     * still counts as plotable here, unlike the string overload. For example, an x minimum of 0 on
     * a log x axis returns true.
     */
    public boolean isDataLogPlotable(GraphAxis xAxis, GraphAxis yAxis) {

        boolean plotable = true;

        if (xAxis.isLogarithmic()) {
            plotable = getXMinValue() >= 0 ? true : false;
        }

        if (yAxis.isLogarithmic()) {
            // The y result is combined with the x result, so both log axes must pass.
            plotable = plotable && getYMinValue() >= 0;
        }

        return plotable;
    }

    /**
     * This overload accepts only "X-Axis" or "Y-Axis" and needs a strictly positive minimum, so 0
     * returns false; any other string throws IllegalArgumentException.
     */
    public boolean isDataLogPlotable(String axisType) {

        if (axisType.equals("X-Axis")) {
            return getXMinValue() > 0 ? true : false;
        } else {
            if (axisType.equals("Y-Axis")) {
                return getYMinValue() > 0 ? true : false;
            } else {
                throw new IllegalArgumentException(" Not Axis ");
            }
        }
    }

    /**
     * Only a series that already exists is updated, but listeners are notified either way.
     */
    public void setFillColour(Color fillColour) {
        this.fillColour = fillColour;
        if (series != null) {
            series.setFillColor(fillColour);
        }
        fireModelChanged();
    }

    public void setLineColour(Color lineColour) {
        this.lineColour = lineColour;
        if (series != null) {
            series.setLineColor(lineColour);
        }
        fireModelChanged();
    }

    /**
     * The series is rebuilt only when it and both axes already exist; otherwise only the stored
     * type changes, no event fires, and the new type takes effect on the next getConnectedSeries
     * call.
     */
    public void setLineType(int type) {
        interpol_type = type;
        if (series != null && xAxis != null && yAxis != null) {
            series = null;
            getConnectedSeries(xAxis, yAxis);
            fireModelChanged();
        }
    }

    /**
     * Stores the flag. An existing series gets the fill colour, or loses its fill, and a model
     * change is fired.
     */
    public void setFillFlag(boolean fillFlag) {
        this.fillFlag = fillFlag;
        if (series != null) {
            series.setFillColor(fillFlag ? fillColour : null);
        }
        fireModelChanged();
    }

    public ChartObject getConnectedSeries(Axis2D xAxis, Axis2D yAxis) {

        // series == null is tested first, so the short-circuit keeps equals from being called on
        // the still-null stored axes on the first call.
        if (series == null || this.xAxis.equals(xAxis) == false || this.yAxis.equals(yAxis) == false) {

            this.xAxis = xAxis;
            this.yAxis = yAxis;

            if (interpol_type == SPLINESERIES) {
                series = new SplineSeries(this, xAxis, yAxis);
            } else {
                series = new ConnectedSeries(this, xAxis, yAxis);
            }

            // The new series takes the stored settings, and it gets a fill colour only while the
            // fill flag is set.
            series.setLineColor(lineColour);
            if (fillFlag) {
                series.setFillColor(fillColour);
            }
            series.setName(getName());
            series.setStroke(new BasicStroke());

            series.style.setRenderingHints(".", null);
            series.style.setStroke("connected2D", null);
            series.style.setComposite("connected2D", null);
        }
        return series;
    }

    /**
     * Each call returns a new panel bound to this object.
     */
    public SpecificGraphDataPanel getSpecificPanel() {
        return new ConnSpecificGraphDataPanel(this);
    }

    public Color getLineColour() {
        return lineColour;
    }

    public Color getFillColour() {
        return fillColour;
    }

    public boolean getFillFlag() {
        return fillFlag;
    }

    public int getInterpolType() {
        return interpol_type;
    }

    /**
     * Because this is an inner class, unqualified names such as interpol_type, lineColour and
     * fillColour refer to the enclosing object, which can differ from currconnectedSeriesGraphData
     * after setGraphData.
     */
    public final class ConnSpecificGraphDataPanel extends SpecificGraphDataPanel {

        private final JComboBox typeComboBox;
        private final JLabel typeLabel;
        private final JButton lineColourButton;
        private final JPanel lineColourPanel;
        private final JCheckBox fillFlagCheckBox;
        private final JButton fillColourButton;
        private final JPanel fillColourPanel;

        /**
         * This is the object whose settings the controls show and edit; setGraphData replaces it.
         */
        private ConnectedSeriesGraphData currconnectedSeriesGraphData;

        ConnSpecificGraphDataPanel(ConnectedSeriesGraphData connectedSeriesGraphData) {
            typeComboBox = new JComboBox(names);
            typeLabel = new JLabel("Interpolation type");
            lineColourButton = new JButton("Line Colour");
            lineColourPanel = new JPanel();
            fillFlagCheckBox = new JCheckBox("Fill");
            fillColourButton = new JButton("Fill Colour");
            fillColourPanel = new JPanel();

            this.currconnectedSeriesGraphData = connectedSeriesGraphData;


            // set the layout manager
            GridBagLayout layout = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();
            setLayout(layout);

            // set components
            lineColourPanel.setBackground(connectedSeriesGraphData.lineColour);
            fillColourPanel.setBackground(connectedSeriesGraphData.fillColour);
            fillFlagCheckBox.setSelected(connectedSeriesGraphData.fillFlag);
            // The index is read from the enclosing object's interpol_type, not from the
            // constructor argument.
            typeComboBox.setSelectedIndex(interpol_type);
            // The fill colour button is usable only while fill is on; actionFillFlag keeps it in
            // step with the checkbox.
            fillColourButton.setEnabled(connectedSeriesGraphData.fillFlag);


            // The grid has four rows: row 0 holds the label (columns 0 and 1) and the combo box
            // (column 2); row 1 holds the line colour button and its swatch; row 2 holds the
            // checkbox; row 3 holds the fill colour button and its swatch.
            c.gridx = 0;
            c.gridy = 0;
            c.gridwidth = 2;
            c.weightx = 0.5;
            c.weighty = 0.5;
            c.anchor = GridBagConstraints.WEST;
            layout.setConstraints(typeLabel, c);
            add(typeLabel);

            // The constraints object is reused, so the width is reset to one cell while the 0.5
            // weights carry over to every later component.
            c.gridwidth = 1;
            c.gridx = 2;
            c.gridy = 0;
            c.anchor = GridBagConstraints.EAST;
            layout.setConstraints(typeComboBox, c);
            add(typeComboBox);

            // Each swatch takes its button's preferred size so the two line up in the row.
            lineColourPanel.setPreferredSize(lineColourButton.getPreferredSize());
            c.gridx = 0;
            c.gridy = 1;
            c.anchor = GridBagConstraints.WEST;
            layout.setConstraints(lineColourButton, c);
            add(lineColourButton);

            c.gridx = 2;
            c.gridy = 1;
            c.anchor = GridBagConstraints.EAST;
            layout.setConstraints(lineColourPanel, c);
            add(lineColourPanel);

            c.gridx = 0;
            c.gridy = 2;
            c.anchor = GridBagConstraints.WEST;
            layout.setConstraints(fillFlagCheckBox, c);
            add(fillFlagCheckBox);

            c.gridx = 0;
            c.gridy = 3;
            c.anchor = GridBagConstraints.WEST;
            layout.setConstraints(fillColourButton, c);
            add(fillColourButton);

            fillColourPanel.setPreferredSize(fillColourButton.getPreferredSize());
            c.gridx = 2;
            c.gridy = 3;
            c.anchor = GridBagConstraints.EAST;
            layout.setConstraints(fillColourPanel, c);
            add(fillColourPanel);

            // set the action listeners
            setAction();
        }

        
        /**
         * Each listener just forwards to a public action method.
         */
        private void setAction() {

            lineColourButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    actionLineColour();
                }
            });

            fillColourButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    actionFillColour();
                }
            });

            fillFlagCheckBox.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    actionFillFlag();
                }
            });

            typeComboBox.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    actionType();
                }
            });
        }

        /**
         * The chosen colour is kept only as the swatch background, and the data object is
         * unchanged until updateGraphComponents. Cancelling returns null, so the swatch keeps its
         * colour.
         */
        public void actionLineColour() {
            Color temp = JColorChooser.
                    showDialog(this, "Colour Selection", lineColour);
            if (temp != null) {
                lineColourPanel.setBackground(temp);
            }
        }

        public void actionFillColour() {
            Color temp = JColorChooser.
                    showDialog(this, "Colour Selection", fillColour);
            if (temp != null) {
                fillColourPanel.setBackground(temp);
            }
        }

        /**
         * This only toggles the button; the flag itself is read from the checkbox later.
         */
        public void actionFillFlag() {
            fillColourButton.setEnabled(fillFlagCheckBox.isSelected());
        }

        /**
         * Nothing happens here; the selected index is read when changes are checked or applied.
         */
        public void actionType() {
        }

        @Override
        protected void setGraphData(GraphData graphData) {
            ConnectedSeriesGraphData connectedSeriesGraphData =
                    (ConnectedSeriesGraphData) graphData;

            currconnectedSeriesGraphData = connectedSeriesGraphData;
            lineColourPanel.setBackground(connectedSeriesGraphData.lineColour);
            fillColourPanel.setBackground(connectedSeriesGraphData.fillColour);
            fillFlagCheckBox.setSelected(connectedSeriesGraphData.fillFlag);
            typeComboBox.setSelectedIndex(connectedSeriesGraphData.interpol_type);
        }

        @Override
        protected boolean isGraphComponentsChanged() {

            // The colours are compared with equals, so a swatch whose colour has the same value as
            // the stored one counts as unchanged. Any single difference returns true.
            return !currconnectedSeriesGraphData.getLineColour().equals(lineColourPanel.getBackground())
                    || currconnectedSeriesGraphData.getInterpolType() != typeComboBox.getSelectedIndex()
                    || currconnectedSeriesGraphData.getFillFlag() != fillFlagCheckBox.isSelected()
                    || !currconnectedSeriesGraphData.getFillColour().equals(fillColourPanel.getBackground());
        }

        @Override
        protected void updateGraphComponents() {

            // The type is applied first, so a rebuilt series starts from the stored colours, and
            // the colour setters that follow update that new series. Each setter fires its own
            // model change, so one update can fire several events.
            if (currconnectedSeriesGraphData.getInterpolType() != typeComboBox.getSelectedIndex()) {
                currconnectedSeriesGraphData.
                        setLineType(typeComboBox.getSelectedIndex());
            }

            if (!currconnectedSeriesGraphData.getLineColour().equals(lineColourPanel.getBackground())) {
                currconnectedSeriesGraphData.
                        setLineColour(lineColourPanel.getBackground());
            }

            if (currconnectedSeriesGraphData.getFillFlag() != fillFlagCheckBox.isSelected()) {
                currconnectedSeriesGraphData.
                        setFillFlag(fillFlagCheckBox.isSelected());
            }

            // Once fill is off, a pending fill colour change is not written back, and the swatch
            // keeps the chosen colour.
            if (currconnectedSeriesGraphData.getFillFlag() == false) {
                return;
            }

            if (!currconnectedSeriesGraphData.getFillColour().equals(fillColourPanel.getBackground())) {
                currconnectedSeriesGraphData.
                        setFillColour(fillColourPanel.getBackground());
            }
        }
    }
}
