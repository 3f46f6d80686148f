package sama.gui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import sama.gui.glyph.StyledText;

/** The selection of a choice stays on its item while items before it come and go. */
public class GlyphChoiceTest {

    @Test
    public void theSelectedItemStaysSelectedWhenItemsBeforeItAreInsertedOrRemoved() {
        GlyphChoice choice = new GlyphChoice();
        choice.add("nadir");
        choice.add("limb");
        choice.add("occultation");
        choice.select(2);
        choice.insert(new StyledText("monitoring"), 0);
        assertEquals("occultation", choice.getSelectedItem());
        choice.remove(0);
        choice.remove(0);
        assertEquals("occultation", choice.getSelectedItem());
    }
}
