// Stand-in for NeoForge's BlockSnapshot: the block state at a position, captured before a change.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public record BlockSnapshot(ResourceKey<Level> getDimension, LevelAccessor getLevel, BlockPos getPos, BlockState getState, int getFlags) {
    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos) { return create(dimension, level, pos, 3); }

    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, int flags) {
        return new BlockSnapshot(dimension, level, pos.immutable(), level.getBlockState(pos), flags);
    }

    /** Puts the captured state back (block entity data is not captured). */
    public boolean restore() { return getLevel.setBlock(getPos, getState, getFlags); }
}
