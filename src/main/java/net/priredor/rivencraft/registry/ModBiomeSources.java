/*
 * Registers the scaled biome source's map codec with the biome source registry under the
 * rivencraft namespace.
 */
package net.priredor.rivencraft.registry;

import com.mojang.serialization.MapCodec;

import net.priredor.rivencraft.world.ScaledBiomeSource;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.BiomeSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBiomeSources {
    private static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
            DeferredRegister.create(Registries.BIOME_SOURCE, "rivencraft");

    static {
        // The entry is added when the class is initialised, which happens no later than the first
        // call to register. So it is queued before the register is attached to the bus.
        BIOME_SOURCES.register("scaled", () -> ScaledBiomeSource.CODEC);
    }

    private ModBiomeSources() {
    }

    public static void register(IEventBus modEventBus) {
        BIOME_SOURCES.register(modEventBus);
    }
}
