package lt.selmera.chart;

public final class ChartDataModelUtils {
    /**
     * Builds 1D model of data sourced from given double array.
     *
     * @param xData x data array
     * @return new instance of the 1D data model
     */
    public static ChartDataModel1D buildModel( final double[] xData ) {
        // The array is held by reference, not copied, so later writes to xData show through.
        // Listeners are ignored, so no change is ever reported.
        return new ChartDataModel1D() {

            @Override
            public void addListener( ChartDataModelListener listener ) {
            }

            @Override
            public void removeListener( ChartDataModelListener listener ) {
            }

            @Override
            public int getValueCount() {
                return values.length;
            }

            @Override
            public Object getValueAt( int index ) {
                // Returns the same MutableDouble on every call, overwritten by the next call. Read
                // the number before asking for another, and don't share the model across threads.
                return holder.asDouble( values[index] );
            }

            private final double[] values = xData;
            private final MutableDouble holder = new MutableDouble();
        };
    }


    /**
     * Builds 2D model of data sourced from given double arrays.
     *
     * @param xData x data array
     * @param yData y data array
     * @return new instance of the 2D data model
     */
    public static ChartDataModel2D buildModel( final double[] xData, final double[] yData ) {
        // The count comes from xData only. yData must be at least as long, or getYValueAt throws
        // ArrayIndexOutOfBoundsException. Both arrays are held by reference, and listeners are
        // ignored.
        return new ChartDataModel2D() {

            @Override
            public void addListener( ChartDataModelListener listener ) {
            }

            @Override
            public void removeListener( ChartDataModelListener listener ) {
            }

            @Override
            public int getValueCount() {
                return xValues.length;
            }

            @Override
            public Object getXValueAt( int index ) {
                return xHolder.asDouble( xValues[index] );
            }

            @Override
            public Object getYValueAt( int index ) {
                return yHolder.asDouble( yValues[index] );
            }

            private final double[] xValues = xData;
            private final double[] yValues = yData;
            // Separate holders, so an X value survives a following getYValueAt call.
            private final MutableDouble xHolder = new MutableDouble();
            private final MutableDouble yHolder = new MutableDouble();
        };
    }


    /**
     * Builds 3D model of data sourced from given double arrays.
     *
     * @param xData x data array
     * @param yData y data array
     * @param zData z data array
     * @return new instance of the 3D data model
     */
    public static ChartDataModel3D buildModel( final double[] xData, final double[] yData, final double[] zData ) {
        // The count comes from xData, so yData and zData must be at least as long. The
        // by-reference, no-notification and reused-holder rules of the 2D model apply here too.
        return new ChartDataModel3D() {

            @Override
            public void addListener( ChartDataModelListener listener ) {
            }

            @Override
            public void removeListener( ChartDataModelListener listener ) {
            }

            @Override
            public int getValueCount() {
                return xValues.length;
            }

            @Override
            public Object getXValueAt( int index ) {
                return xHolder.asDouble( xValues[index] );
            }

            @Override
            public Object getYValueAt( int index ) {
                return yHolder.asDouble( yValues[index] );
            }

            @Override
            public Object getZValueAt( int index ) {
                return zHolder.asDouble( zValues[index] );
            }

            private final double[] xValues = xData;
            private final double[] yValues = yData;
            private final double[] zValues = zData;
            private final MutableDouble xHolder = new MutableDouble();
            private final MutableDouble yHolder = new MutableDouble();
            private final MutableDouble zHolder = new MutableDouble();
        };
    }

    /**
     * MutableDouble instance provides Number-compatible interface to mutable double variable.
     * It's helpful in situation when you need to fit double value into something requesting Number.
     */
    public static class MutableDouble extends Number {
        /**
         * Public and mutable, and asDouble overwrites it in place.
         */
        public double value;

        // Sets given value and returns this instance as Number
        public Number asDouble( double value ) {
            this.value = value;
            return this;
        }

        @Override
        public int intValue() {
            // Truncates toward zero: -2.7 gives -2, NaN gives 0, and 1e10 clamps to
            // Integer.MAX_VALUE.
            return (int) value;
        }

        @Override
        public long longValue() {
            return (long) value;
        }

        @Override
        public float floatValue() {
            return (float) value;
        }

        @Override
        public double doubleValue() {
            return value;
        }
    }
}
