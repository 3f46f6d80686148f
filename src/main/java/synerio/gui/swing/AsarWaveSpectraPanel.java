package synerio.gui.swing;

import synerio.io.AsarCrossSpectraDataSet;
import synerio.types.Utc;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import sama.dataset.DataSet;
import sama.dataset.DataSetRecord;
import sama.dataset.gui.swing.DataSetRecordPanel;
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
 * Panel for plotting ASAR (cross) Wave Spectra. The spectrum type chooses which quantity of the
 * complex cross spectrum is drawn.
*/

public class AsarWaveSpectraPanel extends DataSetRecordPanel {

    /**
     * The quantities that can be drawn, in the order of the spectrum type index. The last one
     * shows the real part only in the directions where the imaginary part is positive, i.e. the
     * propagation direction of the waves.
     */
    public static final String[] SPECTRUM_TYPES = {
	"Real Part",
	"Imaginary Part",
	"Modulus",
	"Phase",
	"Real Part (Imaginary > 0)"
    };

    private static final int REAL = 0, IMAGINARY = 1, MODULUS = 2, PHASE = 3, DIRECTIONAL = 4;

    /**
     * Assigned in newPolarGraphPanel, which runs during super(ds).
     */
    private PolarGraphCanvas graphView;

    /** dialog used to show information about the axes */
    private AxisDialog axisPanel;

    /** For display within glyph plot */
    private StyledText graphTypeText;

    /** For display within glyph plot */
    private StyledText acquisitionTimeText;

    /** Index into SPECTRUM_TYPES; the last type is the one the view selects first. */
    private int spectrumType = DIRECTIONAL;

    /** The dataset record showing the spectrum */
    private DataSetRecord dsr;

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
     * Radii for 200, 100 and 50 m (radius = 1e4 / wavelength).
     */
    private static final double rings[] = {50., 100., 200.};
    private static final String[] ringTextStrings = {"200 (m)", "100 (m)", "50 (m)"};
    private static final StyledText[] ringText =
	StyledText.newInstance(ringTextStrings);

    /**
     * Constructor for WaveSpectraPanels.
     * @param ds the cross spectra data set
     */
    public AsarWaveSpectraPanel(AsarCrossSpectraDataSet ds) {

	super(ds);

	dsr = ds.newDataSetRecord();
	// addComponents ran inside super(ds), before spectrumType was initialised, so the type
	// label is set here.
	graphTypeText.setText(SPECTRUM_TYPES[spectrumType]);

	graphView.addMouseListener(new MouseAdapter() {
	    public void mouseClicked(MouseEvent evt) {
		GraphAxis axis = graphView.selectAxis(evt.getPoint());
		if (axis != null && axis == graphView.getCAxis()) {
		    showAxisDialog(axis, evt.getPoint());
		}
	    }
	});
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
	// The current record is kept if it is still within the new count; otherwise display
	// restarts at 1.
	int r = firstRecord;
	if (r > ds.getRecordCount()) {
	    r = 1;
	}
	setFirstRecord(r);
    }


    /**
     * Sets the first record to display on the first plot.
     * @param record the index of the record to display
     */
    public void setFirstRecord(int record) {
	super.setFirstRecord(record);
	updateInfo();
	newPlot();
    }

    /**
     * Selects the quantity drawn, as a position in SPECTRUM_TYPES, and redraws. An index outside
     * the list is ignored.
     */
    public void setSpectrumType(int index) {
	if (index < 0 || index >= SPECTRUM_TYPES.length) return;
	spectrumType = index;
	graphTypeText.setText(SPECTRUM_TYPES[index]);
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
	axisPanel.show(axis, graphView, p);
    }


    /** Overriding Method */
    protected void addComponents() {
	numRecords = 1;

	// Add the polar graph panel
	add(newPolarGraphPanel(), "Center");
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


    /**
     * Combines the real and imaginary spectra into the quantity of the spectrum type.
     */
    static float[][] combine(float[][] re, float[][] im, int type) {
	float[][] s = new float[re.length][];
	for (int i = 0; i < re.length; i++) {
	    s[i] = new float[re[i].length];
	    for (int j = 0; j < re[i].length; j++) {
		switch (type) {
		case REAL: s[i][j] = re[i][j]; break;
		case IMAGINARY: s[i][j] = im[i][j]; break;
		case MODULUS: s[i][j] = (float) Math.sqrt(re[i][j] * re[i][j] + im[i][j] * im[i][j]); break;
		case PHASE: s[i][j] = (float) Math.toDegrees(Math.atan2(im[i][j], re[i][j])); break;
		default: s[i][j] = im[i][j] > 0f ? re[i][j] : 0f;
		}
	    }
	}
	return s;
    }

    /**
     *  draw the spectrum plot
     */
    synchronized void drawSpectrum()
    {
	// A record index of 0 means there is nothing to draw.
	if (firstRecord == 0) return;
	AsarCrossSpectraDataSet ds = (AsarCrossSpectraDataSet) this.ds;

	acquisitionTimeText.setText("");
	try
        {
	    dsr.setRecordIndex(firstRecord);
	    acquisitionTimeText.setText(
	       ((Utc) dsr.getFieldValue("zero_doppler_time")).getExternalValue()
            );
        }
       catch (Exception e)
       {
	   Debug.printStackTrace(e);
	   graphView.setData(null);
	   return;
       }

	float[][] spectrum = combine(ds.getSpectrum(dsr, true), ds.getSpectrum(dsr, false), spectrumType);

	// Range of values in the array drawn
	float minValue = Float.MAX_VALUE, maxValue = -Float.MAX_VALUE;
	for (int i = 0; i < spectrum.length; i++) {
	    for (int j = 0; j < spectrum[i].length; j++) {
		minValue = Math.min(minValue, spectrum[i][j]);
		maxValue = Math.max(maxValue, spectrum[i][j]);
	    }
	}
	Debug.println("Spectrum Type : " + SPECTRUM_TYPES[spectrumType]);
	Debug.println("min : " + minValue + "  " + "max:" + maxValue);

	float thFirst = ds.getFirstBinAngle() + ds.getBinAngleStep() / 2f;
	float thStep = -ds.getBinAngleStep();
	double rFirst = ds.getFirstBinWavelength();
	double rStep = ds.getLogWavelengthStep();

	double[] cRange = {minValue, maxValue};
	// The upper bound is F/30, so wavelengths shorter than 30 m fall outside the plot.
	double[] rRange = {0, 333.3333333333333};

	// Radius bins are log distributed - compute bin edges
	double logr = Math.log(rFirst) - rStep/2.;
	int nWl = spectrum[0].length;
	float[] radii = new float[nWl + 1];
	for (int j=0; j <= nWl; j++) {
	    radii[j] = (float) ((F/Math.exp(logr)));
	    logr += rStep;
	}

	GriddedPolarGraphData data = new GriddedPolarGraphData(spectrum, thFirst + 90f, thStep, radii);

	graphView.getCAxis().setDataRange(cRange);

	graphView.getRAxis().setAutoRange(false);
	graphView.getRAxis().setDataRange(rRange);
	graphView.getRAxis().setRange(rRange[0], rRange[1], 2);

	// add rings for 50, 100 and 200m
	graphView.setRings(rings, ringText);
	data.setColorScale(ColorScale.newCustomScale(waveColorTable, cRange));
	graphView.setData(data);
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

	graphView.getAnnotationRight().appendText(dataSetNameAnnotation);

        graphView.getAnnotationRight().appendText(ds.getDataFile().getFileTitle());
    }
}
