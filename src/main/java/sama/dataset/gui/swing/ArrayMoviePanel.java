/*
 * Shows a dataset array field as a set of curves, one per record, on a scrolling graph canvas,
 * with x being the array index or another array field. The base record panel drives plotting
 * through addComponents, prepareForPlot, preparePlotParams and doSinglePlot. This class builds the
 * canvas and its annotation lines, decides which loaded curves can be kept, and loads only records
 * not yet on the canvas. numPlots, firstRecord and lastGraphParameters are the state shared by
 * these steps. Saving runs on a separate action thread, which re-extracts the selected record
 * range and writes record, x and y values as text or raw doubles.
 */
package sama.dataset.gui.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.swing.DefaultListModel;

import sama.dataset.DataSet;
import sama.dataset.ExtractedFieldValues;
import sama.dataset.gui.DataSetFieldSelector;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.gui.ActionThreadRunner;
import sama.gui.Awt;
import sama.gui.ErrorDialog;
import sama.gui.ProgressDialog;
import sama.gui.glyph.GlyphLine;
import sama.gui.glyph.StyledSymbol;
import sama.gui.glyph.StyledText;
import sama.gui.plot.AxisDialog;
import sama.gui.plot.GraphAxis;
import sama.gui.plot.GraphCanvas;
import sama.gui.plot.GraphData;
import sama.gui.plot.Plot;
import sama.gui.plot.ScrollingGraphCanvas;
import sama.gui.symbol.Symbol;
import sama.io.DataOutputWriter;
import sama.io.DelimitedTextWriter;
import sama.io.FlushableDataOutput;
import sama.io.FlushableDataOutputStream;
import sama.util.Debug;
import sama.util.DebugTimer;
import sama.util.ProgressWatcher;

/**
 * displays field as array of points, with (optionally) one array/record. For
 * 1 element arrays, allows plotting of elements vs record #
 *
 * 
 */
public class ArrayMoviePanel extends DataSetRecordPanel
{
	private ScrollingGraphCanvas graphCanvas; // holds/plots graph, x and y axis titles

	/**
	 * The same StyledText objects are placed in the canvas annotation, so setText in
	 * preparePlotParams updates the visible labels without rebuilding them.
	 */
	private StyledText xFieldName;
	private StyledText yFieldName;
	private StyledSymbol ySymbol;
	private Color yColor;

	private AxisDialog axisPanel = null;

	//--------- parameters used to define plot ----
	private DataSetRecordFormatEntry xField; //array index or histogram bin field
	private DataSetRecordFormatEntry yField; // field values of y axis
	//----------------------------------------

	private static final int TXT = 0; //for raw data file save formats
	private static final int RAW = 1;

	private int currentRecord = 0; //specifies position in file
	private int recordCount = 1; // records to plot - 1 for array
	private int savedFirstRecord = 1;
	private int savedLastRecord = 1;

	/**
	 * Params of the most recent doSinglePlot; prepareForPlot compares its field entries with
	 * xField and yField to decide whether the loaded curves still apply.
	 */
	private GraphParams lastGraphParameters = null;
	private double overlapFactor;// amount of overlap of curves in y direction

	/**
	 * Curve count from setNumCurves; it also sets how many consecutive records, starting at
	 * firstRecord, doSinglePlot loads, and the range shown by setRecordAnnotation.
	 */
	private int numPlots; // number of curves shown

	/**
	 * Indexed by TXT and RAW, so the order of those two constants and this array must stay
	 * aligned.
	 */
	private static final String[] saveFormatExtension = { "txt", "raw" };

	public ArrayMoviePanel(DataSet ds) {
		super(ds);
		setDefaultFields();
	}

	public final GraphCanvas getGraph() {
		return graphCanvas;
	}

	public void setFirstRecord(int recordIndex) {
		// Moving the first record refreshes the info and starts a new plot straight away.
		super.setFirstRecord(recordIndex);
		updateInfo();
		newPlot();
	}

	public void setDataSet(DataSet ds) {
		// A different data set invalidates the selected y field; passing the same instance leaves
		// it untouched.
		if (this.ds != ds) {
			super.setDataSet(ds);
			yField = null;
		}
	}
	/** sets the current field name */
	public void setField(DataSetRecordFormatEntry field) {
		// Only a changed field resets x to the array index, so re-selecting the current field
		// keeps the x choice.
		if (yField != field) {
			yField = field;
			xField = DataSet.arrayIndexEntry;
		}
	}

	public void setNumCurves(int i) {
		// numPlots must match the canvas curve count, because prepareForPlot treats a mismatch as
		// a reason to drop all loaded curves.
		numPlots = i;
		graphCanvas.setNumCurves(i);
	}
	public void setOverlapFactor(double of) {
		graphCanvas.setOverlapFactor(of);
	}
	public void setTopToBottom(boolean b) {
		graphCanvas.setTopToBottom(b);
	}
	public void saveDataAsDoubles() {
		saveData(RAW);
	}
	public void saveDataAsText() {
		saveData(TXT);
	}

	public void paint(Graphics g) {
		super.paint(g);
		// The axis dialog is created on the first paint, so the show axis dialog methods do
		// nothing until the panel has been painted once.
		if (axisPanel == null) {
			axisPanel = new AxisDialog(this);
		}
	}

	public void dispose() {
		DebugTimer.tPrintln("ArrayMoviePanel dISPOSE ");
		super.dispose();
		// The dialog is hidden, disposed and dropped, so a second dispose, as from finalize, skips
		// this block; after disposal getGraph returns null.
		if (axisPanel != null) {
			axisPanel.setVisible(false);
			axisPanel.dispose();
			axisPanel = null;
		}
		graphCanvas = null;
	}
	//--------------------------------------------------------------
	// field list holds accepted, enabled array fields;
	// complex fields contribute their enabled subfields

	public static void updateFieldList(
		FieldComboBoxModel fieldModel,
		DataSetRecordFormat meta) {

		// The model is cleared and refilled. The filter's accept test is applied only to a complex
		// parent, while each of its subfields, numbered 1 through getSubfieldCount, is listed when
		// it is enabled on its own.
		DefaultListModel fieldListModel =
			(DefaultListModel) fieldModel.getListModel();
		fieldListModel.removeAllElements();

		FieldSelector filter = new FieldSelector(meta);
		Enumeration fields = meta.entries();
		while (fields.hasMoreElements()) {
			DataSetRecordFormatEntry f =
				(DataSetRecordFormatEntry) fields.nextElement();
			if (f.isSpareField()
				|| (!filter.accept(f))
				|| (!filter.isEnabled(f)))
				continue;
			if (f.isComplexField()) {
				for (int i = 1; i <= f.getSubfieldCount(); i++) {
					DataSetRecordFormatEntry sf = f.getSubfieldEntry(i);
					if (filter.isEnabled(sf))
						fieldListModel.addElement(sf);
				}
			} else {
				fieldListModel.addElement(f);
			}
		}
	}

	/** must override -- do graph panel and graph params here */
	protected void addComponents() {
		add(newGraphPanel(), BorderLayout.CENTER);
	}

	//********************************************************************
	//*
	//*     methods for setting up plot
	//*
	//********************************************************************

	/** must override -- drops loaded curves that no longer match the records or fields */
	protected void prepareForPlot() {
		Debug.println("ArrayMoviePanel.prepareForPlot called");

		// Curves are kept only when their count still equals numPlots, the new record window
		// overlaps the loaded one, and the x and y fields are unchanged; any other case clears the
		// canvas so that doSinglePlot reloads every record.
		int n = graphCanvas.getDataSize(); //old record count?

		if (n == 0)
			return;

		if (numPlots != n) { //do not know how many plots there will be this time
			graphCanvas.removeAllGraphData();

			return;
		}
		// Example: with records 5 to 9 loaded and numPlots 5, a firstRecord of 12 is past 9, so
		// all curves go; a firstRecord of 7 overlaps, so they stay.
		if ((firstRecord > graphCanvas.getRecordIndex(n - 1))
			|| (firstRecord + numPlots - 1 < graphCanvas.getRecordIndex(0))) {
			graphCanvas.removeAllGraphData();

			return;
		}
		if (lastGraphParameters != null) {

			// This is an identity comparison: a different entry object for the same field still
			// counts as a change.
			if ((lastGraphParameters.xx.getFieldMetaEntry() != xField)
				|| (lastGraphParameters.yy.getFieldMetaEntry() != yField))
				graphCanvas.removeAllGraphData();
		}
	}

	/** must override */
	protected DataSetRecordPanel.PlotParams preparePlotParams(int recordCount) {
		GraphParams p = new GraphParams();

		// With an x array field the element count is the smaller of the two sizes, so y of 100 and
		// x of 64 gives 64; the array index and histogram entries impose no limit.
		if (yField.isArray()) {
			p.elementCount = yField.getArraySize();
			if (xField != DataSet.arrayIndexEntry
				&& xField != DataSet.histogramEntry)
				p.elementCount =
					Math.min(xField.getArraySize(), p.elementCount);
		}
		// One point per record needs a single curve; otherwise there is one curve per sampled
		// record, so 10 records at sampling 3 gives ceil(3.33) = 4.
		int plots = (p.elementCount == 1) ? 1 : (int) Math.ceil((float)recordCount/(float)sampling);
		
		p.xx = new ExtractedFieldValues(plots, ds, xField);
		p.yy = new ExtractedFieldValues(plots, ds, yField);

		// Besides building params, this sets the annotation labels and axis titles, so a save
		// refreshes them too.
		xFieldName.setText(p.xx.getAnnotation());
		graphCanvas.getXAxis().setTitle(p.xx.getTitle());

		yFieldName.setText(p.yy.getAnnotation());
		if (graphCanvas.getYAxis() != null)
			graphCanvas.getYAxis().setTitle(p.yy.getTitle());
		return p;
	}

	/** must override */
	protected void doSinglePlot(DataSetRecordPanel.PlotParams parameters)
		throws IOException {
		Debug.println("\r\nArrayMoviePanel.doSinglePlot called ");

		GraphParams p = (GraphParams) parameters;

		// p is kept as the last params, but its xx and yy are replaced in the loop below, so
		// afterwards they hold the last loaded record's values; only their field entries are read
		// later.
		lastGraphParameters = p;
		p.yy.resetRange();
		int plots = 1;
		graphCanvas.setFirstRecord(firstRecord);
		boolean oddNumber = true;
		// Each i stands for record firstRecord + i. The label lets an inner match skip straight to
		// the next record, so scrolling by one record loads only the record that is new.
		l1 : for (int i = 0; i < numPlots; i++) {
			if (graphCanvas.getDataSize() > 0) { //check to see if the data has been loaded already
				for (int j = 0; j < graphCanvas.getDataSize(); j++) {
					if (i + firstRecord == graphCanvas.getRecordIndex(j)) {
						continue l1;
					}
				}
			}
			Debug.println("WFP.doSinglePlot() : loading new record data");
			// the loading/scanning code goes here
			p.xx = new ExtractedFieldValues(plots, ds, xField);
			p.yy = new ExtractedFieldValues(plots, ds, yField);

			gatherManyPointsPerRecord(
				p.xx,
				p.yy,
				null,
				i + firstRecord,
				i + firstRecord,
				p.elementCount,
				sampling,
				averageSamples,
				ProgressWatcher.Null.WATCHER);
			// add to graph canvas (will set graphdata index)
			boolean resetXrange = (graphCanvas.getDataSize() == 0);

			// The curve is labelled and indexed with its record number, which the skip test above
			// and prepareForPlot compare against.
			int dataIndex =
				graphCanvas.addGraphData(
					new GraphData(p.xx.getValues(), p.yy.getValues()),
					p.yy.getRange(),
					new StyledText(Integer.toString(i + firstRecord)),
					i + firstRecord);

			//set range for x axis
			double[] currentXValues = graphCanvas.getXAxis().getRange();
			// The x range is taken from this record when it is the first curve, when one curve is
			// shown, or when its span is wider than the axis span; a minimum of -Double.MAX_VALUE
			// skips it. With autorange off, as newGraphPanel sets it, the visible range is forced
			// to the data range as well.
			if (p.xx.getMinValue() != -Double.MAX_VALUE
				&& (resetXrange
					|| (numPlots == 1)
					|| (p.xx.getMaxValue() - p.xx.getMinValue())
						> (currentXValues[1] - currentXValues[0]))) {
				setAxisDataRange(graphCanvas.getXAxis(), p.xx);
				if (!graphCanvas.getXAxis().isAutoRange())
					graphCanvas.getXAxis().setRange(p.xx.getRange());
			}
			double[] currentYValues = graphCanvas.getYAxis().getRange();
			// Y uses the combined range of all loaded curves, not just this record, and is skipped
			// when its minimum is Double.MAX_VALUE or its span is not positive.
			double[] yRange = graphCanvas.getYDataRange();
			if (yRange[0] != Double.MAX_VALUE
				&& (yRange[1] - yRange[0] > 0.0)) {

				Debug.println(
					"WFP.DSP : current Y axis range : "
						+ currentYValues[0]
						+ "  , "
						+ currentYValues[1]);
				Debug.println(
					"WFP.DSP : all Y axis range : "
						+ yRange[0]
						+ "  ,  "
						+ yRange[1]);
				Debug.println(
					"WFP.DSP : new Y data range : "
						+ p.yy.getMinValue()
						+ "  ,  "
						+ p.yy.getMaxValue());

				// The axis grows whenever the data leave it and shrinks only when the data span is
				// under half the axis span. With the axis at 0 to 100, data of 10 to 40 (span 30 <
				// 50) resets it to 10 to 40, while data of 10 to 70 leaves it unchanged.
				if ((numPlots == 1)
					|| (yRange[1] > currentYValues[1])
					|| (yRange[0] < currentYValues[0])) {
					graphCanvas.getYAxis().setDataRange(
						yRange[0],
						yRange[1],
						p.yy.getDataType());
				} else if (
					(yRange[1] - yRange[0])
						< 0.5 * (currentYValues[1] - currentYValues[0])) {
					graphCanvas.getYAxis().setDataRange(
						yRange[0],
						yRange[1],
						p.yy.getDataType());
				}
			}
			// Colors alternate between yColor and red over the curves loaded in this call; skipped
			// records do not toggle oddNumber, so a curve's color depends on which records were
			// already present.
			try {
				graphCanvas.getGraphData(dataIndex).setColor(
					oddNumber ? yColor : Color.red);
			} catch (Throwable e) {
				Debug.println(
					"ArrayMoviePanel.doSinglePlot : failed to get GraphData");
				Debug.printStackTrace(e);
			}
			oddNumber = !oddNumber;
		}

		graphCanvas.repaint();
		return;
	}

	protected void finalize() throws Throwable {
		DebugTimer.tPrintln("ArrayMoviePanel FINALIZE ");
		// Releases the dialog and canvas through dispose before the superclass finalizer runs.
		dispose();
		super.finalize();
	}

	/** get a filename and then save data to file
	 */
	private void saveData(int format) {
		FileDialog fd =
			new FileDialog(
				Awt.getParentFrame(this),
				"Save Selected Data",
				FileDialog.SAVE);
		// The suggested file name carries the extension of the chosen format.
		fd.setFile("data." + saveFormatExtension[format]);

		// show blocks until OK or cancel hit
		fd.show(); // modal

		String file = fd.getFile();
		String directory = fd.getDirectory();
		// getFile returns null when the dialog is cancelled.
		if (file == null) // then cancelled
			return;
		// The writing runs through ActionThreadRunner on a SaveThread, not in this handler.
		ActionThreadRunner.start(new SaveThread(file, directory, format));
	}

	/** writes the selected data values to the output stream
	 */
	private void saveDataValues(FlushableDataOutput out) {
		try {
			Debug.println(Thread.currentThread());

			// Averaging has no effect at sampling 1, so it is switched off; this changes the panel
			// field, and the change carries into later plots.
			if (averageSamples && sampling == 1)
				averageSamples = false;
		
			// Inclusive count, so records 10 to 19 give 10.
			int recordCount = 1 + lastRecord - firstRecord;
			GraphParams p = (GraphParams) preparePlotParams(recordCount);

			ProgressDialog pd =
				new ProgressDialog(Awt.getParentFrame(this), 1);

			if (!p.xx.isHistogram())
				p.xx.resetRange();
			p.yy.resetRange();
			double[][] xValues = null;
			double[][] yValues = null;
			// A record column is written only when neither axis already is the record index.
			boolean includeRecordIndex =
				(!p.xx.isRecordIndex() && !p.yy.isRecordIndex());
			try {

				// One point per record uses the single-point gatherer; arrays use the per-element
				// gatherer with the clamped element count.
				if (p.elementCount == 1) {
					gatherOnePointPerRecord(
						p.xx,
						p.yy,
						null,
						firstRecord,
						lastRecord,
						sampling,
						averageSamples,
						pd);
				} else
					gatherManyPointsPerRecord(
						p.xx,
						p.yy,
						null,
						firstRecord,
						lastRecord,
						p.elementCount,
						sampling,
						averageSamples,
						pd);
				xValues = p.xx.getValues();
				yValues = p.yy.getValues();

				//                    write the data
				int r = firstRecord;
				int Np = xValues.length;
				int rinc = 0;
				if (p.elementCount == 1) {
					rinc = sampling;
				}
				for (int plot = 0; plot < Np; plot++) {
					int N = xValues[plot].length;
					for (int i = 0; i < N; i++, r += rinc) {
						if (includeRecordIndex) {
							out.writeDouble(r);
						}
						out.writeDouble(xValues[plot][i]);
						out.writeDouble(yValues[plot][i]);
						// Flushing after every row pushes each value through the text or raw
						// writer as soon as it is produced.
						out.flush();
					}
					r += sampling;
				}
			} catch (IOException e) {
				Debug.printStackTrace(e);
				ErrorDialog.show(Awt.getParentFrame(this), "An error occurred while saving the data:\n", e);
			}
		} catch (Throwable e) {
			// The outer catch covers failures outside the gathering and writing, such as building
			// the params or the progress dialog.
			Debug.printStackTrace(e);
			ErrorDialog.show(Awt.getParentFrame(this), "An error occurred while saving the data:\n", e);
		}

	}

	/** creates and returns new graph panel. also sets empty axis titles
	 * useful when starting new dataset
	  */
	private Container newGraphPanel() {
		Debug.println("ArrayMoviePanel : New Graph Panel here");

		xFieldName = new StyledText("none");
		// X starts as the array index until a field choice changes it.
		xField = DataSet.arrayIndexEntry;

		yFieldName = new StyledText("none");
		// Color(int) ignores the top byte, so this is red 0, green 0, blue 0x99; the Y symbol and
		// every other loaded curve use it.
		yColor = new Color((255 << 24) | 0x99);
		graphCanvas = new ScrollingGraphCanvas();
		graphCanvas.enableAxisDialog();

		// The left annotation gets four lines: record range, X field, Y field with a point symbol
		// in yColor, and the file title.
		GlyphLine recordAnnotation = new GlyphLine();
		recordAnnotation.appendText(recordAnnotationTitle);
		recordAnnotation.appendText(recordAnnotationText);
		graphCanvas.getAnnotationLeft().appendText(recordAnnotation);

		GlyphLine fieldAnnotation = new GlyphLine();
		fieldAnnotation.appendText(
			new StyledSymbol(Symbol.BLANK, false));
		fieldAnnotation.appendText(
			new StyledText("  X : ", Plot.getAnnotationBoldFont()));
		fieldAnnotation.appendText(xFieldName);
		graphCanvas.getAnnotationLeft().appendText(fieldAnnotation);

		fieldAnnotation = new GlyphLine();
		ySymbol = new StyledSymbol(Symbol.POINT, false, yColor);
		fieldAnnotation.appendText(ySymbol);
		fieldAnnotation.appendText(
			new StyledText("  Y : ", Plot.getAnnotationBoldFont()));
		fieldAnnotation.appendText(yFieldName);
		graphCanvas.getAnnotationLeft().appendText(fieldAnnotation);

		GlyphLine fileAnnotation = new GlyphLine();
		fileAnnotation.appendText(fileAnnotationTitle);
		// This reads the data file title, so ds must already be set when the panel is built.
		fileAnnotation.appendText(ds.getDataFile().getFileTitle());
		graphCanvas.getAnnotationLeft().appendText(fileAnnotation);

		GlyphLine dsAnnotation = new GlyphLine();
		dsAnnotation.appendText(dataSetAnnotationTitle);
		dsAnnotation.appendText(dataSetNameAnnotation);
		graphCanvas.getAnnotationRight().appendText(dsAnnotation);
		// Three blank lines reserved on the right annotation.
		graphCanvas.getAnnotationRight().appendText(""); //assorted things of possible interest (max,min,avg)
		graphCanvas.getAnnotationRight().appendText("");
		graphCanvas.getAnnotationRight().appendText("");

		graphCanvas.getXAxis().setTitle("");
		graphCanvas.getYAxis().setTitle("");

		// With autorange off, doSinglePlot sets the x range explicitly from the data.
		graphCanvas.getXAxis().setAutoRange(false);
		Debug.println(
			"New Graph Panel. xField" + xField);

		return graphCanvas;
	}

	protected void showXAxisDialog() {
		if (axisPanel != null) {
			axisPanel.show(graphCanvas.getXAxis(), graphCanvas, null);
		}
	}
	protected void showYAxisDialog() {
		if (axisPanel != null) {
			axisPanel.show(graphCanvas.getYAxis(), graphCanvas, null);
		}
	}

	protected void setRecordAnnotation() {
		recordAnnotationTitle.setText("Records : ");
		// For example, firstRecord 20 and numPlots 4 shows "20 to 23".
		recordAnnotationText.setText(
			firstRecord + " to " + (firstRecord + numPlots - 1));
	}

	private void setDefaultFields() {
		// Picks the first non-spare simple field that the filter accepts and enables. Failing
		// that, it takes the first accepted complex field with at least one enabled subfield, and
		// that complex field itself becomes y. No match leaves yField unchanged.
		DataSetRecordFormat meta = ds.getDataSetRecordFormat();

		FieldSelector filter = new FieldSelector(meta);
		Enumeration fields = meta.entries();
		DataSetRecordFormatEntry Yf = null;
		while (fields.hasMoreElements()) {
			DataSetRecordFormatEntry f =
				(DataSetRecordFormatEntry) fields.nextElement();
			if (f.isSpareField() || f.isComplexField())
				continue;
			if (filter.accept(f) && filter.isEnabled(f)) {
				f.getFieldName();
				Yf = f;
				break;
			}
		}
		if (Yf == null) {
			fields = meta.entries();
			while (fields.hasMoreElements()) {
				DataSetRecordFormatEntry f =
					(DataSetRecordFormatEntry) fields.nextElement();
				if (f.isComplexField() && filter.accept(f)) {
					for (int i = 1; i <= f.getSubfieldCount(); i++) {
						DataSetRecordFormatEntry sf = f.getSubfieldEntry(i);
						if (filter.isEnabled(sf)) {
							sf.getFieldName();
							Yf = f;
							break;
						}
					}
					if (Yf != null)
						break;
				}
			}
		}
		if (Yf != null) {
			setField(Yf);
		}

	} //end setDefaultFields

	private static void setAxisDataRange(GraphAxis ax, ExtractedFieldValues fv) {
		Debug.println(
			"setAxisDataRange : min, max values : "
				+ fv.getMinValue()
				+ "  "
				+ fv.getMaxValue());
		// Only the data range is passed; the axis itself decides the displayed range from it.
		ax.setDataRange(
			fv.getMinValue(),
			fv.getMaxValue(),
			fv.getDataType());
	}

	private static void setAxisDataRange(
		GraphAxis ax,
		ExtractedFieldValues fv,
		int nPlots,
		int plotNumber) {
		double thisMinValue = fv.getMinValue() * plotNumber;
		double thisMaxValue = fv.getMaxValue() * nPlots;
		Debug.println(
			"Min and Max values are : "
				+ Double.toString(thisMinValue)
				+ " , "
				+ Double.toString(thisMaxValue));
		ax.setDataRange(thisMinValue, thisMaxValue, fv.getDataType());
	}

	//*****************************************************
	//*
	//*  more saving here
	//*
	//*****************************************************

	/** save data */
	private class SaveThread implements Runnable {
		/**
		 * Target file name, its directory, and TXT or RAW.
		 */
		String file;
		String directory;
		int format;

		SaveThread(String file, String directory, int format) {
			this.file = file;
			this.directory = directory;
			this.format = format;
		}

		/**
		 * Opens directory + separator + file, wraps the stream for the format and hands it to
		 * saveDataValues; a failure to open shows an error dialog.
		 */
		public void run() {
			FileOutputStream out = null;

			try {
				out =
					new FileOutputStream(
						directory + File.separator + file);
				switch (format) {
					case TXT :
						saveDataValues(
							new DataOutputWriter(new DelimitedTextWriter(out)));
						break;
					case RAW :
						saveDataValues(new FlushableDataOutputStream(out));
				}
			} catch (Exception e) {
				Debug.printStackTrace(e);
				ErrorDialog.show(Awt.getParentFrame(ArrayMoviePanel.this), "An error occurred while saving the data:\n", e);
			}

			// Runs whether or not the write succeeded, so the stream is closed after a failure as
			// well; close errors are ignored.
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (IOException e) {
			}

		} // end run()

	} // end class SaveThread

	/**
	 * Extractors and the element count that preparePlotParams builds and doSinglePlot and
	 * saveDataValues consume.
	 */
	private static class GraphParams implements DataSetRecordPanel.PlotParams {
		ExtractedFieldValues xx;
		ExtractedFieldValues yy;
		/**
		 * Stays 0 unless y is an array.
		 */
		int elementCount; // # of array elements -- fetch each
	}

	/**
	 * Accepts one-dimensional array fields of at least 5 elements whose
	 * values are double values.
	 */
	private static class FieldSelector implements DataSetFieldSelector.Filter {
		private DataSetRecordFormat meta;

		protected FieldSelector(DataSetRecordFormat meta) {
			this.meta = meta;
		}

		protected void setField(DataSetRecordFormatEntry selectedField) {
		}

		public boolean addNone() {
			return true;
		}

		public boolean accept(DataSetRecordFormatEntry f) {
			// Multidimensional arrays, non-arrays and arrays under 5 elements are rejected; a
			// 4-element array returns false.
			if (f.isMultidimensionalArray())
				return false;
			// in this panel, a plot of a single array element vs record
			// is not permitted
			if (f.isArray() && f.getArraySize() >= 5)
				return true;
			return false;
		}

		public boolean isEnabled(DataSetRecordFormatEntry f) {
			// A field with no class is disabled; otherwise its class must be sama.lang.DoubleValue
			// or assignable to it.
			Class c = meta.getClass(f, null);
			if (c == null)
				return false;
			// loaded lazily and cached
			if (doubleValueClass == null)
				doubleValueClass = classForName("sama.lang.DoubleValue");
			return doubleValueClass.isAssignableFrom(c);
		}

		public boolean addHistogram() {
			return false;
		}
		public boolean addRecordIndex() {
			return false;
		}
		public boolean addArrayIndex() {
			return false;
		}

		protected final DataSetRecordFormatEntry defaultField(
			DataSetRecordFormatEntry changedField,
			DataSetRecordFormatEntry otherField) {
			// If this is an array, and the other field is
			// not an array or histogram, reset to be 'index'
			if (changedField.isArray()) {
				// A null or non-array other field, other than the histogram entry, becomes the
				// array index; an array or histogram other field is kept.
				if (otherField == null
					|| (!otherField.isArray()
						&& otherField != DataSet.histogramEntry))
					otherField = DataSet.arrayIndexEntry;
			}
			return otherField;
		}

	} // end class FieldSelector

	/**
	 * Cache shared by all selectors, filled on the first isEnabled call.
	 */
	private static Class doubleValueClass = null;

	/**
	 * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no
	 * checked-exception handling.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
