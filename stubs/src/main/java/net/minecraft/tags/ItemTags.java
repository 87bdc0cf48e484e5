// Stand-in for Minecraft's ItemTags: the Item tag keys the mod and the stand-ins name (contents come from data tag files).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    private ItemTags() {}

    public static final TagKey<Item> LOGS = create("logs");
    public static final TagKey<Item> PLANKS = create("planks");
    public static final TagKey<Item> WOOL = create("wool");
    public static final TagKey<Item> LEAVES = create("leaves");
    public static final TagKey<Item> SAPLINGS = create("saplings");
    public static final TagKey<Item> FLOWERS = create("flowers");

    public static TagKey<Item> create(String name) { return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)); }
}
