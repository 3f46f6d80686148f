/*
 * A line chart model built around a Chart2D that holds a grid, an x axis and a left y axis, with a
 * BoxZoomer plugin and a legend shown below the plot, all wrapped in a titled LabeledChart inside
 * a JChartPanel. Series come from ConnectedSeriesGraphData. addDataToGraph and removeDataFromGraph
 * change the live chart and keep the legend in step, while updateForAxisChange swaps one axis for
 * a linear or log one and rebuilds the whole object list through redraw. An optional marker line
 * is described by four fields that the nested configuration panel writes to directly as the user
 * edits. The line itself is only added or removed when OK is pressed, or rebuilt from those fields
 * on the next redraw.
 */
package sama.gui.swing.plot.graph;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import lt.selmera.chart.Axis;
import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.ChartObject;
import lt.selmera.chart.Grid;
import lt.selmera.chart.MultiSeriesChartBase;
import lt.selmera.chart.View;
import lt.selmera.chart.chart2D.Axis2D;
import lt.selmera.chart.chart2D.Axis2DX;
import lt.selmera.chart.chart2D.Axis2DY;
import lt.selmera.chart.chart2D.BoxZoomer;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart2D.ConnectedSeries;
import lt.selmera.chart.chart2D.HorizontalMarkerLine;
import lt.selmera.chart.chart2D.MarkerLine;
import lt.selmera.chart.chart2D.PlaneMapper2D;
import lt.selmera.chart.chart2D.ScrollableAxis2DX;
import lt.selmera.chart.chart2D.VerticalMarkerLine;
import lt.selmera.chart.legend.Legend;
import lt.selmera.chart.mapper.LogAxisMapper;
import lt.selmera.chart.mapper.ScrollableMathAxisMapper;
import lt.selmera.chart.swing.JChartPanel;
import lt.selmera.chart.view.LabeledChart;

import sama.gui.swing.plot.GraphAxis;
import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphLogable;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.GraphModel;
import sama.gui.swing.plot.MegaScrollableMathAxisMapper;
import sama.gui.swing.plot.Plugin;
import sama.gui.swing.plot.data.ConnectedSeriesGraphData;

public class LineGraph2D extends GraphModel2D implements GraphLogable
{
    private final Plugin[] plugins =
    {
        new Plugin("Zoomer")
    };
    /**
     * These values double as the orientation combo box indices ("Vertical" at 0, "Horizontal" at
     * 1), so linetype can be passed straight to setSelectedIndex and read back from
     * getSelectedIndex.
     */
    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;
    
    private Chart2D chart = new Chart2D();

    private boolean gridflag = true;
    /**
     * Replaced by a new Grid over the current mappers on every redraw.
     */
    private Grid grid = null;

    /**
     * Starts false, so the marker line the constructor builds is not placed in the chart's object
     * array.
     */
    private boolean lineflag = false;
    private int linetype = HORIZONTAL;
    private Color lineColour = Color.red;
    private String lineTitle = "MarkerLine";
    /**
     * Starts as an Integer but becomes a Double once the position field is edited; it goes to
     * setLevel as a plain Object.
     */
    private Object linePosition = new Integer(0);
    private MarkerLine markerline = null;
    
    private LabeledChart topChart;
    private JChartPanel panel;
    /**
     * Only the constructor advances this counter, leaving it at 3; redraw uses its own local index
     * instead.
     */
    private int index = 0;
    
    private final Legend legend;
    
    // plugins
    private BoxZoomer zoomer;

    public LineGraph2D(String name, GraphManager graphManager)
    {
        super(name, graphManager);

        // The mapper casts below need both axes to carry ScrollableMathAxisMapper instances, which
        // getMChartXAxis and getMChartYAxis provide through MegaScrollableMathAxisMapper.
        Axis2DX axisX = (Axis2DX) getXAxis().getMChartAxis();
        Axis2DY axisYL = (Axis2DY) getYAxis().getMChartAxis();

        ScrollableMathAxisMapper xMapper = (ScrollableMathAxisMapper) getXAxis().getMChartMapper();
        ScrollableMathAxisMapper yMapper = (ScrollableMathAxisMapper) getYAxis().getMChartMapper();

        // The field initialisers have run by this point, so linetype holds its default HORIZONTAL
        // unless something changed it earlier.
        if (this.linetype == VERTICAL)
            this.markerline = new VerticalMarkerLine(axisX);
        else
            this.markerline = new HorizontalMarkerLine(axisYL);

        this.markerline.setLabel(this.lineTitle);
        this.markerline.setLevel(this.linePosition);
        this.markerline.setColor(this.lineColour);
        // The same five-step marker line setup appears in redraw and updateOnOkButton, and the
        // three copies must be kept alike.
        this.markerline.style.setFlag("label", "alignment", 3);

        // Three slots hold the grid and the two axes. No marker line slot is needed because
        // lineflag starts false.
        ChartObject[] chartObjects = new ChartObject[3];
        this.grid = new Grid(new PlaneMapper2D(), xMapper, yMapper);
        chartObjects[this.index++] = this.grid;
        chartObjects[this.index++] = axisX;
        chartObjects[this.index++] = axisYL;
        this.chart.setObjects(chartObjects);
        this.chart.setLeftYAxis(axisYL);
        this.chart.setXAxis(axisX);
        axisYL.setTitlePosition(Axis2D.TITLE_POSITION_BELOW);

        // The zoomer is given the same mapper objects as the grid.
        this.zoomer = new BoxZoomer(xMapper, yMapper);
        this.zoomer.enableDigitization(axisX, null);
        this.chart.addPlugin(this.zoomer);

        // The title comes from the current name, and setName keeps it updated afterwards.
        this.topChart = new LabeledChart(this.chart);
        this.topChart.setTitle(this.getName());
        this.legend = new Legend(this.chart);
        this.legend.setMaxColumns(10);
        this.topChart.setBottomView(this.legend);
        this.panel = new JChartPanel(this.topChart);
    }
    
    @Override
    public final boolean isCurrentlyLog()
    {        
        if (this.getXAxis().isLogarithmic() || this.getYAxis().isLogarithmic())
            return true;
        
        return false;
    }

    /**
     * Returns true only if every series accepts a log scale on axisType; one refusal makes it
     * false, and a graph with no series returns true. The cast is sound because isDataAcceptable
     * rejects any other data type.
     */
    @Override
    public boolean isLogAllowed(String axisType)
    {
        boolean logable = true;
        for (int i = 0; i < this.getNoOfGraphData(); i++)
        {
            ConnectedSeriesGraphData graphData = (ConnectedSeriesGraphData) this.getGraphData(i);
            if (!graphData.isDataLogPlotable(axisType))
                logable = false;
        }

        return logable;
    }
    
    @Override
    public boolean isGraphAnimatable()
    {
        return true;                    
    }
    
    /**
     * Rebuilds the chart from scratch. When the line is enabled the order is marker line, grid, x
     * axis, y axis, then the series in graph data order. For example, with lineflag on and two
     * series the array has 4 + 2 = 6 slots: marker line at 0, grid 1, axisX 2, axisYL 3, series at
     * 4 and 5. The legend is cleared and refilled in that same series order.
     */
    private final void redraw(AxisMapper xMapper, AxisMapper yMapper,Axis2DX axisX, Axis2DY axisYL)
    {        
        this.chart.reset();
        
        int index = 0;
        int noOfStandardObjects = 3;
    
        // A fresh marker line is built even when lineflag is off, so a later removal in
        // updateOnOkButton targets this instance.
        if (this.linetype == VERTICAL)
            this.markerline = new VerticalMarkerLine(axisX);
        else
            this.markerline = new HorizontalMarkerLine(axisYL);
        
        this.markerline.setLabel(this.lineTitle);
        this.markerline.setLevel(this.linePosition);
        this.markerline.setColor(this.lineColour);
        this.markerline.style.setFlag("label", "alignment", 3);          
        this.legend.removeAllEntries();
        
        if (this.lineflag)
            noOfStandardObjects++;
        
        // Sized exactly, so every slot is filled: one per standard object plus one per series.
        ChartObject[] chartObjects = new ChartObject[noOfStandardObjects + this.getNoOfGraphData()];
        this.grid = new Grid(new PlaneMapper2D(), xMapper, yMapper);
        
        if (this.lineflag)
           chartObjects[index++] = this.markerline;
        
        chartObjects[index++] = this.grid;
        chartObjects[index++] = axisX;
        chartObjects[index++] = axisYL;
        
        this.chart.setLeftYAxis(axisYL);
        this.chart.setXAxis(axisX);
        
        for (int i = 0; i < this.getNoOfGraphData(); i++)
        {
            GraphData graphData = this.getGraphData(i);
            ChartObject conn = ((ConnectedSeriesGraphData) graphData).getConnectedSeries(axisX, axisYL);
            chartObjects[index++] = conn;
            this.legend.addEntry(graphData.getName(), ((ConnectedSeries) conn).createLegendSymbol());
        }

        this.chart.setObjects(chartObjects);
    }
    
    @Override
    protected boolean isXAxisLogAllowed()
    {
        return true;
    }

    @Override
    protected boolean isYAxisLogAllowed()
    {
        return true;
    }
    
    /**
     * Only an axis named exactly "X-Axis" is treated as the x axis; any other name replaces the y
     * axis. The new mapper spans the axis's min and max values, using LogAxisMapper when log is
     * true and ScrollableMathAxisMapper otherwise. The other axis and its mapper are reused from
     * the current model. Everything is then rebuilt by redraw, and the newly created axis is
     * returned.
     */
    @Override
    public Axis updateForAxisChange(GraphAxis axis, boolean log)
    {         
        this.chart.reset();
        
        AxisMapper yMapper = null;
        AxisMapper xMapper = null;
        Axis2DY axisYL = null;
        Axis2DX axisX =  null;

        if (axis.getName().equals("X-Axis"))
        {    
            if (log)
            {
                xMapper = new LogAxisMapper(axis.getMinValue(), axis.getMaxValue());
                // The x axis is rebuilt as a plain Axis2DX here, while getMChartXAxis creates a
                // ScrollableAxis2DX.
                axisX = new Axis2DX(xMapper);
            }
            else
            {
                xMapper = new ScrollableMathAxisMapper(axis.getMinValue(), axis.getMaxValue());
                axisX = new Axis2DX(xMapper);
            }
            yMapper = this.getYAxis().getMChartMapper();
            axisYL = (Axis2DY) this.getYAxis().getMChartAxis();
        }
        else
        {
            if (log)
            {
                yMapper = new LogAxisMapper(axis.getMinValue(), axis.getMaxValue());
                axisYL = new Axis2DY(yMapper);
            }
            else
            {
                yMapper = new ScrollableMathAxisMapper(axis.getMinValue(), axis.getMaxValue());
                axisYL = new Axis2DY(yMapper);
            }
            xMapper = this.getXAxis().getMChartMapper();
            axisX =  (Axis2DX) this.getXAxis().getMChartAxis();
        }
        this.redraw(xMapper, yMapper, axisX, axisYL);
        if (axis.getName().equals("X-Axis"))
            return axisX;
        
        return (Axis)axisYL;
    }

    @Override
    public GraphData getNewGraphData()
    {        
        // New series are named "Line" and share this graph's manager.
        return new ConnectedSeriesGraphData("Line", this.getGraphManager());
    }
  
    @Override
    protected void isDataAcceptable(GraphData graphData) throws IllegalArgumentException
    {
        
        // This rejection is what makes the ConnectedSeriesGraphData casts elsewhere in the class
        // hold.
        if (!(graphData instanceof ConnectedSeriesGraphData))
            throw new IllegalArgumentException(" Not of 2D Chart Type ");
    }
    
    /**
     * Only stores the flag. The chart is not changed until the next redraw.
     */
    public void setLine(boolean lineflag)
    {
        this.lineflag=lineflag;
    }

    @Override
    public boolean isMultiple()
    {                
        return true;
    }

    @Override
    protected void setName(String name)
    {
        super.setName(name);

        // topChart stays null until the constructor body assigns it, so a call before that only
        // updates the base name.
        if (this.topChart != null)
            this.topChart.setTitle(name);
    }

    /**
     * Stores the settings without touching the chart; they are used the next time a marker line is
     * built. In redraw any type other than VERTICAL yields a horizontal line.
     */
    public void setLineConstraints(int type, String title, Color colour, Object level)
    {
        this.linetype = type;
        this.lineColour = colour;
        this.lineTitle = title;
        this.linePosition = level;                    
    }

    @Override
    protected Plugin[] getPlugins()
    {
        return new Plugin[]
        {
            this.plugzoomer, this.pluggrid
        };
    }            
    
    @Override
    public View getPrintableChart()
    {
        return this.topChart;
    }

    @Override
    public JPanel getChart()
    {
        return this.panel;
    }

    @Override
    public void updateChart()
    {
        // Invalidates only the inner Chart2D, not the title or legend views.
        this.chart.invalidate();
    }

    @Override
    protected SpecificPanel getSpecificConfigPanel()
    {
        return new LineCongigurationPanel(this);
    }

    /**
     * Edits to orientation, title, colour, position and the on/off flag are written straight into
     * the graph's fields as the user makes them. Only adding or removing the marker line waits for
     * updateOnOkButton.
     */
    private static class LineCongigurationPanel extends GraphModel.SpecificPanel
    {
        private final JCheckBox useCheckBox;
        private final String[] names; 
        private final JLabel typeLabel, titleLabel, positionLabel;
        private final JTextField positionTextField;
        private final JComboBox typeComboBox;
        private final JTextField titleTextField;
        private final JButton lineColourButton;
        private final JPanel lineColourPanel;
        /**
         * The flag as it was when the panel opened; updateOnOkButton compares against it to detect
         * a toggle.
         */
        private final boolean initialValue;
        private final LineGraph2D lineGraph;
        
        LineCongigurationPanel(LineGraph2D lineGraph) 
        {
            this.lineGraph = lineGraph;
            this.useCheckBox = new JCheckBox("Use Marker Line");
            this.names = new String[]{"Vertical", "Horizontal"}; 
            this.typeLabel = new JLabel("Orientation");
            this.titleLabel = new JLabel("Title");
            this.positionLabel = new JLabel("Position");
            this.positionTextField = new JTextField(20);
            this.typeComboBox = new JComboBox<String>(names);
            this.titleTextField = new JTextField(20);
            this.lineColourButton = new JButton("Line Colour");
            this.lineColourPanel = new JPanel();
            
            GridBagLayout layout = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();
            this.setLayout(layout);
            this.setBorder(new TitledBorder(" Marker Line Configuration "));
            this.initialValue = lineGraph.lineflag;
            useCheckBox.setSelected(lineGraph.lineflag);
            typeComboBox.setSelectedIndex(lineGraph.linetype);
            titleTextField.setText(lineGraph.lineTitle);
            lineColourPanel.setBackground(lineGraph.lineColour);
            positionTextField.setText(lineGraph.linePosition.toString());
            positionTextField.setMinimumSize(positionTextField.getPreferredSize());
            titleTextField.setMinimumSize(titleTextField.getPreferredSize());
            // While the marker line is off, its settings controls stay disabled; actionUse keeps
            // them in step with the checkbox.
            typeComboBox.setEnabled(lineGraph.lineflag);
            titleTextField.setEnabled(lineGraph.lineflag);
            lineColourButton.setEnabled(lineGraph.lineflag);
            positionTextField.setEnabled(lineGraph.lineflag);
            // Adding
            //use
            c.gridx = 0; c.gridy = 0;c.weightx = 1.0; c.weighty = 1.0;c.anchor = GridBagConstraints.WEST;
            // GridBagLayout copies the constraints on setConstraints, so c can be reused. The
            // weight and WEST anchor set here apply to every later component.
            layout.setConstraints(useCheckBox, c);
            this.add(useCheckBox);
            //type
            c.gridx = 0; c.gridy = 1;
            layout.setConstraints(typeLabel, c);
            this.add(typeLabel);
            c.gridx = 1; c.gridy = 1;
            layout.setConstraints(typeComboBox, c);
            this.add(typeComboBox);    
            //title
            c.gridx = 0; c.gridy = 2;
            layout.setConstraints(titleLabel, c);
            this.add(titleLabel);
            c.gridx = 1; c.gridy = 2;
            layout.setConstraints(titleTextField, c);
            this.add(titleTextField);
            //colour
            c.gridx = 0; c.gridy = 3;
            layout.setConstraints(lineColourButton, c);
            this.add(lineColourButton);            
            // Makes the colour swatch the same size as the button beside it.
            lineColourPanel.setPreferredSize(lineColourButton.getPreferredSize());
            // fill stays HORIZONTAL for the position row below as well, since c is not reset.
            c.gridx = 1; c.gridy = 3;c.fill = GridBagConstraints.HORIZONTAL;
            layout.setConstraints(lineColourPanel, c);
            this.add(lineColourPanel);
            //position
            c.gridx = 0; c.gridy = 4;
            layout.setConstraints(positionLabel, c);
            this.add(positionLabel);
            c.gridx = 1; c.gridy = 4;
            layout.setConstraints(positionTextField, c);
            this.add(positionTextField);   
            
            this.setAction();
        }
        
        private void setAction()
        {
            lineColourButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    actionLineColour();
                }
            });
            useCheckBox.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent e)
                {
                    actionUse();   
                }
            });
            typeComboBox.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent e)
                {
                    actionType();   
                }
            });
            // Title and position are committed only when their fields lose focus, not on each
            // keystroke.
            titleTextField.addFocusListener(new FocusListener()
            {
                public void focusGained(FocusEvent e)
                {}
                public void focusLost(FocusEvent e)
                {
                    titleChanged();
                }
            });
            positionTextField.addFocusListener(new FocusListener()
            {
                public void focusGained(FocusEvent e)
                {}
                public void focusLost(FocusEvent e)
                {
                    posChanged();
                }
            });
        }
        
        public void actionLineColour()
        {
            // showDialog returns null when the dialog is cancelled, and in that case the current
            // colour is kept.
            Color temp = JColorChooser.showDialog(this,"Colour Selection",lineGraph.lineColour);
            if (temp!=null)
            {
                lineGraph.lineColour=temp; 
                lineColourPanel.setBackground(temp);
            }
        }
        
        public void actionUse()
        {
            lineGraph.lineflag = useCheckBox.isSelected();
            typeComboBox.setEnabled(lineGraph.lineflag);
            titleTextField.setEnabled(lineGraph.lineflag);
            lineColourButton.setEnabled(lineGraph.lineflag);            
            positionTextField.setEnabled(lineGraph.lineflag); 
        }
        
        public void actionType()
        {
            // An index of -1 means nothing is selected; otherwise the index maps directly onto
            // VERTICAL or HORIZONTAL.
            if (typeComboBox.getSelectedIndex() != -1)
                lineGraph.linetype = typeComboBox.getSelectedIndex();
        }
        
        public void titleChanged()
        {
            if (!titleTextField.getText().equals(lineGraph.lineTitle))
                lineGraph.lineTitle =  titleTextField.getText();
        }
        
        /**
         * The text is parsed only if it differs from the stored position's string form. For
         * example, typing "2.5" over "0" stores Double 2.5. Typing "abc" fails to parse, so the
         * field is reset to the last valid value, such as "0".
         */
        public void posChanged()
        {
            if (!positionTextField.getText().equals(lineGraph.linePosition.toString()))
            {
                try
                {                    
                    lineGraph.linePosition = new Double(Double.parseDouble(positionTextField.getText()));
                }
                catch (NumberFormatException ne)
                {
                    positionTextField.setText(lineGraph.linePosition.toString());
                    return;
                }
            }
        }
        
        /**
         * Acts only if the on/off flag differs from its value when the panel opened. Turning it on
         * builds a new line from the current fields on the current axes and adds it to the chart;
         * turning it off removes the stored marker line. If the flag is unchanged, new
         * orientation, title, colour or position values reach the chart only at the next redraw.
         */
        @Override
        public void updateOnOkButton()
        {
            if (initialValue != lineGraph.lineflag)
            {                 
                if (lineGraph.lineflag)
                { 
                    if (lineGraph.linetype == VERTICAL)
                        lineGraph.markerline = new VerticalMarkerLine((Axis2DX)lineGraph.getXAxis().getMChartAxis());
                    else
                        lineGraph.markerline = new HorizontalMarkerLine((Axis2DY)lineGraph.getYAxis().getMChartAxis());

                    lineGraph.markerline.setLabel(lineGraph.lineTitle);
                    lineGraph.markerline.setLevel(lineGraph.linePosition);
                    lineGraph.markerline.setColor(lineGraph.lineColour);
                    lineGraph.markerline.style.setFlag("label", "alignment", 3);                
                    lineGraph.chart.addObject(lineGraph.markerline);
                }
                else
                    lineGraph.chart.removeObject(lineGraph.markerline);
            }
        } 
    }

    @Override
    protected Axis getMChartYAxis()
    {
        // Both axes start with a 0 to 1.0 range.
        ScrollableMathAxisMapper yMapper = new MegaScrollableMathAxisMapper(0, 1.0);
        Axis2DY axisYL = new Axis2DY(yMapper);
        
        return axisYL;
    }

    @Override
    protected Axis getMChartXAxis()
    {
        ScrollableMathAxisMapper xMapper = new MegaScrollableMathAxisMapper(0, 1.0);
        // Unlike the y axis, the x axis uses the scrollable Axis2DX variant.
        Axis2DX axisX = new ScrollableAxis2DX(xMapper);
        
        return axisX;
    }

    @Override
    protected void addDataToGraph(GraphData graphData)
    {
        // The series is bound to the current axes, added to the live chart and invalidated. Its
        // legend entry is appended, so legend order follows the order series were added.
        ChartObject conn = ((ConnectedSeriesGraphData) graphData).getConnectedSeries((Axis2DX)this.getXAxis().getMChartAxis(), (Axis2DY)this.getYAxis().getMChartAxis());
        this.chart.addObject(conn);
        conn.invalidate();
        this.legend.addEntry(graphData.getName(), ((ConnectedSeries) conn).createLegendSymbol());
    }

    @Override
    protected MultiSeriesChartBase getMChartObject()
    {
        return this.chart;
    }

    @Override
    protected void removeDataFromGraph(GraphData graphData)
    {
        // The chart object to remove is looked up with getConnectedSeries on the current axes. The
        // legend is then cleared and rebuilt from the remaining series, skipping any entry equal
        // to graphData, since graphData may still be in the list when this runs.
        this.chart.removeObject(((ConnectedSeriesGraphData) graphData).getConnectedSeries((Axis2DX)this.getXAxis().getMChartAxis(), (Axis2DY)this.getYAxis().getMChartAxis()));
        this.legend.removeAllEntries();
        
        for (int i = 0; i < this.getNoOfGraphData(); i++)
        {
            ConnectedSeriesGraphData temp = (ConnectedSeriesGraphData) this.getGraphData(i);
            if (!temp.equals(graphData))
            {
                this.legend.addEntry(temp.getName(), ((ConnectedSeries)temp.getConnectedSeries((Axis2DX)this.getXAxis().getMChartAxis(), (Axis2DY)this.getYAxis().getMChartAxis())).createLegendSymbol());
            }
        }
    }

    @Override
    public boolean isGraphDataPlotable(GraphData graphData)
    {
        // Plotability is judged against both current axes together.
        return ((ConnectedSeriesGraphData)graphData).isDataLogPlotable(this.getXAxis(), this.getYAxis());
    }

}
