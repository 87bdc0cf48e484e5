// Stand-in for Minecraft's WorldCarver: a configured carver; rolls a start per source chunk and marks plain tunnels in the target chunk's carving mask.
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public class WorldCarver {
    private final float probability;
    private final int radius;

    /** probability: chance a source chunk starts a carve; radius: tunnel radius in blocks. */
    public WorldCarver(float probability, int radius) {
        this.probability = probability;
        this.radius = radius;
    }

    public boolean isStartChunk(RandomSource random) { return random.nextFloat() <= probability; }

    /** Walks four straight tunnels of about 112 blocks from random points of the source chunk, marking what falls in the target chunk. */
    public boolean carve(WorldGenerationContext context, RandomSource random, ChunkPos target, ChunkPos source, CarvingMask mask) {
        boolean any = false;
        int floor = context.getMinGenY() + 8, span = Math.max(1, Math.min(context.getGenDepth() - 16, 120));
        for (int tunnel = 0; tunnel < 4; tunnel++) {
            double x = source.getMinBlockX() + random.nextInt(16), z = source.getMinBlockZ() + random.nextInt(16), y = floor + random.nextInt(span);
            float yaw = random.nextFloat() * (float) (Math.PI * 2);
            for (int step = 0; step < 112; step++, x += Math.cos(yaw), z += Math.sin(yaw)) {
                if (Math.abs(x - target.getMinBlockX() - 8) > 8 + radius || Math.abs(z - target.getMinBlockZ() - 8) > 8 + radius) continue;
                for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) for (int dy = -radius; dy <= radius; dy++) {
                    int bx = Mth.floor(x) + dx, by = Mth.floor(y) + dy, bz = Mth.floor(z) + dz;
                    if (dx * dx + dy * dy + dz * dz > radius * radius || bx >> 4 != target.x() || bz >> 4 != target.z()
                            || by <= context.getMinGenY() || by >= context.getMinGenY() + context.getGenDepth()) continue;
                    mask.set(bx & 15, by, bz & 15);
                    any = true;
                }
            }
        }
        return any;
    }
}
