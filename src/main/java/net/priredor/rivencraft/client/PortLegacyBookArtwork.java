/*
 * Draws the book screen's artwork from 256 by 256 textures: the cover, the left notebook page, and
 * two kinds of right page. It also wraps text into a column, centers the page counter, and maps a
 * click to a page turn. All coordinates are offsets from the book's top-left corner, which the
 * screen centers. The hotspots tested in turnDirection lie in the same bottom strip as the cover's
 * outer edges.
 */
package net.priredor.rivencraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class PortLegacyBookArtwork {
    private static final int ATLAS_SIZE = 256;
    private static final Identifier COVER = texture("bookui_cover.png");
    private static final Identifier LEFT_PAGE = texture("notebook_pages.png");
    private static final Identifier RIGHT_PANEL = texture("bookui_pager.png");
    private static final Identifier RIGHT_FULL = texture("bookui_rpage_full.png");

    private PortLegacyBookArtwork() {
    }

    /**
     * The four strips sit side by side at x 0, 34, 137 and 141 and run 186 pixels from there, so
     * the cover spans 327 pixels across and 7 to 199 down. Gilding lays 34-pixel edge strips over
     * both outer sides.
     */
    static void drawCover(GuiGraphicsExtractor graphics, int left, int top, boolean gilded) {
        blit(graphics, COVER, left, top + 7, 34, 192, 152, 0);
        blit(graphics, COVER, left + 34, top + 7, 103, 192, 49, 0);
        blit(graphics, COVER, left + 137, top + 7, 4, 192, 45, 0);
        blit(graphics, COVER, left + 141, top + 7, 186, 192, 0, 0);
        if (gilded) {
            blit(graphics, COVER, left, top + 7, 34, 192, 186, 0);
            blit(graphics, COVER, left + 293, top + 7, 34, 192, 186, 0);
        }
    }

    static void drawLeftPage(GuiGraphicsExtractor graphics, int left, int top) {
        blit(graphics, LEFT_PAGE, left + 7, top, 156, 195, 0, 0);
    }

    static void drawPanelPage(GuiGraphicsExtractor graphics, int left, int top) {
        blit(graphics, RIGHT_PANEL, left + 163, top, 156, 195, 0, 0);
    }

    static void drawFullPage(GuiGraphicsExtractor graphics, int left, int top) {
        blit(graphics, RIGHT_FULL, left + 163, top, 156, 195, 0, 0);
    }

    /**
     * Returns the y just below the last wrapped line, which lets callers stack text blocks; empty
     * text returns y unchanged.
     */
    static int drawText(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int width, int color) {
        for (var line : font.split(text, width)) {
            graphics.text(font, line, x, y, color, false);
            y += font.lineHeight;
        }
        return y;
    }

    static void drawCounter(GuiGraphicsExtractor graphics, Font font, int left, int top, int page, int last) {
        // The counter is centered on x 165, so "3/7" in a font where it measures 18 pixels starts
        // at 156.
        var counter = page + "/" + last;
        graphics.text(font, counter, left + 165 - font.width(counter) / 2, top + 185, 0xFF000000, false);
    }

    /**
     * Page turns only happen in the bottom strip, 164 to 195 down. The back corner works from page
     * one on, and the forward corner works before the last page. For example, a click at (300,
     * 170) on page 0 of 2 returns 1.
     */
    static int turnDirection(double x, double y, int page, int last) {
        if (y < 164.0 || y >= 195.0) return 0;
        if (page > 0 && x >= 7.0 && x < 35.0) return -1;
        if (page < last && x >= 293.0 && x < 320.0) return 1;
        return 0;
    }

    private static Identifier texture(String filename) {
        return Identifier.fromNamespaceAndPath("rivencraft", "textures/gui/" + filename);
    }

    private static void blit(GuiGraphicsExtractor graphics, Identifier texture, int x, int y,
                             int width, int height, int u, int v) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, width, height, ATLAS_SIZE, ATLAS_SIZE);
    }
}
