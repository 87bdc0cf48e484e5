/*
 * Lets the explore overlay drive a book screen that handed over control: tick and draw it, pass
 * preview data along, and either reopen it or drop its preview.
 */
package net.priredor.rivencraft.client.screen;

import net.priredor.rivencraft.network.LinkPreviewPayload;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/** Callbacks the explore overlay uses to drive a book screen. */
public interface ExplorableBookScreen {
    Screen asScreen();
    void tickExploreOverlay();
    void renderExploreOverlay(GuiGraphics graphics, float partialTick);
    void returnFromExploreOverlay();
    void abandonExploreOverlay();
    void acceptExplorePreview(LinkPreviewPayload payload);
}
