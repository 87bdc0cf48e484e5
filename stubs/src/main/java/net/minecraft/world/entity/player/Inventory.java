// Stand-in for Minecraft's Inventory: 36 main slots (0-8 hotbar), 4 armour slots and the offhand (40).
package net.minecraft.world.entity.player;

import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36, SELECTION_SIZE = 9, SLOT_OFFHAND = 40, NOT_FOUND_INDEX = -1;
    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(41, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) { this.player = player; }

    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { if (slot >= 0 && slot < SELECTION_SIZE) selected = slot; }
    public ItemStack getSelectedItem() { return items.get(selected); }
    public ItemStack setSelectedItem(ItemStack stack) { return items.set(selected, stack); }

    public int getFreeSlot() { for (int i = 0; i < INVENTORY_SIZE; i++) if (items.get(i).isEmpty()) return i; return NOT_FOUND_INDEX; }
    private int slotWithRoomFor(ItemStack stack) {
        if (hasRoom(items.get(selected), stack)) return selected;
        if (hasRoom(items.get(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < INVENTORY_SIZE; i++) if (hasRoom(items.get(i), stack)) return i;
        return NOT_FOUND_INDEX;
    }
    private boolean hasRoom(ItemStack here, ItemStack stack) {
        return !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack) && here.isStackable() && here.getCount() < getMaxStackSize(here);
    }

    /** Adds as much of the stack as fits (the argument shrinks); true when all of it went in. */
    public boolean add(ItemStack stack) { return add(NOT_FOUND_INDEX, stack); }
    /**
     * Unlike Minecraft, a player with infinite materials gets no special case: Minecraft clears a
     * stack that does not fit and reports success, while this stub leaves the remainder and
     * returns false.
     */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot == NOT_FOUND_INDEX && !stack.isStackable()) slot = getFreeSlot();
        if (slot != NOT_FOUND_INDEX && !stack.isStackable()) {
            if (slot < 0 || !items.get(slot).isEmpty()) return false;
            items.set(slot, stack.copyAndClear());
            return true;
        }
        while (!stack.isEmpty()) {
            int target = slot != NOT_FOUND_INDEX ? slot : slotWithRoomFor(stack);
            if (target == NOT_FOUND_INDEX) target = getFreeSlot();
            if (target == NOT_FOUND_INDEX) break;
            ItemStack here = items.get(target);
            if (here.isEmpty()) { here = stack.copyWithCount(0); items.set(target, here); }
            else if (!ItemStack.isSameItemSameComponents(here, stack)) break;
            int move = Math.min(stack.getCount(), getMaxStackSize(here) - here.getCount());
            if (move <= 0) break;
            here.grow(move);
            stack.shrink(move);
            if (slot != NOT_FOUND_INDEX) break;
        }
        return stack.isEmpty();
    }
    public boolean contains(Predicate<ItemStack> test) { for (ItemStack s : items) if (test.test(s)) return true; return false; }

    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { for (ItemStack s : items) if (!s.isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int amount) { return ContainerHelper.removeItem(items, slot, amount); }
    @Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(items, slot); }
    @Override public void setItem(int slot, ItemStack stack) { if (slot >= 0 && slot < items.size()) items.set(slot, stack); }
    /**
     * Does nothing here; Minecraft counts each change so other code can see that the inventory was
     * modified.
     */
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return player.isAlive(); }
    @Override public void clearContent() { for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY); }
}
