/*
 * Opens the screen for a book entity lying in the world when the server asks, and sends the
 * player's chosen action back. Before a screen opens, present confirms that the referenced entity
 * still exists on the client, is a dropped book with the same UUID, and is within reach of the
 * player.
 */
package net.priredor.rivencraft.client;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.entity.DroppedBookEntity;
import net.priredor.rivencraft.network.DroppedBookActionPayload;
import net.priredor.rivencraft.network.OpenDroppedBookScreenPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientDroppedBooks {
    private ClientDroppedBooks() {
    }

    public static boolean present(
        final DroppedBookActionPayload source
    ) {
        final Minecraft mc = Minecraft.getInstance();

        final Entity entity =
            mc.level == null
                ? null
                : mc.level.getEntity(source.entityId());

        // Matching the UUID as well as the numeric id rejects a different entity that reused the
        // id; 64 is the squared distance, so the limit is 8 blocks.
        return mc.player != null &&
            entity instanceof DroppedBookEntity &&
            !entity.isRemoved() &&
            entity.getUUID().equals(source.entityUuid()) &&
            mc.player.distanceToSqr(entity) <= 64;
    }

    public static void send(
        DroppedBookActionPayload source,
        DroppedBookActionPayload.Action action,
        String title
    ) {
        ClientPacketDistributor.sendToServer(
            source.action(action, title, false)
        );
    }

    public static void open(
        OpenDroppedBookScreenPayload payload,
        IPayloadContext context
    ) {
        // The screen work is queued onto the client thread rather than run inside the network
        // handler.
        context.enqueueWork(() -> {
            final DroppedBookActionPayload source =
                payload.source();

            if (!present(source)) {
                return;
            }

            // Only linking and descriptive books get a screen; any other book item is ignored.
            if (source.book().is(
                Rivencraft.LINKING_BOOK.get()
            )) {
                Minecraft.getInstance().gui.setScreen(
                    new PortLinkingBookScreen(source)
                );
            }

            else if (source.book().is(
                Rivencraft.DESCRIPTIVE_BOOK.get()
            )) {
                Minecraft.getInstance().gui.setScreen(
                    new PortDescriptiveBookScreen(source)
                );
            }
        });
    }
}
