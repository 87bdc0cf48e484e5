// Stand-in for Minecraft's BiomeTags: the Biome tag keys the mod and the stand-ins name (contents come from data tag files).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    private BiomeTags() {}

    public static final TagKey<Biome> IS_END = create("is_end");
    public static final TagKey<Biome> IS_NETHER = create("is_nether");

    public static TagKey<Biome> create(String name) { return TagKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name)); }
}
