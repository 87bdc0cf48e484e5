/*
 * Wraps a travel attempt for a book held in hand. The stack stays out of the hand while the
 * supplied travel runs, and afterwards the method decides where the book ends up.
 */
package net.priredor.rivencraft.item;

import java.util.function.Supplier;

import net.priredor.rivencraft.advancement.ProgressionAdvancements;
import net.priredor.rivencraft.entity.DroppedBookEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class PortHandheldTravel {
    private PortHandheldTravel() {
    }

    /**
     * Takes the hand-held book out of the hand before travelling, drops it at the
     * departure point on success, and restores or drops it to the player otherwise.
     */
    public static String travel(ServerPlayer player, InteractionHand hand,
            ItemStack book, Supplier<String> travel) {
        // Reference comparison requires the very same stack object to still be in the hand, not
        // just an equal one.
        if (book.isEmpty() || player.getItemInHand(hand) != book) {
            return "Book is no longer in the active hand";
        }
        ServerLevel source = player.level();
        Vec3 departure = player.position();
        // The hand is cleared before travel runs, so the book does not go along to the
        // destination.
        player.setItemInHand(hand, ItemStack.EMPTY);
        boolean dropped = false;
        try {
            String failure = travel.get();
            if (failure != null) return failure;
            ProgressionAdvancements.awardAgeTravel(player);
            // The award is given before the drop. If spawning the dropped book fails, the finally
            // block still returns the book to the player.
            dropped = source.addFreshEntity(new DroppedBookEntity(source, departure, book));
            return null;
        } finally {
            // Runs on failure, when travel throws, and when the drop could not spawn. The book
            // goes back into an empty hand, else into the inventory, else it is dropped at the
            // player.
            if (!dropped) {
                if (player.getItemInHand(hand).isEmpty()) {
                    player.setItemInHand(hand, book);
                } else if (!player.getInventory().add(book)) {
                    player.drop(book, false, Prediction.SERVER_ONLY);
                }
            }
            // Syncs the hand and inventory change to the client in every case.
            player.containerMenu.broadcastChanges();
        }
    }
}
