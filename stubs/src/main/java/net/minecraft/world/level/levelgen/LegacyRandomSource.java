// Stand-in for Minecraft's LegacyRandomSource: the 48-bit linear congruential generator (java.util.Random's sequence).
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class LegacyRandomSource implements RandomSource {
    private static final long MULTIPLIER = 0x5DEECE66DL, ADDEND = 0xBL, MASK = (1L << 48) - 1;
    /**
     * A plain field here; Minecraft keeps this seed in an AtomicLong and throws when two threads
     * advance it at once.
     */
    private long seed;
    private boolean haveGaussian;

    public LegacyRandomSource(long seed) { setSeed(seed); }

    @Override public void setSeed(long seed) { this.seed = (seed ^ MULTIPLIER) & MASK; haveGaussian = false; }

    protected int next(int bits) {
        seed = seed * MULTIPLIER + ADDEND & MASK;
        return (int) (seed >>> 48 - bits);
    }

    @Override public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        if ((bound & -bound) == bound) return (int) ((long) bound * next(31) >> 31);
        int bits, value;
        do { bits = next(31); value = bits % bound; } while (bits - value + (bound - 1) < 0);
        return value;
    }
    @Override public long nextLong() { return ((long) next(32) << 32) + next(32); }
    @Override public boolean nextBoolean() { return next(1) != 0; }
    @Override public float nextFloat() { return next(24) * 0x1.0p-24f; }
    @Override public double nextDouble() { return (((long) next(26) << 27) + next(27)) * 0x1.0p-53; }
}
