// Stand-in for Minecraft's MultiNoiseBiomeSourceParameterLists: registers the "overworld" and "nether" presets (plain biome lists).
package net.minecraft.data.worldgen;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.biome.BiomeData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;

public final class MultiNoiseBiomeSourceParameterLists {
    public static final ResourceKey<MultiNoiseBiomeSourceParameterList> OVERWORLD = key("overworld"), NETHER = key("nether");

    private MultiNoiseBiomeSourceParameterLists() {}

    private static ResourceKey<MultiNoiseBiomeSourceParameterList> key(String name) {
        return ResourceKey.create(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST, Identifier.withDefaultNamespace(name));
    }

    public static void bootstrap(BootstrapContext<MultiNoiseBiomeSourceParameterList> context) {
        HolderGetter<Biome> biomes = context.lookup(Registries.BIOME);
        // Vanilla's overworld preset covers every overworld biome with climate ranges; this one
        // names eight biomes and gives no climate.
        context.register(OVERWORLD, new MultiNoiseBiomeSourceParameterList(holders(biomes,
                List.of("plains", "forest", "taiga", "desert", "savanna", "birch_forest", "meadow", "swamp"))));
        context.register(NETHER, new MultiNoiseBiomeSourceParameterList(holders(biomes, BiomeData.NETHER)));
    }

    private static List<Holder<Biome>> holders(HolderGetter<Biome> biomes, List<String> names) {
        return names.stream().map(name -> (Holder<Biome>) biomes.getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name)))).toList();
    }
}
