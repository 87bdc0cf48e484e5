// Stand-in for Minecraft's LevelChunk: a chunk inside a level; creates and removes block entities as blocks change.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private boolean loaded;

    public LevelChunk(Level level, ChunkPos pos) { super(pos, level, null); this.level = level; }

    public Level getLevel() { return level; }
    public void setLoaded(boolean loaded) { this.loaded = loaded; }

    @Override @Nullable public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        BlockState old = super.setBlockState(pos, state, flags);
        if (old == null) return null;
        BlockPos at = pos.immutable();
        boolean sameBlock = old.getBlock() == state.getBlock();
        BlockEntity existing = blockEntities.get(at);
        if (existing != null && (!sameBlock || !state.hasBlockEntity())) removeBlockEntity(at);
        else if (existing != null) existing.setBlockState(state);
        if (state.hasBlockEntity() && blockEntities.get(at) == null && state.getBlock() instanceof EntityBlock block) {
            BlockEntity created = block.newBlockEntity(at, state);
            if (created != null) setBlockEntity(created);
        }
        return old;
    }

    /**
     * Unlike Minecraft, which refuses a block entity when the block state at its position has
     * none, this stub stores it regardless, and it also registers the ticker here.
     */
    @Override public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos().immutable();
        BlockEntity previous = blockEntities.get(pos);
        if (previous != null && previous != blockEntity) previous.setRemoved();
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        super.setBlockEntity(blockEntity);
        if (previous != blockEntity) { level.addTicker(blockEntity); blockEntity.onLoad(); }
    }
}
