// Stand-in for Minecraft's InventoryMenu: the player's own inventory screen (main slots and hotbar only).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory, Player owner) {
        super(null, 0);
        // Adds only the main and hotbar slots, unlike Minecraft, which also adds crafting, armour
        // and offhand slots first.
        addStandardInventorySlots(inventory, 8, 84);
    }
    @Override public boolean stillValid(Player player) { return true; }
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack source = slot.getItem(), original = source.copy();
        boolean moved = index < 27 ? moveItemStackTo(source, 27, 36, false) : moveItemStackTo(source, 0, 27, false);
        if (!moved) return ItemStack.EMPTY;
        if (source.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return original;
    }
}
