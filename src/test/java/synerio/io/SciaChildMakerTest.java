package synerio.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pds.io.PdsProductFile;
import pds.io.ProductFilter;
import pds.io.TimeRangeFilter;
import sama.dataset.DataSetRecord;
import sama.util.ProgressWatcher;
import synerio.types.Utc;

public class SciaChildMakerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void timeFilterKeepsOnlyTheWholeGranulesInsideTheRange() throws Exception {
        SynerioDataFormat format = new SynerioDataFormat("//formats/");
        PdsProductFile l1b = format.openProduct(SampleProducts.writeSciaL1b(tmp.getRoot()));
        // From 30 s to 90 s: state 2 (60 s to 60.125 s) only
        TimeRangeFilter time = new TimeRangeFilter(Utc.validateAsUtc(SampleProducts.DATE + " 00:00:30"),
                                                   Utc.validateAsUtc(SampleProducts.DATE + " 00:01:30"));
        SciaChildMaker maker = new SciaChildMaker(l1b, new ProductFilter[] {time});
        assertEquals(1, maker.getGranules().length);

        File file = tmp.newFile("child.N1");
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        try {
            maker.writeChildProduct(out, new ProgressWatcher.CommandLineProgressWatcher());
        } finally {
            out.close();
        }

        PdsProductFile child = format.openProduct(file);
        assertEquals(1, child.getAds("STATES").getRecordCount());
        assertEquals(SampleProducts.SCI_DSR_PER_STATE, child.getMds("NADIR").getRecordCount());
        DataSetRecord r = child.getMds("NADIR").newDataSetRecord();
        r.setRecordIndex(1);
        int first = (2 - 1) * SampleProducts.SCI_DSR_PER_STATE + 1;   // first record of state 2
        assertEquals(SampleProducts.sciClusDat(first, 0), ((Number) r.getFieldValue("clus_dat", 0)).intValue());
    }
}
