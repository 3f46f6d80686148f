/*
 * Checks the item events a ListComponent in multiple mode fires on single clicks, recording each
 * item followed by its state-change code.
 */
package sama.gui;

import static org.junit.Assert.assertEquals;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.junit.Test;

/** Clicks in a multiple mode list, as the filter panels take them: 6 ticks, 5 unticks. */
public class ListComponentTest {

    @Test
    public void aHighlightedItemIsSelectedByItsFirstClickAClickedOneDeselected() {
        ListComponent list = new ListComponent();
        ListItem nadir = new ListItem("nadir"), group = new ListItem("MDS");
        // Selected before it is added, yet its first click still reports 6 rather than unticking
        // it.
        nadir.setSelected(true);
        list.addItem(nadir);
        list.addItem(group);
        // Multiple mode is turned on after the items are added.
        list.setMultipleMode(true);
        final StringBuilder events = new StringBuilder();
        list.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) { events.append(e.getItem()).append(e.getStateChange()); }
        });
        list.itemClicked(nadir, 1);
        list.itemClicked(group, 1);
        list.itemClicked(group, 1);
        // nadir and MDS each give 6 on their first click, and MDS gives 5 on its second.
        assertEquals("nadir6MDS6MDS5", events.toString());
    }
}
