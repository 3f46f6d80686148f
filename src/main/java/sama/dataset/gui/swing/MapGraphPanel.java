package sama.dataset.gui.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.swing.DefaultListModel;

import sama.dataset.DataSet;
import sama.dataset.ExtractedFieldValues;
import sama.dataset.geo.GeoLocation;
import sama.dataset.geo.GeographicRadius;
import sama.dataset.gui.DataSetFieldSelector;
import sama.dataset.gui.MapData;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.gui.Awt;
import sama.gui.IndentedBorderPanel;
import sama.gui.ListItem;
import sama.gui.ProgressDialog;
import sama.gui.ShadedDialog;
import sama.gui.ShadedDialogManager;
import sama.gui.ShadedMenu;
import sama.gui.glyph.GlyphLine;
import sama.gui.glyph.StyledSymbol;
import sama.gui.glyph.StyledText;
import sama.gui.plot.AxisDialog;
import sama.gui.plot.CartesianGraphCanvas;
import sama.gui.plot.GraphAxis;
import sama.gui.plot.GraphCanvas;
import sama.gui.plot.GraphData;
import sama.gui.plot.Plot;
import sama.gui.symbol.ScaledSymbol;
import sama.gui.symbol.Symbol;
import sama.hdf.HdfFile;
import sama.hdf.VData;
import sama.image.ColorScale;
import sama.io.DataOutputWriter;
import sama.io.DelimitedTextWriter;
import sama.io.FlushableDataOutput;
import sama.io.FlushableDataOutputStream;
import sama.util.Debug;
import sama.util.DebugTimer;
import sama.util.ThreadRunner;

/**
    A graph panel style for displaying data records.
 */
public class MapGraphPanel extends DataSetRecordPanel
{
    private CartesianGraphCanvas graphCanvas;   // Used to render the plot.

    private MapData	mapData;

    // The annotation associated with the X,Y and Y' fields that contain the data values being
    // plotted.
    //
    private StyledText xFieldName, yFieldName, y2FieldName;
    private StyledSymbol ySymbol;
    private GlyphLine y2Annotation;

    // Colors to be used to draw the graph.
    //
    private Color mapColor, yColor;

    private AxisDialog axisPanel = null;      // The dialog used to modify graph axes.
    
    // Fields to be plotted. The values read from each record are converted to doubles to be
    // plotted.
    //
    private DataSetRecordFormatEntry xField;
    private DataSetRecordFormatEntry yField;
    private DataSetRecordFormatEntry y2Field;	// User can leave this field empty by selecting "NONE".

    // Available formats when saving data.
    //
    protected final int TXT = 0;
    protected final int RAW = 1;
    protected final int HDF = 2;
    private static final String [] saveFormatExtension = {"txt", "raw", "hdf"};
    
    private GraphParams lastGraphParameters = null;
    
    /**
    @param  ds  The DataSet to be used to supply data for the graph.
     */
    public MapGraphPanel(DataSet ds)
    {
        super(ds);
    }

    /**
        Provide access to the graph canvas component
     */
    public final GraphCanvas getGraph()
    {
        return graphCanvas;
    }
    
    /**
        Re-plot the panel's data starting at the given record.

        @param  recordIndex  The record to be displayed first.
     */
    public void setFirstRecord(int recordIndex)
    {
        // Display the new range of data.
        //
        super.setFirstRecord(recordIndex);
        // Records are only re-plotted once both X and Y fields are chosen. Otherwise only the base
        // class updates.
        if ((xField != null) && (yField != null))
        {
            // Update the display of general panel information.
            //
            updateInfo();

           // Display the values.
           //
            newPlot();
        }
    }

    /**
        The method to be called to specify the number of records to be displayed in the graph.

        @param  i  The new number of records to be plotted.
     */
    public void setRecordCount(int i)
    {
        // This only stores the count. The graph is not redrawn until the next plot.
        numRecords = i;
    }

    /**
        Set the data set used by this plot. The selected fields are cleared when the data set
        changes.

        @param  ds  The new data set.
     */
     public void setDataSet(DataSet ds)
     {
         // Changing the data set clears all three fields. No plot is made until X and Y are chosen
         // again, because setFirstRecord checks for both.
         if (this.ds != ds)
         {
            super.setDataSet(ds);
            xField = null;
            yField = null;
            y2Field = null;
         }
    }

    /**
        The method to be called to specify the Y' field to be used to display the data.

        @param  field  The new Y' field to be displayed.
     */
    public void setValueField(DataSetRecordFormatEntry field)
    {
        // Changing a field does not re-plot by itself. The new field takes effect on the next
        // plot.
        if (y2Field != field)
        {
            y2Field = field;
        }
    }

    /**
        The method to be called to specify the Y field to be used to display the data.

        @param  field  The new Y field to be displayed.
     */
    public void setLatField(DataSetRecordFormatEntry field)
    {
        if (yField != field)
        {
            yField = field;
        }
    }

    /**
        The method to be called to specify the X field to be used to display the data.

        @param  field  The new X field to be displayed.
     */
    public void setLonField(DataSetRecordFormatEntry field)
    {
        if (xField != field)
        {
            xField = field;
        }
    }


    /**
        The method to be called to save the currently plotted data as raw doubles. The data will be
        saved to a file chosen by the user using a file dialog.
     */
    public void saveDataAsDoubles()
    {
        saveData(RAW);
    }

    /**
        The method to be called to save the currently plotted data to a delimited text file. The
        data will be saved to a file chosen by the user using a file dialog.
     */
    public void saveDataAsText()
    {
        saveData(TXT);
    }

    /**
        The method to be called to save the currently plotted data to an HDF file as a VData.
     */
    public void saveDataAsHdfVdata()
    {
        saveData(HDF);
    }
    
    /**
        The module for drawing the contents of the panel.

        @param  g  The graphics context to used the draw the graph.
     */
    public void paint(Graphics g)
    {
        super.paint(g);
        
        // The axis dialog is created on the first paint and reused afterwards.
        if (axisPanel == null)
        {
            axisPanel = new AxisDialog(this);
        }
    }

    /**
        The method to call when the class isn't needed any longer. This method frees system
        resources held for the display dialogs.
     */
    public void dispose()
    {
        DebugTimer.tPrintln("DataSetGraphPanel dISPOSE ");

        super.dispose();
        
        // The dialog reference is cleared so a second dispose, such as from finalize, does not
        // dispose it again.
        if (axisPanel != null)
        {
            axisPanel.setVisible(false);
            axisPanel.dispose();
            axisPanel = null;
        }
        graphCanvas = null;
 
    }

    protected void addComponents()
    {
        Container gp = newGraphPanel();
        add(gp, BorderLayout.CENTER);
    }
    
    /**
        The class used to contain the data for a single plot.

        @see sama.dataset.ExtractedFieldValues
     */
    private static class GraphParams
        implements DataSetRecordPanel.PlotParams
    {
        ExtractedFieldValues xx, yy, y2;	// X, Y and Y' values extracted from the records.
        int elementCount;   	        // The number of elements per record in the Y data.
    }

    protected void prepareForPlot()
    {
    }

    protected DataSetRecordPanel.PlotParams preparePlotParams(int recordCount)
    {   
        GraphParams p = new GraphParams();
        
        // Do nothing if there are no fields selected for X or Y.
        // 
        if ((xField == null) || (yField == null))
        {
            // With no X or Y field there is nothing to plot. Callers must handle the null return;
            // doSinglePlot does.
            return null;
        }
        
        p.elementCount = 1;
        if (yField.isArray())
        {
            // Array Y fields plot one point per element. The count is then cut down to the
            // shortest array among the selected fields, so every series has matching lengths.
            p.elementCount = yField.getArraySize();
            
            // Set the plot data length to be the smallest array length for the selected data fields.
            //
            if ((xField != DataSet.arrayIndexEntry) && (xField != DataSet.histogramEntry))
            {
                p.elementCount = Math.min(xField.getArraySize(), p.elementCount);
            }
            if ((y2Field != null) && (y2Field.isArray()))
            {
                p.elementCount = Math.min(y2Field.getArraySize(), p.elementCount);
            }
        }
        
    	// Set the number of plots. If the histogram field is selected for plotting, or a single
        // data point is to be plotted for each record, there is one plot.
        //
        int plots;
        // A histogram X collapses everything into one series, whatever the array sizes.
        if (xField == DataSet.histogramEntry)
        {
            plots = 1;

            // Reset the element count so that only one plot per record is generated.
            //
            p.elementCount = 1;
        }
        else if (p.elementCount == 1)
        {
            plots = 1;
        }
        else
        {    
            // One series is made per sampled record. For example, 10 records with sampling 3 give
            // ceil(10/3) = 4 series.
            plots = (int)Math.ceil(recordCount / (float)sampling);
        }
    	
        // Allocate space to store all the X and Y values to be plotted.
    	//
        p.xx = new ExtractedFieldValues(plots, ds, xField);
        p.yy = new ExtractedFieldValues(plots, ds, yField);
        p.y2 = null;

        // Update the x, y, colors y' and the corresponding annotations
        //
        xFieldName.setText(p.xx.getAnnotation());
        graphCanvas.getXAxis().setTitle(p.xx.getTitle());
        yFieldName.setText(p.yy.getAnnotation());
        graphCanvas.getYAxis().setTitle(p.yy.getTitle());

        if (y2Field != null)
        {
            p.y2 = new ExtractedFieldValues(plots, ds, y2Field);
            y2FieldName.setText(p.y2.getAnnotation());
            y2Annotation.setVisible(true);
            graphCanvas.getY2Axis().setTitle(p.y2.getTitle());
        }
        else
        {
            // Without a Y' field, the Y' axis is removed and its annotation line is hidden.
            graphCanvas.removeY2Axis();
            y2Annotation.setVisible(false);
        }
        return p;
    }

    protected void doSinglePlot(DataSetRecordPanel.PlotParams parameters)
    throws IOException
    {
        GraphParams p = (GraphParams)parameters;
       if (p == null)
        {
            return;
        }
        // Save these graphing parameters, in order to allow the data to be saved later.
        //
        lastGraphParameters = p;
        
        // Reset the data ranges to evaluate the range of the data about to be set.
        //
        if(!p.xx.isHistogram()){
        	p.xx.resetRange();
        }
        p.yy.resetRange();
        if (p.y2 != null)
        {
            p.y2.resetRange();
        }
        // Show a progress dialog.
        //
        ProgressDialog pd = new ProgressDialog(Awt.getParentFrame(this), 1);
        pd.getProgressPanel().setHeading("Gathering plot data.");
        pd.getProgressPanel().setInfoEndText(" records.");
        
        // Read and set the x, y and y' values requested.
        //
        try
        {
        if (p.xx.isHistogram())
        {
            buildHistogram(p.xx, p.yy, p.y2, firstRecord, lastRecord, sampling, averageSamples, pd);
        }
        else if (p.elementCount == 1)
        {
            gatherOnePointPerRecord(p.xx, p.yy, p.y2, firstRecord, lastRecord, sampling, averageSamples, pd);
        }
        else
        {
            gatherManyPointsPerRecord(p.xx, p.yy, p.y2, firstRecord, lastRecord, p.elementCount,
             sampling, averageSamples, pd);
        }
        }
        finally
        {
            pd.dispose();
        }

        // Debugging print of the min/max values of the X and Y data selected.
        //
        Debug.println("X :"+p.xx.getMinValue()+", "+p.xx.getMaxValue()+" ["+0+"] ");
        Debug.println("Y :"+p.yy.getMinValue()+", "+p.yy.getMaxValue()+" ["+0+"] ");
        if (p.y2 != null)
        {
            Debug.println("Y':"+p.y2.getMinValue()+", "+p.y2.getMaxValue()+" ["+0+"] ");
        }
        
        // Reset the graph data after new data values are gathered.
        //
        synchronized(graphCanvas)
        {
            setAxisDataRange(graphCanvas.getXAxis(), p.xx);
            setAxisDataRange(graphCanvas.getYAxis(), p.yy);
            if (p.y2 != null)
            {
            	setAxisDataRange(graphCanvas.getY2Axis(), p.y2);
            	graphCanvas.setData(new GraphData(p.xx.getValues(), p.yy.getValues(), p.y2.getValues()));
                // Y' is not a third axis of points. It colours each point through a thermal scale
                // spanning the Y' range.
                graphCanvas.getData().setColorScale(ColorScale.newThermalScale(p.y2.getRange()));
                graphCanvas.getData().setConnectedPoints(false);
            }
            else
            {
                graphCanvas.setData(new GraphData(p.xx.getValues(), p.yy.getValues()));
                graphCanvas.getData().setColor(yColor);
                graphCanvas.getData().setConnectedPoints(false);
            }
            
            // Data sets that report a geographic radius get symbols scaled in map units, so their
            // size follows the zoom level.
            if (ds instanceof GeographicRadius)
            {
                double symbolRadius = ((GeographicRadius)ds).getGeographicRadius();
                graphCanvas.getData().setSymbol(
                  new ScaledSymbol(Symbol.newSymbol(ySymbol.getSymbolType(), 3),
                    symbolRadius, graphCanvas.getXAxis(), graphCanvas.getYAxis()),
                  ySymbol.isFilled());
            }
            else
            {
                graphCanvas.getData().setSymbol(
                  Symbol.newSymbol(ySymbol.getSymbolType(), 3),
                  ySymbol.isFilled());
            }
        }
        // Redraw the graph.
        //
        graphCanvas.repaint();
    }
    
    /**
        Set the range of the X and Y axes to show the given map area, keeping a 2:1 aspect ratio
        and keeping the lower edges within the map.

        @param  xRange  The new range of x values. The result is also stored in this array.

        @param  yRange  The new range of y values. The result is also stored in this array.
        
        @param  minRadius  The smallest radius of range of a map, in degrees. Radius here means
        the distance from the center of the x and y ranges to the edge.
     */
    protected void setMapRange(double [] xRange, double [] yRange, double minRadius)
    {
            // The midpoints are rounded to whole degrees, so the zoomed area snaps to integer
            // centres. For example, x {10.4, 13.2} has its centre at 12.
            double xMid = Math.rint((xRange[1] + xRange[0])/2);
            double yMid = Math.rint((yRange[1] + yRange[0])/2);
            // Each radius is half the span, measured from the rounded midpoint and floored at
            // minRadius. With minRadius above zero, yRad is never zero, so the ratio below is
            // always defined.
            double xRad = Math.max(minRadius, Math.rint((xRange[1] - xMid)));
            double yRad = Math.max(minRadius, Math.rint((yRange[1] - yMid)));
            
            // Keep the aspect ratio of the entire map.
            //
            double f = xRad/yRad;
            // This forces the x radius to be exactly twice the y radius. For example, x {10,30}
            // and y {0,4} give mid 20 and 2 with radii 10 and 2. The ratio is 5, so yRad becomes
            // rint(10/2) = 5 and xRad becomes 10, giving x 10..30 and y -3..7.
            if (f < 2.0)
            {
                // The x span is widened to fit the y span. For example, radii 3 and 4 give a ratio
                // of 0.75, so xRad becomes 8.
                xRad = 2.0 * yRad;
            }
            else if (f > 2.0)
            {
                // The y radius is rounded first and xRad is then derived from it. This keeps the
                // 2:1 ratio exact even when xRad is odd: xRad 7 gives yRad 4 and then xRad 8.
                yRad = Math.rint(xRad/2.0);
                xRad = 2.0 * yRad;
            }
            
            // Set the range of latitude and longitude around the center.
            //
            xRange[0] = xMid - xRad;
            xRange[1] = xMid + xRad;
            yRange[0] = yMid - yRad;
            yRange[1] = yMid + yRad;
            
            // Move x and y ranges of the map to be inside the max map range.
            //
            if (xRange[0] < -180.0)
            {
                xRange[0] = -180.0;
                xRange[1] = -180.0 + 2.0*xRad;
            }
            if (yRange[0] < -90.0)
            {
                 yRange[0] = -90.0;
                 yRange[1] = -90.0 + 2.0*yRad;
            }
            if (xRange[0] > 180.0)
            {
                xRange[0] = 180.0;
                xRange[1] = 180.0 - 2.0*xRad;
            }
            if (yRange[0] > 90.0)
            {
                 yRange[0] = 90.0;
                 yRange[1] = 90.0 - 2.0*yRad;
            }
            graphCanvas.getXAxis().setRange(xRange[0], xRange[1]);
            graphCanvas.getYAxis().setRange(yRange[0], yRange[1]);
    }
    
    protected void finalize() throws Throwable
    {
        DebugTimer.tPrintln("DataSetGraphPanel FINALIZE ");

        // Disposal also runs at finalization, in case dispose was never called.
        dispose();
        super.finalize();
    }



    
    /**
        Update the panel's list of fields. The list is cleared and filled with the fields that
        have values reachable as Coordinate values.
        
        @param  fieldModel  The field list to be updated.

        @param  meta  The record format of the data set.
     */
    public static void updateLatLonFieldList(FieldComboBoxModel fieldModel, DataSetRecordFormat meta)
    {
        updateFieldList(new FieldSelector(meta), fieldModel, meta);
    }

    /**
        Update the panel's list of fields. The list is cleared and filled with the fields that
        have values reachable as DoubleValue objects.

        @param  fieldModel  The list of fields to be updated.

        @param  meta  The record format of the data set.
     */
    public static void updateValueFieldList(FieldComboBoxModel fieldModel, DataSetRecordFormat meta)
    {
        updateFieldList(new ValueFieldSelector(meta), fieldModel, meta);
    }
    
    public static void updateFieldList(FieldSelector filter, FieldComboBoxModel fieldModel, DataSetRecordFormat meta )
    {
        // Add the fields that can be plotted.
        //
        DefaultListModel fieldListModel =(DefaultListModel)fieldModel.getListModel();
        fieldListModel.removeAllElements();
        // A null entry at the head of the list stands for "none". It is only added for selectors
        // that allow no selection.
        if (filter.addNone())
        {
            fieldListModel.addElement(null);
        }
        Enumeration fields = meta.getAtomisedEntries();
        while (fields.hasMoreElements())
        {
            DataSetRecordFormatEntry f = (DataSetRecordFormatEntry)fields.nextElement();
            
            // Filter out anonymous fields.
            // 
            if (f.isSpareField())
            {
                continue;
            }
            
            // Complex fields are never listed themselves. Their subfields are listed instead,
            // numbered from 1 to the subfield count, and only the isEnabled test is applied to
            // them.
            if (f.isComplexField())
            {
                for (int i = 1; i <= f.getSubfieldCount(); i++)
                {
                    DataSetRecordFormatEntry sf = f.getSubfieldEntry(i);

                    if (filter.isEnabled(sf))
                    {
                        fieldListModel.addElement(sf);
                    }
                }
                continue;
            }

            // Leaf fields must pass both accept and isEnabled to be listed.
            if (!filter.accept(f))
            {
                continue;
            }
            
            // This element is a valid leaf of the meta data select tree.
            //
            if (filter.isEnabled(f))
            {
                fieldListModel.addElement(f);
            }
        }
     }


    /**
        Reset the graph title. Currently does nothing.
     */
    private void resetGraphTitle()
    {
    }

    private void saveData(int format)
    {
        // Nothing has been plotted yet, so there is nothing to save.
        if (lastGraphParameters == null)
        {
            return;
        }
        FileDialog fd = new FileDialog(Awt.getParentFrame(this), "Save Selected Data", FileDialog.SAVE);
        
        fd.setFile("data."+saveFormatExtension[format]);
        fd.show();
        
        String file = fd.getFile();
        String directory = fd.getDirectory();
        // A null file name means the user cancelled the dialog.
        if (file == null)
        {
            return;
        }
        // Writing runs on a low-priority background thread, so the dialog returns immediately.
        ThreadRunner.startLowPriority(new SaveThread(file, directory, format));
    }
    
    private class SaveThread
    implements Runnable
    {
        private File file;
        int format;
        
        SaveThread(String fileName, String directory, int format)
        {
            file = new File(directory+File.separator+fileName);
            this.format = format;
        }
        
        public void run()
        {
            FileOutputStream out = null;
            try
            {
                // HDF writes through its own file object and returns before a FileOutputStream is
                // opened. That is why the switch below does nothing for HDF.
                if (format == HDF)
                {
                    saveDataToHdf(file);
                    return;
                }
                   
                out = new FileOutputStream(file);
                switch (format)
                {
                    case TXT:
                    saveDataValues(new DataOutputWriter(new DelimitedTextWriter(out)));
                    break;

                    case RAW:
                    saveDataValues(new FlushableDataOutputStream(out));
                    break;

                    case HDF:
                    default:
                    
                    // Do nothing for HDF or undefined formats.
                    // 
                    break;
                }
            }
            catch (Exception e)
            {
                Debug.printStackTrace(e);
            }
            // The stream is closed whether or not writing succeeded. Errors during close are
            // ignored.
            try
            {
                if (out != null)
                {
                    out.flush();
                    out.close();
                }
            }
            catch (IOException ioe)
            {
            }

        }
    }
    
    /**
        Save the data associated with the last plot requested. For each point the record index
        (unless one of the fields is the record index), the x, y and, if present, y' values are
        written.
     */
    private void saveDataValues(FlushableDataOutput out)
    {
    
        try
        {
            Debug.println(Thread.currentThread());
            GraphParams p = lastGraphParameters;
            
            double [][] xValues = (double [][])null;
            double [][] yValues = (double [][])null;
            double [][] y2Values = (double [][])null;
            
            // The record index is written as its own first column only when no plotted field is
            // already the record index, to avoid duplicating it.
            boolean includeRecordIndex =
              (!p.xx.isRecordIndex() && !p.yy.isRecordIndex() &&
                ((p.y2 == null) || !p.y2.isRecordIndex()));
            
            try
            {
                // Show a progress dialog.
                //
                ProgressDialog pd = new ProgressDialog(Awt.getParentFrame(this), 1);
                pd.getProgressPanel().setHeading("Gathering plot data.");
                pd.getProgressPanel().setInfoEndText(" records.");
                
                // Get the x, y and y' values of the last plot.
                //
                xValues = p.xx.getValues();
                yValues = p.yy.getValues();
                if (p.y2 != null)
                {
                    y2Values = p.y2.getValues();
                }

                // Get the record index increments to be used while iterating the values to be
                // written.
                //
                int r = firstRecord;
                // Every series is assumed to have the same length in x, y and y'; the loops index
                // all three with the x lengths.
                int Np = xValues.length;
                int rinc;
                // With one point per record, consecutive values are sampling records apart, so r
                // advances per value. With array records, r stays fixed within a series and
                // advances by sampling per series. For example, with firstRecord 100 and sampling
                // 5, the array series k is tagged 100 + 5k.
                if (p.elementCount == 1)
                {
                    rinc = sampling;
                }
                else
                {
                    rinc = 0;
                }
                
                // Count the points to be written, for the progress bar.
                //
                int progress = 0;     // The point index, for use in the progress bar only.
                int Nv = 0;                     // The number of expected writen points.
                
                for (int plot = 0; plot < Np; plot++)
                {
                    Nv += xValues[plot].length;
                }
                
                pd.getProgressPanel().setHeading("Saving plot data.");
                pd.setCompletedValue(Nv);
                pd.getProgressPanel().setInfoEndText(" points.");
                pd.setProgress(progress);
                
                for (int plot = 0; plot < Np; plot++)
                {
                    int N = xValues[plot].length;
                    for (int i = 0; i < N; i++)
                    {
                        if (includeRecordIndex)
                        {
                            out.writeDouble(r);
                        }
                        out.writeDouble(xValues[plot][i]);
                        out.writeDouble(yValues[plot][i]);
                        if (y2Values != null)
                        {
                            out.writeDouble(y2Values[plot][i]);
                        }
                        progress++;
                        pd.setProgress(progress);
                        // Each point is flushed as it is written. For the text writer this pushes
                        // every completed row out.
                        out.flush();
                        r += rinc;
                    }
                    r += sampling;
                }
                
                pd.setComplete("Completed.");
            }
            catch (IOException ioe)
            {
                Debug.printStackTrace(ioe);
            }

        }
        catch (Throwable e)
        {
            Debug.printStackTrace(e);
        }
    }
    
    
    /**
        Save the plotted fields of the displayed records to an HDF file as a VData.
     */
    protected void saveDataToHdf(File file)
    throws IOException
    {
        
        // Prepare the field values to be exported.
        //
        int recordCount = 1 + lastRecord - firstRecord;
        // The parameters are rebuilt from the current fields rather than reused from the last
        // plot. This also refreshes the annotations.
        GraphParams p = (GraphParams)preparePlotParams(recordCount);
        if (p == null)
        {
            return;
        }
        
        // Create an HdfFile for writing.
        //
        HdfFile hdfFile = new HdfFile(file);
        
        ExtractedFieldValues [] xfs;
        
        if (p.y2 != null)
        {
            xfs = new ExtractedFieldValues[3];
            xfs[2] = p.y2;
        }
        else
        {
            xfs = new ExtractedFieldValues[2];
        }
        xfs[1] = p.yy;
        xfs[0] = p.xx;
        
        ProgressDialog pd = new ProgressDialog(Awt.getParentFrame(this));
        pd.getProgressPanel().setHeading("Exporting plot data.");
        pd.getProgressPanel().setInfoEndText(" records.");
        try
        {
            new VData(hdfFile, Awt.getParentFrame(this).getTitle(), firstRecord, recordCount, xfs, pd);
        }
        finally
        {
            hdfFile.close();
            pd.setComplete("Completed.");
        }
    }

    /**
        Build and return the graph component, which includes axes and numbers for axes and
        annotations.
     */
    private Container newGraphPanel()
    {
        IndentedBorderPanel gp = new IndentedBorderPanel(new BorderLayout());
        Debug.println("New Map Panel");
        
        xFieldName = new StyledText("Longitude");
        yFieldName = new StyledText("Latitude");
        y2FieldName = new StyledText("none");
        y2Annotation = null;
        
        mapColor = Color.lightGray;
        yColor = new Color(0xcc0000);
        
        ZoomMouseHandler handler = new ZoomMouseHandler();
        // X starts out as the record index entry, not a coordinate field.
        xField = DataSet.recordIndexEntry;
        
        // Create the canvas to be drawn with axes and annotaions.
        //
        graphCanvas = new CartesianGraphCanvas();
        graphCanvas.enableAxisDialog();
        graphCanvas.addMouseListener(handler);
        graphCanvas.addMouseMotionListener(handler);

        // Annotation placed on the canvas.
        //
        GlyphLine recordAnnotation = new GlyphLine();
        recordAnnotation.appendText(recordAnnotationTitle);
        recordAnnotation.appendText(recordAnnotationText);

        graphCanvas.getAnnotationLeft().appendText(recordAnnotation);
        
        GlyphLine fieldAnnotation = new GlyphLine();
        fieldAnnotation.appendText(new StyledSymbol(Symbol.BLANK, false));
        fieldAnnotation.appendText(new StyledText("  X : ", Plot.getAnnotationBoldFont()));
        fieldAnnotation.appendText(xFieldName);
        graphCanvas.getAnnotationLeft().appendText(fieldAnnotation);

        fieldAnnotation = new GlyphLine();
        // This symbol is shared. Its type and fill style are copied for the plotted points in
        // doSinglePlot.
        ySymbol = new StyledSymbol(Symbol.SQUARE, true, yColor);
        fieldAnnotation.appendText(ySymbol);
        fieldAnnotation.appendText(new StyledText("  Y : ", Plot.getAnnotationBoldFont()));
        fieldAnnotation.appendText(yFieldName);
        graphCanvas.getAnnotationLeft().appendText(fieldAnnotation);

        y2Annotation = new GlyphLine();
        y2Annotation.appendText(new StyledSymbol(Symbol.BLANK, false));
        y2Annotation.appendText(new StyledText("  Y' : ", Plot.getAnnotationBoldFont()));
        y2Annotation.appendText(y2FieldName);
        y2Annotation.setVisible(false);
        graphCanvas.getAnnotationLeft().appendText(y2Annotation);

        // The file title goes on the left; the data set name and blank lines go on the right.
        //
        GlyphLine fileAnnotation = new GlyphLine();
        fileAnnotation.appendText(fileAnnotationTitle);
        fileAnnotation.appendText(ds.getDataFile().getFileTitle());
        graphCanvas.getAnnotationLeft().appendText(fileAnnotation);

        GlyphLine dsAnnotation = new GlyphLine();
        dsAnnotation.appendText(dataSetAnnotationTitle);
        dsAnnotation.appendText(dataSetNameAnnotation);
        graphCanvas.getAnnotationRight().appendText(dsAnnotation);
        
        // These blank lines pad the right-hand annotation column.
        graphCanvas.getAnnotationRight().appendText("");
        graphCanvas.getAnnotationRight().appendText("");
        graphCanvas.getAnnotationRight().appendText("");
        graphCanvas.getAnnotationRight().appendText("");
        
        // Do the insertion of the graph panel components into the widget tree.
        //
        gp.add(graphCanvas, BorderLayout.CENTER);

        graphCanvas.getXAxis().setTitle("Longituide");
        graphCanvas.getYAxis().setTitle("Latitude");

        // Auto-ranging is off, so new data never rescales the map. Only zooming and resetting
        // change the visible area.
        graphCanvas.getXAxis().setAutoRange(false);
        graphCanvas.getYAxis().setAutoRange(false);
        
        // The initial and reset view is the whole globe in degrees: longitude -180..180 and
        // latitude -90..90.
        graphCanvas.getXAxis().setRange(-180.0, 180.0);
        graphCanvas.getYAxis().setRange(-90.0, 90.0);
        
        mapData = new MapData();
        mapData.setColor(mapColor);
        // The map outline is drawn beneath the plotted data.
        graphCanvas.addUnderlayedData(mapData);
        
        Debug.println("New Map Panel. xField"+xField);
        return gp;
    }
    
    /**
        Show the x axis dialog under the correct axis title.
     */
    private void showXAxisDialog()
    {
        if (axisPanel != null)
        {
            axisPanel.show(graphCanvas.getXAxis(), graphCanvas, null);
        }
    }
    
    /**
        Show the y axis dialog under the correct axis title.
     */
    private void showYAxisDialog()
    {
        if (axisPanel != null)
        {
            axisPanel.show(graphCanvas.getYAxis(), graphCanvas, null);
        }
    }

    /**
        Show the y' axis dialog under the correct axis title.
     */
    private void showY2AxisDialog()
    {
        if (axisPanel != null)
        {
            axisPanel.show(graphCanvas.getY2Axis(), graphCanvas, null);
        }
    }
    
    private static void setAxisDataRange(GraphAxis ax, ExtractedFieldValues fv)
    {
    	ax.setDataRange(fv.getMinValue(), fv.getMaxValue(), fv.getDataType());
    }

    /**
        A filter for the DataSetFieldSelector to select fields with coordinate values.
     */
    private static class FieldSelector
    extends ShadedDialogManager.ClientThread
    implements DataSetFieldSelector.Filter
    {
        protected DataSetRecordFormat meta;
        static Class coordinateClass;
        /**
            Construct a field selector for the given record format.
            
            @param  meta  The format of the data set to be accessed.
         */
        protected FieldSelector(DataSetRecordFormat meta)
        {
            this.meta = meta;
        }
                
        /**
            Method to be implemented by subclasses to receive the field that was selected.
            
            @param  selectedField  The field selected, or null for "none".
         */
        protected void setField(DataSetRecordFormatEntry selectedField)
        {
            ;
        }
        
        /**
            Return a new dialog that will be shown to the user.
            
            @return  null, no dialog is provided here.
         */
        protected ShadedDialog newDialog()
        {
            return null;
        }
        
        /**
            Pass the field selected in the dialog, if any, to setField.
         */
        protected final void useResults(ShadedDialog d)
        {
            Debug.println("USE RESULTS");
            DataSetFieldSelector fs = (DataSetFieldSelector)d;
            // A null dialog or no selection leaves the current field unchanged. Only an explicit
            // choice, including NONE, reaches setField.
            if (fs == null)
            {
                return;
            }
            ListItem selectedField = fs.getSelectedItem();

            // Keep the current field if no field was selected.
            //
            if (selectedField == null)
            {
                return;
            }
            
            setField(selectedField);

        }

        /**
            Get the field to be used with a changed field. If the changed field is an array and the
            other field is neither an array nor the histogram, the array index is used.
            
            @param  changedField  The field that was changed.
            
            @param  otherField  The curently selected other field.
            
            @return  The other field, or the array index field.
         */
        protected final DataSetRecordFormatEntry defaultField(
          DataSetRecordFormatEntry changedField,
          DataSetRecordFormatEntry otherField)
        {
            // If the changed field is an array, account for the fact that a scalar field can index
            // it or other arrays.
            //
            if (changedField.isArray() &&
               ((otherField == null) ||
                (!otherField.isArray() && (otherField != DataSet.histogramEntry))))
            {
                otherField = DataSet.arrayIndexEntry;
            }
            
            return otherField;
        }

        /**
            Pick the field accepted.
         */
        protected void setField(ListItem selectedField)
        {
            Object obj = selectedField.getRelatedObject();
            // The NONE item maps to a null field, meaning no field is selected.
            if (obj == DataSetFieldSelector.NONE)
            {
                obj = null;
            }
            setField((DataSetRecordFormatEntry)obj);
        }
        
        /**
            This method will be called with all fields of the data set. This method should return
            true for fields that are valid for selection.
            
            @param  f  The DataSet field to be inspected.
            
            @return  True for complex fields and fields with coordinate values.
         */
        public boolean accept(DataSetRecordFormatEntry f)
        {
            if (f.isMultidimensionalArray())
            {
                return false;
            }
            if (f.isSpareField())
            {
                return false;
            }
            
            // Complex fields are accepted so their subfields can be examined. Each subfield is
            // then judged on its own class.
            if (f.isComplexField())
            {
                return true;
            }
            
            Class fieldClass = meta.getClass(f, null);
            
            if (fieldClass == null)
            {
                return false;
            }
            
            // The coordinate class is looked up by name once and cached in a static field shared
            // by all selectors.
            Class cached = coordinateClass;
            
            if (cached == null)
            {
                try
                {
                    cached =
                      Class.forName("sama.dataset.geo.GeoLocation$Coordinate");
                }
                catch (ClassNotFoundException e)
                {
                    // A missing coordinate class is treated as a broken installation and rethrown
                    // as an Error, not as a rejected field.
                    throw new NoClassDefFoundError(e.getMessage());
                }
                coordinateClass = cached;
            }
            
            if (cached.isAssignableFrom(fieldClass))
            {
                return true;
            }
            
            return false;
        }
        
        /**
            This method will be called with leaf fields (non-complex fields). This method
            should return true for fields that are valid for selection.
            
            @param  f  The DataSet field to be inspected.
            
            @return  True, the field is allowed for selection.
         */
        public boolean isEnabled(DataSetRecordFormatEntry f)
        {
            Class fieldClass = meta.getClass(f, null);
            if (fieldClass == null)
            {
                return false;
            }
            Class cached = coordinateClass;
            
            if (cached == null)
            {
                try
                {
                    cached =
                      Class.forName("sama.dataset.geo.GeoLocation$Coordinate");
                }
                catch (ClassNotFoundException e)
                {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                coordinateClass = cached;
            }
            
            return cached.isAssignableFrom(fieldClass);
        }
        
        /**
            Controls whether a NONE selector is created.
            
            @return  false. A NONE selector is not display for lat/lon filtered data sets
         */
        public boolean addNone()
        {
            return false;
        }
        
        /**
            Controls whether a histogram selector is created.
            
            @return  false. A histogram field is not available.
         */
        public boolean addHistogram()
        {
            return false;
        }
        
        /**
            Controls whether a record index selector is created.
            
            @return  false.
         */
        public boolean addRecordIndex()
        {
            return false;
        }

        /**
            Controls whether an array index selector is created.
            
            @return  false.
         */
        public boolean addArrayIndex()
        {
            return false;
        }
        
    }
  
    /**
        A filter for the DataSetFieldSelector to select fields with DoubleValue values.
     */
    private static class ValueFieldSelector
    extends FieldSelector
    {
        static Class doubleValueClass;
        /**
            Construct a field selector for the given record format.
            
            @param  meta  The format of the data set to be accessed.
         */
        protected ValueFieldSelector(DataSetRecordFormat meta)
        {
            super(meta);
        }
        
        /**
            This method will be called with leaf fields (non-complex fields). This method
            should return true for fields that are valid for selection.
            
            @param  f  The DataSet field to be inspected.
            
            @return  True, the field is allowed for selection.
         */
        public boolean isEnabled(DataSetRecordFormatEntry f)
        {
            Class fieldClass = meta.getClass(f, null);
            if (fieldClass == null)
            {
                return false;
            }
            
            Class cached = doubleValueClass;
            
            if (cached == null)
            {
                try
                {
                    cached = Class.forName("sama.lang.DoubleValue");
                }
                catch (ClassNotFoundException e)
                {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                doubleValueClass = cached;
            }
            
            return cached.isAssignableFrom(fieldClass);
        }
        
        /**
            Controls whether a NONE selector is created.
            
            @return  True, if "none" is a valid selection.
         */
        public boolean addNone()
        {
            return true;
        }
        
        /**
            This method will be called with all fields of the data set. This method should return
            true for fields that are valid for selection.
            
            @param  f  The DataSet field to be inspected.
            
            @return  True, the field is allowed for selection.
         */
        public boolean accept(DataSetRecordFormatEntry f)
        {
            // Every field except multidimensional arrays passes this stage. The DoubleValue test
            // in isEnabled does the real filtering.
            if (f.isMultidimensionalArray())
            {
                return false;
            }
            return true;
        }
    }
    
    private abstract class FieldSelector2
    extends FieldSelector
    {
        protected FieldSelector2(DataSet ds)
        {
            super(ds.getDataSetRecordFormat());
        }
       
        /**
            The method that must be implemented to get the field to be used as the default.
            
            @return  The field to be used to select the default field entry.
         */
        protected abstract DataSetRecordFormatEntry getField();
        /**
            Return a new dialog that will be shown to the user.
            
            @return  A working DataSetFieldSelector.
         */
        protected final ShadedDialog newDialog()
        {
            Debug.println("NEW DIALOG");
            DataSetFieldSelector fs =
              new DataSetFieldSelector(Awt.getParentFrame(MapGraphPanel.this), MapGraphPanel.this.ds.getDataSetRecordFormat(), this);
            // The dialog opens with the current field preselected.
            fs.select(getField());
            return fs;
        }
    }

    class ZoomMouseHandler extends MouseAdapter
    implements MouseMotionListener {
	private boolean drawnSelection = false;
        private boolean dragIgnored = true;
        private boolean unzoom = false;
        private Rectangle selection = new Rectangle();
        private String locStr = "";
        
        private ShadedMenu popupMenu;
        private MenuItem fromLocation, toLocation;
        
        public void mouseEntered(MouseEvent evt) {
        }
        
        public void mouseMoved(MouseEvent evt) {
        }
        
        public void mousePressed(MouseEvent evt) {
            Debug.println(evt);
  
            // Drags only update the selection between a press and the next release. This flag is
            // set back to true in mouseReleased.
            dragIgnored = false;
            updateLabels(evt);
        }
        
        public void mouseReleased(MouseEvent evt) {
            Debug.println(evt);
  
        	MapGraphPanel.this.requestFocus();
        	dragIgnored = true;
            
            if (popupMenu != null)
            {
                popupMenu.hide();
            }

            synchronized (selection)
            {
                // If no rectangle was drawn, such as after a release without any press tracking,
                // the release neither zooms nor resets.
                if (!drawnSelection)
                {
                    return;
                }
                drawnSelection = false;
                locStr = "";
 
                // The rectangle is erased before the range changes and repaints, so no XOR trace
                // is left on the redrawn canvas.
                drawSelection(graphCanvas.getGraphics());
                if (unzoom)
                {
                    graphCanvas.getXAxis().setRange(-180.0, 180.0);
                    graphCanvas.getYAxis().setRange(-90.0, 90.0);
                    graphCanvas.repaint();
                }
                else if ((selection.width != 0) || (selection.height != 0))
                {
                    double [] xyF = graphCanvas.getXYValue(new Point(selection.x, selection.y));

                    double [] xyT = graphCanvas.getXYValue(new Point(
                      selection.x + selection.width, selection.y + selection.height));

                    // Because updateLabels never lets the drag end left of or above its start, the
                    // selection always runs from its top-left corner (xyF) to its bottom-right
                    // corner (xyT). The 0.2 minimum radius also keeps the division in setMapRange
                    // away from zero.
                    setMapRange(new double[]{xyF[0], xyT[0]},
                      new double[]{xyT[1], xyF[1]}, 0.2);
                    graphCanvas.repaint();
               }
 
               // The selection is cleared so the next press starts from an empty rectangle.
               selection.setBounds(0, 0, 0, 0);
           }
        }

        public void mouseExited(MouseEvent evt) {
            Debug.println(evt);
        }
        
        public void mouseDragged(MouseEvent evt) {
            Debug.println(evt);
  
            if (dragIgnored)
            {
                return;
            }
            updateLabels(evt);
        }
        
        void updateLabels(MouseEvent evt) 
        {
            try
            {
                double [] xy;
                createPopup();

                boolean dragged = (evt.getID() == MouseEvent.MOUSE_DRAGGED);
                int x, y;
                unzoom = false;
                
                xy = graphCanvas.getXYValue(evt.getPoint());

                // Return if the conversion couldn't happen.
                //
                if (xy == null)
                {
                    return;
                }
               x = evt.getX();
               y = evt.getY();
                    
                 MapGraphPanel.this.getSize();

                synchronized (selection)
                {
                    if (dragged)
                    {
                        // The drag position is clamped so it is never left of or above the start
                        // point. Because of this, selection.width and selection.height never go
                        // negative.
                        if (x < selection.x)
                        {
				// Dragging left of the start point requests a reset of the map.
                            if (x < selection.x -5)
                            {
                                unzoom = true;
                            }
                            x = selection.x;
                        }
                        if (y < selection.y)
                        {
				// Dragging above the start point requests a reset of the map.
                            if (y < selection.y -5)
                            {
                            	unzoom = true;
                            }
                            y = selection.y;
                        }
                        // A drag that ends on its start point, after clamping, is treated as a
                        // click. Any rectangle already drawn is XOR-erased before its size is
                        // zeroed.
                        if ((x == selection.x) && (y == selection.y))
                        {
						// A zero sized drag == a MouseClick
                            dragged = false;
                            if (drawnSelection)
                            {
                                drawSelection(graphCanvas.getGraphics());
                            }
                            drawnSelection = false;
                            selection.setSize(0, 0);
                        }
                    }
                }

                // The map coordinate is recomputed from the clamped point, so the "to" label
                // matches the drawn rectangle rather than the raw mouse position.
                xy = graphCanvas.getXYValue(new Point(x, y));
                 
                if (unzoom) {
                	fromLocation.setLabel("Reset Map");
                	toLocation.setLabel(" ");
                } else if (dragged)
                {
                	
                    fromLocation.setLabel("from " + locStr);
                    toLocation.setLabel("      to " + getLocationString(xy));
                } else
                {
                    // A press records the start location string. Later drags reuse it as the
                    // "from" label until the next press.
                    fromLocation.setLabel(locStr = getLocationString(xy));
                    toLocation.setLabel(" ");
                    
                }

                synchronized (selection)
                {
                    Graphics g = graphCanvas.getGraphics();

                    // Erase old from points.
                    //
                    if (drawnSelection)
                    {
                        drawSelection(g);
                    }
                    drawnSelection = true;
                    if (dragged)
                    {
                        selection.width = x - selection.x;
                        selection.height = y - selection.y;
                    }
                    else
                    {
                        // A press, or a drag treated as a click, moves the anchor corner. Only a
                        // real drag changes the width and height.
                        selection.x = x;
                        selection.y = y;
                    }
                    drawSelection(g);
                }
                popupMenu.invalidate();
                // The popup is placed up and to the left of the pointer, offset by the selection
                // size, so it stays near the drag's start corner.
                popupMenu.show(graphCanvas, x -(selection.width + 40), y -(selection.height + 100));
            
                MapGraphPanel.this.requestFocus();
 		
            } 
            catch (Throwable e) 
            {
                Debug.printStackTrace(e);
            }
        } 
        
        void drawSelection(Graphics g)
        {
            int lineThickness = 1;

            g.setColor(Color.white);
            // XOR mode against black lets a second call with the same rectangle restore the pixels
            // underneath. Every draw must therefore be paired with an erase.
            g.setXORMode(Color.black);
            
            int o = lineThickness-1;
            Toolkit.getDefaultToolkit().sync();
            
            // A zero-sized selection draws nothing. The paired erase then also draws nothing, so
            // drawing stays balanced.
            if ((selection.width != 0) || (selection.height != 0))
            {
                g.drawRect(selection.x,
                  selection.y,
                  selection.width+o,
                  selection.height+o);
            }
        
        }
          
        void createPopup()
        {

            Debug.println("Create "+popupMenu);
            // The popup and its two disabled label items are built only once and reused for every
            // press and drag.
            if (popupMenu != null)
            {
                return;
            }
    
            Awt.getParentFrame(MapGraphPanel.this);

            popupMenu = new ShadedMenu("Zoom Graph");
            fromLocation = new MenuItem(" ");
            fromLocation.setEnabled(false);
            toLocation = new MenuItem(" ");
            toLocation.setEnabled(false);
            popupMenu.add(fromLocation);
            popupMenu.add(toLocation);
            MapGraphPanel.this.add(popupMenu);
            Debug.println("lab" + popupMenu);
        }


        public String getLocationString(double[] xy)
        {
            // GeoLocation is given the y value (latitude) first and the x value (longitude)
            // second.
            return new GeoLocation(xy[1], xy[0]).toString();
        }
    }
    
    /**
        Creates the axis dialog, only on the first run.
     */
    private class CreatePanelThread
    implements Runnable
    {
        Object lock = new Object();
        boolean created = false;

        public void run()
        {
            // The flag is checked and set under the lock, and it is set in finally even on the
            // early return. Only the first run ever goes on to create the dialog.
            synchronized(lock)
            {
                try
                {
                    if (created)
                    {
                        return;
                    }
                }
                finally
                {
                    created = true;
                }
            }
            Thread.currentThread().setName("CreatePanels");
            
            // The same dialog may already exist from paint, so it is only created when still
            // missing.
            if (axisPanel == null)
            {
                axisPanel = new AxisDialog(MapGraphPanel.this);
            }
        }
    }
}
