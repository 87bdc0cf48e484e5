package net.priredor.rivencraft.age;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Deterministic obelisk sites rolled per chunk and occurrence.
 *
 * Effect: fills a four-by-four base up to the highest surface block and raises a two-by-two pillar twelve blocks
 * above it, if all sixteen surface columns are sturdy, nearly level and open.
 */
final class PortObelisksFeature {
	private static final long SALT = 0x4f42454c49534b53L;
	private static final int CHANCE = 128;
	private static final int BASE = 4;
	private static final int HEIGHT = 12;

	private PortObelisksFeature() {
	}

	/**
	 * The selected block origin of one feature occurrence.
	 */
	record Site(int x, int z) {
	}

	/**
	 * Select the obelisk site from the age seed, chunk coordinates and occurrence index.
	 */
	static Site site(long ageSeed, ChunkPos chunk, int occurrence) {
		// The site depends only on the age seed, chunk coordinates and occurrence index, so
		// regenerating a chunk always rolls the same site. The large multipliers keep neighbouring
		// chunks and occurrences from producing related seeds.
		var random = RandomSource.create(
			mix(ageSeed ^ SALT ^ chunk.x() * 341873128712L ^ chunk.z() * 132897987541L
				^ occurrence * -7046029254386353131L));
		// One roll in CHANCE (1 in 128) yields a site; every other roll returns null.
		if (random.nextInt(CHANCE) != 0) {
			return null;
		}
		// The origin offset is 4 to 11, and the base adds at most 3 more, so the footprint spans 4
		// to 14 and never leaves the chunk.
		return new Site(chunk.getMinBlockX() + 4 + random.nextInt(8), chunk.getMinBlockZ() + 4 + random.nextInt(8));
	}

	/**
	 * Build the obelisk when the chunk rolled a site and every column is buildable.
	 */
	static void generate(WorldGenLevel level, ChunkAccess chunk, long ageSeed, BlockState material, int occurrence) {
		var site = site(ageSeed, chunk.getPos(), occurrence);
		if (site == null) {
			return;
		}
		var position = new BlockPos.MutableBlockPos();
		// These start at the extremes so the first column sets both.
		var minSurface = Integer.MAX_VALUE;
		var maxSurface = Integer.MIN_VALUE;
		var surface = new int[BASE][BASE];
		for (var dx = 0; dx < BASE; dx++) {
			for (var dz = 0; dz < BASE; dz++) {
				var x = site.x() + dx;
				var z = site.z() + dz;
				var y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
				// The heightmap gives the first free block above the ground, so the ground sits at
				// y - 1. At the bottom of the world there is no ground to stand on.
				if (y <= level.getMinY() + 1) {
					return;
				}
				var ground = level.getBlockState(position.set(x, y - 1, z));
				// position still holds the ground block set on the previous line.
				if (!ground.isFaceSturdy(level, position, Direction.UP) || !ground.getFluidState().isEmpty()
					|| ground.hasBlockEntity()) {
					return;
				}
				surface[dx][dz] = y;
				minSurface = Math.min(minSurface, y);
				maxSurface = Math.max(maxSurface, y);
			}
		}
		// The surface may vary by at most 2 blocks, and the pillar top at maxSurface + 12 must
		// stay below the build limit.
		if (maxSurface - minSurface > 2 || maxSurface + HEIGHT >= level.getMaxY()) {
			return;
		}
		// Every column is checked before anything is placed, so a failed check never leaves a
		// partial obelisk.
		for (var dx = 0; dx < BASE; dx++) {
			for (var dz = 0; dz < BASE; dz++) {
				// Each column fills from its own surface up to maxSurface, which levels the top of
				// the base.
				for (var y = surface[dx][dz]; y <= maxSurface; y++) {
					if (!open(level.getBlockState(position.set(site.x() + dx, y, site.z() + dz)))) {
						return;
					}
				}
			}
		}
		// The pillar is the centre two-by-two of the base (offsets 1 and 2).
		for (var dx = 1; dx <= 2; dx++) {
			for (var dz = 1; dz <= 2; dz++) {
				for (var y = maxSurface + 1; y <= maxSurface + HEIGHT; y++) {
					if (!open(level.getBlockState(position.set(site.x() + dx, y, site.z() + dz)))) {
						return;
					}
				}
			}
		}
		for (var dx = 0; dx < BASE; dx++) {
			for (var dz = 0; dz < BASE; dz++) {
				for (var y = surface[dx][dz]; y <= maxSurface; y++) {
					level.setBlock(position.set(site.x() + dx, y, site.z() + dz), material, Block.UPDATE_CLIENTS);
				}
			}
		}
		for (var dx = 1; dx <= 2; dx++) {
			for (var dz = 1; dz <= 2; dz++) {
				for (var y = maxSurface + 1; y <= maxSurface + HEIGHT; y++) {
					level.setBlock(position.set(site.x() + dx, y, site.z() + dz), material, Block.UPDATE_CLIENTS);
				}
			}
		}
	}

	/**
	 * A buildable column can contain no fluid and may contain air or replaceable blocks.
	 */
	private static boolean open(BlockState state) {
		return state.getFluidState().isEmpty() && (state.isAir() || state.canBeReplaced());
	}

	private static long mix(long value) {
		// Bit mixing makes inputs that differ by one bit give unrelated outputs.
		value = (value ^ value >>> 30) * -4658895280553007687L;
		value = (value ^ value >>> 27) * -7723592293110705685L;
		return value ^ value >>> 31;
	}
}
