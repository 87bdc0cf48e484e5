// Stand-in for Minecraft's Items: the vanilla items the mod and the stand-ins name, plus block items for the stand-in's blocks.
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private Items() {}
    /**
     * Each item here is a plain Item with default behaviour, whereas Minecraft gives ender pearls,
     * fire charges, bottles, buckets, books, dyes and stew their own item classes or food
     * components, so using them does nothing in this stub.
     */
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item PAPER = register("paper", new Item.Properties());
    public static final Item BOOK = register("book", new Item.Properties());
    public static final Item LEATHER = register("leather", new Item.Properties());
    public static final Item FEATHER = register("feather", new Item.Properties());
    public static final Item DIAMOND = register("diamond", new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());
    public static final Item GUNPOWDER = register("gunpowder", new Item.Properties());
    public static final Item ENDER_PEARL = register("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item.Properties());
    public static final Item FIRE_CHARGE = register("fire_charge", new Item.Properties());
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item.Properties());
    public static final Item BUCKET = register("bucket", new Item.Properties().stacksTo(16)); // named by the ink mixer recipe
    public static final Item MUSHROOM_STEW = register("mushroom_stew", new Item.Properties().stacksTo(1));
    public static final Item STICK = register("stick", new Item.Properties());
    public static final Item WRITABLE_BOOK = register("writable_book", new Item.Properties().stacksTo(1));
    public static final Item WRITTEN_BOOK = register("written_book", new Item.Properties().stacksTo(16));
    public static final DyeItems DYE = new DyeItems(register("white_dye", new Item.Properties()), register("black_dye", new Item.Properties()),
            register("blue_dye", new Item.Properties()), register("red_dye", new Item.Properties()));
    // Block items, registered under the block's name.
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item STONE = block(Blocks.STONE);
    public static final Item LECTERN = block(Blocks.LECTERN);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE);
    public static final Item BOOKSHELF = block(Blocks.BOOKSHELF);
    public static final Item AMETHYST_BLOCK = block(Blocks.AMETHYST_BLOCK);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    static {
        // Every other stand-in block that drops itself gets a plain block item too.
        for (Block b : BuiltInRegistries.BLOCK)
            if (b.properties().hasLootTable() && !Item.BY_BLOCK.containsKey(b) && "minecraft".equals(BuiltInRegistries.BLOCK.getKey(b).getNamespace())) block(b);
    }

    /** The dyed item set of 26.x (Items.DYE.black() ...), reduced to the colours the mod names. */
    public record DyeItems(Item white, Item black, Item blue, Item red) {}

    private static Item register(String name, Item.Properties properties) { return register(name, Item::new, properties); }
    public static <T extends Item> T register(String name, Function<Item.Properties, T> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }
    private static Item block(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        return register(id.getPath(), p -> new BlockItem(block, p), new Item.Properties().overrideDescription(block.getDescriptionId()));
    }
}
