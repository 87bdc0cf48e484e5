// Stand-in for Minecraft's BlockBlobFeature: drops to ground matching the predicate and piles three small balls of its state there.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;

public class BlockBlobFeature extends Feature {
    private final BlockState state;
    private final BlockPredicate canPlaceOn;

    public BlockBlobFeature(BlockState state, BlockPredicate canPlaceOn) {
        this.state = state;
        this.canPlaceOn = canPlaceOn;
    }

    @Override public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        BlockPos pos = origin;
        while (pos.getY() > level.getMinY() + 3) {
            BlockPos below = pos.below();
            if (!level.getBlockState(below).isAir() && canPlaceOn.test(level, below)) break;
            pos = below;
        }
        if (pos.getY() <= level.getMinY() + 3) return false;
        for (int ball = 0; ball < 3; ball++) {
            int rx = random.nextInt(2), ry = random.nextInt(2), rz = random.nextInt(2);
            float radius = (rx + ry + rz) * 0.333F + 0.5F;
            for (int dx = -rx; dx <= rx; dx++) for (int dy = -ry; dy <= ry; dy++) for (int dz = -rz; dz <= rz; dz++)
                if (dx * dx + dy * dy + dz * dz <= radius * radius) setBlock(level, pos.offset(dx, dy, dz), state);
            pos = pos.offset(random.nextInt(3) - 1, -random.nextInt(2), random.nextInt(3) - 1);
        }
        return true;
    }
}
