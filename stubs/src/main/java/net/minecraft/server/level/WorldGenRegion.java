// Stand-in for Minecraft's WorldGenRegion: the level view a chunk is generated and decorated through; the chunk being built is
// read and written directly, neighbours are reached at terrain status only, so decorating never decorates another chunk.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import org.jetbrains.annotations.Nullable;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    @Override public ServerLevel getLevel() { return level; }
    @Override public long getSeed() { return level.getSeed(); }
    @Override public RegistryAccess registryAccess() { return level.registryAccess(); }
    @Override public DimensionType dimensionType() { return level.dimensionType(); }
    @Override public RandomSource getRandom() { return level.getRandom(); }
    @Override @Nullable public MinecraftServer getServer() { return level.getServer(); }
    @Override public int getMinY() { return level.getMinY(); }
    @Override public int getHeight() { return level.getHeight(); }

    /**
     * Minecraft only reaches the cached chunks around the centre; this stub fetches any chunk from
     * the level, at no more than TERRAIN status.
     */
    @Override @Nullable public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        if (x == center.getPos().x() && z == center.getPos().z()) return center;
        return level.getChunk(x, z, status.isAfter(ChunkStatus.TERRAIN) ? ChunkStatus.TERRAIN : status, create);
    }

    private ChunkAccess chunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.TERRAIN, true); }

    @Override public BlockState getBlockState(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? Blocks.VOID_AIR.defaultBlockState() : chunkAt(pos).getBlockState(pos);
    }
    @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) { return chunkAt(pos).getBlockEntity(pos); }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        chunkAt(pos).setBlockState(pos.immutable(), state, flags);
        return true;
    }
    @Override public boolean removeBlock(BlockPos pos, boolean movedByPiston) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }
    /**
     * The drop flag and entity are ignored here; Minecraft drops the block's loot when drop is
     * true.
     */
    @Override public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity entity, int recursionLeft) {
        return !getBlockState(pos).isAir() && removeBlock(pos, false);
    }
}
