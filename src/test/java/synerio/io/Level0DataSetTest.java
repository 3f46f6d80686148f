package synerio.io;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sama.dataset.DataSet;

/**
 * A MER_RR__0P product whose DSD gives no record size, so Level0DataSet finds the record lengths
 * from the packet length field of each record.
 */
public class Level0DataSetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aRecordPastTheFirstFourIsFoundWhenAllRecordsHaveOneLength() throws Exception {
        int records = 6, dataBytes = 20, recordLength = 20 + 6 + dataBytes;
        SampleProducts.Product p = new SampleProducts.Product("MER_RR__0P", SampleProducts.REF_DOC, records);
        p.sph = SampleProducts.q("SPH_DESCRIPTOR", "MER_RR__0P SPECIFIC HEADER", 28) + SampleProducts.blank(39);
        SampleProducts.Records rec = new SampleProducts.Records(-1).count(records);
        for (int r = 1; r <= records; r++) {
            // the record length is read as packet_length + 32 + 7
            rec.utc(r).u2(6 + dataBytes).u2(0).u2(0).u2(0);
            rec.u2(SampleProducts.L0_PACKET_ID).u2(0xC000 | r).u2(recordLength - 39);
            for (int k = 0; k < dataBytes; k++) rec.u1(k);
        }
        p.add(SampleProducts.MER_L0_MDS, 'M', rec);
        DataSet ds = new SynerioDataFormat("//formats/").openProduct(p.write(tmp.getRoot()))
            .getDsd(SampleProducts.MER_L0_MDS).getDataSet();
        assertEquals(records, ds.getRecordCount());
        assertEquals(records, ((Number) ds.newDataSetRecord(records).getFieldValue("sequence_count")).intValue());
    }
}
