// Stand-in for Minecraft's BiomeManager: reads block-position biomes from a quart biome source (no zoom fuzzing).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class BiomeManager {
    private final NoiseBiomeSource noiseBiomeSource;
    private final long biomeZoomSeed;

    public BiomeManager(NoiseBiomeSource noiseBiomeSource, long biomeZoomSeed) {
        this.noiseBiomeSource = noiseBiomeSource;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    /** Scrambles the world seed into the biome zoom seed. */
    public static long obfuscateSeed(long seed) {
        long value = seed ^ 0x5DEECE66DL;
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return value ^ value >>> 31;
    }

    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
    }
}
