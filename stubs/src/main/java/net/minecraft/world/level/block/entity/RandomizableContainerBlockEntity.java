// Stand-in for Minecraft's RandomizableContainerBlockEntity: a container block entity that may be filled from a loot table when first opened.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;
import org.jetbrains.annotations.Nullable;

public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container {
    /** How the host fills a container from a loot table (set by the host that reads loot tables). */
    public static LootFiller LOOT_FILLER = (be, table, seed, player) -> {};
    @Nullable protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
    protected abstract NonNullList<ItemStack> getItems();

    public void setLootTable(@Nullable ResourceKey<LootTable> table, long seed) { this.lootTable = table; this.lootTableSeed = seed; }
    /**
     * With the default LOOT_FILLER, which does nothing, this only clears lootTable and marks the
     * entity changed, leaving the slots empty; Minecraft rolls the table's loot into the slots
     * here.
     */
    public void unpackLootTable(@Nullable Player player) {
        if (lootTable == null || level == null || level.isClientSide()) return;
        ResourceKey<LootTable> table = lootTable;
        lootTable = null;
        LOOT_FILLER.fill(this, table, lootTableSeed, player);
        setChanged();
    }

    @Override public boolean isEmpty() { unpackLootTable(null); return getItems().stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { unpackLootTable(null); return getItems().get(slot); }
    @Override public ItemStack removeItem(int slot, int amount) {
        unpackLootTable(null);
        ItemStack r = ContainerHelper.removeItem(getItems(), slot, amount);
        if (!r.isEmpty()) setChanged();
        return r;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) { unpackLootTable(null); return ContainerHelper.takeItem(getItems(), slot); }
    @Override public void setItem(int slot, ItemStack stack) {
        unpackLootTable(null);
        getItems().set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }
    @Override public boolean stillValid(Player player) { return Container.stillValidBlockEntity(this, player); }
    @Override public void clearContent() { getItems().clear(); }

    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        lootTable = input.read("LootTable", Identifier.CODEC).map(id -> ResourceKey.create(Registries.LOOT_TABLE, id)).orElse(null);
        lootTableSeed = input.getLongOr("LootTableSeed", 0L);
        if (lootTable == null) ContainerHelper.loadAllItems(input, getItems());
    }
    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (lootTable != null) {
            output.store("LootTable", Identifier.CODEC, lootTable.identifier());
            if (lootTableSeed != 0L) output.putLong("LootTableSeed", lootTableSeed);
        } else ContainerHelper.saveAllItems(output, getItems());
    }

    @FunctionalInterface
    public interface LootFiller { void fill(RandomizableContainerBlockEntity container, ResourceKey<LootTable> table, long seed, @Nullable Player player); }
}
