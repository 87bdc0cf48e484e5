// Stand-in for Minecraft's ChunkPos: a 16x16 chunk column coordinate.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public static ChunkPos containing(BlockPos pos) { return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4); }
    public static long pack(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public long pack() { return pack(x, z); }

    public int getMinBlockX() { return SectionPos.sectionToBlockCoord(x); }
    public int getMinBlockZ() { return SectionPos.sectionToBlockCoord(z); }
    public int getMaxBlockX() { return SectionPos.sectionToBlockCoord(x, 15); }
    public int getMaxBlockZ() { return SectionPos.sectionToBlockCoord(z, 15); }

    /** The (2r+1)^2 chunks around center, row by row. */
    public static Stream<ChunkPos> rangeClosed(ChunkPos center, int radius) {
        return IntStream.rangeClosed(center.z - radius, center.z + radius).boxed()
                .flatMap(cz -> IntStream.rangeClosed(center.x - radius, center.x + radius).mapToObj(cx -> new ChunkPos(cx, cz)));
    }

    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
