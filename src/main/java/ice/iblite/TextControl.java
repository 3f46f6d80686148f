/*
 * Holds a text style that is fixed at construction: a font index, a colour and underline and
 * strike flags. The second constructor copies another style's colour and flags but takes a new
 * font index.
 */
package ice.iblite;

import java.awt.Color;

final class TextControl {
	private int font_idx;
	private Color color;
	private boolean underlined;
	private boolean struck;

	TextControl(int font_idx, Color color, boolean underlined, boolean struck) {
		this.font_idx = font_idx;
		this.color = color;
		this.underlined = underlined;
		this.struck = struck;
	}

	TextControl(TextControl copy, int font_idx) {
		this.font_idx = font_idx;
		color = copy.color;
		underlined = copy.underlined;
		struck = copy.struck;
	}

	int getFont() {
		return font_idx;
	}

	Color getColor() {
		return color;
	}

	boolean getUnderlined() {
		return underlined;
	}

	boolean getStruck() {
		return struck;
	}
}
