package pds.gui.swing;

import static org.junit.Assert.assertEquals;
import static pds.gui.swing.SwingTestKit.click;
import static pds.gui.swing.SwingTestKit.find;
import static pds.gui.swing.SwingTestKit.menuItem;
import static pds.gui.swing.SwingTestKit.onEdt;
import static pds.gui.swing.SwingTestKit.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pds.gui.swing.plot.PlotDocumentTest;

import synerio.io.SampleProducts;

/** Plot > New Data Viewer; a field picked from the open sample shows its values in the View Data table. */
public class DataViewerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPickedFieldShowsItsValues() throws Exception {
        PdsDocument product = PlotDocumentTest.startOnSample(tmp.getRoot());
        JFrame window = viewer(product, null);
        FieldSelectionViewer select = find(window, FieldSelectionViewer.class, null);
        final JTable table = load(select, SampleProducts.MER_TIE_ADS, null);
        int tieRows = 2; // the sample's tie point records, all picked with "Select all records"
        assertEquals(tieRows, table.getRowCount());
        assertEquals(SampleProducts.MER_TIE_POINTS, table.getColumnCount());
        for (int r = 0; r < tieRows; r++)
            for (int c = 0; c < SampleProducts.MER_TIE_POINTS; c++)
                assertEquals(SampleProducts.merLatitude(r, c), ((Number) table.getValueAt(r, c)).doubleValue(), 1e-6);

        // records 2..3, elements 4..6 of radiance as a second block, which Remove takes off
        load(select, SampleProducts.MER_RADIANCE_MDS, new String[] {"2", "2", null, "4", "3"});
        assertEquals(SampleProducts.merRadiance(1, 3), ((Number) table.getValueAt(0, 3)).intValue());
        click(find(select, AbstractButton.class, "Remove"));
        assertEquals(3, onEdt(new Callable<Integer>() { public Integer call() { return table.getColumnCount(); } }).intValue());
        assertEquals(2, ((JComboBox) all(select, JComboBox.class).get(1)).getItemCount()); // "new" and the tie points
        assertEquals(0, find(viewer(product, window), JTable.class, null).getColumnCount()); // a second viewer starts empty
    }

    /** Copy adds a second block named with ":2" and leaves the copied block as it was. */
    @Test
    public void copyAddsASecondBlockBesideTheFirst() throws Exception {
        PdsDocument product = PlotDocumentTest.startOnSample(tmp.getRoot());
        FieldSelectionViewer select = find(viewer(product, null), FieldSelectionViewer.class, null);
        final JTable table = load(select, SampleProducts.MER_TIE_ADS, null);
        String first = table.getModel().getColumnName(0); // block name, ":", column
        click(find(select, AbstractButton.class, "Copy"));
        String names = waitFor("the copy", new Callable<String>() {
            public String call() { return table.getModel().getColumnCount() == 2 * SampleProducts.MER_TIE_POINTS
                    ? table.getModel().getColumnName(0) + " " + table.getModel().getColumnName(SampleProducts.MER_TIE_POINTS) : null; }
        });
        assertEquals(first + " " + first.substring(0, first.length() - 2) + ":2:0", names);
    }

    /** A complex field of the SCIAMACHY sample lists each of its subfields in the subfield box. */
    @Test
    public void aComplexFieldListsAllItsSubfields() throws Exception {
        PdsDocument product = PlotDocumentTest.startOnSample(tmp.getRoot());
        PlotDocumentTest.browser.openFile(SampleProducts.writeSciaL1b(tmp.getRoot()));
        waitFor("the second product", new Callable<Boolean>() {
            public Boolean call() { return PlotDocumentTest.browser.getPdsDocumentListModel().getSize() > 1; }
        });
        final FieldSelectionViewer select = find(viewer(product, null), FieldSelectionViewer.class, null);
        int[] counts = onEdt(new Callable<int[]>() {
            public int[] call() {
                List<Component> boxes = all(select, JComboBox.class); // file, selection name, data set, field, subfield
                ((JComboBox) boxes.get(0)).setSelectedIndex(1);
                ((JComboBox) boxes.get(2)).setSelectedItem("NADIR");
                JComboBox field = (JComboBox) boxes.get(3);
                FieldSelectionModel.FieldComboBoxModel fields = (FieldSelectionModel.FieldComboBoxModel) field.getModel();
                for (int i = 0; !fields.getSelectedFieldFormat().isComplexField(); i++) field.setSelectedIndex(i);
                return new int[] { fields.getSelectedFieldFormat().getSubfieldCount(), ((JComboBox) boxes.get(4)).getItemCount() };
            }
        });
        assertEquals(counts[0], counts[1]);
    }

    /** Plot > New Data Viewer: its window, other than the one given. */
    static JFrame viewer(PdsDocument product, final JFrame other) throws Exception {
        click(menuItem((JFrame) product.getTopWindow(), "Plot", "New Data Viewer"));
        return waitFor("the Data Viewer", new Callable<JFrame>() {
            public JFrame call() {
                for (Enumeration e = PlotDocumentTest.browser.getDocuments(); e.hasMoreElements();) {
                    Object d = e.nextElement();
                    if (d instanceof ExtractedPdsDataDocument && ((ExtractedPdsDataDocument) d).getTopWindow() != other)
                        return (JFrame) ((ExtractedPdsDataDocument) d).getTopWindow();
                }
                return null;
            }
        });
    }

    /** Loads the data set's third field: all, or the first record, count, -, first index, count given. */
    static JTable load(final FieldSelectionViewer select, final String dataSet, final String[] range) throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                List<Component> boxes = all(select, JComboBox.class); // file, selection name, data set, field, subfield
                ((JComboBox) boxes.get(2)).setSelectedItem(dataSet);
                ((JComboBox) boxes.get(3)).setSelectedIndex(2);
                List<Component> all = all(select, JCheckBox.class), texts = all(select, JTextField.class); // all records, all elements
                for (int i = 0; i < 5; i++)
                    if (range == null) ((JCheckBox) all.get(i / 3)).setSelected(true);
                    else if (range[i] != null) ((JTextField) texts.get(i + 1)).setText(range[i]); // after the name
                find(select, AbstractButton.class, "Load Data").doClick();
                return null;
            }
        });
        return onEdt(new Callable<JTable>() { // after the item listeners' later work
            public JTable call() { return find(select.getTopLevelAncestor(), JTable.class, null); }
        });
    }

    static List<Component> all(Container c, Class type) {
        List<Component> found = new ArrayList<Component>();
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (type.isInstance(cs[i])) found.add(cs[i]);
            if (cs[i] instanceof Container) found.addAll(all((Container) cs[i], type));
        }
        return found;
    }
}
