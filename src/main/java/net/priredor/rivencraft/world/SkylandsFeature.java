/*
 * Turns ordinary terrain into floating islands by hollowing out each column of a chunk. `filter`
 * walks every column and computes that column's height limit with `cutoff`. It then uses `removes`
 * to decide, block by block, what becomes air, and keeps the two worldgen heightmaps in step with
 * each removal. `cutoff` layers seven octaves of smoothed grid noise built from `valueNoise`,
 * `value` and `mix`. Because it is keyed only by the age seed and world coordinates, neighbouring
 * chunks agree along shared edges.
 */
package net.priredor.rivencraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Strips every block at or below a per-column hashed cutoff, plus every liquid, leaving only the
 * terrain above the cutoff floating.
 */
final class SkylandsFeature {

    /**
     * XORed into every octave seed in `cutoff`, so this noise differs from other hashes drawn from
     * the same age seed.
     */
    private static final long SALT = 0x534B594C414E4453L;

    /**
     * Midpoint of the cutoff. The octave amplitudes sum to 23.8125 and each octave lies in [-1,
     * 1), so cutoffs land at roughly 52 to 100.
     */
    private static final int BASE_CUTOFF = 76;
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private SkylandsFeature() {}

    /** Removes every block at or below the per-column cutoff, and every liquid at any height. */
    static void filter(ChunkAccess chunk, long ageSeed) {
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        int minBuild = chunk.getMinBuildHeight();
        int maxBuild = chunk.getMaxBuildHeight();

        // Each removal is also reported to both heightmaps, so later generation stages see the
        // lowered surface and ocean floor.
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                // Computed once per column from world coordinates, so the same column always gets
                // the same cutoff whichever chunk is being filled.
                int cutoff = cutoff(ageSeed, baseX + lx, baseZ + lz);
                for (int y = minBuild; y < maxBuild; y++) {
                    pos.set(baseX + lx, y, baseZ + lz);
                    BlockState state = chunk.getBlockState(pos);
                    // Air and solid blocks above the cutoff are skipped without a write, which
                    // leaves the floating terrain untouched.
                    if (!removes(state, y, cutoff)) {
                        continue;
                    }
                    chunk.setBlockState(pos, AIR, false);
                    surface.update(lx, y, lz, AIR);
                    oceanFloor.update(lx, y, lz, AIR);
                }
            }
        }
    }

    /** True for non-air blocks at or below the cutoff and for liquids anywhere. */
    static boolean removes(BlockState state, int y, int cutoff) {
        // Air never counts, so already-empty cells are not rewritten. A liquid is removed at any
        // height, which keeps water from hanging over the voids.
        return !state.isAir() && (y <= cutoff || state.liquid());
    }

    /** Deterministic pocket cutoff: {@link #BASE_CUTOFF} plus layered value noise. */
    static int cutoff(long ageSeed, int x, int z) {
        double variance = 0.0D;
        // The period halves each octave (128, 64, ... 2) while the amplitude halves (12, 6, ...
        // 0.1875), so broad shapes dominate and later octaves add finer detail.
        int period = 128;
        double amplitude = 12.0D;
        for (int octave = 0; octave < 7; octave++) {
            // Multiplying the octave index by a large odd constant gives each octave its own seed,
            // so octaves are not copies of each other at different scales.
            long octaveSeed = ageSeed ^ SALT ^ (long) octave * 0x9E3779B97F4A7C15L;
            variance += valueNoise(octaveSeed, x, z, period) * amplitude;
            period >>= 1;
            amplitude *= 0.5D;
        }
        return BASE_CUTOFF + (int) Math.round(variance);
    }

    private static double valueNoise(long seed, int x, int z, int period) {
        // `floorDiv` keeps negative coordinates in the right cell: x = -1 with period 128 gives
        // cell -1 and a fraction of 127/128, not cell 0.
        int cellX = Math.floorDiv(x, period);
        int cellZ = Math.floorDiv(z, period);
        // The smoothstep curve 3t² - 2t³ flattens the blend near cell corners. For example t =
        // 0.25 becomes 0.15625, while t = 0.5 stays 0.5.
        double tx = smooth((double) (x - cellX * period) / period);
        double tz = smooth((double) (z - cellZ * period) / period);

        double top = lerp(value(seed, cellX, cellZ), value(seed, cellX + 1, cellZ), tx);
        double bottom = lerp(value(seed, cellX, cellZ + 1), value(seed, cellX + 1, cellZ + 1), tx);
        return lerp(top, bottom, tz);
    }

    /** Hash point in {@code [-1, 1)}. */
    private static double value(long seed, int x, int z) {
        long hashed = mix(seed ^ x * 0xD1B54A32D192ED03L ^ z * 0xABC98388FB8FAC03L);
        // Keeps the top 53 bits of the hash, scales them into [0, 1), then maps that onto [-1, 1).
        return (hashed >>> 11) * (1.0D / (1L << 53)) * 2.0D - 1.0D;
    }

    private static double smooth(double value) {
        return value * value * (3.0D - 2.0D * value);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Scrambles the combined seed with shift-XOR-multiply rounds, so nearby integer coordinates
     * give unrelated hash values.
     */
    private static long mix(long seed) {
        seed = (seed ^ (seed >>> 30)) * 0xBF58476D1CE4E5B9L;
        seed = (seed ^ (seed >>> 27)) * 0x94D049BB133111EBL;
        return seed ^ (seed >>> 31);
    }
}
