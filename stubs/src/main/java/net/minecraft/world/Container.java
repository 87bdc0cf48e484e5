// Stand-in for Minecraft's Container: an indexed set of item stacks.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface Container extends Iterable<ItemStack> {
    int DEFAULT_DISTANCE_BUFFER = 4;
    int getContainerSize();
    boolean isEmpty();
    ItemStack getItem(int slot);
    ItemStack removeItem(int slot, int amount);
    ItemStack removeItemNoUpdate(int slot);
    void setItem(int slot, ItemStack stack);
    default int getMaxStackSize() { return 99; }
    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    void setChanged();
    boolean stillValid(Player player);
    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }
    void clearContent();
    default int countItem(Item item) {
        int n = 0;
        for (ItemStack s : this) if (s.is(item)) n += s.getCount();
        return n;
    }
    @Override default java.util.Iterator<ItemStack> iterator() {
        return new java.util.Iterator<>() {
            int i;
            public boolean hasNext() { return i < getContainerSize(); }
            public ItemStack next() { return getItem(i++); }
        };
    }
    static boolean stillValidBlockEntity(net.minecraft.world.level.block.entity.BlockEntity be, Player player) {
        return stillValidBlockEntity(be, player, DEFAULT_DISTANCE_BUFFER);
    }
    /**
     * Uses a fixed reach of 4.5 plus the buffer, measured to the block's centre; Minecraft instead
     * checks the player's block interaction range against the block's box.
     */
    static boolean stillValidBlockEntity(net.minecraft.world.level.block.entity.BlockEntity be, Player player, float buffer) {
        var level = be.getLevel();
        var pos = be.getBlockPos();
        if (level == null || level.getBlockEntity(pos) != be) return false;
        double r = 4.5 + buffer;
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= r * r;
    }
}
