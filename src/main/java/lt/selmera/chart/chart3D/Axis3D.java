/*
 * Abstract base shared by the three 3D chart axes; it only hands the mapper to Axis.
 */
package lt.selmera.chart.chart3D;

import lt.selmera.chart.Axis;
import lt.selmera.chart.AxisMapper;

public abstract class Axis3D extends Axis{

    public Axis3D(AxisMapper mapper) {
        super(mapper);
    }
}
