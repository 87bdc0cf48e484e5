// Stand-in for Minecraft's LevelReader: chunk, height and biome reads over a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import org.jetbrains.annotations.Nullable;

public interface LevelReader extends BlockGetter, BiomeManager.NoiseBiomeSource {
    @Nullable ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create);
    RegistryAccess registryAccess();
    DimensionType dimensionType();
    /**
     * This defaults to false here, whereas in Minecraft each level reports whether it is the
     * client side.
     */
    default boolean isClientSide() { return false; }
    default ChunkAccess getChunk(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, true); }
    default ChunkAccess getChunk(int x, int z, ChunkStatus status) { return getChunk(x, z, status, true); }
    default boolean hasChunk(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, false) != null; }
    default boolean hasChunkAt(int x, int z) { return hasChunk(x >> 4, z >> 4); }
    default boolean hasChunkAt(BlockPos pos) { return hasChunkAt(pos.getX(), pos.getZ()); }
    @Override default Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return getChunk(x >> 2, z >> 2, ChunkStatus.BIOMES, true).getNoiseBiome(x, y, z);
    }
    default Holder<Biome> getBiome(BlockPos pos) { return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    default int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4, ChunkStatus.FULL, true).getHeight(type, x & 15, z & 15) + 1;
    }
    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }
    /**
     * Always 15 in this stub, whatever the position, whereas Minecraft works the value out from
     * block and sky light.
     */
    default int getMaxLocalRawBrightness(BlockPos pos) { return 15; }
    default boolean canSeeSky(BlockPos pos) { return getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY(); }
}
