package synerio.gui.swing;

import synerio.io.AsarOceanSpectraDataSet;
import synerio.types.Utc;

import java.awt.Color;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import sama.dataset.DataSet;
import sama.dataset.DataSetRecord;
import sama.dataset.gui.swing.DataSetRecordPanel;
import sama.gui.ShadedMenu;
import sama.gui.glyph.GlyphLine;
import sama.gui.glyph.StyledText;
import sama.gui.plot.AxisDialog;
import sama.gui.plot.GraphAxis;
import sama.gui.plot.GraphCanvas;
import sama.gui.plot.GriddedPolarGraphData;
import sama.gui.plot.Plot;
import sama.gui.plot.PolarGraphCanvas;
import sama.image.ColorScale;
import sama.util.Debug;

/**
 * Panel for plotting ASAR Ocean Spectra
*/

public class AsarOceanSpectraPanel extends DataSetRecordPanel {

    /**
     * Assigned in newPolarGraphPanel. The constructor uses it straight after super(ds), so it has
     * to be built during that call.
     */
    private PolarGraphCanvas graphView;

    /** dialog used to show information about the axes */
    private AxisDialog axisPanel;

    /** For display within glyph plot */
    private StyledText graphTypeText;

        /** For display within glyph plot */
    private StyledText acquisitionTimeText;

    private StyledText peakWavelengthText, peakDirectionText;


    /** Graph type, reported in the debug trace */
    private int graphType;


    /** The dataset record showing the spectrum */
    private DataSetRecord dsr;

    /** The spectrum data */
    private float[][] spectrum;


    // Polar Coordinates
    private float thFirst;
    /**
     * Negated from the dataset's angle step, so bins advance the opposite way. updateLabels
     * divides by -thStep to undo this.
     */
    private float thStep;
    private double rFirst;
    /**
     * Step in log of wavelength. Bin centres are rFirst * exp(n * rStep).
     */
    private double rStep;

    // Scale factor converting wavelength to plot radius
    private static final double F = 1e4;

    /** Custom Color table */
    private static final Color[] waveColorTable = new Color[] {
        new Color(255, 255, 255),
        new Color(255, 210, 255),
        new Color(170, 170, 255),
	new Color(125, 210, 255),
	new Color(85, 210, 90),
	new Color(255, 210, 40),
	new Color(255, 30, 0)
    };

    /**
     * These are radii, not wavelengths. Radius 50 = 1e4/200, which is why the labels run 200, 100,
     * 50 in the same order.
     */
    private static final double rings[] = {50., 100., 200.};
    private static final String[] ringTextStrings = {"200 (m)", "100 (m)", "50 (m)"};
    private static final StyledText[] ringText =
	StyledText.newInstance(ringTextStrings);

    /**
     * Constructor for OceanSpectraPanels.
     * @param ds the data set
     */
    public AsarOceanSpectraPanel(AsarOceanSpectraDataSet ds) {

	super(ds);

	dsr = ds.newDataSetRecord();

	// Mouse listener on the graph
	MouseHandler mh = new MouseHandler(this);
	graphView.addMouseListener(mh);
	graphView.addMouseMotionListener(mh);
	doPlot();
    }


    /**
     * Returns the graph-view.
     * @return the graph-view
     */
    public GraphCanvas getGraph() {
	return graphView;
    }

    /**
     * Sets the Data Set (over-rides the method in DataSetPanel).
     */
    public void setDataSet(DataSet ds) {
	super.setDataSet(ds);
	dsr = ds.newDataSetRecord();
	// Record indices are 1-based. The current record is kept if it is still within the new count;
	// otherwise display restarts at 1.
	int r = firstRecord;
	if (r > ds.getRecordCount()) {
	    r = 1;
	}
	// set the first record to display - fires off a call to method newPlot()
	setFirstRecord(r);
    }


    /**
     * Sets the first record to display on the first plot.
     * @param record the index of the record to display
     */
    public void setFirstRecord(int record) {
	// updateInfo runs before newPlot, and newPlot ends in drawSpectrum through doSinglePlot.
	super.setFirstRecord(record);
	updateInfo();
	newPlot();
    }


    /**
     * Shows the axis dialog.
     */
    protected void showAxisDialog(GraphAxis axis, java.awt.Point p) {
	// Created once on first use and reused afterwards.
	if (axisPanel == null) {
	    axisPanel = new AxisDialog(this);
	}
	if (axisPanel != null) {
	    axisPanel.show(axis, graphView, p);
	}
    }


    /**
     * Redoes the plot since the selected plot fields have changed.
     */
    void redoPlot() {
	doPlot();
    }


    /** Overriding Method */
    protected void addComponents() {
	numRecords = 1;

	// Add the polar graph panel
	add(newPolarGraphPanel(), "Center");

	// addAnnotation, run inside newPolarGraphPanel, creates graphTypeText, so this call must
	// follow it.
	graphTypeText.setText("Ocean Spectrum");
    }


    /**
     * Creates a polar-graph panel.
     * @return the panel
     */
    Container newPolarGraphPanel() {

        graphView = new PolarGraphCanvas();
	graphView.setCompassNames("East", "North");

        addAnnotation();

	return graphView;
    }


    /** Overriding Method */
    public void dispose() {
	super.dispose();
    }


    /**
     *  draw the spectrum plot
     */
    synchronized void drawSpectrum() 
    {

	// A record index of 0 means there is nothing to draw.
	if (firstRecord == 0) return;
	AsarOceanSpectraDataSet ds = (AsarOceanSpectraDataSet) this.ds;

	// Cleared first so that a failed field read does not leave the previous record's values on show.
	// The failure is logged and the previous record's spectrum is taken off the plot.
	acquisitionTimeText.setText("");
	peakWavelengthText.setText("");
	peakDirectionText.setText("");
	try
        {
	    dsr.setRecordIndex(firstRecord);
	    acquisitionTimeText.setText(
	       ((Utc) dsr.getFieldValue("zero_doppler_time")).getExternalValue()
            );
	    peakWavelengthText.setText(dsr.getFieldValue("spec_max_wl").toString());
	    peakDirectionText.setText(dsr.getFieldValue("spec_max_dir").toString());
        }
       catch (Exception e)
       {
	   Debug.printStackTrace(e);
	   graphView.setData(null);
	   return;
       }

	spectrum = ds.getSpectrum(dsr);
	// Range of values in array
	float minValue = ds.getMinValue(dsr);
	float maxValue = ds.getMaxValue(dsr);

	Debug.println("Graph Type : " + graphType);
	Debug.println("min : " + minValue + "  " + "max:" + maxValue);

	thFirst =  ds.getFirstBinAngle() + 5f;
	thStep =  -ds.getBinAngleStep();
	rFirst = ds.getFirstBinWavelength();
	rStep = ds.getLogWavelengthStep();

	double[] cRange = {minValue, maxValue};
	// The upper bound is F/30, so wavelengths shorter than 30 m fall outside the plot.
	double[] rRange = {0, 333.3333333333333};

	// Radius bins are log distributed - compute bin edges
	double logr =  Math.log(rFirst) - rStep/2.;
 	Debug.println("RAnge : " +  rRange[0] + "," + rRange[1]);
	int nWl = spectrum[0].length;
	float[] radii = new float[nWl + 1];
	for (int j=0; j <= nWl; j++) {
	    radii[j] = (float) ((F/Math.exp(logr)));
	    logr += rStep;
	}

	GriddedPolarGraphData data = new GriddedPolarGraphData(spectrum, thFirst + 90f, thStep, radii);


	// The same range sets the colour axis and the colour scale, so colours span only this record's
	// min to max.
	graphView.getCAxis().setDataRange(cRange);

	graphView.getRAxis().setAutoRange(false);
	graphView.getRAxis().setDataRange(rRange);
	graphView.getRAxis().setRange(rRange[0], rRange[1], 2);

	// add rings for 50, 100 and 200m
	graphView.setRings(rings, ringText);
	data.setColorScale(ColorScale.newCustomScale(waveColorTable, cRange));
	// Send the data to the graph
	graphView.setData(data);

    }


    // Returns the sign of f as 1 or -1
    private static final int sign(float f) {
	if (f >= 0f) {
	    return 1;
	}
	else {
	    return -1;
	}
    }

    /*
      Resample the spectrum in thStep steps
      this is needed in order to allow sensible looking
      colour maps

    */
    private static final float[][]  resampleSpectrum(float[][] spectrum, int resampling)
    {
	int    nTh = spectrum.length;
        int    nWl = spectrum[0].length;
	float[][] resampledSpectrum = new float[nTh * resampling][nWl];
	for (int j = 0, k = 0; j < nTh-1; j++, k = k + resampling)
        {

	    for (int i=0; i < nWl; i++)
            {
	        float s = spectrum[j][i];
	        float ds = spectrum[j+1][i] - s;
		for (int l=0; l < resampling; l++)
                {
		    resampledSpectrum[k + l][i] = s + (float) l * ds/(float)resampling;
	        }
	     }
	}
        // fill last
	for (int i=0; i < nWl; i++)
                {
		    // The final output row is copied from the final input row.
		    resampledSpectrum[nTh * resampling - 1][i ] = spectrum[nTh-1][i];
                }
	return resampledSpectrum;

    }








    //============================ Ancestor methods
    /** Overriding Method */
    protected void prepareForPlot() {
    }

    /** Overriding Method */
    protected PlotParams preparePlotParams(int numPlots) {
        // doSinglePlot ignores its parameters, so null is accepted here.
        return null;
    }

    /** Called by newPlot, draws the spectrum and repaints the graph-canvas.
     */
    protected void doSinglePlot(PlotParams parameters) {
	drawSpectrum();
	graphView.repaint();
    }

    // Annotation which appears on plot - adds text to 'ancester' definitions
    void addAnnotation() {

	GlyphLine ann;

	ann = new GlyphLine();
	ann.appendText(recordAnnotationTitle);
	ann.appendText(recordAnnotationText);
	graphView.getAnnotationLeft().appendText(ann);

	ann = new GlyphLine();
	ann.appendText(new StyledText("Radius : ", Plot.getAnnotationBoldFont()));
	ann.appendText("Wavelength (m)");
	graphView.getAnnotationLeft().appendText(ann);


	ann = new GlyphLine();
	graphTypeText = new StyledText("");
	graphTypeText.setFont(Plot.getAnnotationBoldFont());
	ann.appendText(graphTypeText);
        graphView.getAnnotationLeft().appendText(ann);


        ann = new GlyphLine();
	acquisitionTimeText = new StyledText("");
	acquisitionTimeText.setFont(Plot.getAnnotationBoldFont());
	ann.appendText(acquisitionTimeText);
        graphView.getAnnotationLeft().appendText(ann);


        ann = new GlyphLine();
	ann.appendText( new StyledText("Peak at : ", Plot.getAnnotationBoldFont()));
	peakWavelengthText =  new StyledText("");
	ann.appendText(peakWavelengthText);
	ann.appendText(" (m), ");
	peakDirectionText = new StyledText("");
	ann.appendText(peakDirectionText);
	ann.appendText(" (deg)");
	graphView.getAnnotationRight().appendText(ann);

	// Filename - need accessor in DataSet
	graphView.getAnnotationRight().appendText(dataSetNameAnnotation);

        graphView.getAnnotationRight().appendText(ds.getDataFile().getFileTitle());
    }

    /* A Local Private class that listens to click and drag mouse events
       on the polar plot. Shows values of the bin in which the selected
       point lies.
     */
    static class  MouseHandler extends MouseAdapter implements MouseMotionListener {

	ShadedMenu popupMenu;
	MenuItem binItem;
	MenuItem wlItem;
	MenuItem dirItem;
	MenuItem binValueItem;
	private final AsarOceanSpectraPanel panel;

	/**
	 * Creates a handler that shows the value of the nearest bin in a popup menu
	 * @param panel the panel where the graph is displayed.
	 */
	MouseHandler(AsarOceanSpectraPanel panel) {
	    this.panel = panel;
	}


	/** A mouse button has been clicked  */
	public void mouseClicked(MouseEvent evt) {

	    Debug.println(evt);
	    Object src = evt.getSource();
	    if (src == panel.graphView) {
		GraphAxis axis = panel.graphView.selectAxis(evt.getPoint());
		if (axis != null && axis == panel.graphView.getCAxis()) {
		    panel.showAxisDialog(axis, evt.getPoint());
		}
	    }
	}


	/** A mouse button has been pressed  */
	public void mousePressed(MouseEvent evt) {
	    // Echo the mouse event
	    Debug.println(evt);
	    Object src = evt.getSource();
	    if (src == panel.graphView) {
		GraphAxis axis = panel.graphView.selectAxis(evt.getPoint());
		// A press updates the popup only when selectAxis reports the R axis for that point. Drags
		// always update it.
		if (axis == panel.graphView.getRAxis()) {
		    // retrieve bin data and update labels on popup
		    updateLabels(evt);
	        }
	    }
	}

	public void mouseReleased(MouseEvent evt) {
	    if (popupMenu != null) {
		popupMenu.hide();
	    }
	}

	public void mouseDragged(MouseEvent evt) {
	    // Echo the mouse event
	    Debug.println(evt);
	    // retrieve bin data and update labels on popup
	    updateLabels(evt);
	}


	public void mouseMoved(MouseEvent evt) {
	}


	/**
	   Resolve the radius and theta of select point to a logical bin
	   and update labels in popup menu.
	 */
	void updateLabels(MouseEvent evt) {
	    if (panel.spectrum == null) {
		return;
            }
	    createPopup();
	    double[] rTh = panel.graphView.getRTheta(evt.getPoint());
	    if (rTh == null) {
		return;
            }
	    // Find bin - locate the ring that this point lies within
	    Debug.println("R : " + F / rTh[0] +  "  Th:" + rTh[1]);
	    int thBin = (int) (((360 - rTh[1] + panel.thFirst) % 360)/(-panel.thStep));

	    int wvBin = (int) (
			       (panel.rStep/2. + Math.log(F/rTh[0]) - Math.log(panel.rFirst))
			       /panel.rStep);

	    // Clamped so points beyond the last ring map to the last wavelength bin.
	    wvBin = Math.min(wvBin, panel.spectrum[0].length - 1);

	    Debug.println("Rb : " + wvBin +  "  Thb:" + thBin);

	    Debug.println(" - Spectrum :" + panel.spectrum[thBin][wvBin]);


	    // Bin centre wavelength: with rFirst=100 and rStep=ln 2, bin 2 gives 400 m.
	    int wl = (int)(Math.round(Math.exp(wvBin * panel.rStep + Math.log(panel.rFirst))));
	    // Compute the absolute element  within array
	    int element = thBin * panel.spectrum[0].length + wvBin;
	    // Sets labels
	    binItem.setLabel("Bin: " + (thBin + 1) + "," + (wvBin+1)
			     + " Element: [" + element + "]");
	    wlItem.setLabel("Wavelength: " + wl + " (m)");
	    // Direction is taken at the middle of the bin and negated.
	    dirItem.setLabel("Direction: " + (int)(- (thBin * panel.thStep + panel.thStep/2f + panel.thFirst)) + " degrees");
	    binValueItem.setLabel("Value: " + panel.spectrum[thBin][wvBin]);
	    popupMenu.invalidate();
	    popupMenu.show(panel.graphView, 10, 10);
	}

	/** Create a Menu containing the bin, wavelength, direction and value MenuItems */
	void createPopup() {
	    Debug.println("Create " +  popupMenu);

	    if (popupMenu != null)  {
		return;
	    }
	    popupMenu = new ShadedMenu("Wave");
	    binItem = new MenuItem("Bin: ");
	    binItem.setEnabled(false);
	    popupMenu.add(binItem);
	    wlItem = new MenuItem("Wavelength: ");
	    wlItem.setEnabled(false);
	    popupMenu.add(wlItem);
	    dirItem =new MenuItem("Direction:");
	    dirItem.setEnabled(false);
	    popupMenu.add(dirItem);
	    binValueItem = new MenuItem("Value 0");
	    binValueItem.setEnabled(false);
	    popupMenu.add(binValueItem);
	    panel.add(popupMenu);
	}
    }
}
