/*
 * Describes one SCIAMACHY state as a granule: where its measurement records sit in the MDS, where
 * its packet records start and how many there are, and its measurement category.
 * SciaCategoryFilter keeps or drops whole granules by comparing getMeasurementCategory with its
 * selection. SciaChildMaker then copies each kept granule's MDS record range into the dataset
 * whose name maps to getMdsType. It also copies the packet range when getPacketRecordCount is
 * above zero. The index inherited from Granule doubles as the record number in the states ADS.
 */
package synerio.io;

import synerio.types.Utc;

import pds.io.Granule;

import sama.dataset.geo.GeographicArea;

public class SciaGranule extends Granule
{
    /**
     * Values for mdsType. SciaChildMaker maps only types 1 to 4 to dataset names, so a granule of
     * type 0 adds no MDS records there.
     */
    public static final int DARK_MEASUREMENT_STATE    = 0;
    public static final int NADIR_STATE               = 1;
    public static final int LIMB_STATE                = 2;
    public static final int OCCULTATION_STATE         = 3;
    public static final int MONITORING_STATE          = 4;
    
    /**
     * Record range, record length and byte offset of this state's data in its MDS.
     */
    private int mdsType;
    private int mdsFirstRecord;
    private int mdsRecordCount;
    private int mdsRecordLength;
    private long mdsByteOffset;
    private int packetFirstRecord;
    private int packetRecordCount;

    /**
     * States ADS shared by the granules of one product; only used for the geographic lookup.
     */
    private SciaStatesDataSet statesAds;

    private int measurementCategory;

    public SciaGranule(Utc start, Utc stop, boolean isFirst,
	int index, int firstMdsRecord, int mdsRecordCount, int mdsRecordLength,
		long mdsByteOffset, int firstPacketRecord, int packetRecordCount,
		int mdsType, int measurementCategory, SciaStatesDataSet statesAds)
    {
		super(start, stop, isFirst, index);
		this.mdsFirstRecord = firstMdsRecord;
		this.mdsRecordCount = mdsRecordCount;
		this.mdsRecordLength = mdsRecordLength;
		this.mdsByteOffset = mdsByteOffset;
		this.packetFirstRecord = firstPacketRecord;
		this.packetRecordCount = packetRecordCount;
		this.mdsType = mdsType;
		this.measurementCategory = measurementCategory;
		this.statesAds = statesAds;
    }
    /**
	 * Returns the geographic area of this granule's state, as provided
	 * by the states ADS.
	 */
    public GeographicArea getGeographicArea()
    {
		// The granule index is used directly as the state record number.
		GeographicArea area = statesAds.getGeographicArea(getIndex());
		return area;
    }
    /**
     * Gets the SCIAMACHY measurement category for this granule.
     * SCIAMACHY measurements have numerical categories that describe the
	 * type of measurement within the granule.
     */
    public final int getMeasurementCategory()
    {
		return measurementCategory;
    }

	public final int getMdsType()
	{
		return mdsType;
	}
	
	public final int getFirstMdsRecord()
	{
		return mdsFirstRecord;
	}
	
	public final int getMdsRecordCount()
	{
		return mdsRecordCount;
	}
	
	public final int getMdsRecordLength()
	{
		return mdsRecordLength;
	}

	public final int getFirstPacketRecord()
	{
		return packetFirstRecord;
	}

	public final int getPacketRecordCount()
	{
		return packetRecordCount;
	}

	public final long getOffset()
	{
		return mdsByteOffset;
	}

    /**
     * Example output for first record 10, 5 records of 1200 bytes at offset 4096: "DSR : 10 N: 5
     * Size=1200 @ 4096".
     */
    public String toString2()
    {
        return "DSR : " + mdsFirstRecord + " N: " + mdsRecordCount + " Size=" +
                mdsRecordLength + " @ " + mdsByteOffset;
    }
    public String toString()
    {
    	return "i:" + getIndex() + " " + toString2();
    }
}
