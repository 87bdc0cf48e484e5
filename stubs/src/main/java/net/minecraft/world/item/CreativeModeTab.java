// Stand-in for Minecraft's CreativeModeTab: a titled, icon-bearing list of item stacks built on demand.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;
    private List<ItemStack> displayItems = List.of();

    CreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator generator) { this.title = title; this.icon = icon; this.generator = generator; }
    public static Builder builder() { return new Builder(); }
    public Component getDisplayName() { return title; }
    public ItemStack getIconItem() { return icon.get(); }
    public Collection<ItemStack> getDisplayItems() { return displayItems; }
    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> items = new ArrayList<>();
        generator.accept(parameters, (stack, visibility) -> items.add(stack));
        displayItems = items;
    }

    public record ItemDisplayParameters(Object enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {}
    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);
        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void accept(ItemLike item) { accept(new ItemStack(item)); }
        default void acceptAll(Collection<ItemStack> stacks) { stacks.forEach(this::accept); }
    }
    @FunctionalInterface
    public interface DisplayItemsGenerator { void accept(ItemDisplayParameters parameters, Output output); }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (p, o) -> {};
        public Builder title(Component title) { this.title = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { this.icon = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        public Builder withTabsBefore(Object... tabs) { return this; }
        public CreativeModeTab build() { return new CreativeModeTab(title, icon, generator); }
    }
}
