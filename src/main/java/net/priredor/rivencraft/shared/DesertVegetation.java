/*
 * Places desert plants in a chunk through an abstract World: FLOWERS places dead bushes, while
 * TREES and HUGE_TREES build cactus columns. place makes 16, 8 or 4 attempts at columns 1 to 14
 * blocks into the chunk. It skips any spot at or above maxY, outside desert, not air, or on OTHER
 * ground, and returns the number of successful placements.
 */
package net.priredor.rivencraft.shared;

import java.util.function.IntUnaryOperator;

public final class DesertVegetation {
	public enum Kind { FLOWERS, TREES, HUGE_TREES }
	public enum Ground { SAND, SOIL, OTHER }
	public enum Plant { SAND, CACTUS, DEAD_BUSH }

	public interface World {
		int surfaceY(int x, int z);
		int maxY();
		boolean desert(int x, int y, int z);
		Ground ground(int x, int y, int z);
		boolean air(int x, int y, int z);
		void set(int x, int y, int z, Plant plant);
	}

	private DesertVegetation() {}

	public static int place(World world, Kind kind, int chunkX, int chunkZ, IntUnaryOperator random) {
		int placed = 0;
		int attempts = switch (kind) {
			case FLOWERS -> 16;
			case TREES -> 8;
			case HUGE_TREES -> 4;
		};
		for (int attempt = 0; attempt < attempts; attempt++) {
			int x = chunkX + 1 + random.applyAsInt(14);
			int z = chunkZ + 1 + random.applyAsInt(14);
			int y = world.surfaceY(x, z);
			if (y >= world.maxY() || !world.desert(x, y, z) || !world.air(x, y, z)) continue;
			Ground ground = world.ground(x, y - 1, z);
			if (ground == Ground.OTHER) continue;
			if (kind == Kind.FLOWERS) {
				world.set(x, y, z, Plant.DEAD_BUSH);
				placed++;
				continue;
			}
			int height = kind == Kind.HUGE_TREES ? 5 + random.applyAsInt(5) : 1 + random.applyAsInt(3);
			// The column may reach exactly maxY but not beyond it.
			if (y + height > world.maxY()) continue;
			boolean clear = true;
			// Each level of the column and its four side neighbours must be air; the loop stops at
			// the first blocked level.
			for (int dy = 0; dy < height && clear; dy++) {
				int py = y + dy;
				clear = world.air(x, py, z) && world.air(x - 1, py, z) && world.air(x + 1, py, z)
						&& world.air(x, py, z - 1) && world.air(x, py, z + 1);
			}
			if (!clear) continue;
			// Soil under a cactus column is turned to sand first; sand ground is left unchanged.
			if (ground == Ground.SOIL) world.set(x, y - 1, z, Plant.SAND);
			for (int dy = 0; dy < height; dy++) world.set(x, y + dy, z, Plant.CACTUS);
			placed++;
		}
		return placed;
	}
}
