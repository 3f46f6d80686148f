package pds.io;

import synerio.types.Utc;

import sama.dataset.geo.GeographicArea;

/**
 * This class associates some meta-data with the index of a granule.
 *
 * startTime = start time of the granule
 * stopTime = end time of the granule
 * attachmentFlag = true if this granule overlaps the previous or next
 * granule
 * index = index of Granule
 */
public abstract class Granule
{
  private Utc startTime;
  private Utc stopTime;
  private boolean attachmentFlag; // Does this granule overlap the previous or next granule?
  private int index;

  public Granule(Utc startTime, Utc stopTime, boolean attachmentFlag, int index)
  {
    this.startTime = startTime;
    this.stopTime = stopTime;
    this.attachmentFlag = attachmentFlag;
    this.index = index;
  }

  /**
   * Subclasses supply the area used by GeoLocationRangeFilter.
   */
  public abstract GeographicArea getGeographicArea();

  public Utc getStartTime()
  {
    return startTime;
  }

  public Utc getStopTime()
  {
    return stopTime;
  }

  /**
   * Uses the same units as Utc.doubleValue(). The result is negative if stopTime precedes
   * startTime.
   */
  public double getDuration()
  {
    return (stopTime.doubleValue() - startTime.doubleValue());
  }

  public boolean getAttachmentFlag()
  {
    return attachmentFlag;
  }

  public int getIndex()
  {
    return index;
  }
}
