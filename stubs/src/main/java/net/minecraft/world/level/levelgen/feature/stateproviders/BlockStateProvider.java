// Stand-in for Minecraft's BlockStateProvider: gives the block state a feature places at a position.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockStateProvider {
    BlockState getState(WorldGenLevel level, RandomSource random, BlockPos pos);

    static BlockStateProvider holderOf(BlockState state) { return (level, random, pos) -> state; }
    static BlockStateProvider holderOf(Block block) { return holderOf(block.defaultBlockState()); }
}
