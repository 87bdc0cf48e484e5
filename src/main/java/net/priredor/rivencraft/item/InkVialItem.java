/*
 * Ink vial holding up to 16 uses, tracked in the INK_REMAINING component, where a missing
 * component means full. Using it with paper in the other hand makes the server delegate to
 * WritingInkService.prepareLinkPanel. The client only predicts success from what is in the
 * player's hands.
 */
package net.priredor.rivencraft.item;

import java.util.function.Consumer;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.writing.WritingInkService;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class InkVialItem extends Item {
    public static final int CAPACITY = 16;

    public InkVialItem(Properties properties) { super(properties); }

    /**
     * A stack with no INK_REMAINING component reads as CAPACITY, i.e. 16.
     */
    public static int remaining(ItemStack stack) {
        return stack.getOrDefault(Rivencraft.INK_REMAINING.get(), CAPACITY);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client mirrors the visible conditions (vial in this hand, paper in the other, ink
        // from 1 to 16) without changing anything; the server decides the real outcome.
        if (level.isClientSide()) {
            // Paper is looked for in the opposite hand, so a vial in the main hand checks the
            // offhand and vice versa.
            InteractionHand paperHand = hand == InteractionHand.MAIN_HAND
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            ItemStack vial = player.getItemInHand(hand);
            int remaining = remaining(vial);
            return player.getItemInHand(hand).is(Rivencraft.INK_VIAL.get())
                    && player.getItemInHand(paperHand).is(Items.PAPER)
                    && remaining > 0 && remaining <= CAPACITY
                    ? InteractionResult.SUCCESS
                    : InteractionResult.PASS;
        }
        // On the server, SUCCESS or PASS comes entirely from prepareLinkPanel's result.
        return WritingInkService.prepareLinkPanel(player, hand) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // Remaining ink is shown against capacity, e.g. an unused vial shows 16 and 16.
        tooltip.accept(Component.translatable("item.rivencraft.ink_vial.remaining", remaining(stack), CAPACITY));
        tooltip.accept(Component.translatable("item.rivencraft.ink_vial.usage"));
    }
}
