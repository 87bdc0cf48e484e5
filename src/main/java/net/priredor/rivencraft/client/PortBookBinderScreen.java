/*
 * Client screen for the binder menu, with a title field, a horizontally scrolling strip of page
 * positions and an assemble button drawn as a ghost book. Page contents are read straight from the
 * menu's slots through pageAt. Edits and clicks go to the server instead of changing slots here:
 * the title as SetBinderTitlePayload on every change, page clicks as menu button ids 3000 +
 * position, and assembly as AssembleBinderPayload. firstVisible is the scroll offset shared by
 * drawing, hit testing and click handling, and it is clamped again on every frame.
 */
package net.priredor.rivencraft.client;

import java.util.ArrayList;
import java.util.List;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.menu.PortBookBinderMenu;
import net.priredor.rivencraft.network.AssembleBinderPayload;
import net.priredor.rivencraft.network.SetBinderTitlePayload;
import net.priredor.rivencraft.writing.PortAuthoredWriting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class PortBookBinderScreen extends AbstractContainerScreen<PortBookBinderMenu> {
    private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath("rivencraft",
            "textures/gui/book_binder_legacy.png");
    private static final Identifier PAGE_ATLAS =
            Identifier.fromNamespaceAndPath("rivencraft", "textures/gui/notebook_pages.png");
    private static final int PAGE_Y = 48;
    private static final int PAGE_WIDTH = 26;
    private static final int PAGE_HEIGHT = 34;
    /**
     * Pages are 26 wide but start every 28 pixels, so a 2 pixel gap follows each one, and
     * pageIndexAt counts that gap as part of the page on its left.
     */
    private static final int PAGE_STEP = 28;
    private static final int VISIBLE_PAGES = 5;
    /**
     * Strip bounds relative to the GUI origin; the outer 8 pixels at each end act as scroll
     * arrows, and pages start 9 pixels in, at x 16.
     */
    private static final int STRIP_X = 7, STRIP_Y = 45, STRIP_WIDTH = 162, STRIP_HEIGHT = 40;
    private static final int MISSING_PANEL_X = 27, MISSING_PANEL_Y = 26, MISSING_PANEL_SIZE = 16;
    /**
     * Hint icon drawn where the link panel goes while slot 1 is empty.
     */
    private static final ItemStack MISSING_PANEL_ICON = PageItem.createLinkPanelPage();

    private EditBox titleInput;
    /**
     * Set when a strip click was consumed here, so mouseReleased swallows the matching release as
     * well.
     */
    private boolean stripClickPendingRelease;
    /**
     * Strip position shown leftmost; 0 puts the panel slot first.
     */
    private int firstVisible;

    public PortBookBinderScreen(PortBookBinderMenu menu, Inventory inventory, Component title) {
        // The inventory label sits at y 87, just below the page strip, which ends at y 85.
        super(menu, inventory, title, 176, 181);
        this.inventoryLabelY = 87;
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    protected void init() {
        super.init();
        int left = (this.width - this.imageWidth) / 2, top = (this.height - this.imageHeight) / 2;
        this.titleInput = new EditBox(this.font, left + 9, top + 10, 112, 12, Component.literal("Age name"));
        this.titleInput.setBordered(false);
        this.titleInput.setTextColor(0xFFFFFFFF);
        this.titleInput.setMaxLength(32);
        // The stored title is filled in before the responder is installed, so this does not send
        // it straight back to the server.
        this.titleInput.setValue(this.menu.title());
        this.titleInput.setHint(Component.literal("Name this Age"));
        // Every change sends the whole current text, tagged with this menu's container id.
        this.titleInput.setResponder(value -> ClientPacketDistributor.sendToServer(new SetBinderTitlePayload(this.menu.containerId, value)));
        this.addRenderableWidget(this.titleInput);
        this.setInitialFocus(this.titleInput);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int left = (this.width - this.imageWidth) / 2, top = (this.height - this.imageHeight) / 2;
        graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, left, top, 0, 0, this.imageWidth, this.imageHeight, 256, 256);
        // Black backing behind the borderless title field.
        graphics.fill(left + 7, top + 9, left + 123, top + 23, 0xFF000000);
        // The page count can shrink between frames, so the offset is clamped before use; with 7
        // positions the largest allowed offset is 2.
        this.firstVisible = Math.min(this.firstVisible, this.maxFirstVisible());
        // At most five pages are drawn, fewer when the strip is short: with 3 positions and offset
        // 0, min(5, 3) gives 3.
        int visibleCount = Math.min(VISIBLE_PAGES, this.visiblePageCount() - this.firstVisible);
        for (int visible = 0; visible < visibleCount; visible++)
            graphics.blit(RenderPipelines.GUI_TEXTURED, PAGE_ATLAS, left + STRIP_X + 9 + visible * PAGE_STEP, top + PAGE_Y,
                    156, 0, PAGE_WIDTH, PAGE_HEIGHT, 256, 256);
        // Frames are drawn in one stratum and the page contents in the next, so the tints and
        // glyphs layer over the frames.
        graphics.nextStratum();
        for (int visible = 0; visible < visibleCount; visible++) {
            int index = this.firstVisible + visible, x = left + STRIP_X + 9 + visible * PAGE_STEP, y = top + PAGE_Y;
            ItemStack page = this.pageAt(index);
            // Empty positions (gaps below the highest filled page, or the extra drop target) are
            // darkened, a link panel gets a black window, and any other page is drawn as its
            // glyph.
            if (page.isEmpty()) graphics.fill(x, y, x + PAGE_WIDTH, y + PAGE_HEIGHT, 0xAA000000);
            else if (PageItem.isLinkPanel(page)) graphics.fill(x + 5, y + 6, x + 5 + 17, y + 6 + 11, 0xFF000000);
            else {
                // Red tint for a page whose symbol id PortAuthoredWriting does not report as
                // implemented.
                if (!PortAuthoredWriting.isPageImplemented(page.get(Rivencraft.SYMBOL_PAGE_ID.get())))
                    graphics.fill(x, y, x + PAGE_WIDTH, y + PAGE_HEIGHT, 0x88FF3333);
                // The flag goes on a copy, so the stack in the menu slot is never changed.
                ItemStack glyphOnly = page.copy();
                glyphOnly.set(Rivencraft.PAGE_GLYPH_ONLY.get(), true);
                // Scaling by 1.5 turns the 16 pixel item into 24 pixels, which fits inside the 26
                // by 34 page frame at offset (1, 5).
                graphics.pose().pushMatrix();
                graphics.pose().translate(x + 1.0F, y + 5.0F);
                graphics.pose().scale(1.5F, 1.5F);
                graphics.fakeItem(glyphOnly, 0, 0);
                graphics.pose().popMatrix();
            }
        }
        // Scroll arrows are faint when that direction is already at its limit and dark when a
        // click would still move the strip.
        graphics.fill(left + STRIP_X, top + STRIP_Y, left + STRIP_X + 8, top + STRIP_Y + STRIP_HEIGHT,
                this.firstVisible == 0 ? 0x33000000 : 0xAA000000);
        graphics.fill(left + STRIP_X + STRIP_WIDTH - 8, top + STRIP_Y, left + STRIP_X + STRIP_WIDTH, top + STRIP_Y + STRIP_HEIGHT,
                this.firstVisible >= this.maxFirstVisible() ? 0x33000000 : 0xAA000000);
        boolean panelPresent = !this.menu.getSlot(1).getItem().isEmpty();
        // Red lines above and below the title box while the name is blank, since an assemble click
        // then sends nothing.
        if (this.titleInput == null || this.titleInput.getValue().isBlank()) {
            graphics.fill(left + 7, top + 9, left + 123, top + 10, 0xFFFF3030);
            graphics.fill(left + 7, top + 22, left + 123, top + 23, 0xFFFF3030);
        }
        if (!panelPresent) {
            graphics.fakeItem(MISSING_PANEL_ICON, left + MISSING_PANEL_X, top + MISSING_PANEL_Y);
            // Triangle wave over 4 seconds: phase runs 0 to 2, and at 1000 ms or 3000 ms it folds
            // to 0.5, giving alpha 40 + 62 = 102; alpha stays within 40 to 165.
            float phase = System.currentTimeMillis() % 4000L / 2000.0F;
            int alpha = 40 + (int) (125.0F * (phase > 1.0F ? 2.0F - phase : phase));
            graphics.fill(left + MISSING_PANEL_X, top + MISSING_PANEL_Y, left + MISSING_PANEL_X + 16,
                    top + MISSING_PANEL_Y + 16, alpha << 24 | 0xB02020);
        }
        // The warning is shown when PortAuthoredWriting does not support the current page
        // sequence.
        if (this.hasUnsupportedPages())
            graphics.text(this.font, Component.translatable("screen.rivencraft.book_binder.authored_pending"), left + 75, top + 31, 0xFFB84B42, false);
        // The ghost descriptive book, drawn over the assemble button's hit area, appears only when
        // the pages are supported, slot 2 is empty, slots 0 and 1 hold items and a name is typed.
        if (!this.hasUnsupportedPages() && this.menu.getSlot(2).getItem().isEmpty()
                && !this.menu.getSlot(0).getItem().isEmpty() && !this.menu.getSlot(1).getItem().isEmpty()
                && this.titleInput != null && !this.titleInput.getValue().isBlank())
            graphics.fakeItem(new ItemStack(Rivencraft.DESCRIPTIVE_BOOK.get()), left + 152, top + 27);
    }

    /**
     * Only the inventory label is drawn; the screen title is left out because the name field takes
     * its place.
     */
    @Override protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFF404040, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractTooltip(graphics, mouseX, mouseY);
        int x = mouseX - this.leftPos, y = mouseY - this.topPos;
        // Hovering the panel spot while slot 1 is empty explains the missing panel; anywhere else,
        // a hovered non-empty page shows its own item tooltip.
        if (x >= MISSING_PANEL_X && x < MISSING_PANEL_X + 16 && y >= MISSING_PANEL_Y && y < MISSING_PANEL_Y + 16
                && this.menu.getSlot(1).getItem().isEmpty())
            graphics.setTooltipForNextFrame(this.font, Component.translatable("screen.rivencraft.book_binder.missing_panel"), mouseX, mouseY);
        else {
            int index = this.pageIndexAt(mouseX, mouseY);
            if (index >= 0 && !this.pageAt(index).isEmpty())
                graphics.setTooltipForNextFrame(this.font, this.pageAt(index), mouseX, mouseY);
        }
    }

    /**
     * Position 0 is the panel in slot 1, and position n is slot n + 2 (position 3 is slot 5), so
     * slots 0 and 2 never appear in the strip.
     */
    private ItemStack pageAt(int index) { return this.menu.getSlot(index == 0 ? 1 : 3 + index - 1).getItem(); }
    /**
     * Counts up to and including the highest filled page, so empty gaps still take up room: pages
     * at positions 1 and 4 give 5. With no pages, the count is 1 if the panel is present,
     * otherwise 0.
     */
    private int displayedPages() {
        for (int index = 252; index >= 1; index--) if (!this.pageAt(index).isEmpty()) return index + 1;
        return this.pageAt(0).isEmpty() ? 0 : 1;
    }
    /**
     * Only positions 1 to 252 are checked, so the panel is left out; symbol ids are collected in
     * strip order, and pages without one are skipped.
     */
    private boolean hasUnsupportedPages() {
        List<Identifier> pages = new ArrayList<>();
        for (int index = 1; index <= 252; index++) {
            Identifier id = this.pageAt(index).get(Rivencraft.SYMBOL_PAGE_ID.get());
            if (id != null) pages.add(id);
        }
        return !PortAuthoredWriting.supports(pages);
    }
    private int visiblePageCount() {
        // A carried stack adds one empty position at the end to drop it into, up to 253, the
        // positions 0 through 252.
        return Math.min(253, this.displayedPages() + (this.menu.getCarried().isEmpty() ? 0 : 1));
    }
    /**
     * With 8 positions, scrolling stops at offset 3, so the last five stay in view.
     */
    private int maxFirstVisible() { return Math.max(0, this.visiblePageCount() - VISIBLE_PAGES); }
    /**
     * Returns -1 outside the page area. Inside it, relative x 50 gives (50 - 16) / 28 = 1, so
     * firstVisible + 1; the last few pixels before the right arrow give 5 and are rejected.
     */
    private int pageIndexAt(double mouseX, double mouseY) {
        int x = (int) mouseX - this.leftPos, y = (int) mouseY - this.topPos;
        if (x < STRIP_X + 9 || x >= STRIP_X + STRIP_WIDTH - 8 || y < STRIP_Y || y >= STRIP_Y + STRIP_HEIGHT) return -1;
        int visible = (x - STRIP_X - 9) / PAGE_STEP;
        return visible < VISIBLE_PAGES ? this.firstVisible + visible : -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int left = (this.width - this.imageWidth) / 2, top = (this.height - this.imageHeight) / 2;
        // Left and right clicks inside the strip are handled here and never reach the slot
        // handling in super.
        if ((event.button() == 0 || event.button() == 1) && event.x() >= left + STRIP_X
                && event.x() < left + STRIP_X + STRIP_WIDTH && event.y() >= top + STRIP_Y
                && event.y() < top + STRIP_Y + STRIP_HEIGHT) {
            // Set before the branches, so arrow clicks and rejected page clicks still swallow
            // their release.
            this.stripClickPendingRelease = true;
            // Each arrow click moves the strip by one page.
            if (event.x() < left + STRIP_X + 8) this.firstVisible = Math.max(0, this.firstVisible - 1);
            else if (event.x() >= left + STRIP_X + STRIP_WIDTH - 8) this.firstVisible = Math.min(this.maxFirstVisible(), this.firstVisible + 1);
            else {
                int index = this.pageIndexAt(event.x(), event.y());
                // Existing positions can always be clicked, and the position just past the last
                // page only while something is carried; the server receives the position as button
                // id 3000 + position.
                if (index >= 0 && index <= this.displayedPages()
                        && (index < this.displayedPages() || !this.menu.getCarried().isEmpty()))
                    this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 3000 + index);
            }
            return true;
        }
        // The assemble button needs an empty cursor, an empty slot 2 and supported pages; the name
        // is taken from the field, stripped of surrounding whitespace.
        if (event.button() == 0 && event.x() >= left + 151 && event.x() < left + 170 && event.y() >= top + 26
                && event.y() < top + 45 && !this.hasUnsupportedPages() && this.menu.getSlot(2).getItem().isEmpty()
                && this.menu.getCarried().isEmpty()) {
            String name = this.titleInput.getValue().strip();
            if (!name.isEmpty()) ClientPacketDistributor.sendToServer(new AssembleBinderPayload(name));
            // A blank name still uses up the click but sends nothing.
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override public boolean mouseReleased(MouseButtonEvent event) {
        if (this.stripClickPendingRelease) { this.stripClickPendingRelease = false; return true; }
        return super.mouseReleased(event);
    }
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX >= this.leftPos + STRIP_X && mouseX < this.leftPos + STRIP_X + STRIP_WIDTH
                && mouseY >= this.topPos + STRIP_Y && mouseY < this.topPos + STRIP_Y + STRIP_HEIGHT) {
            // signum makes every scroll event move exactly one page whatever its size, so scrollY
            // 3.0 moves one page back toward position 0.
            this.firstVisible = Math.clamp(this.firstVisible - (int) Math.signum(scrollY), 0, this.maxFirstVisible());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    @Override public boolean keyPressed(KeyEvent event) {
        // While the field is focused it takes every key, so keys that would normally close the
        // screen type instead; Escape only drops focus, and a second Escape reaches super.
        if (this.titleInput != null && this.titleInput.isFocused()) {
            if (event.isEscape()) { this.setFocused(null); this.titleInput.setFocused(false); }
            else this.titleInput.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }
}
