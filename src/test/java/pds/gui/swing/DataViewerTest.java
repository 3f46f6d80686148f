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

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pds.gui.swing.plot.PlotDocumentTest;

import synerio.io.SampleProducts;

/** J13: Plot > New Data Viewer; a field picked from the open sample shows its values in the View Data table. */
public class DataViewerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPickedFieldShowsItsValues() throws Exception {
        final PdsDocument product = PlotDocumentTest.startOnSample(tmp.getRoot());
        click(menuItem((JFrame) product.getTopWindow(), "Plot", "New Data Viewer"));
        ExtractedPdsDataDocument viewer = waitFor("the Data Viewer", new Callable<ExtractedPdsDataDocument>() {
            public ExtractedPdsDataDocument call() {
                for (Enumeration e = PlotDocumentTest.browser.getDocuments(); e.hasMoreElements();) {
                    Object d = e.nextElement();
                    if (d instanceof ExtractedPdsDataDocument) return (ExtractedPdsDataDocument) d;
                }
                return null;
            }
        });
        final JFrame window = (JFrame) viewer.getTopWindow();
        final FieldSelectionViewer select = find(window, FieldSelectionViewer.class, null);
        onEdt(new Callable<Object>() {
            public Object call() {
                List<Component> boxes = all(select, JComboBox.class); // file, selection name, data set, field, subfield
                ((JComboBox) boxes.get(2)).setSelectedItem(SampleProducts.MER_TIE_ADS);
                JComboBox field = (JComboBox) boxes.get(3);
                for (int i = 0; i < field.getItemCount(); i++)
                    if (((String) field.getItemAt(i)).endsWith("lat_tie_pt")) field.setSelectedIndex(i);
                List<Component> all = all(select, JCheckBox.class); // all records, all elements, all subfield elements
                ((JCheckBox) all.get(0)).setSelected(true);
                ((JCheckBox) all.get(1)).setSelected(true);
                find(select, AbstractButton.class, "Load Data").doClick();
                return null;
            }
        });
        JTable table = onEdt(new Callable<JTable>() { // after the item listeners' later work
            public JTable call() { return find(find(window, ExtractedPdsDataTable.class, null), JTable.class, null); }
        });
        int tieRows = 2; // the sample's tie point records, all picked with "Select all records"
        assertEquals(tieRows, table.getRowCount());
        assertEquals(SampleProducts.MER_TIE_POINTS, table.getColumnCount());
        for (int r = 0; r < tieRows; r++)
            for (int c = 0; c < SampleProducts.MER_TIE_POINTS; c++)
                assertEquals(SampleProducts.merLatitude(r, c), ((Number) table.getValueAt(r, c)).doubleValue(), 1e-6);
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
