// Stand-in for Minecraft's BiomeSources: registers the vanilla biome source codecs in the biome source registry.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;

public final class BiomeSources {
    private BiomeSources() {}

    public static MapCodec<? extends BiomeSource> bootstrap(Registry<MapCodec<? extends BiomeSource>> registry) {
        Registry.register(registry, "fixed", FixedBiomeSource.CODEC);
        Registry.register(registry, "multi_noise", MultiNoiseBiomeSource.CODEC);
        return Registry.register(registry, "checkerboard", CheckerboardColumnBiomeSource.CODEC);
    }
}
