/*
 * A fixed variable named "None" that reports itself as 2D and rejects any rename by throwing
 * IllegalArgumentException.
 */
package sama.gui.swing.plot.variable;

import sama.gui.swing.plot.Variable;

public final class NoneVariable extends Variable
{

    public final static String NONENAME = "None";


    public NoneVariable()
    {
        super(NONENAME);
    }

    public boolean is2D() {return true;}

    public void setName(String name_to_set)
    {
        throw new IllegalArgumentException(
            " Should not change this item :: Read only ");
    }

}
