/*
 * Generates a small cluster of vertical block columns on the worldgen surface, at most once per
 * call. The random source is seeded from the age seed, chunk corner and occurrence, so rerunning a
 * chunk repeats the same outcome. A full validation pass runs before any block is set, so a spike
 * is placed whole or not at all. insideFootprint shapes both passes.
 */
package net.priredor.rivencraft.age;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

final class PortSpikesFeature {
    private static final long SALT = 0x53_50_49_4B_45_53L;

    private PortSpikesFeature() {
    }

    static void generate(WorldGenLevel level, ChunkAccess chunk, long ageSeed, BlockState material,
                         int occurrence) {
        // These are the chunk's minimum corner, not its center; the spike's center is offset from
        // them below.
        int centerX = chunk.getPos().getMinBlockX();
        int centerZ = chunk.getPos().getMinBlockZ();
        // Different occurrence values give independent rolls for the same chunk.
        var random = RandomSource.create(ageSeed ^ SALT ^ ((long) centerX * 341873128712L)
                ^ ((long) centerZ * 132897987541L) ^ ((long) occurrence * -7046029254386353131L));
        // Only about one call in 18 goes on to build a spike.
        if (random.nextInt(18) != 0) {
            return;
        }
        // Offsets 4..11 plus a width of at most 4 keep every footprint cell inside the chunk: a
        // center at corner+4 with width 4 reaches corner+0, and a center at corner+11 reaches
        // corner+15.
        int centerXBlock = centerX + 4 + random.nextInt(8);
        int centerZBlock = centerZ + 4 + random.nextInt(8);
        int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, centerXBlock, centerZBlock);
        // Height and width are drawn before the bounds check, so the draw order stays fixed
        // whatever the terrain.
        int maxHeight = 6 + random.nextInt(32);
        int width = 1 + random.nextInt(4);
        // Rejects a surface with no block below it, or one where the tallest possible column would
        // reach the top of the world.
        if (surface < level.getMinY() + 1 || surface + maxHeight >= level.getMaxY()) {
            return;
        }

        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        if (!level.isEmptyBlock(position.set(centerXBlock, surface, centerZBlock))) {
            return;
        }
        // Every footprint cell must have solid ground at the center's surface level minus one; a
        // single gap cancels the whole spike.
        for (int x = centerXBlock - width; x <= centerXBlock + width; x++) {
            for (int z = centerZBlock - width; z <= centerZBlock + width; z++) {
                int distanceX = x - centerXBlock;
                int distanceZ = z - centerZBlock;
                if (insideFootprint(distanceX, distanceZ, width)
                        && !level.getBlockState(position.set(x, surface - 1, z)).isSolid()) {
                    return;
                }
            }
        }

        for (int x = centerXBlock - width; x <= centerXBlock + width; x++) {
            for (int z = centerZBlock - width; z <= centerZBlock + width; z++) {
                int distanceX = x - centerXBlock;
                int distanceZ = z - centerZBlock;
                if (insideFootprint(distanceX, distanceZ, width)) {
                    // Nested draws skew heights low. With maxHeight 10, the inner draw gives a
                    // bound of 1..10 and the outer draw gives 0..bound-1, so a column fills 1 to
                    // 10 blocks starting at the surface.
                    int columnHeight = surface + 1 + random.nextInt(random.nextInt(maxHeight) + 1);
                    for (int y = surface; y < columnHeight; y++) {
                        position.set(x, y, z);
                        // Only empty cells are filled, so ground that rises above the center's
                        // surface is kept and no existing block is replaced.
                        if (level.isEmptyBlock(position)) {
                            level.setBlock(position, material, Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }
        }
    }

    /**
     * Squared distance may be up to width²+1. Width 1 covers the full 3x3, and width 2 drops only
     * the four (±2,±2) corners, giving 21 cells.
     */
    static boolean insideFootprint(int distanceX, int distanceZ, int width) {
        return distanceX * distanceX + distanceZ * distanceZ <= width * width + 1;
    }
}
