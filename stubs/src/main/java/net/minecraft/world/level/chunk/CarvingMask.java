// Stand-in for Minecraft's CarvingMask: a per-chunk bit set of carved positions.
package net.minecraft.world.level.chunk;

import java.util.BitSet;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class CarvingMask {
    private final int minY;
    private final BitSet mask;

    public CarvingMask(int height, int minY) { this.minY = minY; this.mask = new BitSet(256 * height); }
    private int index(int x, int y, int z) { return x & 15 | (z & 15) << 4 | (y - minY) << 8; }
    public void set(int x, int y, int z) { mask.set(index(x, y, z)); }
    public boolean isEmpty() { return mask.isEmpty(); }
    public Stream<BlockPos> stream(ChunkPos pos) {
        return mask.stream().mapToObj(i -> new BlockPos(pos.getMinBlockX() + (i & 15), (i >> 8) + minY, pos.getMinBlockZ() + (i >> 4 & 15)));
    }
}
