/*
 * Plots one X field of a data set against up to two value fields (Y and Y') over a range of
 * records, and saves the gathered values to disk. The nested Model holds field choices, symbols
 * and colours; every real change calls touch(), and loadData rebuilds only when isUpdated()
 * reports a change. It sizes ExtractedFieldValues in prepareDataParams, fills them through
 * DataSetRecordPanel2's histogram or gather helpers, and keeps them in lastGraphParameters. The
 * panel reads those values through preparePlotParams, which sets titles and legend, and
 * doSinglePlot, which sets axis ranges and GraphData. The field selectors decide which entries
 * fill the field combo lists, and SaveThread writes the last gathered values as doubles, delimited
 * text or an HDF VData.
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
import sama.gui.Awt;
import sama.gui.IndentedBorderPanel;
import sama.gui.ListItem;
import sama.gui.ProgressDialog;
import sama.gui.ShadedDialog;
import sama.gui.ShadedDialogManager;
import sama.gui.glyph.GlyphLine;
import sama.gui.glyph.StyledSymbol;
import sama.gui.glyph.StyledText;
import sama.gui.plot.AxisDialog;
import sama.gui.plot.CartesianGraphCanvas;
import sama.gui.plot.GraphAxis;
import sama.gui.plot.GraphCanvas;
import sama.gui.plot.GraphData;
import sama.gui.plot.Plot;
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
import sama.util.ProgressWatcher;
import sama.util.ThreadRunner;

/*
 * Panel that plots a single X field against one or two Y fields
 * over the selected records.
 */

public class SimpleGraphPanel extends DataSetRecordPanel2 {

	/**
	 * Plot state shared with the panel; each setter calls touch() only when the value really
	 * changes, so an unchanged selection does not force a reload.
	 */
	public static class Model extends DataSetRecordPanel2.Model {

		// Symbol fields
		private Color yColor = new Color(0xFF000099);
		private Color y2Color = new Color(0xFFCC0000);
		/**
		 * The setters change these symbols in place rather than replacing them, because
		 * newGraphPanel puts these same objects into the legend lines; a new object would leave
		 * the legend showing the old symbol.
		 */
		private StyledSymbol ySymbol = new StyledSymbol(Symbol.SQUARE, true, yColor);
		private StyledSymbol y2Symbol = new StyledSymbol(Symbol.SQUARE, true, y2Color);

		// Simple Graph Panel Specific Fields
		private boolean readyToPlot = false;
		/**
		 * A null entry means the field is not chosen; prepareDataParams needs X plus at least one
		 * of Y or Y'.
		 */
		protected DataSetRecordFormatEntry xField;
		protected DataSetRecordFormatEntry yField;
		protected DataSetRecordFormatEntry y2Field;
		/**
		 * Set by loadData only when prepareDataParams returned parameters, so it keeps the
		 * previous result when the fields are incomplete. Both plotting and saving read it.
		 */
		protected GraphParams lastGraphParameters = null;

		/**
		 * Field entries belong to the old data set's format, so they are cleared only when the
		 * data set actually changes.
		 */
		public void setDataSet(DataSet ds) {
			if (this.ds != ds) {
				super.setDataSet(ds);
				xField = null;
				yField = null;
				y2Field = null;
			}
		}

		/**
		 * Null and equal colours are ignored, so they cause no reload.
		 */
		public void setYColor(Color col) {
			if ((col != null) && !col.equals(yColor)) {
				yColor = col;
				touch();
			}
		}

		public void setY2Color(Color col) {
			if ((col != null) && !col.equals(y2Color)) {
				y2Color = col;
				touch();
			}
		}

		/**
		 * Only the type and fill of the given symbol are copied into the model's own symbol; its
		 * colour is not used.
		 */
		public void setYSymbolType(StyledSymbol symb) {
			if (symb != null) {
				int t = symb.getSymbolType();
				boolean fill = symb.isFilled();
				if ((t != ySymbol.getSymbolType()) || (fill != ySymbol.isFilled())) {
					ySymbol.setSymbolType(t);
					ySymbol.setFilled(fill);
					touch();
				}
			}
		}

		public void setY2SymbolType(StyledSymbol symb) {
			if (symb != null) {
				int t = symb.getSymbolType();
				boolean fill = symb.isFilled();
				if ((t != y2Symbol.getSymbolType()) || (fill != y2Symbol.isFilled())) {
					y2Symbol.setSymbolType(t);
					y2Symbol.setFilled(fill);
					touch();
				}
			}
		}

		/**
		 * Compared by identity, since the pseudo-entries such as DataSet.arrayIndexEntry are
		 * shared instances.
		 */
		public void setY2Field(DataSetRecordFormatEntry field) {
			if (y2Field != field) {
				y2Field = field;
				touch();
			}
		}

		public void setYField(DataSetRecordFormatEntry field) {
			if (yField != field) {
				yField = field;
				touch();
			}
		}

		public void setXField(DataSetRecordFormatEntry field) {
			if (xField != field) {
				xField = field;
				touch();
			}
		}

		/**
		 * True only after a load has finished and nothing has changed since then.
		 */
		public synchronized boolean isReady() {
			return (readyToPlot && !isUpdated());
		}

		/**
		 * The updated flag is cleared before loading, and the setters are not synchronized. A
		 * change made while this runs marks the model updated again, so isReady stays false and
		 * the next call reloads.
		 */
		public synchronized void loadData(ProgressWatcher pw) throws IOException {
			if (!isUpdated()) {
				return;
			}
			untouch();
			readyToPlot = false;
			// With sampling 1 each sample is a single record, so there is nothing to average.
			if (averageSamples && sampling == 1) {
				averageSamples = false;
			}
			// The record range is inclusive: first 10 and last 19 give 10 records.
			int recordCount = 1 + lastRecord - firstRecord;
			DataSetRecordPanel2.PlotParams p = this.prepareDataParams(recordCount);
			loadData(p, pw);
			readyToPlot = true;
		}

		/**
		 * Returns null unless X and a Y field are set. elementCount is the points taken per
		 * record; for example, a Y array of 8 with an X array of 5 gives 5, while X as array index
		 * or histogram leaves it at 8. A Y' array can lower it further.
		 */
		protected PlotParams prepareDataParams(int recordCount) {
			GraphParams p = new GraphParams();
			Debug.println("prepareDataParams()");
			if ((xField != null) && ((yField != null) || (y2Field != null))) {
				p.elementCount = 1;
				if (yField != null) {
					if (yField.isArray()) {
						// finish setting elements per record
						p.elementCount = yField.getArraySize();
						// The array-index and histogram pseudo-entries have no array length of
						// their own, so they do not limit the count.
						if ((xField != DataSet.arrayIndexEntry) && (xField != DataSet.histogramEntry)) {
							p.elementCount = Math.min(xField.getArraySize(), p.elementCount);
						}
						if ((y2Field != null) && y2Field.isArray()) {
							p.elementCount = Math.min(y2Field.getArraySize(), p.elementCount);
						}
					}
				} else { // always have a y2Field
					if (y2Field.isArray()) {
						// finish setting elements per record
						p.elementCount = y2Field.getArraySize();
						if ((xField != DataSet.arrayIndexEntry) && (xField != DataSet.histogramEntry)) {
							p.elementCount = Math.min(xField.getArraySize(), p.elementCount);
						}
					}
				}
				Debug.println("prepareDataParams() elements =" + p.elementCount);
				int plots;
				// A histogram always produces one plot with one element per record.
				if (xField == DataSet.histogramEntry) {
					plots = 1;
					p.elementCount = 1;
				} else if (p.elementCount == 1) {
					// one value per record
					plots = 1;
				} else {
					// One plot per sampled record: 10 records with sampling 3 give ceil(3.33) = 4
					// plots.
					plots = (int) Math.ceil((float) recordCount / (float) sampling);
				}
				p.xx = new ExtractedFieldValues(plots, ds, xField);
				p.yy = null;
				p.y2 = null;
				if (yField != null) {
					p.yy = new ExtractedFieldValues(plots, ds, yField);
				}
				if (y2Field != null) {
					p.y2 = new ExtractedFieldValues(plots, ds, y2Field);
				}
				Debug.println("prepareDataParams() done.");
				return p;
			} else {
				return null;
			}
		}

		/**
		 * Fills the extracted values in place; null parameters leave lastGraphParameters
		 * unchanged.
		 */
		protected void loadData(PlotParams parameters, ProgressWatcher pw) throws IOException {
			GraphParams p = (GraphParams) parameters;
			if (p == null)
			{
				Debug.println("loadData() done.");
				return;
			}
			lastGraphParameters = p;

			Debug.println("loadData() ");
			Debug.println("loadData() firstRecord:" + firstRecord);
			Debug.println("loadData() lastRecord:" + lastRecord);

			// prepare for read minimum and maximum
			if (!p.xx.isHistogram()) {
				// A histogram X keeps its range; the other values are reset so their min and max
				// come only from the records read now.
				p.xx.resetRange();
			}
			if (p.yy != null) {
				p.yy.resetRange();
			}
			if (p.y2 != null) {
				p.y2.resetRange();
			}

			if (p.yy != null) {
				if (p.xx.isHistogram()) {
					DataSetRecordPanel2.buildHistogram(p.xx, p.yy, p.y2, firstRecord, lastRecord, sampling, averageSamples, pw);
				} else if (p.elementCount == 1) {
					DataSetRecordPanel2.gatherOnePointPerRecord(p.xx, p.yy, p.y2, firstRecord, lastRecord, sampling, averageSamples, pw);
				} else {
					DataSetRecordPanel2.gatherManyPointsPerRecord(p.xx, p.yy, p.y2, firstRecord, lastRecord, p.elementCount, sampling, averageSamples, pw);
				}
			} else {
				// With only Y' chosen, Y' goes in the primary slot and the second slot is null, so
				// the helpers always get a non-null primary series.
				if (p.xx.isHistogram()) {
					DataSetRecordPanel2.buildHistogram(p.xx, p.y2, null, firstRecord, lastRecord, sampling, averageSamples, pw);
				} else if (p.elementCount == 1) {
					DataSetRecordPanel2.gatherOnePointPerRecord(p.xx, p.y2, null, firstRecord, lastRecord, sampling, averageSamples, pw);
				} else {
					DataSetRecordPanel2.gatherManyPointsPerRecord(p.xx, p.y2, null, firstRecord, lastRecord, p.elementCount, sampling, averageSamples, pw);
				}
			}

			// Assumes at least one plot was allocated; the ranges printed are read after
			// gathering.
			Debug.println("loadData() p.xx.length:" + p.xx.getValues()[0].length);
			Debug.println("X :" + p.xx.getMinValue() + ", " + p.xx.getMaxValue() + " [0] ");
			if (p.yy != null) {
				Debug.println("Y :" + p.yy.getMinValue() + ", " + p.yy.getMaxValue() + " [0] ");
			}
			if (p.y2 != null) {
				Debug.println("Y':" + p.y2.getMinValue() + ", " + p.y2.getMaxValue() + " [0] ");
			}

		}

	} // end Model Class

	/**
	 * The X list offers record index and array index, but neither the none entry nor the
	 * histogram.
	 */
	public static void updateXFieldList(FieldComboBoxModel fieldModel, DataSetRecordFormat meta) {
		updateFieldList(new XFieldSelector(meta), fieldModel, meta);
	}

	/**
	 * The Y lists start with a null entry, so a Y field can be cleared.
	 */
	public static void updateYFieldList(FieldComboBoxModel fieldModel, DataSetRecordFormat meta) {
		updateFieldList(new ValueFieldSelector(meta), fieldModel, meta);
	}

	/**
	 * Rebuilds the list in a fixed order: optional null, record index, array index, histogram,
	 * then the format's fields. Spare fields are skipped. Complex fields are replaced by their
	 * subfields 1 to getSubfieldCount(), which are checked by isEnabled only, while plain fields
	 * must pass both accept and isEnabled.
	 */
	public static void updateFieldList(FieldSelector filter, FieldComboBoxModel fieldModel, DataSetRecordFormat meta) {
		DefaultListModel fieldListModel = (DefaultListModel) fieldModel.getListModel();
		fieldListModel.removeAllElements();
		if (filter.addNone()) {
			fieldListModel.addElement(null);
		}
		if (filter.addRecordIndex()) {
			fieldListModel.addElement(DataSet.recordIndexEntry);
		}
		if (filter.addArrayIndex()) {
			fieldListModel.addElement(DataSet.arrayIndexEntry);
		}
		if (filter.addHistogram()) {
			fieldListModel.addElement(DataSet.histogramEntry);
		}
		// collect any additional values
		Enumeration fields = meta.entries();
		while (fields.hasMoreElements()) {
			DataSetRecordFormatEntry f = (DataSetRecordFormatEntry) fields.nextElement();
			if (f.isSpareField()) continue;
			if (f.isComplexField()) {
				for (int i = 1; i <= f.getSubfieldCount(); i++) {
					DataSetRecordFormatEntry sf = f.getSubfieldEntry(i);
					if (filter.isEnabled(sf)) {
						fieldListModel.addElement(sf);
					}
				}
			} else {
				if (filter.accept(f)) {
					if (filter.isEnabled(f)) {
						fieldListModel.addElement(f);
					}
				}
			}
		}
	}

	/**
	 * These codes are indexes into saveFormatExtension, so TXT gives "txt", RAW "raw" and HDF
	 * "hdf".
	 */
	protected final int TXT = 0;
	protected final int RAW = 1;
	protected final int HDF = 2;
	private static final String[] saveFormatExtension = {"txt", "raw", "hdf"};

	private CartesianGraphCanvas graphCanvas;
	private AxisDialog axisPanel = null;

	private StyledText xFieldName;
	private StyledText yFieldName;
	private StyledText y2FieldName;
	private GlyphLine y2Annotation;

	public SimpleGraphPanel(SimpleGraphPanel.Model model) {
		super(model);
	}

	public final GraphCanvas getGraph() {
		return graphCanvas;
	}

	/**
	 * Copies the model's data set and record range into the panel before updating the info and
	 * redrawing.
	 */
	public void updatePlot() {
		this.setDataSet(model.ds);
		this.lastRecord = model.lastRecord;
		this.numRecords = model.numRecords;
		this.sampling = model.sampling;
		this.averageSamples = model.averageSamples;
		this.setFirstRecord(model.firstRecord);
		updateInfo();
		newPlot();
	}

	// save gathered data as binary doubles
	public void saveDataAsDoubles() {
		saveData(RAW);
	}

	// save gathered data as text
	public void saveDataAsText() {
		saveData(TXT);
	}

	// save gathered data (doubles) as HdfVdata
	public void saveDataAsHdfVdata() {
		saveData(HDF);
	}

	// the axis dialog is created once the panel is painted
	public void paint(Graphics g) {
		super.paint(g);
		// The axis dialog is created on the first paint; until then the show*AxisDialog methods do
		// nothing.
		if (axisPanel == null) {
			axisPanel = new AxisDialog(this);
		}
	}

	/**
	 * After this getGraph returns null and the axis dialog is released; a later paint creates a
	 * new dialog.
	 */
	public void dispose() {
		DebugTimer.tPrintln("DataSetGraphPanel dISPOSE ");
		super.dispose();
		if (axisPanel != null) {
			axisPanel.setVisible(false);
			axisPanel.dispose();
			axisPanel = null;
		}
		graphCanvas = null;
	}

	protected void addComponents() {
		this.add(newGraphPanel(), BorderLayout.CENTER);
	}

	protected void prepareForPlot()
	{
	}

	/**
	 * Returns null while the model is still loading or has changes not yet loaded. Otherwise it
	 * reuses the loaded values rather than extracting again, writes the legend text and axis
	 * titles, and without Y' removes that axis and hides its legend line.
	 */
	protected PlotParams preparePlotParams(int recordCount) {
		SimpleGraphPanel.Model model = (SimpleGraphPanel.Model) super.model;
		if (!model.isReady()) {
			return null;
		}
		GraphParams p = model.lastGraphParameters;
		// Construct appropriate axis and plotted values
		if ((model.xField != null) && ((model.yField != null) || (model.y2Field != null))) {
			xFieldName.setText(p.xx.getAnnotation());
			graphCanvas.getXAxis().setTitle(p.xx.getTitle());
			if (model.yField != null) {
				yFieldName.setText(p.yy.getAnnotation());
				graphCanvas.getYAxis().setTitle(p.yy.getTitle());
			} else {
				graphCanvas.getYAxis().setTitle("");
				yFieldName.setText("");
			}
			if (model.y2Field != null) {
				y2FieldName.setText(p.y2.getAnnotation());
				y2Annotation.setVisible(true);
				graphCanvas.getY2Axis().setTitle(p.y2.getTitle());
			} else {
				graphCanvas.removeY2Axis();
				y2Annotation.setVisible(false);
			}
		} else {
			yFieldName.setText("");
			y2FieldName.setText("");
			return null;
		}
		return p;
	}

	/**
	 * Null parameters clear the data and axes and leave the Y axis visible, so an empty graph is
	 * drawn.
	 */
	protected void doSinglePlot(PlotParams parameters) throws IOException {
		GraphParams p = (GraphParams) parameters;
		if (p == null)
		{
			graphCanvas.setData(null);
			graphCanvas.removeY2Axis();
			graphCanvas.getXAxis().clearData();
			graphCanvas.getYAxis().clearData();
			graphCanvas.getYAxis().setVisible(true);
			graphCanvas.repaint();
			return;
		}
		SimpleGraphPanel.Model model = (SimpleGraphPanel.Model) super.model;
		StyledSymbol ySymbol = model.ySymbol;
		StyledSymbol y2Symbol = model.y2Symbol;

		// Axis ranges and data series are replaced together while holding the canvas lock.
		synchronized (graphCanvas) {
			// Set up axes and plotted data
			setAxisDataRange(graphCanvas.getXAxis(), p.xx);
			if (p.yy != null) {
				setAxisDataRange(graphCanvas.getYAxis(), p.yy);
				graphCanvas.getYAxis().setVisible(true);
			}
			// no Y' symbol: Y' values are shown as a color scale
			if ((p.yy != null) && (p.y2 != null) && (y2Symbol.getSymbolType() == Symbol.BLANK)) {
				// With both Y and Y' chosen and a BLANK Y' symbol, Y' is not drawn as its own
				// series; it colours each Y point on a thermal scale over Y's range… over Y''s
				// range, and its axis still gets that range.
				setAxisDataRange(graphCanvas.getY2Axis(), p.y2);
				graphCanvas.setData(
						new GraphData(p.xx.getValues(), p.yy.getValues(), p.y2.getValues()));
				graphCanvas.getData().setSymbol(
						Symbol.newSymbol(ySymbol.getSymbolType(), 3), ySymbol.isFilled());
				graphCanvas.getData().setColorScale(ColorScale.newThermalScale(p.y2.getRange()));
			} else {
				if (p.yy != null) {
					graphCanvas.setData(new GraphData(p.xx.getValues(), p.yy.getValues()));
					graphCanvas.getData().setSymbol(
							Symbol.newSymbol(ySymbol.getSymbolType(), 3), ySymbol.isFilled());
					graphCanvas.getData().setColor(model.yColor);
				} else {
					// With no Y, the primary series is cleared and the Y axis hidden, so only Y'
					// is plotted.
					graphCanvas.setData(null);
					graphCanvas.getYAxis().setValues(null);
					graphCanvas.getYAxis().setVisible(false);
				}
				if (p.y2 != null) {
					setAxisDataRange(graphCanvas.getY2Axis(), p.y2);
					// Y' uses the Y axis spacing so its ticks line up with Y.
					graphCanvas.getY2Axis().setSpacing(graphCanvas.getYAxis().getSpacing());
					graphCanvas.setY2Data(new GraphData(p.xx.getValues(), p.y2.getValues()));
					graphCanvas.getY2Data().setSymbol(
							Symbol.newSymbol(y2Symbol.getSymbolType(), 3), y2Symbol.isFilled());
					graphCanvas.getY2Data().setColor(model.y2Color);
				}
			}
		}
		graphCanvas.repaint();
	}

	/**
	 * Releases the dialog and canvas if the panel was never disposed.
	 */
	protected void finalize() throws Throwable {
		DebugTimer.tPrintln("DataSetGraphPanel FINALIZE ");
		dispose();
		super.finalize();
	}

	/**
	 * xx, yy and y2 hold values indexed [plot][point], with elementCount points taken per record.
	 */
	private static class GraphParams implements DataSetRecordPanel2.PlotParams {
		ExtractedFieldValues xx;
		ExtractedFieldValues yy;
		ExtractedFieldValues y2;
		int elementCount;
	}

	/**
	 * The created flag is tested and set under the lock, and the finally block sets it on both
	 * paths, so only the first run builds the dialog.
	 */
	private class CreatePanelThread implements Runnable {
		Object lock = new Object();
		boolean created = false;

		public void run() {
			synchronized (lock) {
				try {
					if (created) {
						return;
					}
				} finally {
					created = true;
				}
			}
			Thread.currentThread().setName("CreatePanels");
			if (axisPanel == null) {
				axisPanel = new AxisDialog(SimpleGraphPanel.this);
			}
		}
	}

	private void resetGraphTitle() {
	}

	/**
	 * The path joins the directory and file name returned by the save dialog.
	 */
	private class SaveThread implements Runnable {
		private File file;
		int format;

		SaveThread(String fileName, String directory, int format) {
			file = new File(directory + File.separator + fileName);
			this.format = format;
		}

		public void run() {
			FileOutputStream out = null;
			try {
				// HDF writes its own file and returns with out still null, so the close below is
				// skipped.
				if (format == HDF) {
					saveDataToHdf(file);
					return;
				} else {
					out = new FileOutputStream(file);
					switch (format) {
						case RAW:
							saveDataValues(new FlushableDataOutputStream(out));
							break;
						case TXT:
							saveDataValues(new DataOutputWriter(new DelimitedTextWriter(out)));
							break;
					}
				}
			} catch (Exception e) {
				Debug.printStackTrace(e);
			}
			// Runs after any failure as well, closing the stream that was opened; errors while
			// closing are ignored.
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (IOException ioe) {
			}
		}
	}

	// save gathered data
	private void saveData(int format) {

		// Nothing can be saved until a load has produced values.
		if (((SimpleGraphPanel.Model) super.model).lastGraphParameters == null)
		{
			return;
		}
		FileDialog fd = new FileDialog(Awt.getParentFrame(this), "Save Selected Data", FileDialog.SAVE);
		// The default name follows the format, for example RAW gives data.raw.
		fd.setFile("data." + saveFormatExtension[format]);
		fd.show();
		String file = fd.getFile();
		String directory = fd.getDirectory();
		// A null file name means the dialog was cancelled.
		if (file == null) // user canceled out
			return;
		ThreadRunner.startLowPriority(new SaveThread(file, directory, format));
	}

	// write (Record Index) X Y (and dependent Y values) as doubles
	private void saveDataValues(FlushableDataOutput out) {
		try {
			Debug.println(Thread.currentThread());
			GraphParams p = ((SimpleGraphPanel.Model) super.model).lastGraphParameters;
			double[][] xValues = (double[][]) null;
			double[][] yValues = (double[][]) null;
			double[][] y2Values = (double[][]) null;

			// we include the record number if neither X or Y is the
			// record value
			boolean includeRecordIndex = !p.xx.isRecordIndex() && ((p.yy == null) || !p.yy.isRecordIndex()) && ((p.y2 == null) || !p.y2.isRecordIndex());
			try {

				ProgressDialog pd = new ProgressDialog(Awt.getParentFrame(this), 1);
				pd.getProgressPanel().setHeading("Gathering plot data.");
				pd.getProgressPanel().setInfoEndText(" records.");

				xValues = p.xx.getValues();
				if (p.yy != null) {
					yValues = p.yy.getValues();
				}
				if (p.y2 != null) {
					y2Values = p.y2.getValues();
				}
				// r is the record number written in the first column, which is written only when
				// no field is the record index; each row is then X, Y if present and Y' if
				// present.
				int r = firstRecord;
				int Np = xValues.length;
				int rinc = 0;
				// With one point per record r advances by sampling at each point: first 100 and
				// sampling 2 give 100, 102, 104. With many points per record all points of a plot
				// share one record, and r moves by sampling between plots.
				if (p.elementCount == 1) {
					rinc = sampling;
				}
				int progress = 0;
				int Nv = 0;
				// The total number of points, used as the progress target.
				for (int plot = 0; plot < Np; plot++) {
					Nv += xValues[plot].length;
				}
				pd.getProgressPanel().setHeading("Saving plot data.");
				pd.setCompletedValue(Nv);
				pd.getProgressPanel().setInfoEndText(" points.");
				pd.setProgress(progress);
				for (int plot = 0; plot < Np; plot++) {
					int N = xValues[plot].length;
					for (int i = 0; i < N; i++, r += rinc) {
						if (includeRecordIndex) {
							out.writeDouble(r);
						}
						out.writeDouble(xValues[plot][i]);
						if (yValues != null) {
							out.writeDouble(yValues[plot][i]);
						}
						if (y2Values != null) {
							out.writeDouble(y2Values[plot][i]);
						}
						pd.setProgress(++progress);
						// Flushed after each row, so an interrupted save keeps every row written
						// so far.
						out.flush();
					}
					r += sampling;
				}
				pd.setComplete("Completed.");
			} catch (IOException e) {
				Debug.printStackTrace(e);
			}
		} catch (Throwable e) {
			Debug.printStackTrace(e);
		}
	}

	/**
	 * preparePlotParams also refreshes titles; it falls back to the last loaded values when it
	 * returns null. The columns are X, then Y or Y' alone, then Y' only when both are set.
	 */
	protected void saveDataToHdf(File file) throws IOException {
		int recordCount = 1 + lastRecord - firstRecord;
		GraphParams p = (GraphParams) preparePlotParams(recordCount);
		if (p == null) {
			p = ((SimpleGraphPanel.Model) super.model).lastGraphParameters;
		}
		ExtractedFieldValues[] xfs;
		if ((p.y2 != null) && (p.yy != null)) {
			xfs = new ExtractedFieldValues[3];
			xfs[2] = p.y2;
		} else {
			xfs = new ExtractedFieldValues[2];
		}
		xfs[1] = (p.yy != null) ? p.yy : p.y2;
		xfs[0] = p.xx;
		ProgressDialog pd = new ProgressDialog(Awt.getParentFrame(this));
		pd.getProgressPanel().setHeading("Exporting plot data.");
		pd.getProgressPanel().setInfoEndText(" records.");
		HdfFile hdfFile = new HdfFile(file);
		try {
			// The panel's frame title names the VData, which starts at firstRecord and covers
			// recordCount records.
			new VData(hdfFile, Awt.getParentFrame(this).getTitle(), firstRecord, recordCount, xfs, pd);
		}
		finally
		{
			hdfFile.close();
			pd.setComplete("Completed.");
		}
	}

	// Methods to create and change the panel

	private Container newGraphPanel() {
		// Record index is set as the default X directly, without touch(). The Y' legend line
		// starts hidden until preparePlotParams shows it.
		IndentedBorderPanel gp = new IndentedBorderPanel(new BorderLayout());

		Debug.println("New SimpleGraph Panel");
		xFieldName = new StyledText("");
		yFieldName = new StyledText("");
		y2FieldName = new StyledText("");
		y2Annotation = null;

		((SimpleGraphPanel.Model) super.model).xField = DataSet.recordIndexEntry;
		graphCanvas = new CartesianGraphCanvas();

		graphCanvas.enableAxisDialog();

		GlyphLine recordAnnotation = new GlyphLine();
		recordAnnotation.appendText(recordAnnotationTitle);
		recordAnnotation.appendText(recordAnnotationText);
		graphCanvas.getAnnotationLeft().appendText(recordAnnotation);

		GlyphLine fieldAnnotation = new GlyphLine();
		// A blank symbol fills the symbol slot that the Y and Y' lines use.
		fieldAnnotation.appendText(new StyledSymbol(Symbol.BLANK, false));
		fieldAnnotation.appendText(new StyledText("  X : ", Plot
				.getAnnotationBoldFont()));
		fieldAnnotation.appendText(xFieldName);
		graphCanvas.getAnnotationLeft().appendText(fieldAnnotation);

		fieldAnnotation = new GlyphLine();
		// The model's own symbol object, so changes from setYSymbolType show in the legend.
		fieldAnnotation.appendText(((SimpleGraphPanel.Model) super.model).ySymbol);
		fieldAnnotation.appendText(new StyledText("  Y : ", Plot
				.getAnnotationBoldFont()));
		fieldAnnotation.appendText(yFieldName);
		graphCanvas.getAnnotationLeft().appendText(fieldAnnotation);

		y2Annotation = new GlyphLine();
		y2Annotation.appendText(((SimpleGraphPanel.Model) super.model).y2Symbol);
		y2Annotation.appendText(new StyledText("  Y' : ", Plot
				.getAnnotationBoldFont()));
		y2Annotation.appendText(y2FieldName);
		y2Annotation.setVisible(false);
		graphCanvas.getAnnotationLeft().appendText(y2Annotation);

		GlyphLine fileAnnotation = new GlyphLine();
		fileAnnotation.appendText(fileAnnotationTitle);
		fileAnnotation.appendText(ds.getDataFile().getFileTitle());
		graphCanvas.getAnnotationLeft().appendText(fileAnnotation);

		GlyphLine dsAnnotation = new GlyphLine();
		dsAnnotation.appendText(dataSetAnnotationTitle);
		dsAnnotation.appendText(dataSetNameAnnotation);
		graphCanvas.getAnnotationRight().appendText(dsAnnotation);
		// Four empty lines are reserved in the right annotation.
		graphCanvas.getAnnotationRight().appendText(""); // spare line
		graphCanvas.getAnnotationRight().appendText(""); // spare line
		graphCanvas.getAnnotationRight().appendText(""); // spare line
		graphCanvas.getAnnotationRight().appendText(""); // spare line

		gp.add(graphCanvas, BorderLayout.CENTER);
		graphCanvas.getXAxis().setTitle("");
		graphCanvas.getYAxis().setTitle("");

		Debug.println("New Graph Panel. xField" + ((SimpleGraphPanel.Model) super.model).xField);
		return gp;
	}

	private void showXAxisDialog() {
		if (axisPanel != null) {
			axisPanel.show(graphCanvas.getXAxis(), graphCanvas, null);
		}
	}

	private void showYAxisDialog() {
		if (axisPanel != null) {
			axisPanel.show(graphCanvas.getYAxis(), graphCanvas, null);
		}
	}

	private void showY2AxisDialog() {
		if (axisPanel != null) {
			axisPanel.show(graphCanvas.getY2Axis(), graphCanvas, null);
		}
	}

	/**
	 * The axis takes the min, max and data type from the gathered values.
	 */
	private static void setAxisDataRange(GraphAxis ax, ExtractedFieldValues fv) {
		ax.setDataRange(fv.getMinValue(), fv.getMaxValue(), fv.getDataType());
	}

	/**
	 * X selector: adds the record and array index entries, but no histogram.
	 */
	private static class XFieldSelector extends FieldSelector {
		protected XFieldSelector(DataSetRecordFormat meta) {
			super(meta);
		}

		public boolean addHistogram() {
			return false;
		}

		public boolean addRecordIndex() {
			return true;
		}

		public boolean addArrayIndex() {
			return true;
		}
	}

	/**
	 * Value selector: adds the none entry, so Y and Y' can be left empty.
	 */
	private static class ValueFieldSelector extends FieldSelector {
		protected ValueFieldSelector(DataSetRecordFormat meta) {
			super(meta);
		}

		public boolean addNone() {
			return true;
		}
	}

	/**
	 * The base filter turns every extra entry off. It rejects multidimensional arrays and spare
	 * fields, and enables only fields whose class is a sama.lang.DoubleValue type.
	 */
	private static class FieldSelector extends ShadedDialogManager.ClientThread implements DataSetFieldSelector.Filter {
		protected DataSetRecordFormat meta;

		protected FieldSelector(DataSetRecordFormat meta) {
			this.meta = meta;
		}

		protected void setField(DataSetRecordFormatEntry selectedField) {
		}

		protected ShadedDialog newDialog() {
			return null;
		}

		/**
		 * The NONE item becomes null before the entry overload is called, which does nothing in
		 * this class.
		 */
		protected void setField(ListItem selectedField) {
			Object obj = selectedField.getRelatedObject();
			if (obj == DataSetFieldSelector.NONE) {
				obj = null;
			}
			setField((DataSetRecordFormatEntry) obj);
		}

		/* Filter implementation */

		/* Rejects multi-dimensional arrays and spare fields */
		public boolean accept(DataSetRecordFormatEntry f) {
			if (f.isMultidimensionalArray()) {
				return false;
			}
			if (f.isSpareField()) {
				return false;
			}
			return true;
		}

		/**
		 * Returns true if the field class is a subtype of sama.lang.DoubleValue.
		 */
		public boolean isEnabled(DataSetRecordFormatEntry f) {
			// A field with no class from the format is never enabled.
			Class c = meta.getClass(f, null);
			if (c == null) {
				return false;
			}
			// The DoubleValue class is looked up once and cached in a static field; if it is
			// missing, classForName throws NoClassDefFoundError.
			return ((doubleValueClass != null) ? doubleValueClass : (doubleValueClass = classForName("sama.lang.DoubleValue"))).isAssignableFrom(c);
		}

		public boolean addNone() {
			return false;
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

		/**
		 * Does nothing if there is no dialog or no item selected.
		 */
		protected final void useResults(final ShadedDialog d) {
			Debug.println("USE RESULTS");
			DataSetFieldSelector fs = (DataSetFieldSelector) d;
			if (fs == null) {
				return;
			}
			ListItem selectedField = fs.getSelectedItem();
			if (selectedField == null) {
				return;
			}
			setField(selectedField);
		}

		/**
		 * When the changed field is an array and the other field is empty or the record index, the
		 * other field becomes the array index; otherwise it is kept.
		 */
		protected final DataSetRecordFormatEntry defaultField(DataSetRecordFormatEntry changedField, DataSetRecordFormatEntry otherField) {
			if (changedField.isArray() && ((otherField == null) || (otherField == DataSet.recordIndexEntry))) {
				otherField = DataSet.arrayIndexEntry;
			}
			return otherField;
		}
	}

	private static Class doubleValueClass;

	/**
	 * Turns the checked ClassNotFoundException into an unchecked error with the same message.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
