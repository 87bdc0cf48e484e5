// Stand-in for Minecraft's ChunkPos: a 16x16 chunk column coordinate.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public record ChunkPos(int x, int z) {
    public static final ChunkPos ZERO = new ChunkPos(0, 0);

    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public static ChunkPos containing(BlockPos pos) { return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4); }
    public static ChunkPos unpack(long packed) { return new ChunkPos((int) packed, (int) (packed >>> 32)); }
    public static long pack(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public long pack() { return pack(x, z); }

    public int getMinBlockX() { return SectionPos.sectionToBlockCoord(x); }
    public int getMinBlockZ() { return SectionPos.sectionToBlockCoord(z); }
    public int getMaxBlockX() { return SectionPos.sectionToBlockCoord(x, 15); }
    public int getMaxBlockZ() { return SectionPos.sectionToBlockCoord(z, 15); }
    public int getMiddleBlockX() { return SectionPos.sectionToBlockCoord(x, 8); }
    public int getMiddleBlockZ() { return SectionPos.sectionToBlockCoord(z, 8); }
    public int getBlockX(int offset) { return SectionPos.sectionToBlockCoord(x, offset); }
    public int getBlockZ(int offset) { return SectionPos.sectionToBlockCoord(z, offset); }
    public BlockPos getBlockAt(int dx, int y, int dz) { return new BlockPos(getBlockX(dx), y, getBlockZ(dz)); }
    public BlockPos getWorldPosition() { return new BlockPos(getMinBlockX(), 0, getMinBlockZ()); }
    public BlockPos getMiddleBlockPosition(int y) { return new BlockPos(getMiddleBlockX(), y, getMiddleBlockZ()); }
    public int getRegionX() { return x >> 5; }
    public int getRegionZ() { return z >> 5; }
    public int getChessboardDistance(ChunkPos o) { return Math.max(Math.abs(x - o.x), Math.abs(z - o.z)); }

    /** The (2r+1)^2 chunks around center, row by row. */
    public static Stream<ChunkPos> rangeClosed(ChunkPos center, int radius) {
        return IntStream.rangeClosed(center.z - radius, center.z + radius).boxed()
                .flatMap(cz -> IntStream.rangeClosed(center.x - radius, center.x + radius).mapToObj(cx -> new ChunkPos(cx, cz)));
    }

    public static Stream<ChunkPos> rangeClosed(ChunkPos a, ChunkPos b) {
        int x0 = Math.min(a.x, b.x), x1 = Math.max(a.x, b.x), z0 = Math.min(a.z, b.z), z1 = Math.max(a.z, b.z);
        return IntStream.rangeClosed(z0, z1).boxed().flatMap(cz -> IntStream.rangeClosed(x0, x1).mapToObj(cx -> new ChunkPos(cx, cz)));
    }

    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
