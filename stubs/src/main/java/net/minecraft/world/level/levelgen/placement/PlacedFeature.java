// Stand-in for Minecraft's PlacedFeature: a feature with the modifiers that choose where it is placed.
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Wraps a Feature holder directly; vanilla's PlacedFeature holds a ConfiguredFeature holder and
 * places through it.
 */
public record PlacedFeature(Holder<Feature> feature, List<PlacementModifier> placement) {
    public PlacedFeature(Holder<Feature> feature, List<PlacementModifier> placement) {
        this.feature = feature;
        this.placement = List.copyOf(placement);
    }

    /** Places without a biome check (BiomeFilter lets everything pass). */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return placeWithContext(new PlacementContext(level, generator, Optional.empty()), random, origin);
    }

    public boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return placeWithContext(new PlacementContext(level, generator, Optional.of(this)), random, origin);
    }

    private boolean placeWithContext(PlacementContext context, RandomSource random, BlockPos origin) {
        boolean[] placed = {false};
        step(context, random, 0, origin, placed);
        return placed[0];
    }

    private void step(PlacementContext context, RandomSource random, int index, BlockPos pos, boolean[] placed) {
        if (index == placement.size()) {
            if (feature.value().place(context.getLevel(), context.generator(), random, pos)) placed[0] = true;
            return;
        }
        placement.get(index).modify(context, random, pos, next -> step(context, random, index + 1, next, placed));
    }
}
