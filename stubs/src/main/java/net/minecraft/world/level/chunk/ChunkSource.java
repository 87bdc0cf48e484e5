// Stand-in for Minecraft's ChunkSource: hands out a level's chunks.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;
import org.jetbrains.annotations.Nullable;

public abstract class ChunkSource implements AutoCloseable {
    @Nullable public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create);
    @Nullable public LevelChunk getChunk(int x, int z, boolean create) { return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, create); }
    @Nullable public LevelChunk getChunkNow(int x, int z) { return getChunk(x, z, false); }
    public boolean hasChunk(int x, int z) { return getChunkNow(x, z) != null; }
    public abstract int getLoadedChunksCount();
    @Override public void close() throws java.io.IOException {}
}
