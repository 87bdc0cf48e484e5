/*
 * Registers the scaled biome source codec under the rivencraft namespace, so world data can name
 * it as a biome source type once register is called with the mod bus.
 */
package net.priredor.rivencraft.registry;

import com.mojang.serialization.MapCodec;

import net.priredor.rivencraft.age.PortScaledBiomeSource;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.BiomeSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PortBiomeSources {
    private static final DeferredRegister<MapCodec<? extends BiomeSource>> SOURCES = DeferredRegister.create(
            Registries.BIOME_SOURCE,
            "rivencraft"
    );

    static {
        SOURCES.register("scaled", () -> PortScaledBiomeSource.CODEC);
    }

    private PortBiomeSources() {
    }

    public static void register(IEventBus bus) {
        SOURCES.register(bus);
    }
}
