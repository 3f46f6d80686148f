package synerio.io;

import synerio.types.Utc;

import pds.io.Granule;

import sama.dataset.geo.GeographicArea;

/**
 * This granule is one MIPAS level 2 scan, i.e. one record of the DATASET STRUCTURE ADS. For each
 * of the 13 related data sets it holds the byte offset and record length of the scan's records
 * and, once determineRecordCounts has run, their first record and count.
 * <p>
 * Slots: 0 P/T, 1 to 6 the six VMR retrievals in species order, 7 continuum, 8 PCD,
 * 9 microwindow, 10 residual spectra, 11 processing parameters, 12 scan information.
 */
public class MipasL2Granule extends Granule
{
    private int[] dsRecordLength;
    /**
     * Byte offsets within each data set. A long holds offsets beyond 2^31-1.
     */
    private long[] dsByteOffset;
    private int[] dsFirstRecord;
    private int[] dsRecordCount;

    private MipasL2StructureDataSet structAds;

    public MipasL2Granule(Utc start, Utc stop, boolean attachFlag, int index,
        int[] recordLength, long[] byteOffset, MipasL2StructureDataSet structAds)
    {
        super(start, stop, attachFlag, index);
        this.dsRecordLength = recordLength;
        this.dsByteOffset = byteOffset;
        this.dsFirstRecord = new int[recordLength.length];
        this.dsRecordCount = new int[recordLength.length];
        this.structAds = structAds;
    }

    /**
     * Returns the geographic area of this granule's scan, as provided by the structure ADS from
     * the SCAN GEOLOCATION ADS.
     */
    public GeographicArea getGeographicArea()
    {
        // The granule index is used as the record index into the geolocation ADS.
        return structAds.getGeographicArea(getIndex());
    }

    /**
     * 1-based first record of this granule in the data set of the slot.
     */
    public int getFirstDsRecord(int dsType)
    {
        return dsFirstRecord[dsType];
    }

    /**
     * Number of records of this granule in the data set of the slot; 0 if it has none.
     */
    public int getDsRecordCount(int dsType)
    {
        return dsRecordCount[dsType];
    }

    public int getDsRecordLength(int dsType)
    {
        return dsRecordLength[dsType];
    }

    /**
     * Works out, for each slot, the record count and first record of every granule. The records
     * of a granule run from its byte offset up to the offset of the next granule that has records
     * of that data set, or up to the data set's total size dsLengths[slot] for the last one, and
     * all have the granule's record length. A granule with a record length of 0, or a data set of
     * length 0, has no records. First records follow on from the counts of the granules before.
     */
    public static void determineRecordCounts(MipasL2Granule[] granules, long[] dsLengths)
    {
        for (int slot = 0; slot < dsLengths.length; slot++)
        {
            int nextRecord = 1;
            for (int i = 0; i < granules.length; i++)
            {
                MipasL2Granule g = granules[i];
                int length = g.dsRecordLength[slot];
                int count = 0;
                if (length > 0 && dsLengths[slot] > 0)
                {
                    long end = dsLengths[slot];
                    for (int j = i + 1; j < granules.length; j++)
                    {
                        if (granules[j].dsRecordLength[slot] > 0)
                        {
                            end = granules[j].dsByteOffset[slot];
                            break;
                        }
                    }
                    count = (int) ((end - g.dsByteOffset[slot]) / length);
                    if (count < 0) count = 0;
                }
                g.dsFirstRecord[slot] = nextRecord;
                g.dsRecordCount[slot] = count;
                nextRecord += count;
            }
        }
    }
}
