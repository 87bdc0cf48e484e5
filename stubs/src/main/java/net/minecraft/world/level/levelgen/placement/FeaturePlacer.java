// Stand-in for Minecraft's FeaturePlacer: places placed features in a level with its generator.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class FeaturePlacer {
    private final WorldGenLevel level;
    private final ChunkGenerator generator;

    public FeaturePlacer(WorldGenLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    public boolean placeWithBiomeCheck(PlacedFeature feature, RandomSource random, BlockPos origin) {
        return feature.placeWithBiomeCheck(level, generator, random, origin);
    }
}
