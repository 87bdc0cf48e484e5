/*
 * Draws a fallback destination preview made of two phase-shifted animated spirals, tinted with the
 * sky colour from the last payload. accept stores that colour and tick advances a frame counter.
 * render fills a dark background and walks a grid of 3-pixel cells inside a 1-pixel margin. For
 * each cell it takes the brighter of the two spirals, fades it in over time, and skips faint cells
 * before drawing the tinted cells and an outline.
 */
package net.priredor.rivencraft.client.preview;

import net.priredor.rivencraft.network.LinkPreviewPayload;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Fallback preview that draws an animated spiral tinted with the transmitted
 * destination sky colour.
 */
public final class LegacyDestinationPreviewRenderer implements DestinationPreviewRenderer {
    private static final int CELL_SIZE = 3;
    private static final int BORDER_COLOR = 0xFF7B6AA8;

    private int ticks;
    /**
     * This opaque tint applies until accept supplies a sky colour.
     */
    private int linkColor = 0xFF006666;

    @Override
    public void accept(final LinkPreviewPayload payload) {
        // Alpha is forced to opaque, so sky colour 0x00123456 becomes 0xFF123456.
        this.linkColor = 0xFF000000 | (payload.skyColor() & 0x00FFFFFF);
    }

    @Override
    public void tick() {
        this.ticks++;
    }

    @Override
    public void render(final GuiGraphics graphics,
                       final int left,
                       final int top,
                       final int width,
                       final int height,
                       final float partialTick) {
        graphics.fill(left, top, left + width, top + height, 0xFF000011);

        final float time = (this.ticks + partialTick) * 0.035F;
        // The spirals fade in linearly and reach full strength when time hits 1.8, which is about
        // 51 ticks (1.8 / 0.035 ≈ 51.4).
        final float reveal = Math.min(1.0F, time / 1.8F);
        // Starting at 1 and stopping before the last row and column keeps cells off the 1-pixel
        // outline drawn at the end.
        for (int y = 1; y < height - 1; y += CELL_SIZE) {
            for (int x = 1; x < width - 1; x += CELL_SIZE) {
                // Both axes are divided by height, so the pattern keeps its aspect and is centred
                // at (0, 0), with y spanning about -0.5 to 0.5.
                final float normalizedX = (x - width * 0.5F) / height;
                final float normalizedY = (y - height * 0.5F) / height;
                final float first = spiral(normalizedX, normalizedY, time, 0.0F);
                final float second = spiral(normalizedX, normalizedY, time, 2.35F);
                final float intensity = Math.max(first, second) * reveal;
                // Cells at or below this cutoff are left as background, so early frames with a
                // small reveal draw few cells.
                if (intensity <= 0.035F) {
                    continue;
                }

                // A floor of 0.12 keeps drawn cells visible, and the scale is capped at 1.
                final int color = scaledColor(this.linkColor, Math.min(1.0F, 0.12F + intensity));
                // The far edge is clamped to width - 1 and height - 1, so the last cell in a row
                // or column is cut short at the inner margin.
                graphics.fill(left + x,
                              top + y,
                              left + Math.min(width - 1, x + CELL_SIZE),
                              top + Math.min(height - 1, y + CELL_SIZE),
                              color);
            }
        }

        graphics.renderOutline(left, top, width, height, BORDER_COLOR);
    }

    private static float spiral(final float x,
                                final float y,
                                final float time,
                                final float phase) {
        final float distance = (float) Math.sqrt(x * x + y * y);
        final float angle = (float) Math.atan2(y, x);
        final float arm = 0.5F + 0.5F * (float) Math.cos(
            angle * 3.0F - distance * 25.0F + time * 4.0F + phase
        );
        final float pulse = 0.72F + 0.28F * noise(x * 31.0F, y * 31.0F, time + phase);
        // The core falls to 0 at distance 1 / 2.15 ≈ 0.465, so points further out never light.
        // With arm and core in [0, 1] and pulse in [0.72, 1), the result stays in [0, 1].
        final float core = Math.max(0.0F, 1.0F - distance * 2.15F);

        return core * (0.28F + arm * 0.72F) * pulse;
    }

    private static float noise(final float x, final float y, final float time) {
        final double value = Math.sin(x * 12.9898D + y * 78.233D + time * 19.19D) * 43758.5453D;
        // Keeps only the fractional part, giving a value in [0, 1).
        return (float) (value - Math.floor(value));
    }

    private static int scaledColor(final int color, final float scale) {
        // A fixed bias per channel (18, 24, 42) is scaled along with the colour and clamped at
        // 255. For the default 0xFF006666 at scale 0.5 this gives red 9, green 51 + 12 = 63 and
        // blue 51 + 21 = 72.
        final int red = Math.min(255, Math.round(((color >> 16) & 255) * scale + 18.0F * scale));
        final int green = Math.min(255, Math.round(((color >> 8) & 255) * scale + 24.0F * scale));
        final int blue = Math.min(255, Math.round((color & 255) * scale + 42.0F * scale));
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }
}
