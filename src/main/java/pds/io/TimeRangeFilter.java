package pds.io;

import synerio.types.Utc;

import sama.util.Debug;

/**
 * Class to filter granules by a time range.
 * 
 */
public class TimeRangeFilter extends RangeFilter {
  private Utc startTime=null;
  private Utc stopTime=null;
  /**
   * isInRange dereferences both bounds, so neither may be null when it is used.
   */
  public TimeRangeFilter(Utc startTime, Utc stopTime) {
    this.startTime=startTime;
    this.stopTime=stopTime;
    Debug.println("Start :"+startTime+" Stop:"+stopTime);
  }

    /**
     * Gets the start time.
     * @return The start time of this filter.
     */
    public Utc getStartTime() {
        return startTime;
    }

    /**
     * Gets the stop time.
     * @return The stop time of this filter.
     */
    public Utc getStopTime() {
        return stopTime;
    }

    /**
     * Returns whether a granule is in the time range that is selected or not.
     *
     * @param granule The granule.
     * @return True if the granule is in range.
     */
    @Override
    public boolean isInRange(Granule granule) {
        Utc granuleStartTime = granule.getStartTime();
        // Overlap test: a granule is kept if it starts no later than the stop and ends strictly
        // after the start. For the range 10–20, a granule from 20 to 25 is kept and one from 5 to
        // 10 is dropped.
        if(granuleStartTime.doubleValue() > stopTime.doubleValue()){
            return false;
        }
        Utc granuleStopTime = granule.getStopTime();
        if (granuleStopTime.doubleValue() > startTime.doubleValue()) {
            return true;
        } else {
            return false;
        }
    }

}
