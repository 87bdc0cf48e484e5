// Stand-in for Minecraft's CheckerboardColumnBiomeSource: biomes cycled over square cells of 2^(size+2) quarts.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;

public class CheckerboardColumnBiomeSource extends BiomeSource implements BiomeResolver {
    public static final MapCodec<CheckerboardColumnBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Biome.LIST_CODEC.fieldOf("biomes").forGetter(source -> source.allowedBiomes),
            Codec.intRange(0, 62).optionalFieldOf("scale", 2).forGetter(source -> source.size)
    ).apply(instance, CheckerboardColumnBiomeSource::new));
    private final HolderSet<Biome> allowedBiomes;
    private final int size;
    private final int bitShift;

    public CheckerboardColumnBiomeSource(HolderSet<Biome> allowedBiomes, int size) {
        this.allowedBiomes = allowedBiomes;
        this.size = size;
        this.bitShift = size + 2;
    }

    @Override protected MapCodec<? extends BiomeSource> codec() { return CODEC; }
    @Override protected Stream<Holder<Biome>> collectPossibleBiomes() { return allowedBiomes.stream(); }
    @Override public BiomeResolver createResolver(Climate.Sampler sampler) { return this; }
    @Override public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return allowedBiomes.get(Math.floorMod((quartX >> bitShift) + (quartZ >> bitShift), allowedBiomes.size()));
    }
}
