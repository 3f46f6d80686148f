package pds.gui;

import static org.junit.Assert.assertEquals;

import java.awt.TextField;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pds.io.ChildMaker;
import pds.io.PdsProductFile;
import sama.dataset.DataSetRecord;
import sama.util.ProgressWatcher;
import synerio.io.SampleProducts;
import synerio.io.SynerioDataFormat;

/**
 * The child product wizard on the sample SCIAMACHY product (needs a display): its time filter
 * reaches the child maker, which writes only the whole granules inside the range.
 */
public class ChildMakerDialogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void timeFilterKeepsOnlyTheGranulesInsideTheRange() throws Exception {
        SynerioDataFormat format = new SynerioDataFormat("//formats/");
        PdsProductFile product = format.openProduct(SampleProducts.writeSciaL1b(tmp.getRoot()));
        ChildMakerDialog dialog = new ChildMakerDialog(null, product);
        File file = tmp.newFile("child.N1");
        try {
            TimeFilterPanel time = FilterPanelsTest.find(dialog, TimeFilterPanel.class).get(0);
            FilterPanelsTest.tick(time.applyFilterCheckbox);
            // From 30 s on: state 2 only
            FilterPanelsTest.find(time, TextField.class).get(0).setText(SampleProducts.DATE + " 00:00:30.000000");
            dialog.prepareExport();

            Field maker = ChildMakerDialog.class.getDeclaredField("childMaker");
            maker.setAccessible(true);
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            try {
                ((ChildMaker) maker.get(dialog)).writeChildProduct(out, new ProgressWatcher.CommandLineProgressWatcher());
            } finally {
                out.close();
            }
        } finally {
            dialog.dispose();
        }

        PdsProductFile child = format.openProduct(file);
        assertEquals(1, child.getAds("STATES").getRecordCount());
        assertEquals(SampleProducts.SCI_DSR_PER_STATE, child.getMds("NADIR").getRecordCount());
        DataSetRecord r = child.getMds("NADIR").newDataSetRecord();
        r.setRecordIndex(1);
        int first = SampleProducts.SCI_DSR_PER_STATE + 1;   // first nadir record of state 2
        assertEquals(SampleProducts.sciClusDat(first, 0), ((Number) r.getFieldValue("clus_dat", 0)).intValue());
    }
}
