/*
 * Registers the codecs for two chunk generator types, flat and rock-feature ages, under the
 * rivencraft namespace. Data can then choose either generator type by name.
 */
package net.priredor.rivencraft.registry;

import com.mojang.serialization.MapCodec;

import net.priredor.rivencraft.age.PortFeatureChunkGenerator;
import net.priredor.rivencraft.age.PortFlatChunkGenerator;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PortChunkGenerators {
    private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERATORS = DeferredRegister.create(
            Registries.CHUNK_GENERATOR,
            "rivencraft"
    );

    static {
        // The names "age_flat" and "age_rocks" are what data must use, and they are independent of
        // the class names.
        GENERATORS.register("age_flat", () -> PortFlatChunkGenerator.CODEC);
        GENERATORS.register("age_rocks", () -> PortFeatureChunkGenerator.CODEC);
    }

    private PortChunkGenerators() {
    }

    /**
     * Attaches the already queued generator entries to the given bus, which must happen during mod
     * setup for them to exist.
     */
    public static void register(IEventBus bus) {
        GENERATORS.register(bus);
    }
}
