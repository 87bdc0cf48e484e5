/*
 * Draws the legacy book GUI from pieces of four textures. The cover is assembled from several
 * strips, with an extra layer when gilded. The left notebook page is placed 7 pixels in, and
 * either a panel page or a full right page is placed 163 pixels right of the book's left edge.
 * Every piece goes through blit, which copies a region at its native size with no scaling.
 */
package net.priredor.rivencraft.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Draws the pieces of the legacy book textures. */
final class LegacyBookArtwork {
    /**
     * All four textures are treated as 256x256 atlases.
     */
    private static final int ATLAS_SIZE = 256;
    private static final ResourceLocation COVER =
            texture("bookui_cover.png");
    private static final ResourceLocation LEFT_PAGE =
            texture("notebook_pages.png");
    private static final ResourceLocation RIGHT_PANEL =
            texture("bookui_pager.png");
    private static final ResourceLocation RIGHT_FULL =
            texture("bookui_rpage_full.png");

    private LegacyBookArtwork() {
    }

    static void drawCover(GuiGraphics graphics, int left, int top,
                          boolean gilded) {
        // The cover sits 7 pixels below top, built from strips at left, +34, +137 and +141.
        blit(graphics, COVER, left, top + 7, 34, 192, 152, 0);
        blit(graphics, COVER, left + 34, top + 7, 103, 192, 49, 0);
        blit(graphics, COVER, left + 137, top + 7, 4, 192, 45, 0);
        blit(graphics, COVER, left + 141, top + 7, 186, 192, 0, 0);
        if (gilded) {
            blit(graphics, COVER, left, top + 7, 34, 192, 186, 0);
            blit(graphics, COVER, left + 293, top + 7, 34, 192, 186, 0);
        }
    }

    static void drawLeftPage(GuiGraphics graphics, int left, int top) {
        blit(graphics, LEFT_PAGE, left + 7, top, 156, 195, 0, 0);
    }

    static void drawPanelPage(GuiGraphics graphics, int left, int top) {
        blit(graphics, RIGHT_PANEL, left + 163, top, 156, 195, 0, 0);
    }

    static void drawFullPage(GuiGraphics graphics, int left, int top) {
        blit(graphics, RIGHT_FULL, left + 163, top, 156, 195, 0, 0);
    }

    /**
     * Resolves a file name under the mod's textures/gui folder.
     */
    private static ResourceLocation texture(String filename) {
        return ResourceLocation.fromNamespaceAndPath(
                "rivencraft", "textures/gui/" + filename);
    }

    private static void blit(GuiGraphics graphics, ResourceLocation texture,
                             int x, int y, int width, int height, int u,
                             int v) {
        graphics.blit(texture, x, y, width, height, u, v,
                width, height, ATLAS_SIZE, ATLAS_SIZE);
    }
}
