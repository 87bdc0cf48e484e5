// Stand-in for Minecraft's BiomeData: registers the vanilla biomes; overworld biomes list the vanilla ore placed features.
package net.minecraft.data.worldgen.biome;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.data.worldgen.placement.PlacementUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class BiomeData {
    public static final List<String> OVERWORLD = List.of("plains", "sunflower_plains", "snowy_plains", "forest", "flower_forest", "birch_forest",
            "dark_forest", "taiga", "snowy_taiga", "old_growth_spruce_taiga", "savanna", "jungle", "swamp", "desert", "badlands", "meadow",
            "cherry_grove", "windswept_hills", "stony_peaks", "beach", "river", "ocean", "deep_ocean", "warm_ocean", "mushroom_fields",
            "lush_caves", "dripstone_caves", "deep_dark", "sulfur_caves");
    public static final List<String> NETHER = List.of("nether_wastes", "soul_sand_valley", "crimson_forest", "warped_forest", "basalt_deltas");
    public static final List<String> END = List.of("the_end", "end_highlands", "end_midlands", "small_end_islands", "end_barrens");

    private BiomeData() {}

    /** Needs the placed features (PlacementUtils.bootstrap) registered first. */
    public static void bootstrap(BootstrapContext<Biome> context) {
        HolderGetter<PlacedFeature> features = context.lookup(Registries.PLACED_FEATURE);
        HolderSet<PlacedFeature> ores = HolderSet.direct(PlacementUtils.ORES.stream()
                .map(key -> (Holder<PlacedFeature>) features.getOrThrow(key)).toList());
        // Every overworld biome shares this one settings object, whose single feature step holds
        // only the four ores; vanilla biomes each carry their own features, spawns, climate and
        // effects.
        BiomeGenerationSettings overworld = new BiomeGenerationSettings(List.of(ores));
        for (String name : OVERWORLD) context.register(key(name), new Biome(overworld));
        for (String name : NETHER) context.register(key(name), new Biome());
        for (String name : END) context.register(key(name), new Biome());
        context.register(key("the_void"), new Biome());
    }

    private static ResourceKey<Biome> key(String name) { return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name)); }
}
