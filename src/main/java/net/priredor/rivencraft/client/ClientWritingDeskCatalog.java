package net.priredor.rivencraft.client;

import net.priredor.rivencraft.menu.WritingDeskMenu;
import net.priredor.rivencraft.network.WritingDeskCatalogPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientWritingDeskCatalog {
    private ClientWritingDeskCatalog() {
    }

    /**
     * Applies the catalog on the client main thread, and only to the open desk menu it was sent
     * for; a catalog for a menu since closed is dropped.
     */
    public static void handle(final WritingDeskCatalogPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            final LocalPlayer player = Minecraft.getInstance().player;
            if (player != null && player.containerMenu instanceof WritingDeskMenu menu
                    && menu.containerId == payload.containerId()) {
                menu.setCatalog(payload.symbols());
            }
        });
    }
}
