// Stand-in for Minecraft's LootTable: only its identity (ResourceKey<LootTable>) is used; the host resolves the data file.
package net.minecraft.world.level.storage.loot;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    private final List<ItemStack> items;
    public LootTable(List<ItemStack> items) { this.items = items; }
    /** The stacks the table gives; the stand-in tables are fixed lists. */
    public List<ItemStack> items() { return items.stream().map(ItemStack::copy).toList(); }
}
