// Stand-in for Minecraft's Heightmap: per-column first free Y of a chunk for one predicate, kept up to date on block writes.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] data = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        Arrays.fill(data, chunk.getMinY());
    }

    /** Recomputes the given heightmaps of a chunk by scanning every column from the top. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Types type : types) {
            Heightmap map = chunk.getOrCreateHeightmapUnprimed(type);
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                int y = chunk.getMaxY();
                while (y >= chunk.getMinY() && !type.isOpaque().test(chunk.getBlockState(pos.set(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z)))) y--;
                map.setHeight(x, z, y + 1);
            }
        }
    }

    /** x and z may be local or world coordinates; only their low four bits are used. Returns whether the height changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) return false;
        if (type.isOpaque().test(state)) {
            if (y < first) return false;
            setHeight(x, z, y + 1);
            return true;
        }
        if (first - 1 != y) return false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int below = y - 1; below >= chunk.getMinY(); below--) {
            if (type.isOpaque().test(chunk.getBlockState(pos.set(chunk.getPos().getMinBlockX() + (x & 15), below, chunk.getPos().getMinBlockZ() + (z & 15))))) {
                setHeight(x, z, below + 1);
                return true;
            }
        }
        setHeight(x, z, chunk.getMinY());
        return true;
    }

    /**
     * Masks x and z to their low four bits, so world coordinates reach the same column;
     * Minecraft's Heightmap indexes x + z * 16 unmasked and needs local values from 0 to 15.
     */
    public int getFirstAvailable(int x, int z) { return data[(x & 15) + (z & 15) * 16]; }
    public void setHeight(int x, int z, int height) { data[(x & 15) + (z & 15) * 16] = height; }

    public enum Usage { WORLDGEN, LIVE_WORLD, CLIENT }

    public enum Types {
        WORLD_SURFACE_WG("WORLD_SURFACE_WG", Usage.WORLDGEN, state -> !state.isAir()),
        WORLD_SURFACE("WORLD_SURFACE", Usage.CLIENT, state -> !state.isAir()),
        OCEAN_FLOOR_WG("OCEAN_FLOOR_WG", Usage.WORLDGEN, Types::blocksMotion),
        OCEAN_FLOOR("OCEAN_FLOOR", Usage.LIVE_WORLD, Types::blocksMotion),
        MOTION_BLOCKING("MOTION_BLOCKING", Usage.CLIENT, state -> blocksMotion(state) || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES("MOTION_BLOCKING_NO_LEAVES", Usage.CLIENT,
                state -> (blocksMotion(state) || !state.getFluidState().isEmpty()) && !state.is(BlockTags.LEAVES));

        private final String serializationKey;
        private final Usage usage;
        private final Predicate<BlockState> isOpaque;

        Types(String serializationKey, Usage usage, Predicate<BlockState> isOpaque) {
            this.serializationKey = serializationKey;
            this.usage = usage;
            this.isOpaque = isOpaque;
        }

        private static boolean blocksMotion(BlockState state) { return !state.isAir() && state.isSolid(); }
        public Predicate<BlockState> isOpaque() { return isOpaque; }
    }
}
