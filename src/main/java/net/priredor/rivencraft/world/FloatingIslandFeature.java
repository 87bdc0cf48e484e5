/*
 * Places floating islands into a chunk during generation. generate checks every chunk within three
 * chunks of this one and gives each a random source seeded only from the age seed and its chunk
 * coordinates. Every chunk therefore sees the same islands. For each island that passes the
 * 1-in-128 roll, fill writes only the part that lies inside this chunk. fill chooses materials per
 * column from the noise biome and keeps the two world-generation heightmaps in step with the
 * blocks it places. mix scrambles the seeds for both the per-chunk roll and the per-column jitter.
 */
package net.priredor.rivencraft.world;

import net.priredor.rivencraft.book.AgeBiomeSelection;
import net.priredor.rivencraft.book.AgeFeatureSelection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

final class FloatingIslandFeature {
    private static final long SALT = 0x464c4f4154494e47L;
    /**
     * The largest radius is 41 blocks, while a source chunk four chunks away starts at least 49
     * blocks from this chunk. So three chunks is enough to catch every island that reaches here.
     */
    private static final int SOURCE_RANGE = 3;
    private static final int CHANCE = 128;

    private FloatingIslandFeature() {
    }

    static void generate(ChunkAccess chunk, BiomeSource biomeSource, RandomState randomState, long ageSeed, AgeFeatureSelection.Choice choice) {
        ChunkPos chunkPos = chunk.getPos();
        BlockState material = choice.material().map(block -> BuiltInRegistries.BLOCK.get(block).defaultBlockState()).orElse(null);
        for (int sourceChunkX = chunkPos.x - SOURCE_RANGE; sourceChunkX <= chunkPos.x + SOURCE_RANGE; sourceChunkX++) {
            for (int sourceChunkZ = chunkPos.z - SOURCE_RANGE; sourceChunkZ <= chunkPos.z + SOURCE_RANGE; sourceChunkZ++) {
                RandomSource random = random(ageSeed, sourceChunkX, sourceChunkZ);
                if (random.nextInt(CHANCE) != 0) {
                    continue;
                }
                int originX = sourceChunkX * 16 + random.nextInt(16);
                int originZ = sourceChunkZ * 16 + random.nextInt(16);
                // The Y value starts in 168 to 215 and is capped 30 below the build limit. With a
                // build limit of 192, for example, it becomes at most 162.
                int originY = Math.min(chunk.getMaxBuildHeight() - 30, 168 + random.nextInt(48));
                // Skips the island when capping has pushed it too close to the bottom of a short
                // world.
                if (originY < chunk.getMinBuildHeight() + 24) {
                    continue;
                }
                // Each radius falls in 24 to 41, so islands are ellipses rather than circles.
                int radiusX = 24 + random.nextInt(18);
                int radiusZ = 24 + random.nextInt(18);
                // Each neighbouring chunk rebuilds the same island from the same seed, and fill
                // clips it to this chunk.
                fill(chunk, biomeSource, randomState, ageSeed, material, originX, originY, originZ, radiusX, radiusZ);
            }
        }
    }

    private static void fill(ChunkAccess chunk, BiomeSource biomeSource, RandomState randomState, long ageSeed, BlockState material, int originX, int originY, int originZ, int radiusX, int radiusZ) {
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 16; dx++) {
            int x = minX + dx;
            double nx = (x - originX) / (double) radiusX;
            for (int dz = 0; dz < 16; dz++) {
                int z = minZ + dz;
                double nz = (z - originZ) / (double) radiusZ;
                // This is the squared normalised ellipse distance: 0 at the centre and 1 on the
                // rim.
                double distance = nx * nx + nz * nz;
                if (distance >= 1.0D) {
                    continue;
                }
                // The hash depends only on the age seed, the island origin and the world column,
                // so the jitter matches across chunk borders.
                long columnHash = mix(ageSeed ^ originX * 341873128712L ^ originZ * 132897987541L ^ x * 42317861L ^ z * 374761393L);
                // At the centre this gives originY plus 3 plus a jitter of -1 to +1, which is 2 to
                // 4. At the rim it gives only the jitter.
                int topY = originY + (int) Math.round(3.0D * (1.0D - distance)) + Math.floorMod(columnHash, 3) - 1;
                // At the centre the thickness is 3+17=20. At distance 0.75 it is 3+17·0.125≈5.1,
                // which rounds to 5.
                int thickness = Math.max(1, (int) Math.round(3.0D + 17.0D * Math.pow(1.0D - distance, 1.5D)));
                Holder<Biome> biome = biomeSource.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(topY), QuartPos.fromBlock(z), randomState.sampler());
                BlockState bodyState = material != null
                    ? material
                    : biome.is(BiomeTags.IS_NETHER)
                        ? Blocks.NETHERRACK.defaultBlockState()
                        : biome.is(BiomeTags.IS_END)
                            ? Blocks.END_STONE.defaultBlockState()
                            : Blocks.STONE.defaultBlockState();
                BlockState subSurface = biome.is(BiomeTags.IS_NETHER) || biome.is(BiomeTags.IS_END) || biome.is(AgeBiomeSelection.CAVE_BIOMES)
                    ? bodyState
                    : Blocks.DIRT.defaultBlockState();
                BlockState surfaceState = subSurface == bodyState ? bodyState : Blocks.GRASS_BLOCK.defaultBlockState();
                // Clamps the island bottom to the world floor so the loop never goes below the
                // build height.
                int startY = Math.max(topY - thickness, chunk.getMinBuildHeight());
                for (int y = startY; y <= topY; y++) {
                    pos.set(x, y, z);
                    // Only air is filled, so terrain and blocks already placed by overlapping
                    // islands are kept.
                    if (!chunk.getBlockState(pos).isAir()) {
                        continue;
                    }
                    // The top block takes the surface state, the three blocks below take the
                    // subsurface state, and the rest takes the body state.
                    BlockState state = y == topY ? surfaceState : y >= topY - 3 ? subSurface : bodyState;
                    chunk.setBlockState(pos, state, false);
                    // Heightmaps take chunk-local coordinates, which is why dx and dz are passed
                    // instead of x and z.
                    surface.update(dx, y, dz, state);
                    oceanFloor.update(dx, y, dz, state);
                }
            }
        }
    }

    private static RandomSource random(long ageSeed, int chunkX, int chunkZ) {
        return RandomSource.create(mix(ageSeed ^ SALT ^ chunkX * 341873128712L ^ chunkZ * 132897987541L));
    }

    // SplitMix64-style bit finalizer
    private static long mix(long value) {
        // Each xor-shift folds high bits into low bits before the multiply, so nearby inputs give
        // unrelated outputs.
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}
