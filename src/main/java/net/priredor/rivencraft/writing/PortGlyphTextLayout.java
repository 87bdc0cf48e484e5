/*
 * Splits text into runs of letters and digits and places each run as a glyph box. Boxes fill
 * left-to-right rows and wrap when the next box would pass maxWidth.
 */
package net.priredor.rivencraft.writing;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Deterministic word-wrapping layout for glyph text. */
public final class PortGlyphTextLayout {
	public record Glyph(String word, int x, int y, int width) {
	}

	public record Layout(List<Glyph> glyphs, int height) {
		public Layout {
			glyphs = List.copyOf(glyphs);
		}
	}

	private static final Pattern WORD_BREAK =
			Pattern.compile("[^\\p{L}\\p{N}]+");
	private static final Pattern NUMERAL = Pattern.compile("[0-9]+");

	private PortGlyphTextLayout() {
	}

	public static int number(String word) {
		if (!NUMERAL.matcher(word).matches()) {
			return -1;
		}
		try {
			return Integer.parseInt(word);
		} catch (NumberFormatException exception) {
			return -1;
		}
	}

	public static Layout layout(String text, int maxWidth, int size) {
		if (size < 1 || maxWidth < size) {
			throw new IllegalArgumentException("Invalid glyph text dimensions");
		}

		ArrayList<Glyph> glyphs = new ArrayList<>();
		int x = 0;
		int y = 0;
		for (String word : WORD_BREAK.split(text)) {
			if (word.isEmpty()) {
				continue;
			}
			int value = number(word);
			int width = size;
			if (value >= 0) {
				// Multi-digit numerals take one smaller glyph per digit.
				int digits = PortSymbolNumerals.digitsFor(value).length;
				if (digits > 1) {
					// Each digit is max(8, size * 3 / 4) wide with a gap of one between digits.
					// For example, size 16 with three digits gives 3 * 13 - 1 = 38.
					width = digits * (Math.max(8, size * 3 / 4) + 1) - 1;
				}
			}
			// The x != 0 test keeps the first word of a row in place, even when it alone is wider
			// than maxWidth. Rows advance by size + 1, and words sit 3 apart.
			if (x != 0 && x + width > maxWidth) {
				x = 0;
				y += size + 1;
			}
			glyphs.add(new Glyph(word, x, y, width));
			x += width + 3;
		}
		return new Layout(glyphs, glyphs.isEmpty() ? 0 : y + size + 1);
	}
}
