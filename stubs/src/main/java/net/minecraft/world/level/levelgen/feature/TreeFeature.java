// Stand-in for Minecraft's TreeFeature: a plain tree (straight trunk, cube-ish crown) on dirt or grass.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class TreeFeature extends Feature {
    private final BlockState trunk;
    private final BlockState leaves;
    private final int baseHeight;

    public TreeFeature(BlockState trunk, BlockState leaves, int baseHeight) {
        this.trunk = trunk;
        this.leaves = leaves;
        this.baseHeight = baseHeight;
    }

    @Override public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        BlockState ground = level.getBlockState(origin.below());
        // Height here is baseHeight plus 0 to 2 and the crown shape is fixed; vanilla takes both
        // from the configured trunk and foliage placers.
        int height = baseHeight + random.nextInt(3);
        if (!(ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.DIRT) || ground.is(BlockTags.DIRT) || ground.is(BlockTags.GRASS_BLOCKS)) || origin.getY() + height + 2 > level.getMaxY()) return false;
        for (int y = 0; y <= height; y++) if (!level.getBlockState(origin.above(y)).isAir()) return false;
        for (int dy = height - 2; dy <= height + 1; dy++) {
            int radius = dy > height - 1 ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                BlockPos pos = origin.offset(dx, dy, dz);
                if (level.getBlockState(pos).isAir()) setBlock(level, pos, leaves);
            }
        }
        for (int y = 0; y < height; y++) setBlock(level, origin.above(y), trunk);
        return true;
    }
}
