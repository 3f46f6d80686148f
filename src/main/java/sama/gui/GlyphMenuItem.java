/*
 * An AWT MenuItem that carries a Glyph next to its string label, plus a checked flag that
 * GlyphChoice sets. Each setLabel keeps the glyph and the string label in step.
 */
package sama.gui;

import java.awt.Font;
import java.awt.MenuItem;

import sama.gui.glyph.Glyph;
import sama.gui.glyph.StyledText;

public class GlyphMenuItem extends MenuItem
{
	private Glyph label;
	/**
	 * Only stored here; nothing in this class draws it.
	 */
	private boolean checked = false;

	public GlyphMenuItem()
	{
		setLabel("");
	}

	public GlyphMenuItem(String label)
	{
		setLabel(label);
	}

	public GlyphMenuItem(Glyph label)
	{
		setLabel(label);
	}

	public GlyphMenuItem(MenuItem item)
	{
		// Copies enabled state, name and action command from the source item.
		enable(item.isEnabled());
		setName(item.getName());
		setActionCommand(item.getActionCommand());

		if (item instanceof GlyphMenuItem) {
			// A GlyphMenuItem source shares its glyph instance with the copy.
			label = ((GlyphMenuItem)item).getGlyph();
		} else {
			setLabel(item.getLabel());

			Font f = item.getFont();
			// A lone "-" label leaves the glyph null, so the font step is skipped.
			if (f != null && label != null)
				((StyledText)label).setFont(f);
		}
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}

	public Glyph getGlyph()
	{
		return label;
	}

	public synchronized void setLabel(String label)
	{
		// A lone "-", the AWT separator label, gets no glyph; any other text becomes a StyledText.
		if (label.length() == 1 && label.charAt(0) == '-') {
			this.label = null;
		} else {
			this.label = new StyledText(label);
		}
		super.setLabel(label);
	}

	public synchronized void setLabel(Glyph label)
	{
		this.label = label;
		// The string label is the glyph's toString.
		super.setLabel(label.toString());
	}
}
