// Stand-in for Minecraft's ContainerSynchronizer: where a server menu sends its changes (set by the player).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerSynchronizer {
    default void sendInitialData(AbstractContainerMenu menu) {}
    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);
    void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack);
    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
