/*
 * Carves floating islands into a chunk during generation. generate treats each chunk within three
 * chunks of the target, a 7x7 grid, as a possible island source. The source chunk's coordinates
 * and the age seed alone seed its random, so each neighbouring chunk rebuilds the same island and
 * its parts line up across chunk borders. fill writes only the target chunk's own columns and
 * keeps its generation heightmaps in step. mix scrambles each seed before use.
 */
package net.priredor.rivencraft.age;

import net.priredor.rivencraft.writing.PortRegistryPages;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

final class PortFloatingIslandFeature {
    private static final long SALT = 0x464c4f4154494e47L;
    /**
     * Radii stay below 42 blocks, while a centre four chunks away sits at least 49 blocks from
     * this chunk, so three chunks is enough reach.
     */
    private static final int SOURCE_RANGE = 3;
    private static final int CHANCE = 128;

    private PortFloatingIslandFeature() {
    }

    static void generate(ChunkAccess chunk, long ageSeed, BlockState material) {
        var target = chunk.getPos();
        for (int sourceX = target.x() - SOURCE_RANGE; sourceX <= target.x() + SOURCE_RANGE; sourceX++) {
            for (int sourceZ = target.z() - SOURCE_RANGE; sourceZ <= target.z() + SOURCE_RANGE; sourceZ++) {
                // The random calls below run in a fixed order, so reordering or adding one moves
                // or reshapes every island.
                var random = RandomSource.create(mix(ageSeed ^ SALT ^ sourceX * 341873128712L ^ sourceZ * 132897987541L));
                if (random.nextInt(CHANCE) == 0) {
                    int centerX = sourceX * 16 + random.nextInt(16);
                    int centerZ = sourceZ * 16 + random.nextInt(16);
                    // The top is capped at 30 below the chunk ceiling, and the island is dropped
                    // if that leaves less than 24 above the floor.
                    int centerY = Math.min(chunk.getMaxY() - 30, 168 + random.nextInt(48));
                    if (centerY >= chunk.getMinY() + 24) {
                        int radiusX = 24 + random.nextInt(18);
                        int radiusZ = 24 + random.nextInt(18);
                        fill(chunk, ageSeed, material, centerX, centerY, centerZ, radiusX, radiusZ);
                    }
                }
            }
        }
    }

    private static void fill(ChunkAccess chunk, long ageSeed, BlockState material, int centerX, int centerY, int centerZ,
                             int radiusX, int radiusZ) {
        int originX = chunk.getPos().getMinBlockX();
        int originZ = chunk.getPos().getMinBlockZ();
        var surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        var floor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        var pos = new BlockPos.MutableBlockPos();
        for (int localX = 0; localX < 16; localX++) {
            int worldX = originX + localX;
            double dx = (double) (worldX - centerX) / radiusX;
            for (int localZ = 0; localZ < 16; localZ++) {
                int worldZ = originZ + localZ;
                double dz = (double) (worldZ - centerZ) / radiusZ;
                double distance = dx * dx + dz * dz;
                if (distance >= 1.0D) continue;
                // This hash comes from the island centre and the column alone, so a column's
                // jitter is the same in whichever chunk computes it.
                long detail = mix(ageSeed ^ centerX * 341873128712L ^ centerZ * 132897987541L ^ worldX * 42317861L ^ worldZ * 374761393L);
                // The top bulges up to 3 blocks at the centre, then shifts by -1, 0 or +1 from the
                // hash.
                int top = centerY + (int) Math.round(3.0D * (1.0D - distance)) + Math.floorMod(detail, 3) - 1;
                // For example, distance 0 gives depth 20, and distance 0.75 gives 3 + 17 × 0.125 =
                // 5.125, rounded to 5.
                int depth = Math.max(1, (int) Math.round(3.0D + 17.0D * Math.pow(1.0D - distance, 1.5D)));
                Holder<Biome> biome = chunk.getNoiseBiome(QuartPos.fromBlock(worldX), QuartPos.fromBlock(top), QuartPos.fromBlock(worldZ));
                // End and cave biomes get the given material throughout, while other biomes get
                // dirt under a grass top.
                BlockState soil = biome.is(BiomeTags.IS_END) || PortRegistryPages.isCaveBiome(biome) ? material : Blocks.DIRT.defaultBlockState();
                BlockState cap = soil == material ? material : Blocks.GRASS_BLOCK.defaultBlockState();

                for (int y = Math.max(top - depth, chunk.getMinY()); y <= top; y++) {
                    pos.set(worldX, y, worldZ);
                    // Only air is replaced, so terrain already present keeps its blocks.
                    if (!chunk.getBlockState(pos).isAir()) continue;
                    BlockState state = y == top ? cap : y >= top - 3 ? soil : material;
                    chunk.setBlockState(pos, state);
                    // Updating both heightmaps lets later generation steps see the island as
                    // surface.
                    surface.update(localX, y, localZ, state);
                    floor.update(localX, y, localZ, state);
                }
            }
        }
    }

    private static long mix(long value) {
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return value ^ value >>> 31;
    }
}
