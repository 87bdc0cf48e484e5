/*
 * Places rare crystal formations during world generation. For each chunk and occurrence index,
 * site derives a seed from the age seed and the chunk coordinates and, in one case out of 15, a
 * column near the middle of the chunk. generate then checks that a 3 by 3 area is level, sturdy
 * and clear, and only then builds stacks of crystal and budding crystal with optional small buds.
 */
package net.priredor.rivencraft.age;

import net.priredor.rivencraft.Rivencraft;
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

final class PortCrystalFormationsFeature {
    /**
     * XORed into every site seed, so changing it moves every formation for a given age seed.
     */
    private static final long SALT = 0x4352595354414c53L;
    private static final int CHANCE = 15;

    private PortCrystalFormationsFeature() {}

    record Site(int x, int z, long seed) {}

    static Site site(long ageSeed, ChunkPos chunk, int occurrence) {
        // The result depends only on the inputs, so the same age seed, chunk and occurrence always
        // give the same site.
        long seed = mix(ageSeed ^ SALT ^ chunk.x() * 341873128712L
                ^ chunk.z() * 132897987541L ^ occurrence * 0x9E3779B97F4A7C15L);
        RandomSource random = RandomSource.create(seed);
        if (random.nextInt(CHANCE) != 0) return null;
        // Offsets of 5 to 10 keep the 3 by 3 footprint within blocks 4 to 11 of the chunk on each
        // axis.
        return new Site(chunk.getMinBlockX() + 5 + random.nextInt(6),
                chunk.getMinBlockZ() + 5 + random.nextInt(6), seed);
    }

    static void generate(WorldGenLevel level, ChunkAccess chunk, long ageSeed,
                         int occurrence) {
        Site site = site(ageSeed, chunk.getPos(), occurrence);
        if (site == null) return;
        // A differently salted seed, so the build rolls do not repeat the rolls that chose the
        // site.
        RandomSource random = RandomSource.create(site.seed() ^ 0x42554444494e474cL);
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, site.x(), site.z());
        // Leaves room for a floor below and for up to four blocks above, from y to y + 3: three
        // stacked blocks plus a bud.
        if (y <= level.getMinY() + 1 || y + 4 >= level.getMaxY()) return;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Every column is checked before anything is placed, so any failure returns with the
        // terrain untouched.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            int x = site.x() + dx, z = site.z() + dz;
            if (Math.abs(level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - y) > 1)
                return;
            BlockState floor = level.getBlockState(cursor.set(x, y - 1, z));
            if (!floor.isFaceSturdy(level, cursor, Direction.UP)
                    || !floor.getFluidState().isEmpty()
                    || floor.hasBlockEntity()) return;
            for (int h = 0; h < 4; h++) {
                BlockState state = level.getBlockState(cursor.set(x, y + h, z));
                if (!state.isAir() && !state.canBeReplaced()) return;
            }
        }
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            boolean center = dx == 0 && dz == 0;
            // The centre stack is 3 high; each other stack is 2 high with chance 1 in 3, otherwise
            // 1.
            int height = center ? 3 : (random.nextInt(3) == 0 ? 2 : 1);
            for (int h = 0; h < height; h++) {
                // Only a top block can be budding: always at the centre, and half the time
                // elsewhere.
                boolean budding = h == height - 1 && (center || random.nextBoolean());
                level.setBlock(cursor.set(site.x() + dx, y + h, site.z() + dz),
                        budding ? Rivencraft.BUDDING_CRYSTAL.get().defaultBlockState()
                                : Rivencraft.CRYSTAL_BLOCK.get().defaultBlockState(),
                        Block.UPDATE_CLIENTS);
            }
            // Reads back the top block, and half the time a budding top gets a small bud facing
            // up.
            if (level.getBlockState(cursor.set(site.x() + dx, y + height - 1, site.z() + dz))
                    .is(Rivencraft.BUDDING_CRYSTAL) && random.nextBoolean())
                level.setBlock(cursor.set(site.x() + dx, y + height, site.z() + dz),
                        Rivencraft.SMALL_CRYSTAL_BUD.get().defaultBlockState()
                                .setValue(AmethystClusterBlock.FACING, Direction.UP),
                        Block.UPDATE_CLIENTS);
        }
    }

    // SplitMix64 finalizer
    private static long mix(long value) {
        // Spreads the input bits so that neighbouring chunks get unrelated seeds.
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}
