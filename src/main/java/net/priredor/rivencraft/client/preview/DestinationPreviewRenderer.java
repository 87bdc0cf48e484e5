/*
 * Contract for a GUI preview of a link destination: accept supplies the destination, tick advances
 * its state, and render draws into the given rectangle. Exploration, rotation, keys, reset and
 * close default to inactive no-ops, so display-only implementations override none of them.
 */
package net.priredor.rivencraft.client.preview;

import net.priredor.rivencraft.network.LinkPreviewPayload;
import net.minecraft.client.gui.GuiGraphics;

public interface DestinationPreviewRenderer extends AutoCloseable {
    void accept(LinkPreviewPayload payload);

    void tick();

    void render(
            GuiGraphics graphics,
            int left,
            int top,
            int width,
            int height,
            float partialTick);

    default boolean supportsExploration() { return false; }

    default boolean isExploring() { return false; }

    default void setExploring(boolean exploring) {}

    default void rotate(double deltaX, double deltaY) {}

    default boolean keyPressed(int keyCode, int scanCode) { return false; }

    default boolean keyReleased(int keyCode, int scanCode) { return false; }

    default void resetView() {}

    @Override
    default void close() {}
}
