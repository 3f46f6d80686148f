package lt.selmera.chart;

/**
 * Maps data x,y to normalized chart space.
 */
public interface PlaneMapper {

	/**
	 * @return location in normalized chart space.
	 */
	public NormalizedPoint map(double x, double y);
	
	/**
	 * Maps a point to the normalized chart space.
	 *
	 * @param recycle a previously created NormalizedPoint instance that
	 * this implementation can use.
	 * @return the resulting NormalizedPoint instance.
	 */	
	public NormalizedPoint map(double x, double y, NormalizedPoint recycle);
}
