/*
 * Starts the full data browser on a generated MERIS sample and opens File > Export to Hdf. It
 * chooses one band and records 2 and 3 in the subset dialog, fills the AWT save dialog, waits for
 * the export thread to end, and reads the HDF file back with hdp. A second test builds the dialog
 * directly and checks the order case of unticking Export Dataset before any data set is marked.
 * Windows are found by polling with waitFor, and component events go through onEdt, because the
 * dialogs appear on other threads.
 */
package pds.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pds.gui.swing.SwingTestKit.*;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sama.gui.ListComponent;
import sama.hdf.Hdf;
import synerio.cli.Pds2HdfTest;
import synerio.gui.swing.SynerioDataBrowser;
import synerio.io.SampleProducts;
import synerio.io.SynerioDataFormat;

/**
 * File > Export to Hdf in the product window of the MER_RR__1P sample (needs a display, libjhdf
 * and hdp): one data set and a record range chosen in the subset dialog reach the HDF file.
 */
public class SubsetSelectionDialogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exportWritesTheChosenRecordsOfTheChosenDataSet() throws Exception {
        Pds2HdfTest.loadHdf();
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");   // the AWT file dialog, which a test can fill in
        // A fresh home folder under the temporary root keeps the browser away from settings in the
        // user's real home.
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        System.setProperty("enviview.home", new File("target").getAbsolutePath());
        System.setProperty("enviview.welcome", "ok");
        final File product = SampleProducts.writeMerisL1b(tmp.getRoot(), SampleProducts.REF_DOC);
        // main may return before the product window shows, so the window is polled for below.
        SynerioDataBrowser.main(new String[] { product.getPath() });
        JFrame window = waitFor("product window", new Callable<JFrame>() { public JFrame call() { return productWindow(product.getName()); } });

        click(menuItem(window, "File", "Export to Hdf"));
        final Frame dialog = waitFor("subset dialog", new Callable<Frame>() { public Frame call() { return (Frame) showing(Frame.class, "Subset Selection"); } });
        final List<Checkbox> boxes = FilterPanelsTest.find(dialog, Checkbox.class);
        final List<TextField> fields = FilterPanelsTest.find(dialog, TextField.class);
        onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                ListComponent list = FilterPanelsTest.find(dialog, ListComponent.class).get(0);
                // The band row is marked before Export Dataset is ticked, so only that data set is
                // chosen for export.
                FilterPanelsTest.click(list, FilterPanelsTest.row(list, "TOA radiance, band 1"));
                FilterPanelsTest.tick(boxes.get(0));                 // Export Dataset
                set(boxes.get(1), false);                            // Export all Records
                // First Record 2 with Export Count 2 selects records 2 and 3, and only those reach
                // the file.
                enter(fields.get(0), "2");                           // First Record
                enter(fields.get(1), "2");                           // Export Count
                return null;
            }
        });
        final Button export = button(dialog, "Export now");
        // The press goes through the event thread like the edits above.
        onEdt(new Callable<Object>() { public Object call() { return enter(export, "Export now"); } });

        final File hdf = new File(tmp.getRoot(), "subset.hdf");
        // The file dialog shows before its buttons are added, so the wait is for its Save button.
        final FileDialog save = waitFor("save dialog", new Callable<FileDialog>() { public FileDialog call() {
            FileDialog w = (FileDialog) showing(FileDialog.class, "Save to HDF");
            // The dialog counts as found only once its Save button exists, because the buttons are
            // added after the window shows.
            if (w != null) for (Button b : FilterPanelsTest.find(w, Button.class)) if ("Save".equals(b.getLabel())) return w;
            return null; } });
        onEdt(new Callable<Object>() {
            public Object call() {
                // The separator is appended so that the directory and the file name together form
                // the path of hdf.
                save.setDirectory(hdf.getParent() + File.separator);
                save.setFile(hdf.getName());
                return enter(button(save, "Save"), "Save");
            }
        });
        waitFor("export thread to end", new Callable<Boolean>() {
            public Boolean call() {
                // The export counts as finished once no live thread is named ExportProductThread.
                for (Thread t : Thread.getAllStackTraces().keySet()) if ("ExportProductThread".equals(t.getName())) return false;
                return true;
            }
        });

        // dumpsds with -d prints only the data values of the radiance data set, without its
        // header.
        List<String> values = Pds2HdfTest.hdp("dumpsds", "-n", "radiance", "-d", hdf.getPath());
        assertEquals(Pds2HdfTest.radianceRows(1, 2), values);
        // The tie point ADS must be absent as a vdata, so only the chosen data set was exported.
        assertFalse("Tie points ADS was exported",
                String.join(" ", Pds2HdfTest.hdp("dumpvd", "-h", hdf.getPath())).contains("name = " + SampleProducts.MER_TIE_ADS));
    }

    /**
     * The dialog opens on the product with Export Dataset ticked while nothing is marked: unticking
     * it marks nothing off, so a data set ticked after it can be exported.
     */
    @Test
    public void untickingTheProductAsTheDialogOpensLeavesATickedDataSetExportable() throws Exception {
        // Built directly on a freshly opened product, without the browser or its windows.
        final SubsetSelectionDialog dialog = new SubsetSelectionDialog(null,
                new SynerioDataFormat("//formats/").openProduct(SampleProducts.writeMerisL1b(tmp.getRoot(), SampleProducts.REF_DOC)));
        boolean enabled = onEdt(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Checkbox export = FilterPanelsTest.find(dialog, Checkbox.class).get(0);
                set(export, false);
                ListComponent list = FilterPanelsTest.find(dialog, ListComponent.class).get(0);
                FilterPanelsTest.click(list, FilterPanelsTest.row(list, "TOA radiance, band 1"));
                FilterPanelsTest.tick(export);
                // Read on the event thread after all listeners above have run.
                return button(dialog, "Export now").isEnabled();
            }
        });
        dialog.dispose();
        // The dialog is disposed before the assertion, so a failure does not leave it open.
        assertTrue(enabled);
    }

    private static Window showing(Class<? extends Window> cls, String title) {
        for (Window w : Window.getWindows())
            if (w.isShowing() && cls.isInstance(w) && title.equals(w instanceof Frame ? ((Frame) w).getTitle() : ((java.awt.Dialog) w).getTitle()))
                return w;
        return null;
    }

    private static void set(Checkbox box, boolean state) {
        // Like FilterPanelsTest.tick, but for either state, sending SELECTED or DESELECTED to
        // match.
        box.setState(state);
        for (ItemListener l : box.getItemListeners())
            l.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
    }

    /** Types into a field and presses Enter, or presses a button: the component's action event. */
    private static Object enter(Component c, String text) {
        if (c instanceof TextField) ((TextField) c).setText(text);
        // A Button sends its own action command, and a field sends the typed text. Returning null
        // lets the call serve as a Callable's result.
        c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, c instanceof Button ? ((Button) c).getActionCommand() : text));
        return null;
    }

    private static Button button(Container c, String label) {
        // Returns the first button with that label, searched in nesting order.
        for (Button b : FilterPanelsTest.find(c, Button.class)) if (label.equals(b.getLabel())) return b;
        throw new AssertionError("no button " + label);
    }
}
