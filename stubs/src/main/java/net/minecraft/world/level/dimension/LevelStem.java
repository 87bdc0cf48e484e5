// Stand-in for Minecraft's LevelStem: a dimension type plus the chunk generator of one level (and its own seed, if any).
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator, OptionalLong seed) {
    public static final ResourceKey<LevelStem> OVERWORLD = key("overworld");
    public static final ResourceKey<LevelStem> NETHER = key("the_nether");
    public static final ResourceKey<LevelStem> END = key("the_end");

    public LevelStem(Holder<DimensionType> type, ChunkGenerator generator) { this(type, generator, OptionalLong.empty()); }
    private static ResourceKey<LevelStem> key(String name) { return ResourceKey.create(Registries.LEVEL_STEM, Identifier.withDefaultNamespace(name)); }
}
