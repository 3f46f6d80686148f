/*
 * Wraps the raw text of one markup tag and reads it on demand: the element name, whether a whole
 * word appears, and attribute values as strings, decimal ints or colours. An upper-cased copy of
 * the same length makes name lookups case-insensitive, while values can still be cut from the
 * original text at the same indices. Words are separated by whitespace, '=' and quote characters.
 */
package ice.iblite;

import java.awt.Color;

class Tag {
	private String text;
	private String upperText;

	Tag(String text) {
		this.text = text;

		// One character each, so upperText keeps the length and indices of text.
		StringBuffer upper = new StringBuffer(this.text.length());
		for (int k = 0; k < this.text.length(); k++)
			upper.append(Character.toUpperCase(this.text.charAt(k)));
		upperText = upper.toString();
	}

	/**
	 * Returns the upper-cased text up to the first delimiter; for example, "a href=x" gives "A",
	 * and empty text gives "".
	 */
	String getValue() {
		int i;

		for (i = 0; i < upperText.length() && !isDelimiter(upperText.charAt(i)); i++) {
			/* EMPTY */
		}

		return upperText.substring(0, i);
	}

	/**
	 * A hit counts only when the characters on both sides are delimiters or string ends. For
	 * example, HREF in "A HREFX=1 HREF=2" is rejected at 2 because of the X, and then accepted at
	 * 10.
	 */
	boolean hasWord(String word) {
		word = word.toUpperCase();

		int i = 0;

		while (i >= 0) {
			i = upperText.indexOf(word, i);
			if (i >= 0) {
// If not preceded at the tag was no an empty space... check another one
				int n = i - 1;
				int j = i + word.length();

				if (((n >= 0) && !isDelimiter(upperText.charAt(n)))) {
// This isnt it, search again
					i++;
					continue;
				} else if (j < upperText.length()) {
					if (!isDelimiter(upperText.charAt(j))) {
// This isnt it, search again
						i++;
						continue;
					}
				}
				break;
			}
		}
		if (i < 0) {
			return false;
		}

		return true;
	}

	/**
	 * The value is read upper-cased and must have at least two characters; otherwise null. Names
	 * outside the sixteen listed here fall through to hex, so "ORANGE" parses as the pairs OR, AN
	 * and GE. Each of these gives -1, which becomes 0, so the result is black.
	 */
	Color parseColor(String attrName) {
		String attrSpec = getAttribute(attrName, true);

		if (attrSpec != null && attrSpec.length() >= 2) {
			int c1 = 0, c2 = 0, c3 = 0;

// See if this is a named color
			if (attrSpec.equals("BLACK")) {
				c1 = 0x00;
				c2 = 0x00;
				c3 = 0x00;
			} else if (attrSpec.equals("GREEN")) {
				c1 = 0x00;
				c2 = 0x80;
				c3 = 0x00;
			} else if (attrSpec.equals("SILVER")) {
				c1 = 0xc0;
				c2 = 0xc0;
				c3 = 0xc0;
			} else if (attrSpec.equals("LIME")) {
				c1 = 0x00;
				c2 = 0xff;
				c3 = 0x00;
			} else if (attrSpec.equals("GRAY")) {
				c1 = 0x80;
				c2 = 0x80;
				c3 = 0x80;
			} else if (attrSpec.equals("OLIVE")) {
				c1 = 0x80;
				c2 = 0x80;
				c3 = 0x00;
			} else if (attrSpec.equals("WHITE")) {
				c1 = 0xff;
				c2 = 0xff;
				c3 = 0xff;
			} else if (attrSpec.equals("YELLOW")) {
				c1 = 0xff;
				c2 = 0xff;
				c3 = 0x00;
			} else if (attrSpec.equals("MAROON")) {
				c1 = 0x80;
				c2 = 0x00;
				c3 = 0x00;
			} else if (attrSpec.equals("NAVY")) {
				c1 = 0x00;
				c2 = 0x00;
				c3 = 0x80;
			} else if (attrSpec.equals("RED")) {
				c1 = 0xff;
				c2 = 0x00;
				c3 = 0x00;
			} else if (attrSpec.equals("BLUE")) {
				c1 = 0x00;
				c2 = 0x00;
				c3 = 0xff;
			} else if (attrSpec.equals("PURPLE")) {
				c1 = 0x80;
				c2 = 0x00;
				c3 = 0x80;
			} else if (attrSpec.equals("TEAL")) {
				c1 = 0x00;
				c2 = 0x80;
				c3 = 0x80;
			} else if (attrSpec.equals("FUCHSIA")) {
				c1 = 0xff;
				c2 = 0x00;
				c3 = 0xff;
			} else if (attrSpec.equals("AQUA")) {
				c1 = 0x00;
				c2 = 0xff;
				c3 = 0xff;
			} else if (attrSpec.charAt(0) != '#') {
// Hex value without a leading #
				if (attrSpec.length() >= 2) {
					c1 = parseHex(attrSpec.substring(0, 2));
				}
				if (attrSpec.length() >= 4) {
					c2 = parseHex(attrSpec.substring(2, 4));
				}
				if (attrSpec.length() >= 6) {
					c3 = parseHex(attrSpec.substring(4, 6));
				}
			} else {
				if (attrSpec.length() >= 3) {
					c1 = parseHex(attrSpec.substring(1, 3));
				}
				if (attrSpec.length() >= 5) {
					c2 = parseHex(attrSpec.substring(3, 5));
				}
				if (attrSpec.length() >= 7) {
					c3 = parseHex(attrSpec.substring(5, 7));
				}
			}
// Invalid hex components become 0
			if (c1 < 0) {
				c1 = 0;
			}
			if (c2 < 0) {
				c2 = 0;
			}
			if (c3 < 0) {
				c3 = 0;
			}
			return new Color(c1, c2, c3);
		}

		return null;
	}

	/**
	 * Returns -1 when the attribute is absent; otherwise only its leading digits count, so "50%"
	 * gives 50 and "auto" gives 0.
	 */
	int getIntAttribute(String attrName) {
		String value = getAttribute(attrName, true);

		if (value == null) {
			return -1;
		}

		return parseDecimal(value);
	}

	String getAttribute(String attrName) {
		return getAttribute(attrName, false);
	}

	/**
	 * The name is located as a whole word, the same way as in hasWord. Then the characters after
	 * it are skipped while they are delimiters. The result is null if the name is missing, no '='
	 * follows it, nothing follows the '=', or the value is empty.
	 */
	String getAttribute(String attrName, boolean toUpper) {
		int i;

		attrName = attrName.toUpperCase();

		i = 0;

		while (i >= 0) {
			i = upperText.indexOf(attrName, i);
			if (i >= 0) {
				int n = i - 1;
				int j = i + attrName.length();

				if (((n >= 0) && !isDelimiter(upperText.charAt(n)))) {
// This isnt it, search again
					i++;
					continue;
				} else {
					if (j < upperText.length()) {
						if (!isDelimiter(upperText.charAt(j))) {
// This isnt it, search again
							i++;
							continue;
						}
					}
				}
				break;
			}
		}

		if (i < 0) {
			return null;
		}
// Now we know where the attribute name is found, find the data after the =
// Move start to character past name
		i += attrName.length();
// Move past ' ' junk until we hit the =
		boolean equalsFound = false;
		boolean inQuote = false;

		// Stops on the first non-delimiter, or just past the first quote. For example, in img
		// src="a b.gif" the value starts at the a, and the quoted scan below ends it at the
		// closing quote, giving "a b.gif".
		for (; i < text.length() && !inQuote; i++) {
			char ch = text.charAt(i);

			if (!isDelimiter(ch)) {
				break;
			}
			if (ch == '=') {
				equalsFound = true;
			}
			if (ch == '\"' || ch == '\'') {
				inQuote = true;
			}
		}

		if (i < text.length() && equalsFound) {
			int start = i;

			// A quoted value ends at the next quote of either kind, so it may contain spaces; an
			// unquoted value ends at the first whitespace.
			if (inQuote) {
				for (; i < text.length(); i++) {
					char ch = text.charAt(i);

					if (ch == '\"' || ch == '\'') {
						break;
					}
				}
			} else {
				for (; i < text.length(); i++) {
					char ch = text.charAt(i);

					if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
						break;
					}
				}
			}

			if (i > text.length()) {
				return null;
			}

			String value = null;

			// upperText has the same indices as text, so either one can supply the substring.
			if (toUpper) {
				value = upperText.substring(start, i);
			} else {
				value = text.substring(start, i);
			}

			if (value.length() == 0) {
				return null;
			}

			return value;
		}

		return null;
	}

	/**
	 * Reads the leading digits after trimming and stops at the first non-digit; there is no sign
	 * handling, so "-5" gives 0, and an empty string gives 0.
	 */
	static int parseDecimal(String numberString) {
		int result = 0;

		numberString = numberString.trim();
		for (int i = 0; i < numberString.length(); i++) {
			char ch = numberString.charAt(i);

			if (ch < '0' || ch > '9') {
				break;
			}

			result = result * 10 + (ch - '0');
		}
		return result;
	}

	/**
	 * Works from the rightmost digit with place growing by 16; "8F" gives 15 + 8 * 16 = 143. Any
	 * non-hex character returns -1, and an empty string gives 0.
	 */
	static int parseHex(String hexString) {
		int place = 1;
		int result = 0;

		hexString = hexString.trim();
		for (int i = hexString.length() - 1; i >= 0; i--) {
			char ch = hexString.charAt(i);

			if (ch >= '0' && ch <= '9') {
				result += (ch - '0') * place;
			} else if (ch >= 'a' && ch <= 'f') {
				result += ((ch - 'a') + 10) * place;
			} else if (ch >= 'A' && ch <= 'F') {
				result += ((ch - 'A') + 10) * place;
			} else {
				return -1;
			}
			place *= 16;
		}

		return result;
	}

	/**
	 * Because '=' and quotes count as delimiters, a name is found in src="x" and in SRC=x, but not
	 * inside a longer word such as SRCSET.
	 */
	private boolean isDelimiter(char ch) {
		if ((ch == ' ') || (ch == '\t') || (ch == '\n') || (ch == '\r') ||
			(ch == '=') || (ch == '\"') || (ch == '\'')) {
			return true;
		}
		return false;
	}

	public String toString() {
		return text;
	}
}
