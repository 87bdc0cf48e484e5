// Stand-in for Minecraft's ChunkGenerators: registers the vanilla generator codecs ("noise", "flat") in the generator registry.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

public final class ChunkGenerators {
    private ChunkGenerators() {}

    public static MapCodec<? extends ChunkGenerator> bootstrap(Registry<MapCodec<? extends ChunkGenerator>> registry) {
        Registry.register(registry, "noise", NoiseBasedChunkGenerator.CODEC);
        return Registry.register(registry, "flat", FlatLevelSource.CODEC);
    }
}
