package sama.dataset;

import java.io.IOException;

import sama.dataset.meta.DataSetRecordFormatEntry;

/**
 * <p>Extends the ExtractedField class to contain extracted values</p>
 *
 */
public class ExtractedFieldValues extends ExtractedField {

	private double[][] values;
	/**
	 * Starts inverted, with min at Double.MAX_VALUE and max at -Double.MAX_VALUE, so the first
	 * recorded value sets both bounds. Until then the minimum exceeds the maximum.
	 */
	private double[] range = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE };

	/**
	 * Constructor for the ExtractedFieldValues object
	 *
	 * @param plots        Number of data plots
	 * @param ds           Compound data container
	 * @param field        Extracted field
	 */
	public ExtractedFieldValues( int plots, DataSet ds, DataSetRecordFormatEntry field ) {
		super( ds, field );
		// One slot per plot. Each stays null until initialiseExtraction or initialiseHistogram
		// allocates it.
		values = new double[ plots ][];
	}

	/**
	 * Get overall data range of this field.  Up to date for scalar values as
	 * long as the <code>getValue()</code> is used to get the values.
	 *
	 * @return Data range
	 */
	public final double[] getRange() {
		// Returns the live array, so callers see later updates, and any change they make alters
		// this field's range.
		return range;
	}

	/**
	 * Get minimum data range of this field.  Up to date for scalar values as
	 * long as the <code>getValue()</code> is used to get the values.
	 *
	 * @return Minimum data range
	 */
	public final double getMinValue() {
		return range[0];
	}

	/**
	 * Get maximum data range of this field.  Up to date for scalar values as
	 * long as the <code>getValue()</code> is used to get the values.
	 *
	 * @return Maximum data range
	 */
	public final double getMaxValue() {
		return range[1];
	}

	/**
	 * Get computed values for each plot for this field.
	 *
	 * @return Array of double arrays of data values
	 */
	public final double[][] getValues() {
		return values;
	}

	/**
	 * Get value for this field at specified record index and element index.
	 * This value gets recorded as the range, so this field's range should be
	 * initialised with <code>resetRange()</code>
	 *
	 * @param recordIndex   Record index
	 * @param elementIndex  Element index within the record
	 *
	 * @return Specified value for indexed element
	 * @throws        IOException
	 */
	public final double getValue( int recordIndex, int elementIndex ) throws IOException {
		double value = 0;
		boolean read = false;
		try {
			value = super.getValue( recordIndex, elementIndex );
			read = true;
		}
		finally {
			if( read && range != null ) {
				// Check range
				if( value < range[0] ) range[0] = value;
				if( value > range[1] ) range[1] = value;
			}
		}

		return value;
	}

	/**
	 * Reset this field's range ready for computations.
	 */
	public final void resetRange() {
		range[0] = Double.MAX_VALUE;
		range[1] = -Double.MAX_VALUE;
	}

	/**
	 * Update range based on the values charged by setValue methods
	 */
	public final void updateRange() {
		resetRange();
		// A plot nulled by a zero-length initialiseExtraction is skipped.
		for( int plot = 0, plots = values.length; plot < plots; plot++ ) {
			if( values[plot] == null ) continue;
			for( int j = 0, count = values[plot].length; j < count; j++ ) {
				double value = values[plot][j];
				if( value < range[0] ) range[0] = value;
				if( value > range[1] ) range[1] = value;
			}
		}
	}

	/**
	 * Initialise this field's histogram array for the specified number of data bins.
	 * This allocates the first data array of this field and fills it with the bin
	 * values, and is only applicable for histogram plot fields.  It also sets the
	 * field's range, which allows the histogram to be computed using only this
	 * field's extraction method
	 *
	 * @param min      Minimum histogram value
	 * @param max      Maximum histogram value
	 * @param bins     Number of bins
	 */
	public final void initialiseHistogram( double min, double max, int bins ) {
		if( ! isHistogram() ) return;

		// A negative bin count is taken by its magnitude.
		bins = Math.abs( bins );
		values[0] = new double[ bins ];
		// The range is set to the histogram limits so getBin can map values without scanning the
		// data.
		range[0] = min;
		range[1] = max;

		// Bin values are evenly spaced with both ends included, so there are bins-1 gaps. With min
		// 0, max 10 and 5 bins the width is 2.5 and the values are 0, 2.5, 5, 7.5, 10.
		double bw = ( max - min ) / (double) ( bins - 1 );
		for( int i = 0; i < bins; i++ ) {
			double v = ( i == 0 ) ? min : min + i * bw;
			values[0][i] = v;
		}
	}

	/**
	 * Initialise this field's data array of specified plot for specified length.
	 * If length specified is zero, this field is not used in this plot and its
	 * value array is nulled
	 *
	 * @param plot     Plot index to initialise values for
	 * @param points   New extraction length
	 * @param allocate True if an existing data array is to be zeroed
	 */
	public final void initialiseExtraction( int plot, int points, boolean allocate ) {
		// A zero length marks the field as unused in this plot. Later setValue calls for it throw
		// NullPointerException.
		if( points == 0 ) {
			values[plot] = null;
			return;
		}
		// An array of matching length is reused, so without allocate its earlier contents remain.
		if( values[plot] == null || values[plot].length != points )
			values[plot] = new double[ points ];
		if( allocate ) {
			// Zero all the data points of this plot
			for( int j = 0; j < points; j++ )
				values[plot][j] = 0;
		}
	}

	/**
	 * Increment histogram matching the specified index field bin value.
	 * This does <em>not</em> fetch the specified <code>index</code> value for you.
	 * This method only copes with scalar indices with the <code>ExtractedFieldValues</code>
	 * provided as <code>xhist</code> being a histogram.
	 *
	 * @param xhist    Histogram source field
	 * @param index    Histogram source index field value
	 *
	 * @throws IOException
	 */
	public final void countValue( ExtractedFieldValues xhist, double index ) throws IOException {
		if( values[0] == null )
			throw new NullPointerException( "Plot histogram " );
		int point = -1;
		int bins = xhist.getValues()[0].length;
		// Values outside the range of xhist give -1 and are not counted.
		point = xhist.getBin( index );
		if( point >= 0 ) values[0][point]++;
	}

	/**
	 * Set value of plot point at specified index with specified element index
	 *
	 * @param plot          Plot index
	 * @param point         Plot point index
	 * @param recordIndex   Record index
	 * @param elementIndex  Element index within the record
	 *
	 * @throws IOException
	 */
	public final void setValue( int plot, int point, int recordIndex, int elementIndex ) throws IOException {
		if( values[plot] == null )
			throw new NullPointerException( "Plot " + plot + " point " + point );
		// Going through getValue widens this field's range with each value set.
		values[plot][point] = getValue( recordIndex, elementIndex );

	}

	/**
	 * Accumulate value of plot point at specified index with specified element index
	 *
	 * @param plot          Plot index
	 * @param point         Plot point index
	 * @param recordIndex   Record index
	 * @param elementIndex  Element index within the record
	 *
	 * @throws IOException
	 */
	public final void addValue( int plot, int point, int recordIndex, int elementIndex )
		throws IOException {
		// Adds onto the existing point, so the plot should first be zeroed with
		// initialiseExtraction(plot, points, true).
		values[plot][point] += getValue( recordIndex, elementIndex );
	}

	/**
	 * Divide value of plot point by the specified divisor
	 *
	 * @param plot     Plot index
	 * @param point    Plot point index
	 * @param divisor  Divisor
	 *
	 * @throws IOException
	 */
	public final void divideValue( int plot, int point, int divisor  )
		throws IOException {
		double value = values[plot][point];
		// The divisor is converted to double, so zero gives infinity or NaN rather than an
		// ArithmeticException.
		value /= (double) divisor;
		values[plot][point] = value;
	}

	/**
	 * Get histogram bin for specified value without checking the actual
	 * plot values.
	 *
	 * @param value  Value for which bin is required
	 * @return       Histogram bin index of value, or -1 if value out of this field's range
	 */
	public final int getBin( double value ) {

		if( values[0] == null )
			throw new NullPointerException( "Plot histogram " );

		// Trap out of field range values
		if( value > range[1] ) return -1;
		// Both range limits are inclusive.
		if( value < range[0] ) return -1;

		// Calculate histogram index

		int bins = values[0].length;

		double bw = ( range[1] - range[0] ) / ( bins - 1 );
		double bin = ( value - range[0] ) / bw;
		// Rounds to the nearest bin value, and the clamp keeps edge rounding inside the array.
		// With range 0 to 10 and 5 bins, 3.6 gives 1.44 and bin 1, while 3.8 gives 1.52 and bin 2.
		return Math.min( Math.max( (int) ( bin + 0.5 ), 0 ), bins - 1 );
	}

}
