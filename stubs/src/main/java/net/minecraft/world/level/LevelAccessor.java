// Stand-in for Minecraft's LevelAccessor: block writes, randomness and effects on a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);
    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    boolean removeBlock(BlockPos pos, boolean movedByPiston);
    default boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null, 512); }
    boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity entity, int recursionLeft);
    RandomSource getRandom();
    @Nullable default MinecraftServer getServer() { return null; }
    default long getGameTime() { return 0; }
    /**
     * Spawning, sounds and scheduled ticks do nothing in this stub (addFreshEntity always returns
     * false), whereas Minecraft levels add the entity, play the sound and queue the block tick.
     */
    default boolean addFreshEntity(Entity entity) { return false; }
    default void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    default void scheduleTick(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {}
}
