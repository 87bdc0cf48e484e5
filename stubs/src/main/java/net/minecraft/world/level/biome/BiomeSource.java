// Stand-in for Minecraft's BiomeSource: lists a generator's possible biomes and resolves the biome at quart coordinates.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class BiomeSource {
    /** Dispatches on "type" over the codecs registered in the biome source registry. */
    public static final Codec<BiomeSource> CODEC = Identifier.CODEC.dispatch("type",
            source -> BuiltInRegistries.BIOME_SOURCE.getKey(source.codec()),
            id -> BuiltInRegistries.BIOME_SOURCE.getValue(id));
    private Set<Holder<Biome>> possibleBiomes;

    protected abstract MapCodec<? extends BiomeSource> codec();
    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();
    public abstract BiomeResolver createResolver(Climate.Sampler sampler);

    public Set<Holder<Biome>> possibleBiomes() {
        if (possibleBiomes == null) possibleBiomes = collectPossibleBiomes().distinct().collect(Collectors.toCollection(LinkedHashSet::new));
        return possibleBiomes;
    }
    public BiomeResolver createUncachedResolver(RandomState random) { return createResolver(random.sampler()); }
}
