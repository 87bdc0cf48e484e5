// Stand-in for Minecraft's RandomSource: the random-number interface; create() gives a SplitMix64 generator.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create() { return new SplitMix(System.nanoTime() ^ Thread.currentThread().threadId() * 0x9E3779B97F4A7C15L); }
    static RandomSource create(long seed) { return new SplitMix(seed); }
    static RandomSource createNewThreadLocalInstance() { return create(); }
    static RandomSource createThreadSafe() { return create(); }

    RandomSource fork();
    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    default int nextIntBetweenInclusive(int min, int max) { return nextInt(max - min + 1) + min; }
    default double triangle(double mean, double spread) { return mean + spread * (nextDouble() - nextDouble()); }
    default float triangle(float mean, float spread) { return mean + spread * (nextFloat() - nextFloat()); }
    default void consumeCount(int count) { for (int i = 0; i < count; i++) nextInt(); }

    /** SplitMix64: a small, full-period 64-bit generator. */
    final class SplitMix implements RandomSource {
        private long state;
        private double nextGaussian;
        private boolean haveGaussian;

        public SplitMix(long seed) { setSeed(seed); }

        @Override public void setSeed(long seed) { state = seed; haveGaussian = false; }
        @Override public RandomSource fork() { return new SplitMix(nextLong()); }

        @Override public long nextLong() {
            long z = state += 0x9E3779B97F4A7C15L;
            z = (z ^ z >>> 30) * 0xBF58476D1CE4E5B9L;
            z = (z ^ z >>> 27) * 0x94D049BB133111EBL;
            return z ^ z >>> 31;
        }

        @Override public int nextInt() { return (int) (nextLong() >>> 32); }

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

        @Override public double nextGaussian() {
            if (haveGaussian) { haveGaussian = false; return nextGaussian; }
            double u, v, s;
            do { u = 2 * nextDouble() - 1; v = 2 * nextDouble() - 1; s = u * u + v * v; } while (s >= 1 || s == 0);
            double m = Math.sqrt(-2 * Math.log(s) / s);
            nextGaussian = v * m;
            haveGaussian = true;
            return u * m;
        }
    }
}
