// Stand-in for Minecraft's MenuType: a registered factory for client-side menus.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    /**
     * Minecraft's MenuType constructor also takes feature flags; this one doesn't.
     */
    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }
    public T create(int id, Inventory inventory) { return constructor.create(id, inventory); }
    public MenuSupplier<T> constructor() { return constructor; }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int id, Inventory inventory);
    }
}
