/*
 * Turns a generated chunk into floating islands by clearing each column to air at and below a
 * cutoff height and clearing every liquid at any height. The cutoff comes from seven octaves of
 * seeded 2D value noise around a base of 76, so the underside changes smoothly from place to
 * place. The two worldgen heightmaps are updated for each removed block so they stay consistent
 * with the cleared terrain.
 */
package net.priredor.rivencraft.age;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/** Removes terrain at or below a noise-varied cutoff height, and every fluid block. */
final class PortSkylandsFeature {
    private static final long SALT = 0x534b_594c_414e_4453L;
    private static final int BASE_CUTOFF = 76;
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private PortSkylandsFeature() {}

    static void filter(ChunkAccess chunk, long ageSeed) {
        int originX = chunk.getPos().getMinBlockX(), originZ = chunk.getPos().getMinBlockZ();
        int minY = chunk.getMinY(), maxY = chunk.getMaxY();
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        Heightmap floor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int localX = 0; localX < 16; localX++) for (int localZ = 0; localZ < 16; localZ++) {
            // The cutoff depends only on the seed and absolute block X and Z, so neighbouring
            // chunks agree at their shared edges.
            int cutoff = cutoff(ageSeed, originX + localX, originZ + localZ);
            for (int y = minY; y < maxY; y++) {
                mutable.set(originX + localX, y, originZ + localZ);
                BlockState state = chunk.getBlockState(mutable);
                if (!removes(state, y, cutoff)) continue;
                chunk.setBlockState(mutable, AIR);
                surface.update(localX, y, localZ, AIR);
                floor.update(localX, y, localZ, AIR);
            }
        }
    }

    /**
     * For example, with cutoff 76, stone at y 70 is removed, water at y 100 is removed, and stone
     * at y 90 is kept. Air is never rewritten.
     */
    static boolean removes(BlockState state, int y, int cutoff) {
        return !state.isAir() && (y <= cutoff || state.liquid());
    }

    /**
     * Periods run 128, 64, 32, 16, 8, 4, 2 while amplitude halves from 12, so the total amplitude
     * is 23.8125. Each octave lies in [-1, 1), so the rounded cutoff always falls between 52 and
     * 100.
     */
    static int cutoff(long ageSeed, int x, int z) {
        double offset = 0.0D;
        int scale = 128;
        double amplitude = 12.0D;
        for (int octave = 0; octave < 7; octave++) {
            // Multiplying the octave index by a constant gives each octave its own seed. Octave 0
            // uses just seed XOR SALT.
            offset += valueNoise(ageSeed ^ SALT ^ octave * -7_046_029_254_386_353_131L, x, z, scale)
                * amplitude;
            scale /= 2;
            amplitude /= 2.0D;
        }
        return BASE_CUTOFF + (int) Math.round(offset);
    }

    private static double valueNoise(long seed, int x, int z, int period) {
        // floorDiv keeps negative coordinates in the right cell; for example, x = -1 with period
        // 128 is in cell -1 at fraction 127/128.
        int cellX = Math.floorDiv(x, period), cellZ = Math.floorDiv(z, period);
        // The smoothstep curve flattens the blend near cell corners, which avoids visible creases
        // along cell lines.
        double tx = smooth((double) (x - cellX * period) / period);
        double tz = smooth((double) (z - cellZ * period) / period);
        return lerp(lerp(value(seed, cellX, cellZ), value(seed, cellX + 1, cellZ), tx),
            lerp(value(seed, cellX, cellZ + 1), value(seed, cellX + 1, cellZ + 1), tx), tz);
    }

    private static double value(long seed, int x, int z) {
        long hash = mix(seed ^ x * -3_335_678_366_873_096_957L ^ z * -6_068_174_398_545_744_893L);
        // The top 53 hash bits form a double in [0, 1), which is then mapped to [-1, 1).
        return (hash >>> 11) * (1.0D / (1L << 53)) * 2.0D - 1.0D;
    }

    private static double smooth(double value) { return value * value * (3.0D - 2.0D * value); }
    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }

    /**
     * Three xor-shift-multiply rounds scramble the bits so that adjacent cell coordinates give
     * unrelated values.
     */
    private static long mix(long value) {
        value = (value ^ value >>> 30) * -4_658_895_280_553_007_687L;
        value = (value ^ value >>> 27) * -7_723_592_293_110_705_685L;
        return value ^ value >>> 31;
    }
}
