/*
 * Registers two chunk generator codecs under the rivencraft namespace, so dimension data can name
 * rivencraft:age_flat or rivencraft:age_features as its generator type. The register method hands
 * both queued entries to the mod event bus.
 */
package net.priredor.rivencraft.registry;

import com.mojang.serialization.MapCodec;

import net.priredor.rivencraft.world.AgeFeatureChunkGenerator;
import net.priredor.rivencraft.world.AgeFlatChunkGenerator;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModChunkGenerators {
    private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "rivencraft");

    static {
        // This runs when the class is first loaded, which register triggers, so both entries are
        // queued before the registry event fires.
        GENERATORS.register("age_flat", () -> AgeFlatChunkGenerator.CODEC);
        GENERATORS.register("age_features", () -> AgeFeatureChunkGenerator.CODEC);
    }

    private ModChunkGenerators() {
    }

    public static void register(IEventBus bus) {
        GENERATORS.register(bus);
    }
}
