// Stand-in for Minecraft's LakeFeature: a small elliptic basin of fluid below the origin, emptied above and walled with the barrier.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

public class LakeFeature extends Feature {
    private final BlockStateProvider fluid;
    private final BlockStateProvider barrier;
    private final BlockPredicate canPlaceFeature;
    private final BlockPredicate canReplaceWithAirOrFluid;
    private final BlockPredicate canReplaceWithBarrier;

    public LakeFeature(BlockStateProvider fluid, BlockStateProvider barrier, BlockPredicate canPlaceFeature,
            BlockPredicate canReplaceWithAirOrFluid, BlockPredicate canReplaceWithBarrier) {
        this.fluid = fluid;
        this.barrier = barrier;
        this.canPlaceFeature = canPlaceFeature;
        this.canReplaceWithAirOrFluid = canReplaceWithAirOrFluid;
        this.canReplaceWithBarrier = canReplaceWithBarrier;
    }

    public BlockStateProvider barrier() { return barrier; }
    public BlockPredicate canPlaceFeature() { return canPlaceFeature; }
    public BlockPredicate canReplaceWithAirOrFluid() { return canReplaceWithAirOrFluid; }
    public BlockPredicate canReplaceWithBarrier() { return canReplaceWithBarrier; }

    @Override public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        if (origin.getY() <= level.getMinY() + 4 || !canPlaceFeature.test(level, origin)) return false;
        int rx = 3 + random.nextInt(3), rz = 3 + random.nextInt(3), depth = 3;
        // Only the block four below the origin is checked; Minecraft's lake also gives up when
        // liquid touches its edge above the waterline or its lower edge is not solid, and it
        // carves a random blob rather than an ellipse.
        if (level.getBlockState(origin.below(depth + 1)).isAir()) return false;
        for (int dx = -rx - 1; dx <= rx + 1; dx++) for (int dz = -rz - 1; dz <= rz + 1; dz++) {
            double edge = (double) dx * dx / (rx * rx) + (double) dz * dz / (rz * rz);
            for (int dy = -depth - 1; dy <= 2; dy++) {
                BlockPos pos = origin.offset(dx, dy, dz);
                if (level.isOutsideBuildHeight(pos)) continue;
                boolean inside = edge <= 1.0 && dy >= -depth;
                if (inside && canReplaceWithAirOrFluid.test(level, pos)) {
                    setBlock(level, pos, dy < 0 ? fluid.getState(level, random, pos) : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                } else if (!inside && dy < 0 && edge <= 1.6 && level.getBlockState(pos).isAir() && canReplaceWithBarrier.test(level, pos)) {
                    setBlock(level, pos, barrier.getState(level, random, pos));
                }
            }
        }
        return true;
    }
}
