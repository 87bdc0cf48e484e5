/*
 * Descriptive book item. A stack glints when it carries an age id component, and right-clicking
 * reports success without further effect here. The tooltip shows the bound age, or an unbound
 * note, followed by the stack's link properties.
 */
package net.priredor.rivencraft.item;

import java.util.function.Consumer;

import net.priredor.rivencraft.Rivencraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class DescriptiveBookItem extends Item {
    public DescriptiveBookItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The component check is ORed with the vanilla result, so ordinary enchantment glint still
        // shows.
        return stack.has(Rivencraft.AGE_BOOK_ID.get()) || super.isFoil(stack);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Returning SUCCESS with no effect ends the use here instead of passing it on.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        Identifier age = stack.get(Rivencraft.AGE_BOOK_ID.get());
        tooltip.accept(Component.literal(age == null ? "Unbound (26.3 port preview)" : "Age: " + age));
        // Stacks without LINK_PROPERTIES fall back to NONE and add no lines; forDescriptiveBook
        // clears both intra-linking flags, so those are never listed for a descriptive book.
        stack.getOrDefault(Rivencraft.LINK_PROPERTIES.get(), LinkProperties.NONE).forDescriptiveBook().appendTooltip(tooltip);
    }
}
