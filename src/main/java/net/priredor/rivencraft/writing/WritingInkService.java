/*
 * Turns a sheet of paper into a link panel page by spending ink from a vial held in the other
 * hand. canPrepareLinkPanel holds the conditions, and prepareLinkPanel rechecks them on the server
 * before swapping items; ink costs are read from config on each call.
 */
package net.priredor.rivencraft.writing;

import net.priredor.rivencraft.PortConfig;
import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.InkVialItem;
import net.priredor.rivencraft.item.PageItem;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class WritingInkService {
    private WritingInkService() {}

    public static int symbolCopyCost() { return PortConfig.SYMBOL_INK_COST.get(); }
    public static int linkPanelCost() { return PortConfig.LINK_PANEL_INK_COST.get(); }

    public static boolean canPrepareLinkPanel(Player player, InteractionHand vialHand) {
        var vial = player.getItemInHand(vialHand);
        var page = player.getItemInHand(other(vialHand));
        var remaining = InkVialItem.remaining(vial);
        // The vial must hold at least the panel cost and at most 16 units, and the other hand must
        // hold plain paper.
        return vial.is(Rivencraft.INK_VIAL.get()) && remaining >= linkPanelCost()
                && remaining <= 16 && page.is(Items.PAPER);
    }

    public static boolean prepareLinkPanel(Player player, InteractionHand vialHand) {
        if (player.level().isClientSide() || !canPrepareLinkPanel(player, vialHand)) return false;
        var pageHand = other(vialHand);
        var page = player.getItemInHand(pageHand);
        var vial = player.getItemInHand(vialHand);
        var newInk = InkVialItem.remaining(vial) - linkPanelCost();
        var panel = PageItem.createLinkPanelPage();
        // Example: 5 units with a cost of 2 gives a new vial holding 3; spending exactly the
        // remaining ink gives an empty glass bottle.
        var spentVial = newInk == 0 ? new ItemStack(Items.GLASS_BOTTLE)
                : new ItemStack(Rivencraft.INK_VIAL.get());
        if (newInk > 0) spentVial.set(Rivencraft.INK_REMAINING.get(), newInk);
        // A single item is replaced in the hand; from a larger stack one is taken, and the result
        // goes to the inventory or is dropped if the inventory refuses it.
        if (page.getCount() == 1) player.setItemInHand(pageHand, panel);
        else { page.shrink(1); giveOrDrop(player, panel); }
        if (vial.getCount() == 1) player.setItemInHand(vialHand, spentVial);
        else { vial.shrink(1); giveOrDrop(player, spentVial); }
        return true;
    }

    private static InteractionHand other(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND;
    }

    private static void giveOrDrop(Player player, ItemStack stack) {
        if (!player.getInventory().add(stack)) player.drop(stack, false,
                Prediction.SERVER_ONLY);
    }
}
