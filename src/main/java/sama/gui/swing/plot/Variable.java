/*
 * Holds a named variable's data as an array of arrays and exposes it as a Swing table model whose
 * columns are the arrays and whose rows are positions within them. The maximum and minimum of an
 * array are computed on demand and cached in fields until dataChanged clears them. The step and
 * animation methods turn a position pos within a range max into a step number and pass it to
 * setStepValue or setAniStepValue. In this class the step count is zero and those hooks are empty,
 * so the conversions return early.
 */
package sama.gui.swing.plot;

import javax.swing.table.AbstractTableModel;

import sama.util.ProgressWatcher;

/**
 * This class is used by the GraphPlotter to store an x, y, and z variable
 */

public class Variable extends AbstractTableModel {

    private String name;
    /**
     * The first index selects an array and the second an entry in it; the row count is taken from
     * the first array alone.
     */
    protected Object[][] data = null;
    /**
     * The two extreme values mark "not yet computed" for the cached max and min. max_array and
     * min_array hold the array index each was found for.
     */
    private double max_value = - Double.MAX_VALUE;
    private int max_array = -1;
    private double min_value = Double.MAX_VALUE;
    private int min_array = -1;


    private int noOfSteps = 1;
    private int index = 0;

    public Variable(String name) {
        this.name = name;
    }

    /**
     * Normal constructor
     * @param data array of arrays holding data coords
     * @param name name of variable
     */
    public Variable(String name, Object[][] data) {
        this.data = data;
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRowCount() {
        return getDataLength();
    }

    public int getColumnCount() {
        return getNumberOfArrays();
    }

    /**
     * Table columns map to the first data index and rows to the second, so the arguments are
     * swapped here.
     */
    public Object getValueAt(int row, int column) {
        return getDataAt(column, row);
    }

    public Object getDataAt(int first_index, int second_index) {
        // An index at or above its length gives null; the second index is checked against data[0],
        // so all arrays are taken to share that length.
        return (data != null && first_index < data.length &&
                second_index < data[0].length ? data[first_index][second_index] : null);
    }

    public Object[] getDataSet(int array_index) {
        return (array_index >= data.length ? null : data[array_index]);
    }

    public int getDataLength() {
        return (data == null || data.length == 0 ? 0 : data[0].length);
    }

    public int getNumberOfArrays() {
        return (data == null ? 0 : data.length);
    }

    public boolean is2D() {
        // More than one array counts as 2D; a single array or no data does not.
        if (getNumberOfArrays() > 1) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The value found for an array_index is cached: later calls for the same index return it until
     * dataChanged() or a call for another index. Non-null entries must be Numbers. If no value is
     * found, the result is 0 and nothing is cached.
     */
    public double getMaximumValue(int array_index) {
        if (max_value != - Double.MAX_VALUE && max_array == array_index) {
            return max_value;
        } else {
            if (array_index >= getNumberOfArrays()) {
                return 0;
            }
            max_value = - Double.MAX_VALUE;
            max_array = array_index;

            // Example: the entries {3, null, -1.5} skip the null and leave max_value at 3.0.
            for (int i = 0; i < data[array_index].length; i++) {
                if (data[array_index][i] != null) {

                    max_value = Math.max( ( (Number) data[array_index][i]).
                                         doubleValue(),
                                         max_value);
                }
            }

            if (max_value == - Double.MAX_VALUE) {
                return 0;
            } else {
                return max_value;
            }
        }
    }

    /**
     * Works like getMaximumValue with its own cache; an empty or all-null array returns 0 and
     * leaves min_value at its sentinel, so the next call scans again.
     */
    public double getMinimumValue(int array_index) {
        if (min_value != Double.MAX_VALUE && min_array == array_index) {
            return min_value;
        } else {
            if (array_index >= getNumberOfArrays()) {
                return 0;
            }
            min_value = Double.MAX_VALUE;
            min_array = array_index;

            for (int i = 0; i < data[array_index].length; i++) {
                if (data[array_index][i] != null) {

                    min_value = Math.min( ( (Number) data[array_index][i]).
                                         doubleValue(),
                                         min_value);
                }
            }

            if (min_value == Double.MAX_VALUE) {
                return 0;
            } else {
                return min_value;
            }

        }
    }

    protected void dataChanged() {
        // Resetting only the values is enough, because a sentinel value forces a rescan whatever
        // max_array and min_array still hold.
        min_value = Double.MAX_VALUE;
        max_value =  - Double.MAX_VALUE;

    }

    public int getIndexStart() {
        return 0;
    }

    public String toString() {
        return name;
    }

    public boolean isStepValid(int pos, int max) {
        // noOfSteps is refreshed from getNumberOfSteps on every call, and zero steps makes any
        // position invalid. Example: with 10 steps, pos 50 of max 100 gives relPos 5, which is
        // valid, while pos 150 gives 15, past 10, which is invalid.
        if ( (noOfSteps = getNumberOfSteps()) == 0) {
            return false;
        }
        float posFrac = (float)pos / (float)max;
        int relPos = (int) (noOfSteps * posFrac);

        if (relPos > noOfSteps) {
            return false;
        }

        return true;
    }

    public void setAniStepPosition(int pos, int max) {
        if ( (noOfSteps = getNumberOfSteps()) == 0) {
            return;
        }
        float posFrac = (float)pos / (float)max;
        // Unlike setStepPosition, relPos stays fractional. Example: 10 steps, pos 25 of max 100
        // give relPos 2.5; with a step size of 20, stepFrac 0.1 yields stepSize 2, so
        // setAniStepValue(2.5, 2) is called.
        float relPos = noOfSteps * posFrac;

        if (relPos > noOfSteps) {
            return;
        }

        float stepFrac = (float)noOfSteps / (float) max;
        int stepSize = (int) (stepFrac * getStepSize());
        setAniStepValue(relPos, stepSize);
    }


    public void setStepPosition(int pos, int max, ProgressWatcher pw) {
        if ( (noOfSteps = getNumberOfSteps()) == 0) {
            return;
        }
        float posFrac = (float)pos / (float)max;
        // The position is truncated to a whole step: 10 steps and pos 25 of max 100 give 2, which
        // is passed on as setStepValue(2, stepSize, pw).
        int relPos = (int) (noOfSteps * posFrac);

        if (relPos > noOfSteps) {
            return;
        }

        float stepFrac = (float)noOfSteps / (float) max;
        int stepSize = (int) (stepFrac * getStepSize());
        setStepValue(relPos, stepSize, pw);
    }


    /**
     * From here on the values are defaults: no step value, size or count, empty setters and step
     * actions, no next value, and a null product name and creation object.
     */
    public int getStepValue() {
        return 0;
    }

    public int getStepSize() {
        return 0;
    }

    public int getNumberOfSteps() {
        return 0;
    }

    public void setStepFraction(double fraction) {
        ;
    }

    public void setStepValue(int value,  int stepSize, ProgressWatcher pw) {
    }

    public void setAniStepValue(float value, int stepSize) {
    }

    public boolean isIncremental() {
        return false;
    }


    public boolean isDecremental() {
        return false;
    }

    public void getNext() {
        }

    public boolean isNext() {
        return false;
    }

    public void resetToOrigional() {
    }

    public void increment(ProgressWatcher ps) throws Exception {
        ;
    }

    public void decrement(ProgressWatcher ps) throws Exception {
        ;
    }

    public String getProductName() {
        return null;
    }
    public Object getCreationObject(){
        return null;
    }
}
