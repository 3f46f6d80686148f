package sama.gui.swing.plot.variable;

import sama.gui.swing.plot.Variable;

/**
 * A small fixed variable for graphs that have no data yet: one array of six
 * values (1 to 6), which e.g. gives an empty pie chart its first slices.
 */
public final class TestVariable extends Variable
{
    private static final int SIZE = 6;

    public TestVariable(String name)
    {
        super(name, newData());
    }

    private static Object[][] newData()
    {
        Object[][] data = new Object[1][SIZE];
        for (int i = 0; i < SIZE; i++)
            data[0][i] = new Double(i + 1);
        return data;
    }
}
