/*
 * Serves biome lookups from a fixed biome set: getNoiseBiome searches the query's cell and its
 * eight neighbours for the closest jittered center, then hashes that winning cell's coordinates
 * with the seed to choose a biome. Results depend only on x and z; y and the climate sampler are
 * unused. The same seed, biome list and scale give the same map, and CODEC stores those three
 * values while the constructor derives cellWidth from the scale.
 */
package net.priredor.rivencraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * Picks biomes from a seeded grid of jittered cells: each query takes the biome of the nearest
 * cell center, and the cell width grows with the scale.
 */
public final class ScaledBiomeSource extends BiomeSource {
    /**
     * The codec accepts scale 0 to 4, giving cell widths of 4 to 64 noise units.
     */
    public static final MapCodec<ScaledBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Biome.LIST_CODEC.fieldOf("biomes").forGetter(source -> source.biomes),
            Codec.LONG.fieldOf("seed").forGetter(source -> source.seed),
            Codec.intRange(0, 4).fieldOf("scale").forGetter(source -> source.scale)).apply(instance, ScaledBiomeSource::new));

    private final HolderSet<Biome> biomes;
    private final long seed;
    private final int scale;
    private final int cellWidth;

    public ScaledBiomeSource(HolderSet<Biome> biomes, long seed, int scale) {
        if (biomes.size() < 2) {
            throw new IllegalArgumentException("Scaled biome distributions require at least two biomes");
        }
        this.biomes = biomes;
        this.seed = seed;
        this.scale = scale;
        // Noise coordinates are 4 blocks each, so scale 0 gives 4 units (16 blocks), scale 2 gives
        // 16 units and scale 4 gives 64 units.
        this.cellWidth = 4 << scale;
    }

    public int scale() {
        return this.scale;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return this.biomes.stream();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler climate) {
        // floorDiv keeps negative coordinates in the right cell: x = -1 with width 4 gives cell
        // -1, not 0.
        int centerX = Math.floorDiv(x, this.cellWidth);
        int centerZ = Math.floorDiv(z, this.cellWidth);
        int bestX = centerX;
        int bestZ = centerZ;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int cellX = centerX - 1; cellX <= centerX + 1; cellX++) {
            for (int cellZ = centerZ - 1; cellZ <= centerZ + 1; cellZ++) {
                long cellSeed = mix(this.seed, cellX, cellZ);
                // Each center is the cell midpoint moved by up to 0.4 of a cell width per axis, so
                // it stays between 0.1 and 0.9 of the way across its cell; z mixes the cell seed
                // once more so its offset differs from x.
                double jitterX = (cellX + 0.5 + jitter(cellSeed) * 0.80) * this.cellWidth;
                double jitterZ = (cellZ + 0.5 + jitter(mix(cellSeed)) * 0.80) * this.cellWidth;
                double deltaX = x - jitterX;
                double deltaZ = z - jitterZ;
                // Squared distance is enough for comparison, and the strict less-than keeps the
                // first of equal candidates, lowest cellX then cellZ.
                double distance = deltaX * deltaX + deltaZ * deltaZ;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestX = cellX;
                    bestZ = cellZ;
                }
            }
        }
        // A separately salted hash picks the biome, so the choice is independent of the jitter;
        // the int cast keeps the low 32 bits and floorMod maps negative values into 0 to size - 1.
        int index = Math.floorMod((int)mix(this.seed ^ 0x42494f4d45534cL, bestX, bestZ), this.biomes.size());
        return this.biomes.get(index);
    }

    private static double jitter(long value) {
        // The top 53 bits scaled by 2^-53 give a double in [0, 1), shifted here to [-0.5, 0.5).
        return ((value >>> 11) * (1.0 / 9_007_199_254_740_992.0)) - 0.5;
    }

    private static long mix(long seed, int x, int z) {
        // Folds the cell coordinates into the seed with separate multipliers before the final mix
        // so each cell gets its own value.
        return mix(seed ^ x * -7046029254386353131L ^ z * -4417276706812531889L);
    }

    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}
