// Stand-in for Minecraft's RandomSource: the random-number interface; create() gives a SplitMix64 generator.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create() { return new SplitMix(System.nanoTime() ^ Thread.currentThread().threadId() * 0x9E3779B97F4A7C15L); }
    /**
     * Minecraft returns its legacy linear-congruential generator here, so a seed gives other
     * numbers than in the game.
     */
    static RandomSource create(long seed) { return new SplitMix(seed); }

    void setSeed(long seed);
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();

    /** SplitMix64: a small, full-period 64-bit generator. */
    final class SplitMix implements RandomSource {
        private long state;
        private boolean haveGaussian;

        public SplitMix(long seed) { setSeed(seed); }

        @Override public void setSeed(long seed) { state = seed; haveGaussian = false; }

        @Override public long nextLong() {
            long z = state += 0x9E3779B97F4A7C15L;
            z = (z ^ z >>> 30) * 0xBF58476D1CE4E5B9L;
            z = (z ^ z >>> 27) * 0x94D049BB133111EBL;
            return z ^ z >>> 31;
        }

        @Override public int nextInt(int bound) {
            if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
            long limit = (1L << 32) - (1L << 32) % bound;
            long r;
            do r = nextLong() >>> 32; while (r >= limit);
            return (int) (r % bound);
        }

        @Override public boolean nextBoolean() { return nextLong() < 0; }
        @Override public float nextFloat() { return (nextLong() >>> 40) * 0x1.0p-24f; }
        @Override public double nextDouble() { return (nextLong() >>> 11) * 0x1.0p-53; }
    }
}
