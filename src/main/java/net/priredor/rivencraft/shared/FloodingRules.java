/*
 * Reads a requested water level from a token list and clamps it to the world's height range.
 */
package net.priredor.rivencraft.shared;

import java.util.List;

public final class FloodingRules {
	public static final int NONE = Integer.MIN_VALUE;
	public static final int FLOODED = -1;
	public static final int OTHER = -2;
	public static final int DEFAULT_SURFACE = 63;

	private FloodingRules() {}

	/**
	 * Only the last FLOODED token counts: it yields the base-25 number just before it, or 63 if
	 * there is none, and NONE means no FLOODED token. Example: tokens 2, 13, -1 give 2 × 25 + 13 =
	 * 63.
	 */
	public static int requested(List<Integer> tokens) {
		int result = NONE;
		long digits = 0L;
		boolean numbered = false;
		for (int token : tokens) {
			// Tokens 0..24 are base-25 digits; any other token ends the number.
			if (token >= 0 && token <= 24) {
				digits = Math.min(Integer.MAX_VALUE, digits * 25L + token);
				numbered = true;
			} else {
				if (token == FLOODED) result = numbered ? (int) digits : DEFAULT_SURFACE;
				digits = 0L;
				numbered = false;
			}
		}
		return result;
	}

	public static int surface(int requested, int minY, int maxY) {
		// The lower bound is minY but never below 0, and the upper bound is five below maxY; NONE
		// passes through unchanged.
		return requested == NONE ? NONE : Math.clamp(requested, Math.max(0, minY), maxY - 5);
	}

	public static int platformFloor(int requested, int minY, int maxY) {
		int water = surface(requested, minY, maxY);
		// The platform sits one block above the water, or at 63 when nothing was requested.
		return water == NONE ? DEFAULT_SURFACE : water + 1;
	}
}
