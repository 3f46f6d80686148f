/*
 * Opens the generated SCIAMACHY sample and builds the child product dialog on it, then ticks the
 * time filter with a start 30 s into the product. It runs the private exportProduct on its own
 * thread, cancels the save dialog, and checks that the Export button is enabled again. It then
 * writes the child through the dialog's ChildMaker directly and reopens it. The child must hold
 * one STATES record and one state's worth of NADIR records, beginning at the first record of state
 * 2.
 */
package pds.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pds.io.ChildMaker;
import pds.gui.swing.SwingTestKit;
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
        // Makes AWT use its own file dialog, whose Cancel button is an ordinary component the test
        // can find and press.
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
        SynerioDataFormat format = new SynerioDataFormat("//formats/");
        PdsProductFile product = format.openProduct(SampleProducts.writeSciaL1b(tmp.getRoot()));
        ChildMakerDialog dialog = new ChildMakerDialog(null, product);
        File file = tmp.newFile("child.N1");
        try {
            TimeFilterPanel time = FilterPanelsTest.find(dialog, TimeFilterPanel.class).get(0);
            FilterPanelsTest.tick(time.applyFilterCheckbox);
            // From 30 s on: state 2 only
            FilterPanelsTest.find(time, TextField.class).get(0).setText(SampleProducts.DATE + " 00:00:30.000000");
            // Called after the start time is typed, so that the range the later export and
            // ChildMaker use is the edited one.
            dialog.prepareExport();
            // Export, then Cancel in the save dialog: Export is enabled again
            Method export = ChildMakerDialog.class.getDeclaredMethod("exportProduct");
            export.setAccessible(true);
            // exportProduct waits on the modal save dialog, so it runs off the test thread. Its
            // exceptions are dropped, and the outcome is judged only by the button state.
            Thread t = new Thread(() -> { try { export.invoke(dialog); } catch (Exception e) { } });
            t.start();
            // The file dialog shows before its buttons are added, so the wait is for the button.
            Button cancel = SwingTestKit.waitFor("save dialog", () -> {
                Dialog save = SwingTestKit.dialog("Save Child Product");
                if (save != null) for (Button b : FilterPanelsTest.find(save, Button.class)) if (b.getLabel().equals("Cancel")) return b;
                return null; });
            // The Cancel action is dispatched on the event thread, as a real click's event would
            // be.
            SwingTestKit.onEdt(() -> { cancel.dispatchEvent(new ActionEvent(cancel, ActionEvent.ACTION_PERFORMED, "Cancel")); return null; });
            // Waits at most 10 s for exportProduct to return after the cancel. A join that times
            // out does not fail by itself; the assertion below does.
            t.join(10000);
            Field ex = ChildMakerDialog.class.getDeclaredField("exButton");
            ex.setAccessible(true);
            assertTrue(((Button) ex.get(dialog)).isEnabled());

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
        // Only state 2 begins at or after 30 s, so exactly one state and its records remain.
        assertEquals(1, child.getAds("STATES").getRecordCount());
        assertEquals(SampleProducts.SCI_DSR_PER_STATE, child.getMds("NADIR").getRecordCount());
        DataSetRecord r = child.getMds("NADIR").newDataSetRecord();
        // Record indexes here are 1-based, and child record 1 is record SCI_DSR_PER_STATE + 1 of
        // the source. With 4 records per state, that is source record 5.
        r.setRecordIndex(1);
        int first = SampleProducts.SCI_DSR_PER_STATE + 1;   // first nadir record of state 2
        assertEquals(SampleProducts.sciClusDat(first, 0), ((Number) r.getFieldValue("clus_dat", 0)).intValue());
    }
}
