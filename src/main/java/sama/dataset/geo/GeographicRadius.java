package sama.dataset.geo;

/**
 * See note in GeographicArea
 */

public interface GeographicRadius {
	/**
	 * The unit of the radius is not fixed by this interface.
	 */
	double getGeographicRadius();
}
