/*
 * Places small crystal formations on the surface, chosen per chunk. site hashes the age seed,
 * chunk and occurrence into a seed and, on a one-in-fifteen roll, returns a column near the chunk
 * centre. generate recomputes that site and checks for a flat, solid, open 3×3 footprint. Only
 * then does it build crystal columns topped with budding blocks and sometimes small buds.
 */
package net.priredor.rivencraft.world;

import net.priredor.rivencraft.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

final class CrystalFormationsFeature {
    private static final long SALT = 0x4352595354414c53L;
    private static final int CHANCE = 15;

    private CrystalFormationsFeature() {
    }

    record Site(int x, int z, long seed) {
    }

    static Site site(long ageSeed, ChunkPos chunk, int occurrence) {
        // Large odd multipliers spread neighbouring chunk coordinates across many bits before mix.
        // Equal inputs always give the same seed, so site is repeatable.
        long seed = mix(ageSeed ^ SALT ^ chunk.x * 341873128712L
                ^ chunk.z * 132897987541L ^ occurrence * -7046029254386353131L);
        RandomSource random = RandomSource.create(seed);
        if (random.nextInt(CHANCE) != 0) {
            return null;
        }
        // Offsets 5 to 10 keep the 3×3 footprint inside the chunk: for chunk x 10 the minimum
        // block x is 160, so the site x is 165..170.
        return new Site(chunk.getMinBlockX() + 5 + random.nextInt(6),
                chunk.getMinBlockZ() + 5 + random.nextInt(6), seed);
    }

    static void generate(WorldGenLevel level, ChunkAccess chunk, long ageSeed, int occurrence) {
        Site site = site(ageSeed, chunk.getPos(), occurrence);
        if (site == null) {
            return;
        }
        // A separate stream, derived from the site seed, keeps the build choices from replaying
        // the draws used to pick the site.
        RandomSource random = RandomSource.create(site.seed() ^ 0x42554444494e474cL);
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, site.x(), site.z());
        // Needs four free blocks from y upward: the centre column is three tall and may carry one
        // bud.
        if (y <= level.getMinBuildHeight() + 1 || y + 4 >= level.getMaxBuildHeight()) {
            return;
        }
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int x = site.x() + dx, z = site.z() + dz;
                if (Math.abs(level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - y) > 1) {
                    return;
                }
                BlockState floor = level.getBlockState(position.set(x, y - 1, z));
                // position still points at the floor cell here, so the sturdy-face test reads the
                // block the crystal would stand on.
                if (!floor.isFaceSturdy(level, position, Direction.UP)
                        || !floor.getFluidState().isEmpty() || floor.hasBlockEntity()) {
                    return;
                }
                for (int h = 0; h < 4; h++) {
                    BlockState existing = level.getBlockState(position.set(x, y + h, z));
                    // All checks finish before any setBlock, so a rejected site leaves the world
                    // untouched.
                    if (!existing.isAir() && !existing.canBeReplaced()) {
                        return;
                    }
                }
            }
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                boolean center = dx == 0 && dz == 0;
                // The centre is always three tall; other cells get height 2 when nextInt(3) is 0,
                // else 1.
                int height = center ? 3 : random.nextInt(3) == 0 ? 2 : 1;
                for (int h = 0; h < height; h++) {
                    // Only a column's top block can be budding: always at the centre, on a coin
                    // flip elsewhere.
                    boolean budding = h == height - 1 && (center || random.nextBoolean());
                    level.setBlock(position.set(site.x() + dx, y + h, site.z() + dz), budding
                            ? ModBlocks.BUDDING_CRYSTAL.get().defaultBlockState()
                            : ModBlocks.CRYSTAL_BLOCK.get().defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                // If the top is budding, a further coin flip adds an upward-facing small bud above
                // it.
                if (buddingTop(level.getBlockState(position.set(
                        site.x() + dx, y + height - 1, site.z() + dz))) && random.nextBoolean()) {
                    level.setBlock(position.set(site.x() + dx, y + height, site.z() + dz),
                            ModBlocks.SMALL_CRYSTAL_BUD.get().defaultBlockState()
                                    .setValue(AmethystClusterBlock.FACING, Direction.UP),
                            Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    private static boolean buddingTop(BlockState state) {
        return state.is(ModBlocks.BUDDING_CRYSTAL);
    }

    // SplitMix64 finalizer.
    private static long mix(long value) {
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return value ^ value >>> 31;
    }
}
