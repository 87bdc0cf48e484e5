/*
 * Maps a biome-source choice string to the kind of native biome it controls.
 */
package net.priredor.rivencraft.shared;

public enum NativeBiomeKind {
	TERRAIN,
	CAVES,
	NETHER,
	END;

	public static NativeBiomeKind controller(String choice) {
		return switch (choice) {
			case "native_caves" -> CAVES;
			case "native_nether" -> NETHER;
			case "native_end" -> END;
			default -> TERRAIN;
		};
	}

	/**
	 * True for plain "native" and the three prefixed choices; any other string maps to TERRAIN and
	 * is false.
	 */
	public static boolean isController(String choice) {
		return choice.equals("native") || controller(choice) != TERRAIN;
	}
}
