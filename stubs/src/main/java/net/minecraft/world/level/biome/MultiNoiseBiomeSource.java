// Stand-in for Minecraft's MultiNoiseBiomeSource: plain (no climate noise); the preset's biomes are laid out over 256-block cells by a hash.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

public class MultiNoiseBiomeSource extends BiomeSource {
    /**
     * This decodes to a source with no biomes and writes no fields, unlike Minecraft's codec,
     * which reads a biome parameter list or a preset.
     */
    public static final MapCodec<MultiNoiseBiomeSource> CODEC = MapCodec.unit(() -> new MultiNoiseBiomeSource(List.of()));
    private final List<Holder<Biome>> biomes;

    private MultiNoiseBiomeSource(List<Holder<Biome>> biomes) { this.biomes = biomes; }

    public static MultiNoiseBiomeSource createFromPreset(Holder<MultiNoiseBiomeSourceParameterList> preset) {
        return new MultiNoiseBiomeSource(preset.value().biomes());
    }

    @Override protected MapCodec<? extends BiomeSource> codec() { return CODEC; }
    @Override protected Stream<Holder<Biome>> collectPossibleBiomes() { return biomes.stream(); }
    /**
     * Biomes are chosen by a hash of the seed over 64-quart (256-block) cells rather than by
     * climate noise as in Minecraft, so neighbouring cells need not match.
     */
    @Override public BiomeResolver createResolver(Climate.Sampler sampler) {
        return (x, y, z) -> {
            long hash = (x >> 6) * 341873128712L ^ (z >> 6) * 132897987541L ^ sampler.seed();
            hash = (hash ^ hash >>> 31) * -7046029254386353131L;
            return biomes.get((int) Math.floorMod(hash ^ hash >>> 29, (long) biomes.size()));
        };
    }
}
