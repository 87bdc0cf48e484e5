/*
 * Draws the link panel on the right page of a bound book. When a preview is open and its render
 * call returns true, that drawing stands. Otherwise the panel paints a dark fill with two animated
 * three-armed spirals that fade in, then a border. The owning screen calls open once it has the
 * book, tick on every client tick, render on every frame and close when finished, and it uses
 * contains to hit-test clicks in book-relative coordinates.
 */
package net.priredor.rivencraft.client;

import net.priredor.rivencraft.network.DroppedBookActionPayload;
import net.priredor.rivencraft.network.UseBookStandPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

final class PortLegacyLinkPanel {

    /**
     * Panel rectangle relative to the book's top-left corner. The public render adds the book
     * origin to it, while contains expects coordinates that are already book-relative.
     */
    static final int X = 173;
    static final int Y = 20;
    static final int WIDTH = 132;
    static final int HEIGHT = 83;

    private static final int CELL_SIZE = 3;
    private static final int BORDER_COLOR = 0xFF7B6AA8;
    private static final int LINK_COLOR = 0xFF006666;

    private int ticks;
    private PortBookPreview preview;

    void open(InteractionHand hand, ItemStack book, UseBookStandPayload stand) {
        open(hand, book, stand, null);
    }

    void open(InteractionHand hand, ItemStack book, UseBookStandPayload stand, DroppedBookActionPayload dropped) {
        // Only the first open creates a preview; later calls are ignored until close clears it, so
        // running the screen setup again keeps the same preview.
        if (this.preview == null) {
            this.preview = new PortBookPreview(hand, book, stand, dropped);
        }
    }

    void close() {
        if (this.preview != null) {
            this.preview.close();
            this.preview = null;
        }
    }

    boolean canExplore() {
        return this.preview != null && this.preview.canExplore();
    }

    void exploring(boolean value) {
        if (this.preview != null) {
            this.preview.exploring(value);
        }
    }

    static boolean contains(double x, double y) {
        return x >= X && x < X + WIDTH && y >= Y && y < Y + HEIGHT;
    }

    void render(GuiGraphicsExtractor graphics, int bookLeft, int bookTop, float partialTick) {
        render(graphics, bookLeft + X, bookTop + Y, WIDTH, HEIGHT, partialTick);
    }

    void tick() {
        this.ticks++;
        if (this.preview != null) {
            this.preview.tick();
        }
    }

    private void render(GuiGraphicsExtractor graphics, int left, int top, int width, int height, float partialTick) {
        if (this.preview != null && this.preview.render(graphics, left, top, width, height, partialTick)) {
            return;
        }
        graphics.fill(left, top, left + width, top + height, 0xFF000011);
        float time = (this.ticks + partialTick) * 0.035F;
        // Fade-in factor: time grows by 0.035 per tick, so reveal reaches 1 after about 51 ticks.
        // At 18 ticks, time is 0.63 and reveal is 0.35.
        float reveal = Math.min(1.0F, time / 1.8F);
        // Cells start one pixel in and are clipped at width - 1 and height - 1, which leaves the
        // outermost ring of pixels for the outline.
        for (int y = 1; y < height - 1; y += CELL_SIZE) {
            for (int x = 1; x < width - 1; x += CELL_SIZE) {
                // Both axes are divided by the height so the spiral stays round on the wider
                // panel. With width 132 and height 83, x spans about -0.79 to 0.79 and y about
                // -0.49 to 0.49.
                float normalizedX = (x - width * 0.5F) / height;
                float normalizedY = (y - height * 0.5F) / height;
                float first = spiral(normalizedX, normalizedY, time, 0.0F);
                float second = spiral(normalizedX, normalizedY, time, 2.35F);
                float intensity = Math.max(first, second) * reveal;
                if (intensity <= 0.035F) {
                    continue;
                }
                int color = scaledColor(LINK_COLOR, Math.min(1.0F, 0.12F + intensity));
                graphics.fill(
                        left + x,
                        top + y,
                        left + Math.min(width - 1, x + CELL_SIZE),
                        top + Math.min(height - 1, y + CELL_SIZE),
                        color
                );
            }
        }
        graphics.outline(left, top, width, height, BORDER_COLOR);
    }

    private static float spiral(float x, float y, float time, float phase) {
        float distance = (float) Math.sqrt(x * x + y * y);
        float angle = (float) Math.atan2(y, x);
        float arm = 0.5F + 0.5F * (float) Math.cos(angle * 3.0F
                - distance * 25.0F
                + time * 4.0F
                + phase);
        float pulse = 0.72F + 0.28F * noise(x * 31.0F, y * 31.0F, time + phase);
        // Falls linearly to zero at a distance of 1 / 2.15, about 0.47, so the spiral fades out
        // before the panel's left and right edges.
        float core = Math.max(0.0F, 1.0F - distance * 2.15F);
        return core * (0.28F + arm * 0.72F) * pulse;
    }

    // Hash-style pseudo random value in [0, 1).
    private static float noise(float x, float y, float time) {
        double value = Math.sin(x * 12.9898 + y * 78.233 + time * 19.19) * 43758.5453;
        return (float) (value - Math.floor(value));
    }

    private static int scaledColor(int color, float scale) {
        // Each channel is scaled and gets a bluish lift scaled the same way, capped at 255. For
        // LINK_COLOR at scale 1 this gives red 18, green 126 and blue 144; at scale 0.5 it gives
        // 9, 63 and 72.
        int red = Math.min(255, Math.round(((color >> 16) & 0xFF) * scale + 18.0F * scale));
        int green = Math.min(255, Math.round(((color >> 8) & 0xFF) * scale + 24.0F * scale));
        int blue = Math.min(255, Math.round((color & 0xFF) * scale + 42.0F * scale));
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }
}
