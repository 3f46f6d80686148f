/*
 * Shows a window of consecutive records from a DataSet and plots it on a background thread, with
 * actions to step forward, step back, rewind, and animate through the records. The navigation
 * actions move the inclusive firstRecord..lastRecord window, call updateInfo, then newPlot, which
 * runs prepareForPlot on the caller's thread and hands GraphPlotterThread to ActionThreadRunner.
 * On that thread beginPlot builds one PlotParams for the window size and calls doSinglePlot once,
 * or once per frame while animateRecords stays set. Subclasses supply addComponents and the plot
 * hooks, and can use the static gather and histogram helpers to fill ExtractedFieldValues from a
 * record range.
 */
package sama.dataset.gui.swing;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import sama.dataset.DataSet;
import sama.dataset.ExtractedFieldValues;
import sama.gui.ActionThreadRunner;
import sama.gui.Awt;
import sama.gui.glyph.StyledText;
import sama.gui.plot.Plot;
import sama.util.Debug;
import sama.util.ProgressWatcher;

public abstract class DataSetRecordPanel2 extends JPanel
{

//GUI
//outer panels
	//record annotation	
		protected final StyledText recordAnnotationTitle = new StyledText("Records : ", Plot.getAnnotationBoldFont());
		/**
		 * Set by setRecordAnnotation to either a single record number or a "first to last" range.
		 */
		protected final StyledText recordAnnotationText = new StyledText("none");

		protected final StyledText fileAnnotationTitle = new StyledText("File Title : ", Plot.getAnnotationBoldFont());
		protected final StyledText dataSetAnnotationTitle = new StyledText("Data Set : ", Plot.getAnnotationBoldFont());
		/**
		 * Refreshed from ds.getName() in the constructor and in setDataSet.
		 */
		protected final StyledText dataSetNameAnnotation = new StyledText("none");

	//options
		protected boolean averageSamples = false;

	//state
		private boolean animateRecords = false;
		/**
		 * 1-based inclusive window; lastRecord is kept at firstRecord + numRecords - 1, so first 5
		 * with 3 records gives last 7, except where the dataset end clips it.
		 */
		protected int firstRecord;
		protected int lastRecord;
		protected int numRecords;
		/**
		 * Number of consecutive records that make up one plotted point or row in the gather
		 * helpers.
		 */
		protected int sampling;

	// parameters
		private int minAnimationFrameLength = 500;


	//data
		GraphPlotterThread graphPlotterThread = new GraphPlotterThread();


//Model
	protected DataSet ds;
		
		/**
		 * The constructor reads only model.ds; the panel keeps its own record fields rather than
		 * those of the model.
		 */
		protected Model model;


	/**
	 * Holds a record window and a dirty flag; each setter returns early on an unchanged value, so
	 * updated is raised only by a real change.
	 */
	protected static class Model
	{
		protected DataSet ds;

	// playback data and state		
		protected int firstRecord = 1;
		protected int lastRecord = 1;
		protected int numRecords = 1;
		protected int sampling = 1;

		protected boolean averageSamples = false;

		public void setFirstRecord(int recordIndex)
		{
			if(firstRecord == recordIndex) return;
			firstRecord = recordIndex;
			// Same derivation as the panel: first 4 with a count of 3 gives last 6.
			lastRecord = firstRecord + numRecords - 1;
			touch();
		}
		
		public void setRecordCount(int recordCount)
		{
			if(numRecords == recordCount) return;
			numRecords = recordCount;
			lastRecord = firstRecord + numRecords - 1;
		 	touch();
		}


		public void setDataSet(DataSet ds)
		{
			if(this.ds == ds) return;
			touch();
			this.ds = ds;
		}

	// Model modification state
		private boolean updated = true;


		public boolean isUpdated()
		{ return updated; }
		
		protected void touch()
		{
			updated = true;
		}

		protected void untouch()
		{
			updated = false;
		}


	};


	/**
	 * Empty marker type; subclasses put their own data in it, built by preparePlotParams and
	 * passed on to every doSinglePlot call.
	 */
	protected interface PlotParams
	{

		
	};




//Constructor

	public DataSetRecordPanel2(Model model)
	{
		super(new BorderLayout());	

		setBorder(new BevelBorder(BevelBorder.LOWERED));

		ds = model.ds;
		this.model = model;

		// The model must already hold a DataSet, since its name is read here.
		dataSetNameAnnotation.setText(ds.getName());

		firstRecord = 1;
		lastRecord = 1;
		numRecords = 1;
		sampling = 1;

		// Called from the superclass constructor, so a subclass's instance field initialisers have
		// not run yet when addComponents executes.
		addComponents();

	}

	public void setFirstRecord(int recordIndex)
	{
		// Ignored while plotting, so the plotter thread's window is not moved under it; numRecords
		// stays as it was.
		if(isPlotting()) return;

		this.firstRecord = recordIndex;
		lastRecord = firstRecord + numRecords - 1;
	}

	public void setMinAnimationFrameLength(int minAnimationFrameLength)
	{ this.minAnimationFrameLength = minAnimationFrameLength; }

	public int getMinAnimationFrameLength()
	{ return this.minAnimationFrameLength; }
	


	public void setDataSet(DataSet ds)
	{
		// Only the panel's reference changes; model.ds keeps the old data set.
		this.ds = ds;
		dataSetNameAnnotation.setText(ds.getName());
	}

	public void dispose() 
	{
		removeAll();
	}


//GUI
	protected abstract void addComponents();


	/**
	 * Hook; returning false makes every navigation action return without moving the window or
	 * plotting.
	 */
	protected boolean validateFields()
	{
		return true;
	}

	/**
	 * Hook run after the window moves, both from the navigation actions and from the plotter
	 * thread during animation.
	 */
	protected void updateInfo()
	{}

	/**
	 * Runs on the calling thread before the plotter thread starts.
	 */
	protected abstract void prepareForPlot();

	/**
	 * Runs on the plotter thread once per plot run, with the window size in records.
	 */
	protected abstract PlotParams preparePlotParams(int recordCount);

	/**
	 * Runs once per frame; an exception here stops animation and ends the run.
	 */
	protected abstract void doSinglePlot(PlotParams params) throws IOException;


	protected final void newPlot()
	{
		if(isPlotting()) return;
		prepareForPlot();
		doPlot();
	}


	protected final void doPlot()
	{

		if(isPlotting()) return;
		
		// Set before the thread starts so that a second call arriving before run begins already
		// sees a plot in progress.
		graphPlotterThread.running = true;
		ActionThreadRunner.start(graphPlotterThread, "Graph Plot");
	
	}
	
	protected final boolean isPlotting()
	{
		// running is set by doPlot before the thread starts and cleared by the plotter thread inside run.
		return graphPlotterThread.running;
	}
	

//Actions
	
	protected void setRecordAnnotation()
	{
		// A one-record window gets the singular label and a single number.
		if(lastRecord == firstRecord)
		{
			recordAnnotationTitle.setText("Record : ");
			recordAnnotationText.setText(Integer.toString(firstRecord));
		}
		else
		{
			recordAnnotationTitle.setText("Records : ");
			recordAnnotationText.setText(firstRecord + " to " + lastRecord);
		}
	}
	

	protected void plotNextRecords()
	{

		if(!validateFields()) return;

		int dsRecordCount = ds.getRecordCount();
		
  		// Clamping means a window never asks for more records than the dataset has.
  		numRecords = Math.min(numRecords, dsRecordCount);

		// Example with 10 records: first 7 and count 4 returns here, while first 5 and count 4
		// moves to 9..10, a clipped last window.
		if(firstRecord + numRecords > dsRecordCount) return;

 		firstRecord += numRecords;
 		lastRecord = Math.min(firstRecord + numRecords - 1, dsRecordCount);
 		
		updateInfo();
 		
		newPlot();

	}

	protected void plotPreviousRecords()
	{		

		if(!validateFields()) return;

		// Already at the start, so nothing moves.
		if(firstRecord <= 1) return;
	
		int dsRecordCount = ds.getRecordCount();

		numRecords = Math.min(numRecords, dsRecordCount);

		// Steps back by a full window but not below record 1: first 3 with count 5 becomes 1..5.
		firstRecord = Math.max(firstRecord - numRecords, 1);
		lastRecord = Math.min(firstRecord + numRecords - 1, dsRecordCount);	
	
		updateInfo();

		newPlot();
	
	}


	protected void plotPlay()
	{
		
		// Repeated play requests are ignored while an animation is running.
		if(animateRecords) return;

		if(!validateFields()) return;

		animateRecords = true;
		newPlot();

	}


	protected void plotStop()
	{
		// Only clears the flag; beginPlot checks it after each frame, so the frame in progress
		// still completes.
		animateRecords = false;
	}


	protected void plotRewind()
	{

		if(!validateFields()) return;

		int dsRecordCount = ds.getRecordCount();
		
  		numRecords = Math.min(numRecords, dsRecordCount);

 		// Jumps to record 1 keeping the current window size, clamped to the dataset.
 		firstRecord = 1;
 		lastRecord = Math.min(firstRecord + numRecords - 1, dsRecordCount);
		updateInfo();
 		
		newPlot();

	}


//thread on which plot processing occurs
	protected void beginPlot()
	{
		try 
		{
			Debug.println(Thread.currentThread());

			int dsRecordCount = ds.getRecordCount();

		boolean continuePlot = true;

 			// Averaging one record per batch changes nothing, so it is switched off, and the field
 			// stays off afterwards.
 			if(averageSamples && (sampling == 1)) 
 				averageSamples = false;

 			// Fixed for the whole run, so every animation frame has this width unless the dataset
 			// end clips it.
 			int recordCount = 1 + lastRecord - firstRecord;

			PlotParams params = preparePlotParams(recordCount);
			
		while(continuePlot)
		{
			
			long startPlot = System.currentTimeMillis();

			try
			{


 				// Wait cursor for each frame; the finally block restores it whether the frame
 				// succeeds or fails.
 				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				setRecordAnnotation();
			
				doSinglePlot(params);
			
 			Awt.syncAndYield();

			}
 			catch(Exception e)
			{
				// A failed frame stops the animation and ends beginPlot; run still calls endPlot
				// and clears running.
				Debug.printStackTrace(e);
				animateRecords = false;
				return;
			}
			finally
			{
				setCursor(Cursor.getDefaultCursor());
			}


			// Without animation a single frame is plotted and the loop ends.
			continuePlot = false;

			if(animateRecords)
			{
				if(lastRecord < dsRecordCount)
				{
					// Advances by whole windows: window 1..5 in a 12-record dataset goes to 6..10,
					// then 11..12, then animation stops.
					firstRecord = lastRecord + 1;
					lastRecord = Math.min(firstRecord + recordCount - 1, dsRecordCount);
					updateInfo();
					continuePlot = true;
				}
				else
				{
					animateRecords = false;
				}
			}
			
			try
			{
				if(continuePlot)
				{
					// startPlot is reused as the sleep time: with a 500 ms minimum and a 120 ms
					// frame it sleeps 380 ms; a 700 ms frame gives -200, raised to 10 by the next
					// line.
					startPlot = minAnimationFrameLength - (System.currentTimeMillis() - startPlot);
					startPlot = Math.max(10, startPlot);
					Thread.sleep(startPlot);
				}
			} 
			catch (InterruptedException e) 
			{}				
		}
	
		}
		catch(Throwable e)
		{
			// Catches anything thrown while setting up the run, such as from preparePlotParams, so
			// it does not reach run.
			Debug.printStackTrace(e);
		}
	
	}

	

//thread on which plot processing occurs
	protected void endPlot()
	{
		ds.getRecordCount();
	}


//Utility methods
	private class GraphPlotterThread implements Runnable
	{

		/**
		 * Read by isPlotting from other threads; set both by doPlot and here, and cleared at the
		 * end of run.
		 */
		protected boolean running = false;

		public void run()
		{
				
			Thread.currentThread().setName("GraphPlotter");
			running = true;
			try
			{
				beginPlot();				
				endPlot();
			}
			catch(Throwable e)
			{ Debug.println("GraphPlotter Exception :"); Debug.printStackTrace(e); }
			// Placed after the catch so running is cleared even when beginPlot or endPlot throws.
			running = false;
		}

	};

	
    protected void finalize() throws Throwable
    {
		// Removes the child components when the panel is finalized.
		dispose();
		super.finalize();
    }

    
	/**
	 * Fills row 0 with one point per record, or per batch of sampling records when averaging, for
	 * the x, y and optional y2 fields.
	 */
	protected static void gatherOnePointPerRecord(ExtractedFieldValues xValues, ExtractedFieldValues yValues, ExtractedFieldValues y2Values, 
							int firstRecord, int lastRecord, int sampling, boolean averageSamples, ProgressWatcher watcher) 
	throws IOException
	{
		int recordCount = 1 + lastRecord - firstRecord;
		// Example: records 1..10 with sampling 3 give ceil(10 / 3) = 4 points.
		int pointsPerPlot = (int)Math.ceil(((float)(recordCount)) / sampling);

		watcher.setCompletedValue(pointsPerPlot);

		xValues.initialiseExtraction(0, pointsPerPlot, averageSamples);
		yValues.initialiseExtraction(0, pointsPerPlot, averageSamples);

		if(y2Values != null)
			y2Values.initialiseExtraction(0, pointsPerPlot, averageSamples);

		if(averageSamples)
		{
			int sampleIndex = 1;
			int pointIndex = 0;
			// Values of consecutive records are summed into the current point and divided by
			// sampling when a batch fills: records 1..3 form point 0, 4..6 point 1, 7..9 point 2.
			for(int record = firstRecord; record <= lastRecord; ++record)
			{
				xValues.addValue(0, pointIndex, record, 0);
				yValues.addValue(0, pointIndex, record, 0);
				if(y2Values != null)
					y2Values.addValue(0, pointIndex, record, 0);
							
				if((sampleIndex % sampling)==0)
				{
					xValues.divideValue(0, pointIndex, sampling);
					yValues.divideValue(0, pointIndex, sampling);
					if(y2Values != null)
						y2Values.divideValue(0, pointIndex, sampling);
					sampleIndex = 0;
					++pointIndex;

					watcher.setProgress(pointIndex);
				}
				++sampleIndex;
			}
			
			// sampleIndex was incremented once past the last record; after the decrement a nonzero
			// remainder is the size of the unfinished batch, so record 10 alone is divided by 1.
			--sampleIndex;
			if((sampleIndex % sampling)!=0)
			{
				sampleIndex = sampleIndex % sampling;
				
				xValues.divideValue(0, pointIndex, sampleIndex);
				yValues.divideValue(0, pointIndex, sampleIndex);
				if(y2Values != null)
					y2Values.divideValue(0, pointIndex, sampleIndex);
			}
		}
		else
		{
			int i = 0;
			// Without averaging only every sampling-th record is read: records 1, 4, 7, 10 give
			// points 0 to 3.
			for(int record = firstRecord; record <= lastRecord; record+=sampling, ++i)
			{
				watcher.setProgress(i);
				xValues.setValue(0, i, record, 0);
				yValues.setValue(0, i, record, 0);
				if(y2Values != null)
					y2Values.setValue(0, i, record, 0);
			}
		}
	}


	/**
	 * Each visited record becomes one row of elementCount points, or each batch of sampling
	 * records is summed and averaged into one row when averaging.
	 */
	protected static void gatherManyPointsPerRecord(ExtractedFieldValues xValues, ExtractedFieldValues yValues, ExtractedFieldValues y2Values, 
							int firstRecord, int lastRecord, int elementCount, int sampling, boolean averageSamples, ProgressWatcher watcher) 
	throws IOException
	{
		
		int recordCount = 1 + lastRecord - firstRecord;

		int plotRow = 0;	
		int prevPlot = -1;

		// Averaging visits every record to sum it; otherwise records between samples are skipped.
		int sampleStep = averageSamples ? 1 : sampling; // used to skip records
		// An elementCount of 0 means the count is found per record from the field array sizes.
		boolean variableElementCount = (elementCount == 0);

		int sampleIndex = 1;

		watcher.setCompletedValue(recordCount);

recordScan:
		for(int record = firstRecord; record <= lastRecord; record+=sampleStep)
		{

			if(variableElementCount)
			{
				// Fields that are not real stay at Integer.MAX_VALUE, so only real fields limit
				// the minimum.
				int xCount = Integer.MAX_VALUE;
				int yCount = Integer.MAX_VALUE;
				int y2Count = Integer.MAX_VALUE;

				if(xValues.isRealField()) 	
					xCount = xValues.getArraySize(record);

				if(yValues.isRealField()) 	
					yCount = yValues.getArraySize(record);

				if(y2Values != null) 
					if(y2Values.isRealField())	
						y2Count = y2Values.getArraySize(record);

				elementCount = Math.min(xCount, Math.min(yCount, y2Count));
			
				// An empty record gets a zero-length row, unless a batch has already started it.
				// plotRow is not advanced, so the next record re-initialises the same row. The
				// record still counts toward the batch position.
				if(elementCount == 0) 
				{
					if(prevPlot != plotRow)
					{
						xValues.initialiseExtraction(plotRow, 0, false);
						yValues.initialiseExtraction(plotRow, 0, false);
						if(y2Values != null)
							y2Values.initialiseExtraction(plotRow, 0, false);
					}

					++sampleIndex;
					continue recordScan;
				}

				// If any field is not variable-length per record, the count found for this record
				// is used for all later records.
				if(!xValues.isVariableLengthPerRecord() || !yValues.isVariableLengthPerRecord() || (y2Values != null && !y2Values.isVariableLengthPerRecord()))
				{
					// element count is kept from now on
					variableElementCount = false;
				}
			}



			/**
			 * Each row is initialised only once, on the first record that feeds it.
			 */
			if(prevPlot != plotRow)
			{
				xValues.initialiseExtraction(plotRow, elementCount, averageSamples);
				yValues.initialiseExtraction(plotRow, elementCount, averageSamples);
				if(y2Values != null)
					y2Values.initialiseExtraction(plotRow, elementCount, averageSamples);

				prevPlot = plotRow;
			}



			
	   		if(averageSamples)
	   		{
				for(int j = 0; j < elementCount; ++j)
				{
					xValues.addValue(plotRow, j, record, j);
					yValues.addValue(plotRow, j, record, j);
					if(y2Values != null)
						y2Values.addValue(plotRow, j, record, j);
				}
				
				// A full batch divides every summed element by sampling and moves to a new row.
				if((sampleIndex % sampling)==0)
				{
					for(int j = 0; j < elementCount; ++j)
					{
						xValues.divideValue(plotRow, j, sampling);
						yValues.divideValue(plotRow, j, sampling);
						if(y2Values != null)
							y2Values.divideValue(plotRow, j, sampling);
					}
					sampleIndex = 0;
					++plotRow;
				}
			} // if(averageSamples)
			else
			{
				for(int j = 0; j < elementCount; ++j)
				{
					xValues.setValue(plotRow, j, record, j);
					yValues.setValue(plotRow, j, record, j);
					if(y2Values != null)
						y2Values.setValue(plotRow, j, record, j);
				}
				// Without averaging each visited record gets its own row.
				++plotRow;
			}

			watcher.setProgress(sampleIndex);
			++sampleIndex;


		} // for record
	

		if(averageSamples)
		{
			// A trailing partial batch is divided by its own size, so 5 records with sampling 2
			// end with record 5 divided by 1.
			--sampleIndex;
			if((sampleIndex % sampling)!=0)
			{
				for(int j = 0; j < elementCount; ++j)
				{
					sampleIndex = sampleIndex % sampling;
					xValues.divideValue(plotRow, j, sampleIndex);
					yValues.divideValue(plotRow, j, sampleIndex);
					if(y2Values != null)
						y2Values.divideValue(plotRow, j, sampleIndex);
				}
			}
    	}
	}


	/**
	 * Counts y and optional y2 values into the bins whose count is the length of xValues' first
	 * value row, optionally averaging each element over batches of sampling records first, then
	 * updates the ranges.
	 */
	static protected void buildHistogram(ExtractedFieldValues xValues, ExtractedFieldValues yValues, ExtractedFieldValues y2Values, 
							int firstRecord, int lastRecord, int sampling, boolean averageSamples, ProgressWatcher watcher) 
		throws IOException
	{
		
		int recordCount = 1 + lastRecord - firstRecord;

		
		int sampleStep = averageSamples ? 1 : sampling; // used to skip records
		int bins = xValues.getValues()[0].length;
		

		int sampleIndex = 1;

		double yySum[] = null;
		double y2Sum[] = null;

		// element count may change from record to record
		boolean variableElementCount = yValues.isVariableLengthPerRecord() || (y2Values != null && y2Values.isVariableLengthPerRecord());
		
		int yyElementCount = 0;
		int y2ElementCount = 0;

		yValues.initialiseExtraction(0, bins, true); // bin count passed as the point count
		// Element counts and the sum arrays start from the first record's array sizes.
		yyElementCount = yValues.getArraySize(firstRecord);
		yySum = new double[yyElementCount];

		if(y2Values != null)
		{
			y2Values.initialiseExtraction(0, bins, true); // bin count passed as the point count
			y2ElementCount = y2Values.getArraySize(firstRecord);
			y2Sum = new double[y2ElementCount];
		}

		// The larger count drives the loops; the j < count checks skip elements past the shorter
		// field.
		int elementCount = Math.max(yyElementCount, y2ElementCount);

		watcher.setCompletedValue(recordCount);

		for(int record = firstRecord; record <= lastRecord; record+=sampleStep)
		{

			if(averageSamples)
			{
				if(variableElementCount)
				{
					yyElementCount = yValues.getArraySize(record);
					y2ElementCount = (y2Values != null) ? y2Values.getArraySize(record) : 0;

					// A record with a different size gets fresh sum arrays, so sums of the current
					// batch for the old size are dropped.
					if(yySum == null || yySum.length != yyElementCount)
						yySum = new double[yyElementCount];

					if(y2Sum == null || y2Sum.length != y2ElementCount)
						y2Sum = new double[y2ElementCount];

					elementCount = Math.max(yyElementCount, y2ElementCount);
				}
	

				// add consecutive samples
				for(int j = 0; j < elementCount; ++j)
				{
					if(yValues.hasValue(record, j))
						yySum[j] += yValues.getValue(record, j);
					if(y2Values!=null && y2Values.hasValue(record, j))
						y2Sum[j] += y2Values.getValue(record, j);
				}

				// at the end of each sample batch, add average count to histogram
				if((sampleIndex % sampling)==0)
				{
					for(int j = 0; j < elementCount; ++j)
					{
						if(j < yyElementCount)
						{
							yValues.countValue(xValues, yySum[j] / sampling); 
							yySum[j] = 0.0; 
						}

						if(y2Values != null && j < y2ElementCount)
						{
							y2Values.countValue(xValues, y2Sum[j] / sampling); 
							y2Sum[j] = 0.0;
						}
					}

					sampleIndex = 0;
				}
			} // if(averageSamples)
			else
			{
				if(variableElementCount)
				{
					yyElementCount = yValues.getArraySize(record);
					y2ElementCount = (y2Values != null) ? y2Values.getArraySize(record) : 0;
					elementCount = Math.max(yyElementCount, y2ElementCount);
				}

				// add every sample
				for(int j = 0; j < elementCount; ++j)
				{
					// Without averaging every element of every sampling-th record is counted on
					// its own.
					if(j < yyElementCount)
						yValues.countValue(xValues, yValues.getValue(record, j));
					if(y2Values != null && j < y2ElementCount) 
						y2Values.countValue(xValues, y2Values.getValue(record, j));
				}
			}

			watcher.setProgress(sampleIndex);
			++sampleIndex;
		} // for record
		

	
		if(averageSamples)
		{
			// The unfinished final batch is counted with its sums divided by the number of records
			// it holds.
			--sampleIndex;
			if((sampleIndex % sampling)!=0)
			{
				sampleIndex = sampleIndex % sampling;
				
				// at the end of sample batch, add average count to histogram
				for(int j = 0; j < elementCount; ++j)
				{
					if(j < yyElementCount)
						yValues.countValue(xValues, yySum[j] / sampleIndex); 
					if(y2Values != null && j < y2ElementCount) 
						y2Values.countValue(xValues, y2Sum[j] / sampleIndex); 
				}

			}
		}

		// Run after all counts are added so the ranges cover the final histogram.
		yValues.updateRange();
		if(y2Values != null) y2Values.updateRange();

	}



}
