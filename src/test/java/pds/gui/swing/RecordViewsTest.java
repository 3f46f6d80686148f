/*
 * Starts the whole program through SynerioDataBrowser.main on a generated MERIS sample and waits
 * once for its product window. The tests check the record table, HTML, ASCII and hex dump views,
 * and check that an edited value is written back to the file. newView is the common path: it opens
 * a view from the View menu, then selects its tab, data set and record on the EDT. row and cell
 * locate a field in a record table by the name in column 1. dsd looks up a data set descriptor in
 * the window's list model, to compute file offsets for the write-back check. All tests share the
 * one window and open their own new tabs.
 */
package pds.gui.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pds.gui.swing.SwingTestKit.*;

import java.awt.Component;
import java.awt.Dialog;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.AbstractButton;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import synerio.gui.swing.SynerioDataBrowser;
import synerio.io.SampleProducts;

/** The record views of a MER_RR__1P sample, opened from the product window's View menu. */
public class RecordViewsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static File product;
    static PdsDocument.Frame window;

    /** Starts the program as the README does, on the sample product. */
    @BeforeClass
    public static void start() throws Exception {
        // Points the run's user home at a fresh folder inside the temporary folder.
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        System.setProperty("enviview.home", new File("target").getAbsolutePath());
        System.setProperty("enviview.welcome", "ok");
        product = SampleProducts.writeMerisL1b(tmp.getRoot(), SampleProducts.REF_DOC);
        SynerioDataBrowser.main(new String[] { product.getPath() });
        // Polls until a product window titled after the sample file's name is found.
        window = waitFor("product window", new Callable<PdsDocument.Frame>() {
            public PdsDocument.Frame call() { return (PdsDocument.Frame) productWindow(product.getName()); }
        });
    }

    /** Opens View > New name, picks the data set in the view's selector and moves its slider to the record. */
    static <T extends java.awt.Container> T newView(String name, final Class<T> cls, final String dataSet, final int record) throws Exception {
        final JTabbedPane tabs = find(window, JTabbedPane.class, null);
        // Snapshots the tabs on the EDT before the click, so the new view is the one not in the
        // list, even if a view of the same class is already open.
        final java.util.List<Component> before = onEdt(new Callable<java.util.List<Component>>() {
            public java.util.List<Component> call() { return java.util.Arrays.asList(tabs.getComponents()); }
        });
        click(menuItem(window, "View", "New " + name));
        final T view = waitFor(name, new Callable<T>() {
            public T call() {
                for (Component c : tabs.getComponents())
                    if (cls.isInstance(c) && !before.contains(c)) return cls.cast(c);
                return null;
            }
        });
        onEdt(new Callable<Object>() {
            public Object call() {
                // A window without the focus leaves the new tab unselected; the user clicks it.
                tabs.setSelectedComponent(view);
                find(view, JComboBox.class, null).setSelectedItem(dataSet);
                find(view, JSlider.class, null).setValue(record);
                return null;
            }
        });
        return view;
    }

    static pds.io.Dsd dsd(String name) {
        // Matches descriptors by exact name; a missing data set fails the test with that name as
        // the message.
        javax.swing.ListModel l = window.owner.getDsdListModel();
        for (int i = 0; i < l.getSize(); i++)
            if (name.equals(((pds.io.Dsd) l.getElementAt(i)).name)) return (pds.io.Dsd) l.getElementAt(i);
        throw new AssertionError(name);
    }

    /** The table row of the field, once the table shows it. */
    static int row(final JTable t, final String field) throws Exception {
        return waitFor(field, new Callable<Integer>() {
            public Integer call() {
                // Field names are in column 1; the loop polls because the table fills after the
                // record is chosen.
                for (int r = 0; r < t.getRowCount(); r++)
                    if (field.equals(String.valueOf(t.getValueAt(r, 1)))) return r;
                return null;
            }
        });
    }

    static Object cell(final JTable t, String field, final int col) throws Exception {
        final int r = row(t, field);
        // Reads the table model, so col is a model column index, not a view index.
        return onEdt(new Callable<Object>() { public Object call() { return t.getModel().getValueAt(r, col); } });
    }

    @Test
    public void recordTableShowsFieldValuesAndTogglesTheRawBytesColumn() throws Exception {
        DataSetRecordViewPanel view = newView("Record View", DataSetRecordViewPanel.class, SampleProducts.MER_RADIANCE_MDS, 2);
        JTable t = view.getJTable();
        // Compares string forms, so the type of the cell value does not matter.
        assertEquals("" + SampleProducts.merRadiance(1, 0), "" + cell(t, "radiance[0]", 2));
        assertEquals(4, t.getColumnCount());
        // A three-part path: the item sits in the Record View Options submenu of View.
        click(menuItem(window, "View", "Record View Options", "Show Raw Bytes Column"));
        final JTable table = t;
        waitFor("raw bytes column", new Callable<Boolean>() { public Boolean call() { return table.getColumnCount() == 5; } });
        // Normalises the raw bytes text before comparing, so "0x00 0x64 " becomes "00 64".
        assertEquals("00 64", ("" + cell(t, "radiance[0]", 4)).trim().toLowerCase().replace("0x", ""));
    }

    @Test
    public void htmlViewShowsTheRecordAndSavesIt() throws Exception {
        final DataSetRecordHtmlViewPanel view = newView("HTML View", DataSetRecordHtmlViewPanel.class, SampleProducts.MER_RADIANCE_MDS, 1);
        String text = waitFor("html text", new Callable<String>() {
            public String call() throws Exception {
                // Takes the whole document text and polls until the rendered record contains the
                // word radiance.
                String s = view.getHtmlComponent().getDocument().getText(0, view.getHtmlComponent().getDocument().getLength());
                return s.contains("radiance") ? s : null;
            }
        });
        assertTrue(text, text.contains("" + SampleProducts.merRadiance(0, 8)));
        File out = new File(tmp.getRoot(), "record.html");
        click(menuItem(window, "File", "Save View As..."));
        final Dialog d = waitFor("save dialog", new Callable<Dialog>() {
            public Dialog call() { return dialog("Save"); }
        });
        JFileChooser fc = find(d, JFileChooser.class, null);
        onEdt(new Callable<Object>() {
            public Object call() { fc.setSelectedFile(out); fc.approveSelection(); return null; }
        });
        // Polls until the saved file is non-empty, since the write may finish after the chooser
        // closes.
        waitFor("saved file", new Callable<Boolean>() { public Boolean call() { return out.length() > 0; } });
        String saved = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertTrue(saved, saved.contains("radiance") && saved.contains("" + SampleProducts.merRadiance(0, 8)));
    }

    @Test
    public void asciiViewShowsTheSpecificProductHeaderLines() throws Exception {
        final AsciiDataSetViewPanel view = newView("Ascii View", AsciiDataSetViewPanel.class, "SPH", 1);
        String text = waitFor("ascii text", new Callable<String>() {
            public String call() throws Exception {
                String s = view.getAsciiComponent().getText();
                return s.contains("LINE_LENGTH") ? s : null;
            }
        });
        assertTrue(text, text.contains("SPH_DESCRIPTOR=\"MER_RR__1P SPECIFIC HEADER"));
        // The expected line is built by plain concatenation, so it matches only while MER_WIDTH's
        // digits fill out the header's zero-padded number.
        assertTrue(text, text.contains("LINE_LENGTH=+0000" + SampleProducts.MER_WIDTH + "<samples>"));
    }

    @Test
    public void hexDumpShowsTheRecordBytes() throws Exception {
        HexDumpViewPanel view = newView("Hex Dump View", HexDumpViewPanel.class, SampleProducts.MER_RADIANCE_MDS, 3);
        final JTable t = view.getJTable();
        // offset; days, seconds and microseconds of the record's time; the quality flag and the first radiance
        final String bytes = String.format("00000000 %08x %08x 00000000 00%04x00",
                SampleProducts.DAY, 2, SampleProducts.merRadiance(2, 0));
        waitFor(bytes, new Callable<Boolean>() {
            public Boolean call() {
                StringBuilder b = new StringBuilder();
                for (int c = 0; c < t.getColumnCount(); c++) b.append(t.getValueAt(0, c)).append(' ');
                // Cells of row 0 are joined with spaces and runs of whitespace collapsed, so
                // column widths and the bytes after the radiance do not affect the prefix match.
                return b.toString().replaceAll("\\s+", " ").startsWith(bytes);
            }
        });
    }

    @Test
    public void anEditedValueIsWrittenToTheProductOnCloseAfterThePrompt() throws Exception {
        // Set before the view opens and cleared in the finally block, so later tests run without
        // it.
        System.setProperty("pds.obes", "true");
        try {
            DataSetRecordViewPanel view = newView("Record View", DataSetRecordViewPanel.class, SampleProducts.MER_RADIANCE_MDS, 4);
            final JTable t = view.getJTable();
            final int r = row(t, "radiance[0]");
            onEdt(new Callable<Object>() {
                public Object call() {
                    // The edit starts in the value column; its editor's text is replaced and
                    // stopCellEditing commits it, and the returned Boolean is non-null for onEdt.
                    t.editCellAt(r, 2);
                    ((JTextField) t.getEditorComponent()).setText("777");
                    return t.getCellEditor().stopCellEditing();
                }
            });
            final JTabbedPane tabs = find(window, JTabbedPane.class, null);
            // The Close item is named after the selected tab's title, which newView made the new
            // view.
            click(menuItem(window, "View", "Close " + onEdt(new Callable<String>() {
                public String call() { return tabs.getTitleAt(tabs.getSelectedIndex()); }
            })));
            Dialog d = waitFor("prompt", new Callable<Dialog>() { public Dialog call() { return dialog("Confirmation"); } });
            click(find(d, AbstractButton.class, "Yes"));
            // Slider record 4 is the file's fourth record, three record sizes past the data set
            // offset; with an offset of 1000 and a record size of 200, that is 1600.
            final long offset = dsd(SampleProducts.MER_RADIANCE_MDS).offset + 3 * dsd(SampleProducts.MER_RADIANCE_MDS).dsrSize;
            final RandomAccessFile f = new RandomAccessFile(product, "r");
            try {
                // the fourth record's radiance follows its 12-byte time and 1-byte quality flag
                waitFor("written value", new Callable<Boolean>() {
                    // Re-seeks on each poll; readUnsignedShort reads two bytes big-endian.
                    public Boolean call() throws Exception { f.seek(offset + 13); return f.readUnsignedShort() == 777; }
                });
                f.seek(159); // a space of the blank line after REF_DOC in the main product header
                assertEquals(' ', f.readByte());
            } finally {
                // Closed even when the wait times out or the header assertion fails.
                f.close();
            }
        } finally {
            System.clearProperty("pds.obes");
        }
    }
}
