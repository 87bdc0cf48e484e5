/*
 * Routes a link preview from the server onto the client thread. The explore overlay takes it first
 * if one is active. Otherwise it goes to an open LinkingBookScreen or DescriptiveBookScreen, and
 * it is dropped when neither is showing.
 */
package net.priredor.rivencraft.client;

import net.priredor.rivencraft.client.screen.DescriptiveBookScreen;
import net.priredor.rivencraft.client.screen.LinkingBookScreen;
import net.priredor.rivencraft.network.LinkPreviewPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientLinkPreviewHandler {
    private ClientLinkPreviewHandler() {
    }

    public static void handle(LinkPreviewPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (ClientBookExploreOverlay.acceptPreview(payload)) {
                return;
            }
            Screen screen = Minecraft.getInstance().screen;
            if (screen instanceof LinkingBookScreen linkingBookScreen) {
                linkingBookScreen.acceptPreview(payload);
            } else if (Minecraft.getInstance().screen instanceof DescriptiveBookScreen descriptiveBookScreen) {
                descriptiveBookScreen.acceptPreview(payload);
            }
        });
    }
}
