// Stand-in for Minecraft's Feature: a configured world generation feature that places blocks at a position.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public abstract class Feature {
    /** Returns whether anything was placed. */
    public abstract boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);

    protected static void setBlock(WorldGenLevel level, BlockPos pos, BlockState state) { level.setBlock(pos, state, 3); }
}
