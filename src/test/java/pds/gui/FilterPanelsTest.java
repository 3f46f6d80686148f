/*
 * Builds each filter panel of the child product dialogs on one SCIAMACHY sample, opened once for
 * the class, and checks what the panel shows and what getFilter returns. The static helpers find,
 * tick, click and row simulate user input without a real pointer and are shared with the other
 * dialog tests of the package. The data set and geolocation panels return null from getFilter
 * until their Apply box is ticked. Field and list edits made after the tick are picked up when
 * getFilter is called.
 */
package pds.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pds.io.DataSetFilter;
import pds.io.Dsd;
import pds.io.GeoLocationRangeFilter;
import pds.io.PdsProductFile;
import pds.io.TimeRangeFilter;

import sama.gui.ListComponent;
import sama.gui.ListItem;

import synerio.io.SampleProducts;
import synerio.io.SynerioDataFormat;

/**
 * The filter panels of the child-product dialogs, built on the sample SCIAMACHY product (needs a display):
 * what each shows, and the filter that ticking "Apply this filter" and choosing gives.
 */
public class FilterPanelsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opened once in openSample and shared by every test of the class.
     */
    private static PdsProductFile product;

    @BeforeClass
    public static void openSample() throws Exception {
        // Written into the class-level temporary folder, which lives until all tests of the class
        // have run.
        product = new SynerioDataFormat("//formats/").openProduct(SampleProducts.writeSciaL1b(tmp.getRoot()));
    }

    /** All components of a kind under a container, in layout order. */
    public static <T> List<T> find(Container c, Class<T> kind) {
        // Each child is added before its own descendants, so list indexes follow nesting order.
        // The callers' get(0) and get(1) rely on that order.
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (kind.isInstance(child)) found.add(kind.cast(child));
            if (child instanceof Container) found.addAll(find((Container) child, kind));
        }
        return found;
    }

    /** Ticks a checkbox as a user click does: new state, then its item listeners. */
    public static void tick(Checkbox box) {
        // Checkbox.setState fires no ItemEvent, so each listener is called by hand with SELECTED,
        // as a click would do.
        box.setState(true);
        for (ItemListener l : box.getItemListeners()) l.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, ItemEvent.SELECTED));
    }

    /** A single click on a list row. */
    public static void click(ListComponent list, ListItem item) throws Exception {
        // itemClicked is private and reached by reflection. The int passed is 1, the single click.
        Method m = ListComponent.class.getDeclaredMethod("itemClicked", ListItem.class, int.class);
        m.setAccessible(true);
        m.invoke(list, item, 1);
    }

    public static ListItem row(ListComponent list, String text) {
        // Matches by suffix because data set rows carry a "(n)" prefix. The callers' leading
        // spaces keep a name from matching another row that merely ends with the same letters. The
        // first match wins.
        for (ListItem i = list.getFirstItem(); i != null; i = i.next()) if (i.getText().endsWith(text)) return i;
        throw new AssertionError("no row " + text);
    }

    @Test
    public void dataSetPanelListsTheProductsDataSetsAndGivesTheTickedOnes() throws Exception {
        DataSetFilterPanel panel = new DataSetFilterPanel(product);
        ListComponent list = find(panel, ListComponent.class).get(0);
        List<String> rows = new ArrayList<String>(), dsds = new ArrayList<String>();
        // Only rows beginning with "(" are data sets; header and group rows are left out.
        for (ListItem i = list.getFirstItem(); i != null; i = i.next()) if (i.getText().startsWith("(")) rows.add(i.getText());
        for (Dsd[] group : new Dsd[][] { product.adsDsd, product.gAdsDsd, product.mdsDsd })
            for (Dsd d : group) dsds.add("(" + dsds.size() + ")  " + d.name);
        assertEquals(dsds, rows);
        assertNull(panel.getFilter());

        tick(panel.applyFilterCheckbox);
        click(list, row(list, "  NADIR"));
        click(list, row(list, "  STATES"));
        List<String> chosen = new ArrayList<String>();
        for (Dsd d : ((DataSetFilter) panel.getFilter()).getSelectedDataSets()) if (d != null) chosen.add(d.name.trim());
        // STATES comes first although NADIR was clicked first, so the filter follows the product's
        // data set order, not the click order.
        assertEquals("[STATES, NADIR]", chosen.toString());
        // The pixel at (4, 8) of the tick icon must be opaque black (0xff000000), so ticks drawn
        // in the list are visible.
        assertEquals(0xff000000, ImageIO.read(getClass().getResource("/resources/sama/icons/tick.gif")).getRGB(4, 8));   // ticks show
        // setState fires no listener here, yet getFilter returns null again, so the panel reads
        // the box state each time it is asked.
        panel.applyFilterCheckbox.setState(false);
        assertNull(panel.getFilter());
    }

    /** The filter holds only the ticked data sets: unticked, header and group rows leave no empty entry. */
    @Test
    public void dataSetFilterHoldsNoEmptyEntry() throws Exception {
        DataSetFilterPanel panel = new DataSetFilterPanel(product);
        ListComponent list = find(panel, ListComponent.class).get(0);
        tick(panel.applyFilterCheckbox);
        click(list, row(list, "  NADIR"));
        // Only one row was clicked, so the array has exactly one entry and no null slots for the
        // other rows.
        assertEquals(1, ((DataSetFilter) panel.getFilter()).getSelectedDataSets().length);
    }

    @Test
    public void timePanelShowsTheSensingRangeAndFiltersOnIt() {
        TimeFilterPanel panel = new TimeFilterPanel(product);
        List<TextField> fields = find(panel, TextField.class);
        // The two fields start on the product's MPH sensing start and stop, in their external text
        // form.
        String start = product.getMph().sensingStart.getExternalValue(), stop = product.getMph().sensingStop.getExternalValue();
        assertEquals(start, fields.get(0).getText());
        assertEquals(stop, fields.get(1).getText());

        tick(panel.applyFilterCheckbox);
        // Ticking alone, with no edit, gives a filter over the whole sensing range.
        TimeRangeFilter f = (TimeRangeFilter) panel.getFilter();
        assertEquals(start, f.getStartTime().getExternalValue());
        assertEquals(stop, f.getStopTime().getExternalValue());
    }

    @Test
    public void geoLocationPanelStartsOnTheGlobeAndFiltersOnTheTypedCorners() {
        GeoLocationFilterPanel panel = new GeoLocationFilterPanel(product);
        List<TextField> fields = find(panel, TextField.class);   // top-left lat, bottom-right lat, top-left lon, bottom-right lon
        List<String> texts = new ArrayList<String>();
        for (TextField t : fields) texts.add(t.getText());
        // The starting corners cover the whole globe: top-left latitude 90 and longitude -180,
        // bottom-right latitude -90 and longitude 180.
        assertEquals("[90.0, -90.0, -180.0, 180.0]", texts.toString());
        assertNull(panel.getFilter());

        tick(panel.applyFilterCheckbox);
        fields.get(0).setText("53");
        fields.get(1).setText("50");
        fields.get(2).setText("9");
        fields.get(3).setText("12");
        // The texts are set after the tick and still reach the filter, because the fields are read
        // when getFilter runs.
        GeoLocationRangeFilter f = (GeoLocationRangeFilter) panel.getFilter();
        assertEquals(53, f.getGeoArea().getTopLeft().getLatitude().doubleValue(), 1e-6);
        assertEquals(9, f.getGeoArea().getTopLeft().getLongitude().doubleValue(), 1e-6);
        assertEquals(50, f.getGeoArea().getBottomRight().getLatitude().doubleValue(), 1e-6);
        assertEquals(12, f.getGeoArea().getBottomRight().getLongitude().doubleValue(), 1e-6);
    }

    /** A corner pair that does not parse before any good read gives the corner the fields start with. */
    @Test
    public void geoLocationFilterTakesTheStartingCornerForAPairThatDoesNotParse() {
        GeoLocationFilterPanel panel = new GeoLocationFilterPanel(product);
        tick(panel.applyFilterCheckbox);
        // "north" does not parse as a latitude. The filter then falls back to the starting
        // top-left corner (90, -180) instead of failing.
        find(panel, TextField.class).get(0).setText("north");
        GeoLocationRangeFilter f = (GeoLocationRangeFilter) panel.getFilter();
        assertEquals(90, f.getGeoArea().getTopLeft().getLatitude().doubleValue(), 1e-6);
        assertEquals(-180, f.getGeoArea().getTopLeft().getLongitude().doubleValue(), 1e-6);
    }
}
