/*
 * Reads a sky resolution from a token list, defaulting to 48 and keeping explicit values within 1
 * to 128.
 */
package net.priredor.rivencraft.shared;

import java.util.List;

public final class StaticSkyResolution {
	public static final int DEFAULT = 48;
	public static final int MIN = 1;
	public static final int MAX = 128;
	public static final int STATIC = -1;
	public static final int OTHER = -2;
	public static final int OTHER_SKY = -3;

	private StaticSkyResolution() {}

	public static int clamp(int value) {
		return Math.max(MIN, Math.min(MAX, value));
	}

	/**
	 * The last STATIC or OTHER_SKY token wins. STATIC takes the base-25 number before it, clamped,
	 * so 2, 0, -1 gives 50. OTHER_SKY, or STATIC with no digits before it, gives 48.
	 */
	public static int requested(List<Integer> tokens) {
		int resolution = DEFAULT;
		long value = 0L;
		boolean numbered = false;
		for (int token : tokens) {
			// Tokens 0..24 are base-25 digits; any other token ends the number.
			if (token >= 0 && token <= 24) {
				value = Math.min(Integer.MAX_VALUE, value * 25L + token);
				numbered = true;
			} else {
				if (token == STATIC) resolution = numbered ? clamp((int) value) : DEFAULT;
				else if (token == OTHER_SKY) resolution = DEFAULT;
				value = 0L;
				numbered = false;
			}
		}
		return resolution;
	}
}
