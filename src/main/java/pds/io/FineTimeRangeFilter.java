package pds.io;

import synerio.types.Utc;

import sama.dataset.DataSetRecord;

/**
 * A time range filter applied per data set record
 */
public class FineTimeRangeFilter extends TimeRangeFilter
{
  public FineTimeRangeFilter(Utc startTime, Utc stopTime)
  {
    super(startTime, stopTime);
  }

  /**
   * Filter out DSRs outside the requested time range
   * Note this implementation retains all ads records
   */
  public boolean applyFilterPerRecord(DataSetRecord dsr)
  {
    PdsProductFile file = (PdsProductFile)dsr.getLocation().getDataFile();
    Dsd dsd = file.getDsd(dsr.getLocation());
    if (dsd.isGAds)
      // Retain all ads records
      return true;

    // Get the time field
    double time = dsr.getField(1).getDoubleValue();
    // Field 1 is read as the record time. Both bounds are inclusive.
    if ((time >= getStartTime().doubleValue()) && (time <= getStopTime().doubleValue()))
      return true;
    else
      return false;
  }
}
