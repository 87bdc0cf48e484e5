/*
 * Holds an Age's environment choices (biome distribution, lighting, weather, and the celestial
 * period, angle and phase) as an immutable record. Its compact constructor rejects nulls and
 * out-of-range numbers, so every instance meets the same bounds, whether it comes from select,
 * from withBiomeDistribution or from another caller. select derives a full set from a seed by
 * drawing each choice in a fixed order from one Random. parseOrDefault turns stored enum names
 * back into constants and falls back instead of failing on unknown names.
 */
package net.priredor.rivencraft.book;

import java.util.List;
import java.util.Random;

public record AgeTraits(BiomeDistribution biomeDistribution, Lighting lighting, Weather weather,
                        double celestialPeriod, float celestialAngle, float celestialPhase) {
    public enum BiomeDistribution { NATIVE, SINGLE, TILED, GRID, TINY, SMALL, MEDIUM, LARGE, HUGE }
    public enum Lighting { NORMAL, DARK, BRIGHT }
    public enum Weather { NORMAL, FAST, SLOW, OFF, ALWAYS, CLOUDY, RAIN, SNOW, STORM }

    public static final double MIN_CELESTIAL_PERIOD = 0.20D;
    public static final double MAX_CELESTIAL_PERIOD = 2.00D;
    public static final double STOPPED_CELESTIAL_PERIOD = 0.00D;
    public static final float MIN_CELESTIAL_ANGLE = 0.0F;
    public static final float MAX_CELESTIAL_ANGLE = 360.0F;
    public static final float MIN_CELESTIAL_PHASE = 0.0F;
    public static final float MAX_CELESTIAL_PHASE = 1.0F;

    /** Neutral legacy trait defaults. */
    public static final AgeTraits LEGACY_DEFAULTS = new AgeTraits(
            BiomeDistribution.NATIVE, Lighting.NORMAL, Weather.NORMAL,
            1.0D, 0.0F, 0.0F);

    /**
     * The period is accepted anywhere in [0, 2], so the stopped value 0 passes as well as the
     * generated range [0.2, 2). The angle must lie in [0, 360) and the phase in [0, 1), with both
     * upper bounds excluded.
     */
    public AgeTraits {
        if (biomeDistribution == null || lighting == null || weather == null) {
            throw new IllegalArgumentException("Age trait choices cannot be null");
        }
        if (!Double.isFinite(celestialPeriod) || celestialPeriod < 0.0D || celestialPeriod > 2.0D) {
            throw new IllegalArgumentException("Celestial period is outside the legacy range");
        }
        if (celestialAngle < MIN_CELESTIAL_ANGLE || celestialAngle >= MAX_CELESTIAL_ANGLE) {
            throw new IllegalArgumentException("Celestial angle is outside the legacy range");
        }
        if (celestialPhase < MIN_CELESTIAL_PHASE || celestialPhase >= MAX_CELESTIAL_PHASE) {
            throw new IllegalArgumentException("Celestial phase is outside the legacy range");
        }
    }

    public static AgeTraits select(long seed) {
        // The seed is XORed with a fixed constant, so this stream differs from one seeded with the
        // raw value. The draws run in a fixed order: biome, lighting, weather, stop flag, period,
        // angle, phase. Reordering them or adding a draw changes the traits that every existing
        // seed yields.
        Random random = new Random(seed ^ 0x524956454E435241L);
        BiomeDistribution biome = LegacyRankChoice.choose(random, List.of(
                new LegacyRankChoice.Option<>(BiomeDistribution.NATIVE, 1),
                new LegacyRankChoice.Option<>(BiomeDistribution.SINGLE, 1),
                new LegacyRankChoice.Option<>(BiomeDistribution.MEDIUM, 1),
                new LegacyRankChoice.Option<>(BiomeDistribution.TILED, 2),
                new LegacyRankChoice.Option<>(BiomeDistribution.GRID, 2),
                new LegacyRankChoice.Option<>(BiomeDistribution.TINY, 2),
                new LegacyRankChoice.Option<>(BiomeDistribution.SMALL, 2),
                new LegacyRankChoice.Option<>(BiomeDistribution.LARGE, 2),
                new LegacyRankChoice.Option<>(BiomeDistribution.HUGE, 2)));
        Lighting lighting = LegacyRankChoice.choose(random, List.of(
                new LegacyRankChoice.Option<>(Lighting.NORMAL, 1),
                new LegacyRankChoice.Option<>(Lighting.DARK, 2),
                new LegacyRankChoice.Option<>(Lighting.BRIGHT, 2)));
        Weather weather = LegacyRankChoice.choose(random, List.of(
                new LegacyRankChoice.Option<>(Weather.NORMAL, 1),
                new LegacyRankChoice.Option<>(Weather.FAST, 2),
                new LegacyRankChoice.Option<>(Weather.SLOW, 2),
                new LegacyRankChoice.Option<>(Weather.OFF, 2),
                new LegacyRankChoice.Option<>(Weather.ALWAYS, 2),
                new LegacyRankChoice.Option<>(Weather.CLOUDY, 2),
                new LegacyRankChoice.Option<>(Weather.RAIN, 2),
                new LegacyRankChoice.Option<>(Weather.SNOW, 2),
                new LegacyRankChoice.Option<>(Weather.STORM, 2)));
        // One in seven generated Ages has a stopped celestial cycle.
        boolean stoppedCelestialCycle = random.nextInt(7) == 0;
        // When the cycle is stopped, no double is drawn, so angle and phase take earlier positions
        // in the stream. Otherwise period = 0.2 + r × 1.8; for example, r = 0.5 gives 1.1, and the
        // result stays in [0.2, 2).
        double period = stoppedCelestialCycle ? STOPPED_CELESTIAL_PERIOD : MIN_CELESTIAL_PERIOD + random.nextDouble()
                * (MAX_CELESTIAL_PERIOD - MIN_CELESTIAL_PERIOD);
        return new AgeTraits(biome, lighting, weather, period,
                random.nextFloat() * MAX_CELESTIAL_ANGLE, random.nextFloat());
    }

    public boolean hasStoppedCelestialCycle() {
        // Exact comparison works because select produces 0 only on the stopped path, and its
        // generated range starts at 0.2.
        return celestialPeriod == STOPPED_CELESTIAL_PERIOD;
    }

    public AgeTraits withBiomeDistribution(BiomeDistribution value) {
        return new AgeTraits(value, lighting, weather, celestialPeriod, celestialAngle, celestialPhase);
    }

    public static <E extends Enum<E>> E parseOrDefault(String value, E fallback) {
        // Enum.valueOf matches the exact, case-sensitive constant name, and an unknown name
        // returns the fallback. A null value throws NullPointerException instead of falling back.
        // The fallback must be non-null because its declaring class supplies the enum type.
        try { return Enum.valueOf(fallback.getDeclaringClass(), value); }
        catch (IllegalArgumentException ignored) { return fallback; }
    }
}
