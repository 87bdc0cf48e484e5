// Stand-in for Minecraft's BootstrapContext: what the vanilla worldgen bootstraps register into, and the registries they look up.
package net.minecraft.data.worldgen;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.biome.BiomeData;
import net.minecraft.data.worldgen.material.EndMaterialRules;
import net.minecraft.data.worldgen.material.NetherMaterialRules;
import net.minecraft.data.worldgen.material.OverworldMaterialRules;
import net.minecraft.data.worldgen.placement.PlacementUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.BiomeSources;
import net.minecraft.world.level.chunk.ChunkGenerators;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

public interface BootstrapContext<T> {
    Holder.Reference<T> register(ResourceKey<T> key, T value);
    <S> HolderGetter<S> lookup(ResourceKey<? extends Registry<? extends S>> registry);

    /** A context writing into the (writable) registry under key of the given registries. */
    @SuppressWarnings("unchecked")
    static <T> BootstrapContext<T> of(HolderLookup.Provider registries, ResourceKey<? extends Registry<T>> key) {
        WritableRegistry<T> target = (WritableRegistry<T>) registries.lookupOrThrow(key);
        return new BootstrapContext<>() {
            @Override public Holder.Reference<T> register(ResourceKey<T> entry, T value) { return target.register(entry, value); }
            @Override public <S> HolderGetter<S> lookup(ResourceKey<? extends Registry<? extends S>> registry) { return registries.lookupOrThrow(registry); }
        };
    }

    /** Registers the vanilla generator and biome source codecs ("noise", "flat", "fixed", "checkerboard", "multi_noise"). */
    static void bootstrapCodecs() {
        ChunkGenerators.bootstrap(BuiltInRegistries.CHUNK_GENERATOR);
        BiomeSources.bootstrap(BuiltInRegistries.BIOME_SOURCE);
    }

    /** Fills the worldgen data registries (material rules, noise settings, placed features, biomes, multi-noise presets, structures,
     *  structure sets, carvers) in dependency order; each registry must be a WritableRegistry in registries. */
    static void bootstrapWorldgen(HolderLookup.Provider registries) {
        EndMaterialRules.bootstrap(of(registries, Registries.MATERIAL_RULE));
        NetherMaterialRules.bootstrap(of(registries, Registries.MATERIAL_RULE));
        OverworldMaterialRules.bootstrap(of(registries, Registries.MATERIAL_RULE));
        NoiseGeneratorSettings.bootstrap(of(registries, Registries.NOISE_SETTINGS));
        PlacementUtils.bootstrap(of(registries, Registries.PLACED_FEATURE));
        BiomeData.bootstrap(of(registries, Registries.BIOME));
        MultiNoiseBiomeSourceParameterLists.bootstrap(of(registries, Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST));
        StructureSets.bootstrapStructures(of(registries, Registries.STRUCTURE));
        StructureSets.bootstrap(of(registries, Registries.STRUCTURE_SET));
        Carvers.bootstrap(of(registries, Registries.CARVER));
    }
}
