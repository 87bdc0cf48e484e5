// Stand-in for Minecraft's Item: an item kind with default components and overridable use/tooltip hooks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import org.jetbrains.annotations.Nullable;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final DataComponentMap components;
    private final String descriptionId;

    public Item(Properties properties) {
        this.components = properties.components.build();
        this.descriptionId = properties.descriptionId();
    }

    public static Item byBlock(Block block) {
        Item air = Items.AIR; // loads Items first, so vanilla block items exist
        return BY_BLOCK.getOrDefault(block, air);
    }

    public DataComponentMap components() { return components; }
    @Override public Item asItem() { return this; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public Component getName(ItemStack stack) {
        Component name = stack.getComponents().get(DataComponents.ITEM_NAME);
        return name != null ? name : Component.translatable(descriptionId);
    }

    /**
     * Always PASS in this stub; Minecraft's default use also acts on consumable, equippable and
     * similar components of the stack.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    /**
     * Always false in this stub, unlike Minecraft, whose default gives enchanted stacks a glint.
     */
    public boolean isFoil(ItemStack stack) { return false; }
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {}
    @Override public String toString() { return descriptionId; }

    public static class Properties {
        /**
         * Starts from only a 64 stack limit, unlike Minecraft's Properties, which start from a
         * wider set of common default components such as rarity, lore and enchantments.
         */
        final DataComponentMap.Builder components = DataComponentMap.builder().set(DataComponents.MAX_STACK_SIZE, 64);
        @Nullable ResourceKey<Item> id;
        @Nullable String descriptionId;
        boolean blockPrefix;

        public Properties stacksTo(int max) { return component(DataComponents.MAX_STACK_SIZE, max); }
        public <T> Properties component(DataComponentType<T> type, T value) { components.set(type, value); return this; }
        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
        public Properties overrideDescription(String descriptionId) { this.descriptionId = descriptionId; return this; }
        public Properties useBlockDescriptionPrefix() { this.blockPrefix = true; return this; }
        String descriptionId() {
            if (descriptionId != null) return descriptionId;
            if (id == null) throw new IllegalStateException("Item id not set");
            return (blockPrefix ? "block." : "item.") + id.identifier().getNamespace() + "." + id.identifier().getPath().replace('/', '.');
        }
    }

    public interface TooltipContext {
    }
}
