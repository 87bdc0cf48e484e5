// Stand-in for Minecraft's BuddingAmethystBlock: grows amethyst buds on random ticks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

public class BuddingAmethystBlock extends AmethystBlock {
    public BuddingAmethystBlock(Properties properties) { super(properties); }

    @Override protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (random.nextInt(5) != 0) return;
        Direction d = Direction.values()[random.nextInt(Direction.values().length)];
        BlockPos at = pos.relative(d);
        BlockState there = level.getBlockState(at);
        Block next = null;
        if (canClusterGrowAtState(there)) next = Blocks.SMALL_AMETHYST_BUD;
        else if (there.hasProperty(AmethystClusterBlock.FACING) && there.getValue(AmethystClusterBlock.FACING) == d) {
            if (there.is(Blocks.SMALL_AMETHYST_BUD)) next = Blocks.MEDIUM_AMETHYST_BUD;
            else if (there.is(Blocks.MEDIUM_AMETHYST_BUD)) next = Blocks.LARGE_AMETHYST_BUD;
            else if (there.is(Blocks.LARGE_AMETHYST_BUD)) next = Blocks.AMETHYST_CLUSTER;
        }
        if (next != null) level.setBlockAndUpdate(at, next.defaultBlockState().setValue(AmethystClusterBlock.FACING, d)
                .setValue(AmethystClusterBlock.WATERLOGGED, there.getFluidState().getType() == Fluids.WATER));
    }

    public static boolean canClusterGrowAtState(BlockState state) {
        return state.isAir() || state.is(Blocks.WATER) && state.getFluidState().getAmount() == 8;
    }
}
