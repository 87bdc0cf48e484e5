/*
 * Opens book screens on the client when a linking or descriptive book is right-clicked, either in
 * hand or on a book stand. A linking book opens a LinkingBookScreen at once from a copy of the
 * stack. A descriptive book instead sends a request to the server. The reply, an
 * OpenDescriptiveBookScreenPayload, goes through openDescriptiveBook. That method checks the reply
 * against the book still held or on the stand before opening a DescriptiveBookScreen with the
 * traits and writing symbols the server sent.
 */
package net.priredor.rivencraft.client;

import net.priredor.rivencraft.block.entity.BookStandBlockEntity;
import net.priredor.rivencraft.client.screen.DescriptiveBookScreen;
import net.priredor.rivencraft.client.screen.LinkingBookScreen;
import net.priredor.rivencraft.network.OpenDescriptiveBookScreenPayload;
import net.priredor.rivencraft.network.RequestDescriptiveBookScreenPayload;
import net.priredor.rivencraft.registry.ModBlocks;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.priredor.rivencraft.registry.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientBookInteractionHandler {
    private ClientBookInteractionHandler() {
    }

    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!event.getEntity().level().isClientSide()) {
            return;
        }

        boolean linkingBook = event.getItemStack().is(ModItems.LINKING_BOOK.get());
        boolean descriptiveBook = event.getItemStack().is(ModItems.DESCRIPTIVE_BOOK.get());
        if (!linkingBook && !descriptiveBook) {
            return;
        }

        // Cancelling with SUCCESS replaces the normal item use for both kinds of book.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (linkingBook) {
            Minecraft.getInstance().setScreen(new LinkingBookScreen(event.getHand(), event.getItemStack().copy()));
        } else {
            // fromStand is false here, so BlockPos.ZERO fills the position field. The boolean says
            // which hand holds the book.
            PacketDistributor.sendToServer(new RequestDescriptiveBookScreenPayload(false, event.getHand() == InteractionHand.OFF_HAND, BlockPos.ZERO));
        }
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only a right-click on a book stand that holds a book is taken, with an empty hand and
        // without sneaking. Sneaking or holding an item leaves the click to normal block handling.
        if (!event.getEntity().level().isClientSide()
                || event.getEntity().isShiftKeyDown()
                || !event.getItemStack().isEmpty()
                || !event.getLevel().getBlockState(event.getPos()).is(ModBlocks.BOOK_STAND.get())
                || !(event.getLevel().getBlockEntity(event.getPos()) instanceof BookStandBlockEntity stand)) {
            return;
        }
        ItemStack book = stand.getBook();
        if (book.isEmpty()) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // A stand holding some other item still has its click cancelled, but nothing opens.
        if (book.is(ModItems.LINKING_BOOK.get())) {
            Minecraft.getInstance().setScreen(new LinkingBookScreen(event.getPos(), book.copy()));
        } else if (book.is(ModItems.DESCRIPTIVE_BOOK.get())) {
            PacketDistributor.sendToServer(new RequestDescriptiveBookScreenPayload(true, false, event.getPos()));
        }
    }

    public static void openDescriptiveBook(OpenDescriptiveBookScreenPayload payload, IPayloadContext context) {
        // The work is queued onto the client thread because it reads the level and sets the
        // screen.
        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            // The reply is dropped if a screen is already open or if the player is no longer in
            // the dimension the request came from.
            if (minecraft.player == null || minecraft.level == null
                    || minecraft.screen != null || !minecraft.level.dimension().equals(payload.source().dimension())) {
                return;
            }
            InteractionHand hand = payload.offhand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            ItemStack currentBook;
            if (payload.fromStand()) {
                // 64.0 is a squared distance, so the player must be within 8 blocks of the stand's
                // centre.
                if (minecraft.player.distanceToSqr(Vec3.atCenterOf(payload.source().pos())) > 64.0D) {
                    return;
                }
                if (!(minecraft.level.getBlockEntity(payload.source().pos()) instanceof BookStandBlockEntity stand)) {
                    return;
                }
                currentBook = stand.getBook();
            } else {
                currentBook = minecraft.player.getItemInHand(hand);
            }
            // The instability score component is removed from copies of both stacks before they
            // are compared. A reply that differs only in that score still opens, while any other
            // change to the book since the request discards it.
            ItemStack currentWithoutSummary = currentBook.copy();
            ItemStack replyWithoutSummary = payload.book().copy();
            currentWithoutSummary.remove(ModDataComponents.AGE_INSTABILITY_SCORE.get());
            replyWithoutSummary.remove(ModDataComponents.AGE_INSTABILITY_SCORE.get());
            if (!currentBook.is(ModItems.DESCRIPTIVE_BOOK.get())
                    || !ItemStack.isSameItemSameComponents(currentWithoutSummary, replyWithoutSummary)) {
                return;
            }
            // The screen is built from the server's book stack, not the local one, so it shows the
            // server's instability score.
            minecraft.setScreen(payload.fromStand()
                    ? new DescriptiveBookScreen(payload.source().pos(), payload.book(), payload.traits(), payload.writingSymbols())
                    : new DescriptiveBookScreen(hand, payload.book(), payload.traits(), payload.writingSymbols()));
        });
    }
}
