/*
 * Shows a notebook menu's page slots as a scrollable, searchable grid of page cards above the
 * player's inventory. Drawing and hit-testing share one geometry: pageAt, extractContents and
 * drawScrollbar all work from the SURFACE_ and PAGE_ constants and the current scroll, which
 * maxScroll keeps in range for displayedPageSlots. Clicks on a card go to the menu as ordinary
 * slot pickups. Arrow keys reorder the selected page through menu button ids, which are applied
 * locally and then sent to the server. The search text filters cards by hover name: cards that
 * don't match are dimmed, and their tooltips and clicks are blocked.
 */
package net.priredor.rivencraft.client;

import java.util.Locale;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.menu.NotebookMenu;
import net.priredor.rivencraft.writing.PortAuthoredWriting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Item-backed notebook browser. */
public final class NotebookScreen extends AbstractContainerScreen<NotebookMenu> {
    /**
     * The page surface covers x 0 to 156 and y 20 to 132 relative to the screen, so 112 pixels of
     * it are visible. The scrollbar fills the rest of the width to the right of SURFACE_RIGHT.
     */
    private static final int SURFACE_TOP = 20, SURFACE_BOTTOM = 132, SURFACE_RIGHT = 156;
    /**
     * Cards step one pixel further than their size, which leaves a one-pixel gap that pageAt
     * treats as a miss. Five columns of 31 pixels span 155 pixels, which fits in SURFACE_RIGHT.
     */
    private static final int PAGE_WIDTH = 30, PAGE_HEIGHT = 40, PAGE_STEP_X = 31, PAGE_STEP_Y = 41, PAGE_COLUMNS = 5;
    private static final Identifier PAGE_ATLAS = texture("gui/notebook_pages");
    private EditBox textInput;
    /**
     * scroll is a pixel offset into the card grid. selectedSlot is -1 when no card is selected,
     * which disables arrow-key moves.
     */
    private int scroll, selectedSlot = -1;
    /**
     * Both flags make mouseReleased swallow the release that ends a scrollbar drag or a card
     * click.
     */
    private boolean draggingScrollbar, surfaceClickPendingRelease;

    public NotebookScreen(NotebookMenu menu, Inventory inventory, Component title) {
        // The panel is 176 by 213 pixels, so the inventory panel drawn at y 132 with height 81
        // ends exactly at the bottom edge.
        super(menu, inventory, title, 176, 213);
        inventoryLabelY = 123;
    }

    public boolean isPauseScreen() { return false; }

    @Override protected void init() {
        super.init();
        // The sort and category buttons have no-op actions and are made inactive below, so they
        // are only drawn.
        Button sort = Button.builder(Component.literal("AZ"), b -> {}).bounds(leftPos, topPos, 18, 18).build();
        Button category = Button.builder(Component.literal("ALL"), b -> {}).bounds(leftPos + 20, topPos, 26, 18).build();
        sort.active = false;
        category.active = false;
        addRenderableWidget(sort);
        addRenderableWidget(category);
        textInput = new EditBox(font, leftPos + 48, topPos, 128, 18, Component.translatable("screen.rivencraft.notebook.search"));
        textInput.setMaxLength(32);
        textInput.setHint(Component.translatable("screen.rivencraft.notebook.search"));
        // Any edit to the search text resets scroll to 0, because the filter changes which cards
        // match.
        textInput.setResponder(value -> scroll = 0);
        addRenderableWidget(textInput);
    }

    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // Translucent dark backdrop behind the card grid; the scissor in extractContents uses the
        // same rectangle.
        graphics.fill(leftPos, topPos + SURFACE_TOP, leftPos + SURFACE_RIGHT, topPos + SURFACE_BOTTOM, 0xB0000000);
        drawBeveledPanel(graphics, leftPos, topPos + SURFACE_BOTTOM, imageWidth, 81);
        // Three inventory rows start at y 134; the hotbar row is drawn separately at y 192.
        for (int y = 0; y < 3; y++) for (int x = 0; x < 9; x++) drawSlot(graphics, 7 + x * 18, 134 + y * 18);
        for (int x = 0; x < 9; x++) drawSlot(graphics, 7 + x * 18, 192);
    }

    @Override public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractContents(graphics, mouseX, mouseY, partialTick);
        int count = displayedPageSlots();
        // Clamped on every frame because the number of displayed slots shrinks when a carried page
        // is put down.
        scroll = Math.min(scroll, maxScroll(count));
        graphics.nextStratum();
        graphics.enableScissor(leftPos, topPos + SURFACE_TOP, leftPos + SURFACE_RIGHT, topPos + SURFACE_BOTTOM);
        for (int index = 0; index < count; index++) {
            int x = leftPos + index % PAGE_COLUMNS * PAGE_STEP_X;
            int y = topPos + SURFACE_TOP + index / PAGE_COLUMNS * PAGE_STEP_Y - scroll;
            // Only rows that overlap the visible band are drawn; the scissor trims cards that are
            // partly visible.
            if (y + PAGE_HEIGHT > topPos + SURFACE_TOP && y < topPos + SURFACE_BOTTOM) drawPage(graphics, index, x, y);
        }
        graphics.disableScissor();
        drawScrollbar(graphics, count);
    }

    @Override protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int hovered = pageAt(mouseX, mouseY);
        // A card tooltip shows only while nothing is carried and the slot holds a page. A hovered
        // card that is filtered out shows no tooltip at all rather than falling back to the base
        // tooltip.
        if (hovered >= 0 && menu.getCarried().isEmpty() && !menu.getSlot(hovered).getItem().isEmpty()) {
            ItemStack page = menu.getSlot(hovered).getItem();
            if (matchesSearch(page)) graphics.setTooltipForNextFrame(font, page, mouseX, mouseY);
        } else super.extractTooltip(graphics, mouseX, mouseY);
    }

    protected void extractSlots(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Slots below index 252 are skipped here and are left to the page surface, which draws
        // them as cards.
        for (int index = 252; index < menu.slots.size(); index++) {
            Slot slot = menu.getSlot(index);
            if (slot.isActive()) extractSlot(graphics, slot, mouseX, mouseY);
        }
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Only the inventory label is drawn; the screen title is not.
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x(), mouseY = event.y(); int button = event.button();
        // Only button 0 starts a scrollbar drag, and the scroll jumps straight to the cursor
        // position.
        if (inScrollbar(mouseX, mouseY) && button == 0) {
            draggingScrollbar = true; setScrollFromMouse(mouseY, displayedPageSlots()); return true;
        }
        // pageAt returns -1 outside the surface, over gaps and beyond the displayed slots, so
        // those clicks fall through to the base screen.
        int index = pageAt(mouseX, mouseY);
        if (index >= 0 && (button == 0 || button == 1)) {
            ItemStack page = menu.getSlot(index).getItem();
            // A non-empty card hidden by the search swallows the click without moving anything.
            if (!page.isEmpty() && !matchesSearch(page)) return true;
            // An empty slot accepts a click only while the cursor carries a page item that is not
            // a link panel; any other click on it is swallowed.
            if (page.isEmpty() && (!menu.getCarried().is(Rivencraft.PAGE.get())
                    || PageItem.isLinkPanel(menu.getCarried()))) return true;
            // Clearing focus from the search box lets later arrow keys move the selection instead
            // of the text cursor.
            setFocused(null); textInput.setFocused(false); selectedSlot = index;
            // Button 1 is sent to the menu as button 1, and any other button as 0.
            slotClicked(menu.getSlot(index), index, button == 1 ? 1 : 0, ContainerInput.PICKUP);
            // The matching release is consumed, so the base screen never handles a release for a
            // click it never received.
            surfaceClickPendingRelease = true;
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mouseY = event.y(); int button = event.button();
        if (draggingScrollbar && button == 0) { setScrollFromMouse(mouseY, displayedPageSlots()); return true; }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override public boolean mouseReleased(MouseButtonEvent event) {
        // Both flags are cleared on every release, so a drag or card click never affects a later
        // release.
        if (draggingScrollbar || surfaceClickPendingRelease) {
            draggingScrollbar = false;
            surfaceClickPendingRelease = false;
            return true;
        }
        draggingScrollbar = false;
        return super.mouseReleased(event);
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (inSurface(mouseX, mouseY) || inScrollbar(mouseX, mouseY)) {
            // Each wheel notch moves 20 pixels whatever its magnitude. For example, with maxScroll
            // 11, scrolling down from 0 gives 20, which is clamped to 11.
            scroll = Math.clamp(scroll - (int) Math.signum(scrollY) * 20, 0, maxScroll(displayedPageSlots()));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override public boolean keyPressed(KeyEvent event) {
        // Escape always reaches the base screen, so the screen can close even while the search box
        // has focus.
        if (event.isEscape()) return super.keyPressed(event);
        // While the search box has focus it consumes every other key, so typed letters never
        // trigger inventory shortcuts.
        if (textInput != null && textInput.isFocused()) { textInput.keyPressed(event); return true; }
        if (selectedSlot >= 0 && (event.isLeft() || event.isRight())) {
            moveSelected(event.isRight()); return true;
        }
        return super.keyPressed(event);
    }

    private int displayedPageSlots() {
        // While a page is carried, every slot up to capacity is shown so that empty slots can
        // receive it.
        if (menu.getCarried().is(Rivencraft.PAGE.get())) return menu.pageCapacity();
        // Otherwise the grid ends at the last occupied slot. Empty slots before it still appear,
        // and a notebook with no pages shows 0 cards.
        for (int index = menu.pageCapacity() - 1; index >= 0; index--)
            if (!menu.getSlot(index).getItem().isEmpty()) return index + 1;
        return 0;
    }
    /**
     * The match is a case-insensitive substring test on the hover name using Locale.ROOT, and a
     * blank query matches every page.
     */
    private boolean matchesSearch(ItemStack page) { return textInput.getValue().isBlank() || page.getHoverName().getString()
            .toLowerCase(java.util.Locale.ROOT).contains(textInput.getValue().toLowerCase(java.util.Locale.ROOT)); }
    private int pageAt(double mouseX, double mouseY) {
        if (!inSurface(mouseX, mouseY)) return -1;
        // localY adds scroll, which converts the screen position into grid coordinates.
        int localX = (int) mouseX - leftPos, localY = (int) mouseY - topPos - SURFACE_TOP + scroll;
        // For example, localX 65 and localY 50 give column 2 and row 1, so the index is 7. localX
        // 30 falls in a gap because 30 % 31 is not below 30.
        int column = localX / PAGE_STEP_X, index = localY / PAGE_STEP_Y * PAGE_COLUMNS + column;
        return column < PAGE_COLUMNS && localX % PAGE_STEP_X < PAGE_WIDTH && localY % PAGE_STEP_Y < PAGE_HEIGHT
                && index < displayedPageSlots() ? index : -1;
    }
    private boolean inSurface(double mouseX, double mouseY) { return mouseX >= leftPos && mouseX < leftPos + SURFACE_RIGHT
            && mouseY >= topPos + SURFACE_TOP && mouseY < topPos + SURFACE_BOTTOM; }
    private boolean inScrollbar(double mouseX, double mouseY) { return mouseX >= leftPos + SURFACE_RIGHT && mouseX < leftPos + imageWidth && mouseY >= topPos + SURFACE_TOP && mouseY < topPos + SURFACE_BOTTOM; }
    /**
     * For example, 12 cards make 3 rows, 123 pixels tall, so the maximum scroll is 123 - 112 = 11.
     * Up to 10 cards need no scrolling.
     */
    private int maxScroll(int pageCount) { int rows = (pageCount + PAGE_COLUMNS - 1) / PAGE_COLUMNS; return Math.max(0, rows * PAGE_STEP_Y - 112); }
    /**
     * The usable track starts 10 pixels below the surface top and is 92 pixels long. A cursor 56
     * pixels below the top gives a fraction of (56 - 10) / 92 = 0.5, which sets scroll to half the
     * maximum.
     */
    private void setScrollFromMouse(double mouseY, int pageCount) { int maximum = maxScroll(pageCount); double fraction = (mouseY - topPos - SURFACE_TOP - 10) / 92.0; scroll = Math.clamp((int) (Math.clamp(fraction, 0.0, 1.0) * maximum), 0, maximum); }

    private void drawScrollbar(GuiGraphicsExtractor graphics, int pageCount) {
        int x = leftPos + SURFACE_RIGHT, y = topPos + SURFACE_TOP, height = SURFACE_BOTTOM - SURFACE_TOP;
        graphics.fill(x, y, x + 20, y + height, 0xFF858585);
        graphics.outline(x, y, 20, height, 0xFF262626);
        // Decorative stripes every 5 pixels, stopping 4 pixels short of the bottom.
        for (int stripe = y + 5; stripe < y + height - 4; stripe += 5) graphics.fill(x + 4, stripe, x + 16, stripe + 1, 0xFFB7B7B7);
        // The thumb travels over height - 23 = 89 pixels, so at full scroll its 15-pixel body ends
        // 108 pixels down, inside the 112-pixel track. With nothing to scroll, the thumb stays at
        // the top.
        int maximum = maxScroll(pageCount), thumb = y + 4 + (maximum == 0 ? 0 : scroll * (height - 23) / maximum);
        graphics.fill(x + 4, thumb, x + 16, thumb + 15, 0xFFC9C9C9); graphics.outline(x + 4, thumb, 12, 15, 0xFF414141);
    }

    private void drawPage(GuiGraphicsExtractor graphics, int index, int x, int y) {
        ItemStack page = menu.getSlot(index).getItem(); boolean dimmed = page.isEmpty() || !matchesSearch(page);
        graphics.nextStratum();
        // The card background is a 30 by 40 region at u 156, v 0 of a 256 by 256 atlas.
        graphics.blit(RenderPipelines.GUI_TEXTURED, PAGE_ATLAS, x, y, 156.0F, 0.0F, PAGE_WIDTH, PAGE_HEIGHT, 256, 256);
        if (!page.isEmpty() && page.has(Rivencraft.SYMBOL_PAGE_ID.get())) {
            graphics.nextStratum();
            // The glyph flag is set on a copy, so the stack in the menu slot is left unchanged.
            ItemStack glyphOnly = page.copy();
            glyphOnly.set(Rivencraft.PAGE_GLYPH_ONLY.get(), true);
            graphics.pose().pushMatrix();
            graphics.pose().translate(x + 1, y + 6);
            graphics.pose().scale(1.75f, 1.75f);
            graphics.fakeItem(glyphOnly, 0, 0);
            graphics.pose().popMatrix();
            graphics.nextStratum();
        }
        // Empty or filtered-out cards get a dark overlay. Other cards get a red tint when
        // PortAuthoredWriting reports their symbol page id as not implemented.
        if (dimmed) graphics.fill(x, y, x + PAGE_WIDTH, y + PAGE_HEIGHT, 0xB8000000);
        else if (!PortAuthoredWriting.isPageImplemented(page.get(Rivencraft.SYMBOL_PAGE_ID.get())))
            graphics.fill(x, y, x + PAGE_WIDTH, y + PAGE_HEIGHT, 0x55FF3333);
        // Only occupied slots show the selection outline, matching moveSelected, which ignores an
        // empty selection.
        if (index == selectedSlot && !page.isEmpty())
            graphics.outline(x, y, PAGE_WIDTH, PAGE_HEIGHT, 0xFFFFD061);
    }

    private static Identifier texture(String path) { return Identifier.fromNamespaceAndPath("rivencraft", "textures/" + path + ".png"); }
    private void moveSelected(boolean right) {
        int next = selectedSlot + (right ? 1 : -1);
        // Nothing happens without a selection, at the edges of the 252-slot range, or when the
        // selected slot is empty.
        if (selectedSlot < 0 || next < 0 || next >= 252 || menu.getSlot(selectedSlot).getItem().isEmpty()) return;
        // Button ids below 252 move the page left, ids from 252 move it right.
        int id = (right ? 252 : 0) + selectedSlot;
        // The move is applied to the local menu first and is sent to the server only if accepted.
        // The selection then follows the moved page.
        if (menu.clickMenuButton(minecraft.player, id)) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
            selectedSlot = next;
        }
    }

    private static void drawBeveledPanel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // The top and left edges are 2 pixels of white and the bottom and right edges are dark,
        // which makes the panel look raised.
        g.fill(x, y, x + w, y + h, 0xFFC6C6C6); g.fill(x, y, x + w, y + 2, 0xFFFFFFFF);
        g.fill(x, y, x + 2, y + h, 0xFFFFFFFF); g.fill(x, y + h - 2, x + w, y + h, 0xFF555555);
        g.fill(x + w - 2, y, x + w, y + h, 0xFF555555);
    }

    private void drawSlot(GuiGraphicsExtractor g, int x, int y) {
        // The reverse shading of the panel, dark top and left with a white bottom and right, makes
        // each slot look sunken.
        g.fill(leftPos + x, topPos + y, leftPos + x + 18, topPos + y + 18, 0xFF8B8B8B);
        g.fill(leftPos + x, topPos + y, leftPos + x + 18, topPos + y + 1, 0xFF373737);
        g.fill(leftPos + x, topPos + y, leftPos + x + 1, topPos + y + 18, 0xFF373737);
        g.fill(leftPos + x + 17, topPos + y, leftPos + x + 18, topPos + y + 18, 0xFFFFFFFF);
        g.fill(leftPos + x, topPos + y + 17, leftPos + x + 18, topPos + y + 18, 0xFFFFFFFF);
    }
}
