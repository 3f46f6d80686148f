package pds.io;

import sama.dataset.geo.GeoLocation;
import sama.dataset.geo.GeographicArea;

/**
 * Accepts granules whose geographic area overlaps a rectangle fixed at construction from two
 * corners.
 */
public class GeoLocationRangeFilter extends RangeFilter
{
  // Debugging
  private static final boolean DEBUG = false;

  // The geographic area required for this filter
  private GeographicArea.Bounds geoArea = null;

  public GeoLocationRangeFilter(GeoLocation topLeftCorner, GeoLocation bottomRightCorner)
  {
    this.geoArea = new GeographicArea.Bounds(topLeftCorner, bottomRightCorner);
  }

  /**
   * This function decides if a granule is in range based on whether the granule intersects
   * with the bounds specified when creating the GeoLocationRangeFilter
   *
   * @param granule the granule to filter
   * @return TRUE if granule is entirely or partially within the bounds
   */
  public boolean isInRange(Granule granule)
  {
    // Get the granule bounds
    GeographicArea granuleGeoArea = granule.getGeographicArea();
    
    // Does it overlap at all with the bounds specified when creating the GeoLocationRangeFilter?
    return granuleGeoArea.overlap(geoArea);
  }

  public GeographicArea.Bounds getGeoArea()
  {
    return geoArea;
  }
}
