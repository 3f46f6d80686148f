/*
 * Axis mapper that also exposes the range currently in view.
 */
package lt.selmera.chart;

public interface ScrollableAxisMapper extends AxisMapper {

	public AxisMapperRange getViewRange();
}
