/*
 * Sometimes builds one spike on the surface of a chunk, using blocks that are already placed in
 * the level. A random keyed by the age seed, the chunk and the occurrence index decides whether a
 * spike is built and fixes its position, height, radius and column heights. The spike is built
 * only if its start cell is empty and every cell under its round footprint is solid. Only then
 * does it fill columns upward, writing into empty cells only.
 */
package net.priredor.rivencraft.world;

import net.priredor.rivencraft.book.AgeFeatureSelection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Occasionally raises a spike of the chosen material on the surface. A spike needs an empty start
 * position and solid ground under its whole round footprint.
 */
final class SpikesFeature {

    private static final long SALT = 0x5350494B4553L;

    private SpikesFeature() {}

    static void generate(
            WorldGenLevel level, ChunkAccess chunk, long ageSeed,
            AgeFeatureSelection.Choice choice, int occurrence
    ) {
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        // Including `occurrence` gives each repeated call for the same chunk an independent roll.
        RandomSource random = RandomSource.create(
                ageSeed ^ SALT ^ baseX * 341873128712L ^ baseZ * 132897987541L
                        ^ occurrence * 0x9E3779B97F4A7C15L);
        // Roughly one chunk in eighteen per occurrence gets a spike.
        if (random.nextInt(18) != 0) {
            return;
        }

        BlockState material = choice.material()
                .map(id -> BuiltInRegistries.BLOCK.get(id).defaultBlockState())
                .orElse(Blocks.STONE.defaultBlockState());
        // The centre lies 4 to 11 blocks into the chunk, and the radius is at most 4, so the
        // footprint never leaves the chunk.
        int x = baseX + 4 + random.nextInt(8);
        int z = baseZ + 4 + random.nextInt(8);
        // This is the first free y above the topmost block of the column.
        int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        // Height ranges from 6 to 37 and radius from 1 to 4.
        int height = 6 + random.nextInt(32);
        int radius = 1 + random.nextInt(4);
        if (surface < level.getMinBuildHeight() + 1 || surface + height >= level.getMaxBuildHeight()) {
            return;
        }

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        if (!level.isEmptyBlock(pos.set(x, surface, z))) {
            return;
        }
        // The ground under every footprint cell must be solid. A single gap cancels the spike
        // before any block is placed.
        for (int lx = x - radius; lx <= x + radius; lx++) {
            for (int lz = z - radius; lz <= z + radius; lz++) {
                if (!insideFootprint(lx - x, lz - z, radius)) {
                    continue;
                }
                if (!level.getBlockState(pos.set(lx, surface - 1, lz)).isSolid()) {
                    return;
                }
            }
        }

        for (int lx = x - radius; lx <= x + radius; lx++) {
            for (int lz = z - radius; lz <= z + radius; lz++) {
                if (!insideFootprint(lx - x, lz - z, radius)) {
                    continue;
                }
                // Each column holds 1 to `height` blocks, biased short. For example, with height
                // 10 and an inner roll of 3, the column gets 1 to 4 blocks.
                int top = surface + 1 + random.nextInt(random.nextInt(height) + 1);
                for (int y = surface; y < top; y++) {
                    if (level.isEmptyBlock(pos.set(lx, y, lz))) {
                        // Flag 2 sends the change to clients without neighbour updates.
                        level.setBlock(pos, material, 2);
                    }
                }
            }
        }
    }

    static boolean insideFootprint(int xNorm, int zNorm, int radius) {
        // The +1 rounds the disc outward. Radius 1 allows dx²+dz² ≤ 2, which covers the full 3 × 3
        // square. Radius 2 allows ≤ 5, which keeps (2, 1) but drops the (2, 2) corners.
        return xNorm * xNorm + zNorm * zNorm <= radius * radius + 1;
    }
}
