// Stand-in for Minecraft's Biomes: resource keys of vanilla biomes.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Biomes {
    public static final ResourceKey<Biome> THE_VOID = key("the_void"), PLAINS = key("plains"), LUSH_CAVES = key("lush_caves"),
            NETHER_WASTES = key("nether_wastes"), SOUL_SAND_VALLEY = key("soul_sand_valley"), CRIMSON_FOREST = key("crimson_forest"),
            WARPED_FOREST = key("warped_forest"), BASALT_DELTAS = key("basalt_deltas"), THE_END = key("the_end"),
            END_HIGHLANDS = key("end_highlands"), END_MIDLANDS = key("end_midlands"), SMALL_END_ISLANDS = key("small_end_islands"),
            END_BARRENS = key("end_barrens");

    private Biomes() {}

    private static ResourceKey<Biome> key(String name) { return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name)); }
}
