// Stand-in for Minecraft's BlockTags: the Block tag keys the mod and the stand-ins name (contents come from data tag files).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}

    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> PORTALS = create("portals");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> SAPLINGS = create("saplings");
    public static final TagKey<Block> GRASS_BLOCKS = create("grass_blocks");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> WOOL = create("wool");
    public static final TagKey<Block> PLANKS = create("planks");
    public static final TagKey<Block> STONE_ORE_REPLACEABLES = create("stone_ore_replaceables");
    public static final TagKey<Block> DEEPSLATE_ORE_REPLACEABLES = create("deepslate_ore_replaceables");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> BASE_STONE_NETHER = create("base_stone_nether");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_AXE = create("mineable/axe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
    public static final TagKey<Block> MINEABLE_WITH_HOE = create("mineable/hoe");
    public static final TagKey<Block> REPLACEABLE = create("replaceable");
    public static final TagKey<Block> REPLACEABLE_BY_TREES = create("replaceable_by_trees");
    public static final TagKey<Block> FEATURES_CANNOT_REPLACE = create("features_cannot_replace");
    public static final TagKey<Block> BEDS = create("beds");
    public static final TagKey<Block> FIRE = create("fire");
    public static final TagKey<Block> WITHER_IMMUNE = create("wither_immune");
    public static final TagKey<Block> DRAGON_IMMUNE = create("dragon_immune");
    public static final TagKey<Block> ICE = create("ice");
    public static final TagKey<Block> SNOW = create("snow");

    public static TagKey<Block> create(String name) { return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)); }
}
