package sama.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The tree list of the subset and filter dialogs: walking the items and the tick (6) / untick (5) events. */
public class ListComponentTest {

    private final ListComponent list = new ListComponent();
    private final ListItem group = new ListItem("Measurement Data Sets");
    private final ListItem first = new ListItem("MDS 1");
    private final ListItem second = new ListItem("MDS 2");
    private final ListItem other = new ListItem("SPH");
    private final List<String> events = new ArrayList<String>();

    public ListComponentTest() {
        list.addItem(group);
        group.addItem(first);
        group.addItem(second);
        list.addItem(other);
        list.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                events.add(((ListItem) e.getItem()).getName() + ":" + e.getStateChange());
            }
        });
    }

    @Test
    public void nextWalksSubItemsFirstWithTheirLevelAndBaseItem() {
        assertSame(group, list.getFirstItem());
        assertSame(first, group.next());
        assertSame(second, first.next());
        assertSame(other, second.next());
        assertNull(other.next());
        assertEquals(1, second.getLevel());
        assertEquals(0, other.getLevel());
        assertSame(group, second.getBaseItem());
        assertSame(other, other.getBaseItem());
    }

    @Test
    public void multipleModeClicksTickAndUntick() {
        list.setMultipleMode(true);
        list.itemClicked(first, 1);
        list.itemClicked(other, 1);
        list.itemClicked(first, 1);
        assertEquals("[MDS 1:6, SPH:6, MDS 1:5]", events.toString());
        assertArrayEquals(new ListItem[] { other }, list.getSelectedItems());
    }

    @Test
    public void singleModeSelectsOneItemAndReportsTheOldOneDeselected() {
        list.itemClicked(first, 1);
        list.itemClicked(second, 1);
        assertEquals("[MDS 1:6, MDS 1:5, MDS 2:6]", events.toString());
        assertSame(second, list.getSelectedItem());
        assertFalse(first.isSelected());
    }

    @Test
    public void disabledOrUnselectableItemsAndALockedListIgnoreClicks() {
        first.setEnabled(false);
        group.setSelectable(false);
        list.itemClicked(first, 1);
        list.itemClicked(group, 1);
        list.setCanSelectItems(false);
        list.itemClicked(other, 1);
        assertTrue(events.isEmpty());
        assertNull(list.getSelectedItem());
    }
}
