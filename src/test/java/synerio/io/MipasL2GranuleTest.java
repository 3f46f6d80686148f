package synerio.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import synerio.types.Utc;

public class MipasL2GranuleTest {

    /** A granule with P/T records (slot 0) and scan information records (slot 12) only. */
    private static MipasL2Granule granule(int index, int ptLength, long ptOffset) {
        int[] recordLength = new int[13];
        long[] byteOffset = new long[13];
        recordLength[0] = ptLength;
        byteOffset[0] = ptOffset;
        recordLength[12] = 50;
        byteOffset[12] = 50L * (index - 1);
        return new MipasL2Granule(new Utc(0.0), new Utc(0.0), true, index, recordLength, byteOffset, null);
    }

    @Test
    public void countsRunToTheNextGranuleWithRecordsAndTheLastToTheDataSetSize() {
        MipasL2Granule[] g = {
            granule(1, 100, 0),     // 2 records, up to granule 3 (granule 2 has none)
            granule(2, 0, 0),
            granule(3, 120, 200),   // 3 records, closed by the data set size 560
        };
        long[] dsLengths = new long[13];
        dsLengths[0] = 560;
        dsLengths[12] = 150;

        MipasL2Granule.determineRecordCounts(g, dsLengths);

        assertEquals(2, g[0].getDsRecordCount(0));
        assertEquals(0, g[1].getDsRecordCount(0));
        assertEquals(3, g[2].getDsRecordCount(0));
        assertEquals(1, g[0].getFirstDsRecord(0));
        assertEquals(3, g[2].getFirstDsRecord(0));
        assertEquals(120, g[2].getDsRecordLength(0));
        // one scan information record per granule
        assertEquals(1, g[1].getDsRecordCount(12));
        assertEquals(3, g[2].getFirstDsRecord(12));
    }

    @Test
    public void aDataSetAbsentFromTheProductHasNoRecords() {
        MipasL2Granule[] g = { granule(1, 100, 0), granule(2, 100, 100) };
        long[] dsLengths = new long[13];   // P/T data set absent: length 0
        dsLengths[12] = 100;

        MipasL2Granule.determineRecordCounts(g, dsLengths);

        assertEquals(0, g[0].getDsRecordCount(0));
        assertEquals(0, g[1].getDsRecordCount(0));
    }
}
