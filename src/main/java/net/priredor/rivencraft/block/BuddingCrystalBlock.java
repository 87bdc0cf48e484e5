/*
 * Grows crystal buds on random ticks, in the manner of budding amethyst. On one in five ticks it
 * picks one of the six faces at random and asks nextStage what the block on that face should
 * become. A spot where a bud may sprout gets a small bud, and a bud already pointing away from
 * this block moves one stage, from small to medium to large to cluster. The new block is set
 * facing out along the chosen face and keeps the water the target held.
 */
package net.priredor.rivencraft.block;

import net.priredor.rivencraft.Rivencraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.AmethystBlock;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BuddingAmethystBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

public final class BuddingCrystalBlock extends AmethystBlock {
    public BuddingCrystalBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // nextInt(5) is 0 one time in five, so four ticks in five do nothing.
        if (random.nextInt(5) != 0) return;
        Direction direction = Direction.values()[random.nextInt(Direction.values().length)];
        BlockPos target = pos.relative(direction);
        BlockState existing = level.getBlockState(target);
        // A null result means the chosen face has nothing that can grow.
        Block next = nextStage(existing, direction);
        if (next == null) return;
        // FACING is the direction from this block, so the bud points outward; WATERLOGGED is true
        // only if the replaced block held water.
        level.setBlockAndUpdate(target, next.defaultBlockState()
                .setValue(AmethystClusterBlock.FACING, direction)
                .setValue(AmethystClusterBlock.WATERLOGGED, existing.getFluidState().getType() == Fluids.WATER));
    }

    /**
     * A bud grows only if its FACING equals the direction it lies in from the budding block. A
     * medium bud east of it facing EAST becomes large, but one facing UP gives null. Blocks with
     * no FACING property, and clusters, also give null.
     */
    public static Block nextStage(BlockState existing, Direction direction) {
        // Any state that vanilla lets an amethyst bud sprout into starts a new small bud; this is
        // checked before the facing test, so such states need no FACING.
        if (BuddingAmethystBlock.canClusterGrowAtState(existing)) return Rivencraft.SMALL_CRYSTAL_BUD.get();
        if (!existing.hasProperty(AmethystClusterBlock.FACING) || existing.getValue(AmethystClusterBlock.FACING) != direction) return null;
        if (existing.is(Rivencraft.SMALL_CRYSTAL_BUD)) return Rivencraft.MEDIUM_CRYSTAL_BUD.get();
        if (existing.is(Rivencraft.MEDIUM_CRYSTAL_BUD)) return Rivencraft.LARGE_CRYSTAL_BUD.get();
        if (existing.is(Rivencraft.LARGE_CRYSTAL_BUD)) return Rivencraft.CRYSTAL_CLUSTER.get();
        return null;
    }
}
