/*
 * Opens the book screens on the client when a linking or descriptive book is used from the hand,
 * or when a book stand holding one is used with an empty hand. Both handlers cancel the event with
 * a SUCCESS result and give the screen a copy of the book instead of the stack itself.
 */
package net.priredor.rivencraft.client;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.block.entity.BookStandBlockEntity;
import net.priredor.rivencraft.network.UseBookStandPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "rivencraft", value = Dist.CLIENT)
public final class PortBookInteractionHandler {
    private PortBookInteractionHandler() {}

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Acts only on the client side of the event.
        if (!event.getEntity().level().isClientSide()) return;
        boolean linking = event.getItemStack().is(Rivencraft.LINKING_BOOK.get());
        boolean descriptive = event.getItemStack().is(Rivencraft.DESCRIPTIVE_BOOK.get());
        if (!linking && !descriptive) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The screen is told which hand held the book.
        Minecraft.getInstance().setScreenAndShow(linking
                ? new PortLinkingBookScreen(event.getHand(), event.getItemStack().copy())
                : new PortDescriptiveBookScreen(event.getHand(), event.getItemStack().copy()));
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Sneaking or holding any item skips this, leaving the block's normal use.
        if (!event.getLevel().isClientSide() || event.getEntity().isShiftKeyDown()
                || !event.getItemStack().isEmpty()
                || !(event.getLevel().getBlockEntity(event.getPos()) instanceof BookStandBlockEntity stand)) return;
        ItemStack book = stand.getBook();
        if (!book.is(Rivencraft.LINKING_BOOK.get()) && !book.is(Rivencraft.DESCRIPTIVE_BOOK.get())) return;
        event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS);
        // The stand is identified by its dimension and position, together with a copy of the book
        // it holds.
        UseBookStandPayload source = new UseBookStandPayload(event.getLevel().dimension().identifier(),
                event.getPos(), book.copy());
        Minecraft.getInstance().setScreenAndShow(book.is(Rivencraft.LINKING_BOOK.get())
                ? new PortLinkingBookScreen(source) : new PortDescriptiveBookScreen(source));
    }
}
