// Stand-in for Minecraft's MonsterRoomFeature: a cobblestone room with a spawner in the middle, dug where the ground is solid.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class MonsterRoomFeature extends Feature {
    @Override public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Skips Minecraft's checks for a solid floor and ceiling and for one to five wall
        // openings, and adds no chests or mossy cobblestone.
        if (level.isOutsideBuildHeight(origin.getY() - 1) || level.isOutsideBuildHeight(origin.getY() + 4)
                || level.getBlockState(origin.below()).isAir()) return false;
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) for (int dy = -1; dy <= 4; dy++) {
            boolean wall = Math.abs(dx) == 3 || Math.abs(dz) == 3 || dy == -1 || dy == 4;
            setBlock(level, origin.offset(dx, dy, dz), wall ? Blocks.COBBLESTONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
        }
        setBlock(level, origin, Blocks.SPAWNER.defaultBlockState());
        return true;
    }
}
