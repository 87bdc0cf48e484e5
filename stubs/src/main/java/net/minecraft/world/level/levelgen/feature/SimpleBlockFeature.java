// Stand-in for Minecraft's SimpleBlockFeature: places its state on open ground (air at the spot, solid below).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

public class SimpleBlockFeature extends Feature {
    private final BlockStateProvider toPlace;

    public SimpleBlockFeature(BlockStateProvider toPlace) { this.toPlace = toPlace; }

    @Override public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Requires air here and a dry, non-air block below; vanilla instead checks canSurvive for
        // the chosen state.
        if (!level.getBlockState(origin).isAir() || level.getBlockState(origin.below()).isAir()
                || !level.getBlockState(origin.below()).getFluidState().isEmpty()) return false;
        setBlock(level, origin, toPlace.getState(level, random, origin));
        return true;
    }
}
