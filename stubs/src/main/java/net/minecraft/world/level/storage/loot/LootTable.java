// Stand-in for Minecraft's LootTable: only its identity (ResourceKey<LootTable>) is used; the host resolves the data file.
package net.minecraft.world.level.storage.loot;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    private final List<ItemStack> items;
    public LootTable(List<ItemStack> items) { this.items = items; }
}
