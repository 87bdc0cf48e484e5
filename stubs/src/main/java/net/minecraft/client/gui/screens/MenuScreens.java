// Stand-in for Minecraft's MenuScreens: the screen factory registered for each menu type; opens the screen for a menu.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();
    private MenuScreens() {}

    @FunctionalInterface
    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.putIfAbsent(type, factory) != null) throw new IllegalStateException("Duplicate attempt to register a screen for " + type);
    }

    /** Creates the screen for an opened menu, or null when none is registered. */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> Screen create(MenuType<?> type, M menu, Inventory inventory, Component title) {
        ScreenConstructor<M, ?> factory = (ScreenConstructor<M, ?>) SCREENS.get(type);
        return factory == null ? null : factory.create(menu, inventory, title);
    }
    public static <M extends AbstractContainerMenu> void open(MenuType<?> type, M menu, Inventory inventory, Component title) {
        Screen screen = create(type, menu, inventory, title);
        // Unlike the game, which also makes the new menu the player's containerMenu before it
        // shows the screen, this stub only sets the screen, and an unregistered type opens
        // nothing.
        if (screen != null) Minecraft.getInstance().gui.setScreen(screen);
    }
    public static boolean has(MenuType<?> type) { return SCREENS.containsKey(type); }
}
