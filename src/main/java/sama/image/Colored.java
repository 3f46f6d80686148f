package sama.image;

/**
 * Implementers are told through updatedColorScale and updatedColorMap when the scale or its table
 * changes.
 */
public interface Colored
{
	public ColorScale getColorScale();

	/**
	 * Notify this object that its color scale has changed.
	 */
	public void updatedColorScale();

	/**
	 * Notify this object that its color table has changed.
	 */
	public void updatedColorMap();
}
