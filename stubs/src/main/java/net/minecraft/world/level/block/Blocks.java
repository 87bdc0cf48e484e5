// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and the stand-ins name, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    private Blocks() {}
    public static final Block AIR = register("air", AirBlock::new, p().air().noCollision().replaceable().noLootTable());
    /**
     * No block here requires the correct tool, unlike Minecraft's stone, ores and obsidian, which
     * drop nothing when mined without it.
     */
    public static final Block STONE = register("stone", p().mapColor(MapColor.STONE).strength(1.5F, 6.0F));
    public static final Block GRANITE = register("granite", p().strength(1.5F, 6.0F));
    public static final Block DIORITE = register("diorite", p().strength(1.5F, 6.0F));
    public static final Block ANDESITE = register("andesite", p().strength(1.5F, 6.0F));
    /**
     * Grass, logs, leaves, sand, gravel, glass, ice, cactus, fire, TNT and the command blocks are
     * plain Block instances here, while Minecraft gives each its own class (spreading grass,
     * axis-rotated logs, decaying leaves, falling sand and gravel, melting ice and so on), so
     * those behaviours are absent.
     */
    public static final Block GRASS_BLOCK = register("grass_block", p().mapColor(MapColor.GRASS).strength(0.6F).randomTicks());
    public static final Block DIRT = register("dirt", p().mapColor(MapColor.DIRT).strength(0.5F));
    public static final Block COARSE_DIRT = register("coarse_dirt", p().strength(0.5F));
    public static final Block PODZOL = register("podzol", p().strength(0.5F));
    public static final Block MYCELIUM = register("mycelium", p().strength(0.6F));
    public static final Block COBBLESTONE = register("cobblestone", p().strength(2.0F, 6.0F));
    /**
     * Sound types stay at the default for every block except the amethyst ones, whereas Minecraft
     * gives wood, grass, sand, glass and many others their own.
     */
    public static final Block OAK_PLANKS = register("oak_planks", p().mapColor(MapColor.WOOD).strength(2.0F, 3.0F));
    public static final Block OAK_LOG = register("oak_log", p().mapColor(MapColor.WOOD).strength(2.0F));
    public static final Block OAK_LEAVES = register("oak_leaves", p().strength(0.2F).randomTicks().noOcclusion());
    public static final Block BEDROCK = register("bedrock", p().strength(-1.0F, 3600000.0F).noLootTable());
    public static final Block WATER = register("water", q -> new LiquidBlock(Fluids.WATER, q), p().mapColor(MapColor.WATER).noCollision().replaceable().liquid().noLootTable().strength(100.0F));
    /**
     * Minecraft's lava also ticks randomly, which drives its fire spreading; this stub leaves
     * random ticks off.
     */
    public static final Block LAVA = register("lava", q -> new LiquidBlock(Fluids.LAVA, q), p().noCollision().replaceable().liquid().noLootTable().strength(100.0F).lightLevel(s -> 15));
    public static final Block SAND = register("sand", p().mapColor(MapColor.SAND).strength(0.5F));
    public static final Block RED_SAND = register("red_sand", p().strength(0.5F));
    public static final Block GRAVEL = register("gravel", p().strength(0.6F));
    public static final Block CLAY = register("clay", p().strength(0.6F));
    public static final Block SANDSTONE = register("sandstone", p().strength(0.8F));
    public static final Block RED_SANDSTONE = register("red_sandstone", p().strength(0.8F));
    public static final Block GLASS = register("glass", p().strength(0.3F).noOcclusion());
    /**
     * Minecraft's ice ticks randomly and, like packed ice, is slippery; neither block sets this
     * here.
     */
    public static final Block ICE = register("ice", p().strength(0.5F));
    public static final Block PACKED_ICE = register("packed_ice", p().strength(0.5F));
    public static final Block SNOW_BLOCK = register("snow_block", p().strength(0.2F));
    public static final Block OBSIDIAN = register("obsidian", p().strength(50.0F, 1200.0F));
    public static final Block GLOWSTONE = register("glowstone", p().strength(0.3F).lightLevel(s -> 15));
    public static final Block COAL_ORE = register("coal_ore", p().strength(3.0F, 3.0F));
    public static final Block IRON_ORE = register("iron_ore", p().strength(3.0F, 3.0F));
    public static final Block GOLD_ORE = register("gold_ore", p().strength(3.0F, 3.0F));
    public static final Block GOLD_BLOCK = register("gold_block", p().strength(3.0F, 6.0F));
    public static final Block DIAMOND_ORE = register("diamond_ore", p().strength(3.0F, 3.0F));
    public static final Block MOSS_BLOCK = register("moss_block", p().strength(0.1F));
    public static final Block CALCITE = register("calcite", p().strength(0.75F));
    public static final Block TUFF = register("tuff", p().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE = register("deepslate", p().strength(3.0F, 6.0F));
    public static final Block REINFORCED_DEEPSLATE = register("reinforced_deepslate", p().strength(55.0F, 1200.0F));
    public static final Block BASALT = register("basalt", p().strength(1.25F, 4.2F));
    public static final Block BLACKSTONE = register("blackstone", p().strength(1.5F, 6.0F));
    public static final Block NETHERRACK = register("netherrack", p().strength(0.4F));
    public static final Block CRIMSON_NYLIUM = register("crimson_nylium", p().strength(0.4F).randomTicks());
    public static final Block WARPED_NYLIUM = register("warped_nylium", p().strength(0.4F).randomTicks());
    public static final Block SOUL_SAND = register("soul_sand", p().strength(0.5F));
    public static final Block SOUL_SOIL = register("soul_soil", p().strength(0.5F));
    public static final Block END_STONE = register("end_stone", p().strength(3.0F, 9.0F));
    public static final Block CACTUS = register("cactus", p().strength(0.4F).randomTicks());
    public static final Block DEAD_BUSH = register("dead_bush", p().noCollision().replaceable().instabreak());
    public static final Block DANDELION = register("dandelion", p().noCollision().instabreak());
    public static final Block FIRE = register("fire", p().noCollision().replaceable().instabreak().lightLevel(s -> 15).noLootTable());
    public static final Block TNT = register("tnt", p().instabreak());
    public static final Block BOOKSHELF = register("bookshelf", p().mapColor(MapColor.WOOD).strength(1.5F));
    public static final Block CRAFTING_TABLE = register("crafting_table", p().mapColor(MapColor.WOOD).strength(2.5F));
    public static final Block CHEST = register("chest", ChestBlock::new, p().mapColor(MapColor.WOOD).strength(2.5F));
    public static final Block LECTERN = register("lectern", LecternBlock::new, p().mapColor(MapColor.WOOD).strength(2.5F));
    public static final Block SPAWNER = register("spawner", SpawnerBlock::new, p().strength(5.0F).noOcclusion());
    public static final Block BARRIER = register("barrier", p().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion());
    public static final Block LIGHT = register("light", p().replaceable().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion().noCollision().lightLevel(s -> 15));
    public static final Block COMMAND_BLOCK = register("command_block", p().strength(-1.0F, 3600000.0F).noLootTable());
    public static final Block CHAIN_COMMAND_BLOCK = register("chain_command_block", p().strength(-1.0F, 3600000.0F).noLootTable());
    public static final Block REPEATING_COMMAND_BLOCK = register("repeating_command_block", p().strength(-1.0F, 3600000.0F).noLootTable());
    public static final Block STRUCTURE_BLOCK = register("structure_block", p().strength(-1.0F, 3600000.0F).noLootTable());
    public static final Block JIGSAW = register("jigsaw", p().strength(-1.0F, 3600000.0F).noLootTable());
    /**
     * Minecraft's nether portal also ticks randomly, which lets it spawn mobs; random ticks are
     * off in this stub.
     */
    public static final Block NETHER_PORTAL = register("nether_portal", p().noCollision().strength(-1.0F).lightLevel(s -> 11).noLootTable());
    public static final Block END_PORTAL = register("end_portal", p().noCollision().strength(-1.0F, 3600000.0F).lightLevel(s -> 15).noLootTable());
    public static final Block END_GATEWAY = register("end_gateway", p().noCollision().strength(-1.0F, 3600000.0F).lightLevel(s -> 15).noLootTable());
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", p().strength(-1.0F, 3600000.0F).lightLevel(s -> 1).noLootTable());
    public static final Block AMETHYST_BLOCK = register("amethyst_block", AmethystBlock::new, p().mapColor(MapColor.COLOR_PURPLE).strength(1.5F).sound(SoundType.AMETHYST));
    public static final Block BUDDING_AMETHYST = register("budding_amethyst", BuddingAmethystBlock::new, p().mapColor(MapColor.COLOR_PURPLE).randomTicks().strength(1.5F).sound(SoundType.AMETHYST).noLootTable());
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", q -> new AmethystClusterBlock(7.0F, 3.0F, q), p().mapColor(MapColor.COLOR_PURPLE).forceSolidOn().noOcclusion().strength(1.5F).lightLevel(s -> 5));
    public static final Block LARGE_AMETHYST_BUD = register("large_amethyst_bud", q -> new AmethystClusterBlock(5.0F, 3.0F, q), p().mapColor(MapColor.COLOR_PURPLE).forceSolidOn().noOcclusion().strength(1.5F).lightLevel(s -> 4));
    public static final Block MEDIUM_AMETHYST_BUD = register("medium_amethyst_bud", q -> new AmethystClusterBlock(4.0F, 3.0F, q), p().mapColor(MapColor.COLOR_PURPLE).forceSolidOn().noOcclusion().strength(1.5F).lightLevel(s -> 2));
    public static final Block SMALL_AMETHYST_BUD = register("small_amethyst_bud", q -> new AmethystClusterBlock(3.0F, 4.0F, q), p().mapColor(MapColor.COLOR_PURPLE).forceSolidOn().noOcclusion().strength(1.5F).lightLevel(s -> 1));
    public static final Block SHELF_MUSHROOM = register("shelf_mushroom", ShelfMushroomBlock::new, p().noCollision().instabreak());
    public static final Block CAVE_AIR = register("cave_air", AirBlock::new, p().air().noCollision().replaceable().noLootTable());
    public static final Block VOID_AIR = register("void_air", AirBlock::new, p().air().noCollision().replaceable().noLootTable());

    private static Properties p() { return Properties.of(); }
    private static Block register(String name, Properties properties) { return register(name, Block::new, properties); }
    public static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
