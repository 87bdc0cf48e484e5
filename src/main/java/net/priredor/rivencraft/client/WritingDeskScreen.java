/*
 * A container screen for a writing desk that lays the pages of up to 88 collection slots out as a
 * scrolling grid of five columns and four visible rows, with a preview of the selected page, a tab
 * column, a scrollbar and an ink meter. Sort, ALL, search and category controls feed
 * filteredPages, which every draw, hit test and scroll calculation rebuilds from the menu's slots,
 * so no page list is cached. Clicks, drags and keys never change slot contents here; they send
 * packed ids through handleInventoryButtonClick and leave the menu to act on them.
 * selectedCollection, selectedPage and scrollRows are view state shared by rendering and input.
 */
package net.priredor.rivencraft.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.CollationFolderItem;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.menu.WritingDeskMenu;
import net.priredor.rivencraft.writing.NotebookContents;
import net.priredor.rivencraft.writing.PageContent;
import net.priredor.rivencraft.writing.PortAuthoredWriting;
import net.priredor.rivencraft.writing.SymbolDisplayMetadata;
import net.priredor.rivencraft.writing.SymbolReference;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public final class WritingDeskScreen extends AbstractContainerScreen<WritingDeskMenu> {
    private static final Identifier PAGE_ATLAS = Identifier.fromNamespaceAndPath("rivencraft", "textures/gui/notebook_pages.png");
    private static final Identifier LEGACY_DESK = Identifier.fromNamespaceAndPath("rivencraft", "textures/gui/writing_desk_legacy.png");
    private static final Identifier SCROLLBAR = Identifier.fromNamespaceAndPath("rivencraft", "textures/gui/scrollbar.png");
    /**
     * Starts at -1 so the first renderCollection always sees a change and resets the view state.
     */
    private int lastCollection = -1;
    /**
     * Position within the pages of the selected collection, not an index into the filtered list.
     */
    private int selectedPage;
    /**
     * Number of five-page rows scrolled past; clamped each frame in extractBackground because
     * filter changes can shrink the list.
     */
    private int scrollRows;
    private boolean allMode;
    private boolean sortAlphabetically;
    /**
     * One grid cell: the collection slot index, the page position inside that collection, and the
     * stack, which is empty for a kept gap.
     */
    private record DisplayPage(int collection, int index, ItemStack stack) {}
    /**
     * -1 means the selection follows the menu's active collection; a page click in ALL mode can
     * point it at another collection.
     */
    private int selectedCollection = -1;
    private Identifier selectedCategory;
    private EditBox search;
    private Button categoryButton;
    private Button allButton;
    private Button sortButton;
    private boolean draggingScrollbar;
    /**
     * Set on a left-click on a page and cleared on release; draggingPage only turns true once the
     * pointer moves far enough.
     */
    private DisplayPage pageDragSource;
    private double pageDragStartX, pageDragStartY;
    private boolean draggingPage;
    /** True when only the active collection is shown, unsorted and unfiltered,
     *  with its empty page positions kept in place. */
    private boolean isPhysicalPageView() {
        // The null check covers calls made before init has created the search box.
        return !allMode && !sortAlphabetically && selectedCategory == null
                && (search == null || search.getValue().isBlank());
    }
    public WritingDeskScreen(WritingDeskMenu menu, Inventory inventory, Component title) {
        // The image is 409 by 186 pixels: tab column and page grid on the left, the desk texture
        // from x 233 on the right.
        super(menu, inventory, title, 409, 186);
        titleLabelX = 222;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the screen in single player.
        return false;
    }

    @Override
    protected void init() {
        super.init();
        // Each control that changes the filtered list resets scrollRows so the view goes back to
        // the first row.
        sortButton = addRenderableWidget(Button.builder(Component.literal("AZ"), b -> { sortAlphabetically = !sortAlphabetically; scrollRows = 0; })
                .bounds(leftPos + 58, topPos, 20, 18).tooltip(Tooltip.create(Component.translatable("screen.rivencraft.writing_desk.sort"))).build());
        // Leaving ALL mode drops the cross-collection selection and sends id 128 to the menu.
        allButton = addRenderableWidget(Button.builder(Component.literal("ALL"), b -> { allMode = !allMode; scrollRows = 0; if (!allMode) { selectedCollection = -1; selectedPage = 0; if (minecraft != null && minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 128); } })
                .bounds(leftPos + 80, topPos, 28, 18).tooltip(Tooltip.create(Component.translatable("screen.rivencraft.writing_desk.all"))).build());
        search = new EditBox(font, leftPos + 110, topPos, 101, 18, Component.translatable("screen.rivencraft.writing_desk.search"));
        search.setMaxLength(64); search.setHint(Component.translatable("screen.rivencraft.writing_desk.search"));
        search.setResponder(value -> scrollRows = 0); addRenderableWidget(search);
        categoryButton = addRenderableWidget(Button.builder(Component.literal("C"), b -> {
            // The cycle list is rebuilt on each press from the catalog, distinct and sorted. Null
            // goes to the first entry and the last entry goes back to null; a category no longer
            // listed gives indexOf -1, so it restarts at the first, and an empty catalog always
            // yields null.
            List<Identifier> categories = menu.catalog().stream().map(SymbolDisplayMetadata::category).distinct().sorted().toList();
            int next = selectedCategory == null ? 0 : categories.indexOf(selectedCategory) + 1;
            selectedCategory = next >= categories.size() ? null : categories.get(next);
            // The full category name is shown in the button's tooltip.
            categoryButton.setMessage(Component.literal(selectedCategory == null ? "C" : "C*"));
            scrollRows = 0;
        }).bounds(leftPos + 213, topPos, 18, 18).build());
    }

    private List<DisplayPage> filteredPages() {
        // The query is trimmed and lowercased with Locale.ROOT, matching how names and ids are
        // lowercased below.
        String query = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
        List<DisplayPage> entries = new ArrayList<>();
        int from = allMode ? 0 : menu.activeCollection();
        // ALL mode walks every collection slot from 0 to 87; otherwise only the active one.
        int until = allMode ? 88 : from + 1;
        for (int collection = from; collection < until; collection++) {
            List<ItemStack> pages = pages(collection);
            int manifestLength = -1;
            // manifestLength ends as the index of the last non-empty page, or -1 when there is
            // none, so trailing empties are dropped outside the physical view.
            for (int i = 0; i < pages.size(); i++) if (!pages.get(i).isEmpty()) manifestLength = i;
            // The physical view runs to the collection's full capacity, so a folder holding pages
            // at 0 and 3 with capacity 6 shows six cells, three of them gaps.
            int last = isPhysicalPageView() ? menu.pageCapacity(collection) - 1 : manifestLength;
            for (int i = 0; i <= last; i++) {
                ItemStack page = i < pages.size() ? pages.get(i) : ItemStack.EMPTY;
                // Gaps are kept only in the physical view; any mode or filter drops them.
                if (page.isEmpty() && (allMode || sortAlphabetically || !query.isEmpty() || selectedCategory != null)) continue;
                // A page passes the search if its display name or its symbol id contains the
                // query; a page with no symbol can only match by name.
                if (!query.isEmpty() && !page.isEmpty() && !page.getHoverName().getString().toLowerCase(Locale.ROOT).contains(query)
                        && !PageItem.content(page).symbol().map(symbol -> symbol.id().toString().toLowerCase(Locale.ROOT).contains(query)).orElse(false)) continue;
                if (!page.isEmpty() && selectedCategory != null) {
                    // A page without a symbol gives a null id, which matches no catalog entry, so
                    // it is hidden whenever a category is chosen.
                    Identifier id = PageItem.content(page).symbol().map(SymbolReference::id).orElse(null);
                    if (menu.catalog().stream().noneMatch(symbol -> symbol.id().equals(id) && symbol.category().equals(selectedCategory))) continue;
                }
                entries.add(new DisplayPage(collection, i, page));
            }
        }
        // Names compare case-insensitively; equal names fall back to collection order and then
        // page position, so the order stays stable across frames.
        if (sortAlphabetically) entries.sort(Comparator.comparing((DisplayPage page) -> page.stack().getHoverName().getString(), String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(DisplayPage::collection).thenComparingInt(DisplayPage::index));
        return entries;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float tick) {
        int x = leftPos, y = topPos;
        // The desk texture sits at x 233, right of the tab column, the grid and the scrollbar.
        g.blit(RenderPipelines.GUI_TEXTURED, LEGACY_DESK, x + 233, y + 20, 0, 0, 176, 166, 256, 256);
        // The previous-tabs strip is dimmed when the first tab is already at the top.
        drawTabControl(g, 20, 203, menu.firstVisibleTab() > 0);
        for (int row = 0; row < 4; row++) {
            int tab = menu.firstVisibleTab() + row;
            int ty = y + 29 + row * 37;
            // Tabs are 37 pixels tall from y 29; the active tab is tinted only outside ALL mode,
            // where a single collection is on show.
            g.blit(RenderPipelines.GUI_TEXTURED, LEGACY_DESK, x, ty, 0, 166, 58, 37, 256, 256, tab == menu.activeCollection() && !allMode ? 0xff8080ff : 0xffffffff);
            // Numbers from 25 up are drawn 4 pixels further left.
            drawNumeral(g, tab, x + (tab < 25 ? 8 : 4), ty + 3, 19);
            // The collection name is scaled down to fit 50 pixels and never enlarged: a name 80
            // pixels wide draws at 0.625. The max with 1 avoids dividing by zero.
            ItemStack collection = menu.getSlot(tab).getItem(); if (!collection.isEmpty()) { String name = collection.getHoverName().getString(); float scale = Math.min(1f, 50f / Math.max(1, font.width(name))); g.pose().pushMatrix(); g.pose().translate(x + 4, ty + 25); g.pose().scale(scale, scale); g.text(font, name, 0, 0, 0xff404040, false); g.pose().popMatrix(); }
        }
        // Four tabs are visible, so with 88 slots the next-tabs strip goes dim once the first
        // visible tab reaches 84.
        drawTabControl(g, 177, 212, menu.firstVisibleTab() < 84);
        // Scrollbar: 4-pixel end caps with the middle tiled in 22-pixel pieces.
        g.blit(RenderPipelines.GUI_TEXTURED, SCROLLBAR, x + 213, y + 20, 0, 0, 20, 4, 32, 32);
        // Pieces start at 4, 26, ... 158; the last is trimmed to 4 pixels so the middle spans
        // exactly 158 and the bottom cap lands at y 182.
        for (int yy = 4; yy < 162; yy += 22) g.blit(RenderPipelines.GUI_TEXTURED, SCROLLBAR, x + 213, y + 20 + yy, 0, 4, 20, Math.min(22, 162 - yy), 32, 32);
        g.blit(RenderPipelines.GUI_TEXTURED, SCROLLBAR, x + 213, y + 182, 0, 26, 20, 4, 32, 32);
        // Rows round up: 23 pages give 5 rows, and with 4 visible maxRows is 1.
        int rows = (filteredPages().size() + 4) / 5, maxRows = Math.max(0, rows - 4);
        scrollRows = Math.clamp(scrollRows, 0, maxRows);
        // The thumb travels 143 pixels; scrollRows 3 of maxRows 6 puts it 71 pixels below y 24.
        // With nothing to scroll it stays at the top.
        int thumbY = y + 24 + (maxRows == 0 ? 0 : scrollRows * 143 / maxRows);
        g.blit(RenderPipelines.GUI_TEXTURED, SCROLLBAR, x + 217, thumbY, 20, draggingScrollbar ? 15 : 0, 12, 15, 32, 32);
        // Ink bottle outline and meter.
        g.fill(x + 365, y + 27, x + 381, y + 97, 0xff303035);
        g.fill(x + 366, y + 28, x + 380, y + 96, 0xff6666aa);
        // The meter is 68 pixels tall for 16 units of ink, so 8 units fill 34 pixels, growing
        // upward from y 96.
        int fill = 68 * menu.inkRemaining() / 16;
        if (fill > 0) g.fill(x + 366, y + 96 - fill, x + 380, y + 96, 0xff15151b);
    }

    private void drawTabControl(GuiGraphicsExtractor g, int y, int textureY, boolean active) {
        // Tab arrow strip, dimmed when there are no further tabs that way.
        g.blit(RenderPipelines.GUI_TEXTURED, LEGACY_DESK, leftPos, topPos + y, 0, textureY, 58, 9, 256, 256,
                active ? 0xffffffff : 0xff666666);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // No title or inventory labels are drawn on this screen.
    }

    @Override
    public void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float tick) {
        super.extractContents(g, mouseX, mouseY, tick);
        // Gold outlines mark the sort and ALL toggles while they are on.
        if (sortAlphabetically) g.outline(leftPos + 58, topPos, 20, 18, 0xffffd061);
        if (allMode) g.outline(leftPos + 80, topPos, 28, 18, 0xffffd061);
        renderCollection(g);
        if (draggingPage && pageDragSource != null) {
            DisplayPage target = pageAtMouse(mouseX, mouseY);
            if (target != null && canMovePage(pageDragSource, target)) {
                // Integer division snaps the pointer to the top-left of its cell on the 31 by 41
                // pitch, so the green outline frames the cell the page would move to.
                int sx = leftPos + 58 + (mouseX - leftPos - 58) / 31 * 31;
                int sy = topPos + 20 + (mouseY - topPos - 20) / 41 * 41;
                g.outline(sx, sy, 30, 40, 0xff57d478);
            }
            // The dragged page follows the pointer, centred on a 16-pixel item.
            g.fakeItem(pageDragSource.stack(), mouseX - 8, mouseY - 8);
        }
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractTooltip(g, mouseX, mouseY);
        // The hover boxes below repeat the rectangles used for the ink meter, the category button
        // and the tab column.
        if (mouseX >= leftPos + 365 && mouseX < leftPos + 381 && mouseY >= topPos + 27 && mouseY < topPos + 97)
            g.setTooltipForNextFrame(font, Component.translatable("screen.rivencraft.writing_desk.ink", menu.inkRemaining(), 16), mouseX, mouseY);
        if (mouseX >= leftPos + 213 && mouseX < leftPos + 231 && mouseY >= topPos && mouseY < topPos + 18)
            g.setTooltipForNextFrame(font, Component.translatable("screen.rivencraft.writing_desk.category", selectedCategory == null
                    ? Component.translatable("screen.rivencraft.writing_desk.all_categories") : Component.literal(selectedCategory.toString())), mouseX, mouseY);
        if (mouseX >= leftPos && mouseX < leftPos + 58) {
            int localY = mouseY - topPos;
            if (localY >= 20 && localY < 29) g.setTooltipForNextFrame(font, Component.translatable("screen.rivencraft.writing_desk.previous_tabs"), mouseX, mouseY);
            else if (localY >= 177 && localY < 186) g.setTooltipForNextFrame(font, Component.translatable("screen.rivencraft.writing_desk.next_tabs"), mouseX, mouseY);
            else if (mouseX < leftPos + 34 && localY >= 29 && localY < 177) {
                int tab = menu.firstVisibleTab() + (localY - 29) / 37;
                g.setTooltipForNextFrame(font, Component.translatable("screen.rivencraft.writing_desk.tab_symbol", tab), mouseX, mouseY);
            }
        }
    }

    private List<ItemStack> pages(int collectionIndex) {
        ItemStack collection = menu.getSlot(collectionIndex).getItem();
        // A lone page in a collection slot counts as a one-page collection.
        if (collection.is(Rivencraft.PAGE.get())) return List.of(collection);
        // Any other item that is not a collection has no pages, so every loop over it does
        // nothing.
        return CollationFolderItem.isCollection(collection) ? collection.getOrDefault(Rivencraft.NOTEBOOK_CONTENTS.get(), NotebookContents.EMPTY).pages() : List.of();
    }

    private void renderCollection(GuiGraphicsExtractor g) {
        // A change of active collection, from this screen or elsewhere, is detected here each
        // frame and resets scroll and selection.
        if (lastCollection != menu.activeCollection()) { lastCollection = menu.activeCollection(); scrollRows = 0; selectedPage = 0; selectedCollection = -1; }
        List<DisplayPage> entries = filteredPages();
        // Only the 20 entries of the four visible rows are drawn, starting at the first entry of
        // row scrollRows.
        for (int i = scrollRows * 5; i < entries.size() && i < scrollRows * 5 + 20; i++) {
            int col = i % 5, row = i / 5 - scrollRows;
            DisplayPage entry = entries.get(i); ItemStack page = entry.stack(); int px = leftPos + 58 + col * 31, py = topPos + 20 + row * 41; drawPage(g, page, px, py);
            // Gap cells are darkened so kept empty positions stand out.
            if (page.isEmpty()) g.fill(px, py, px + 30, py + 40, 0xb8000000);
            int activeCollection = selectedCollection >= 0 ? selectedCollection : menu.activeCollection();
            // The selection outline needs a match on both collection and position, so the same
            // index in another collection stays unmarked.
            if (entry.collection() == activeCollection && entry.index() == selectedPage && !page.isEmpty()) g.outline(px, py, 30, 40, 0xffffd061);
        }
        int activeCollection = selectedCollection >= 0 ? selectedCollection : menu.activeCollection();
        // The preview reads the slot directly rather than the filtered list, so a selected page
        // stays previewed after a filter hides it.
        List<ItemStack> source = pages(activeCollection);
        if (selectedPage < source.size() && !source.get(selectedPage).isEmpty()) {
            ItemStack selected = source.get(selectedPage); drawPage(g, selected, leftPos + 265, topPos + 26);
            g.fill(leftPos + 261, topPos + 81, leftPos + 360, topPos + 95, 0xff202020);
            // Keep the title within its 99-pixel backing.
            Optional<SymbolReference> symbol = PageItem.content(selected).symbol();
            if (symbol.isPresent() && PageItem.isCorrupted(symbol.orElseThrow())) {
                // Corrupted titles are clipped rather than shortened.
                g.enableScissor(leftPos + 263, topPos + 82, leftPos + 358, topPos + 94);
                g.text(font, selected.getHoverName(), leftPos + 263, topPos + 84, 0xffe0e0e0, false);
                g.disableScissor();
            } else {
                // Other titles are cut to 95 pixels with no ellipsis.
                String title = font.plainSubstrByWidth(selected.getHoverName().getString(), 95);
                g.text(font, title, leftPos + 263, topPos + 84, 0xffe0e0e0, false);
            }
        }
    }

    private void drawPage(GuiGraphicsExtractor g, ItemStack page, int x, int y) {
        // Each nextStratum call puts the following drawing above what came before: background,
        // glyph, then the red overlay.
        g.nextStratum();
        g.blit(RenderPipelines.GUI_TEXTURED, PAGE_ATLAS, x, y, 156, 0, 30, 40, 256, 256);
        if (page.isEmpty()) return;
        if (page.has(Rivencraft.SYMBOL_PAGE_ID.get())) {
            // Draw only the page's glyph, scaled up to fill the slot.
            g.nextStratum();
            // The glyph-only flag is set on a copy, so the stack in the collection keeps its own
            // components.
            ItemStack glyph = page.copy();
            glyph.set(Rivencraft.PAGE_GLYPH_ONLY.get(), true);
            // A 16-pixel item scaled by 1.75 covers 28 pixels, nearly the 30 by 40 page face.
            g.pose().pushMatrix(); g.pose().translate(x + 1f, y + 6f); g.pose().scale(1.75f, 1.75f);
            g.fakeItem(glyph, 0, 0); g.pose().popMatrix();
            g.nextStratum();
            // Pages with a symbol id that isPageImplemented rejects get a translucent red wash.
            if (!PortAuthoredWriting.isPageImplemented(page.get(Rivencraft.SYMBOL_PAGE_ID.get()))) g.fill(x, y, x + 30, y + 40, 0x55ff3333);
        }
    }

    private static void drawNumeral(GuiGraphicsExtractor g, int number, int x, int y, int size) {
        PortSymbolPageTextures.drawNumeral(g, number, x, y, size);
    }

    private DisplayPage pageAtMouse(double mouseX, double mouseY) {
        // Floor before the int cast keeps points just left of or above the grid negative, so they
        // are rejected.
        int x = (int)Math.floor(mouseX - leftPos - 58), y = (int)Math.floor(mouseY - topPos - 20);
        // Points outside the 155 by 164 grid or on the one-pixel gaps between cells return null.
        if (x < 0 || x >= 155 || y < 0 || y >= 164 || x % 31 >= 30 || y % 41 >= 40) return null;
        // With scrollRows 1, a point 70 right and 50 down falls in column 2 of visible row 1,
        // giving entry (1 + 1) * 5 + 2 = 12.
        int index = (y / 41 + scrollRows) * 5 + x / 31;
        List<DisplayPage> entries = filteredPages();
        return index < entries.size() ? entries.get(index) : null;
    }

    private boolean canMovePage(DisplayPage source, DisplayPage target) {
        // Both ends must be a folder collection or a lone page, the source must hold a page, and
        // dropping a page back on its own position is no move.
        return !source.stack().isEmpty()
                && (CollationFolderItem.isCollection(menu.getSlot(source.collection()).getItem()) || menu.getSlot(source.collection()).getItem().is(Rivencraft.PAGE.get()))
                && (CollationFolderItem.isCollection(menu.getSlot(target.collection()).getItem()) || menu.getSlot(target.collection()).getItem().is(Rivencraft.PAGE.get()))
                && (source.collection() != target.collection() || source.index() != target.index());
    }

    private int extractTargetSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            // Slots 88 to 92 are skipped. The first other active slot under the pointer decides
            // the result, because every later branch returns.
            if ((slot.index >= 88 && slot.index <= 92) || !slot.isActive() || !isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) continue;
            ItemStack carried = pageDragSource.stack();
            // A hovered slot that refuses the page gives -1 instead of falling through to slots
            // behind it.
            if (!slot.mayPlace(carried)) return -1;
            ItemStack target = slot.getItem();
            if (target.isEmpty()) return slot.index;
            if (slot.index < 88 && CollationFolderItem.isCollection(target)) {
                var pages = target.getOrDefault(Rivencraft.NOTEBOOK_CONTENTS.get(), NotebookContents.EMPTY).pages();
                // A folder in a collection slot accepts the page while it has fewer pages than its
                // capacity or an empty position among them.
                if (pages.size() < CollationFolderItem.capacity(target) || pages.stream().anyMatch(ItemStack::isEmpty)) return slot.index;
            } else if (slot.index > 92 && ItemStack.isSameItemSameComponents(target, carried) && target.getCount() < slot.getMaxStackSize(carried)) {
                return slot.index;
            }
            return -1;
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        double mouseX = click.x();
        double mouseY = click.y();
        int button = click.button();
        // A fresh left-click starts a new extraction; never inherit a stale
        // drag source from a missed release.
        if (button == 0) { pageDragSource = null; draggingPage = false; }
        int surfaceX = (int)Math.floor(mouseX - leftPos - 58);
        int surfaceY = (int)Math.floor(mouseY - topPos - 20);
        // A left or right click over the grid while carrying something is always consumed.
        // Only pages that are not link panels are sent for insertion.
        if ((button == 0 || button == 1) && !menu.getCarried().isEmpty() && surfaceX >= 0 && surfaceX < 155 && surfaceY >= 0 && surfaceY < 164) {
            if (menu.getCarried().is(Rivencraft.PAGE.get())
                    && PageItem.content(menu.getCarried()).kind() != PageContent.Kind.LINK_PANEL
                    && surfaceX % 31 < 30 && surfaceY % 41 < 40) {
                // The cell maps to a filtered entry the same way as in pageAtMouse.
                int index = (surfaceY / 41 + scrollRows) * 5 + surfaceX / 31;
                List<DisplayPage> entries = filteredPages();
                int collection = index < entries.size() ? entries.get(index).collection() : menu.activeCollection();
                int row = index < entries.size() ? entries.get(index).index() : index;
                // The id packs collection and position as 65536 + collection * 252 + row;
                // collection 3, row 7 gives 66299. It is sent only for a real entry inside the
                // collection's capacity.
                if (index < entries.size() && row < menu.pageCapacity(collection) && minecraft != null && minecraft.gameMode != null)
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 65536 + collection * 252 + row);
            }
            return true;
        }
        if (button == 0) {
            // The tab arrow strips are checked before the tab rows they sit above and below.
            if (mouseX >= leftPos && mouseX < leftPos + 58) {
                int localY = (int)mouseY - topPos;
                if ((localY >= 20 && localY < 29) || (localY >= 177 && localY < 186)) {
                    if (minecraft != null && minecraft.gameMode != null)
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, localY < 29 ? 90 : 91);
                    return true;
                }
            }
            // A press anywhere on the scrollbar track jumps there and starts a drag.
            if (mouseX >= leftPos + 213 && mouseX < leftPos + 233 && mouseY >= topPos + 20 && mouseY < topPos + 186) {
                draggingScrollbar = true; setScrollFromMouse(mouseY); return true;
            }
            int px = (int)Math.floor(mouseX - leftPos - 58), py = (int)Math.floor(mouseY - topPos - 20);
            if (px >= 0 && px < 155 && py >= 0 && py < 164) {
                DisplayPage entry = pageAtMouse(mouseX, mouseY);
                // Clicks on gaps or past the last entry are consumed without changing the
                // selection.
                if (entry != null && !entry.stack().isEmpty()) {
                    selectedCollection = entry.collection(); selectedPage = entry.index();
                    // A page drag only starts while nothing is carried.
                    if (menu.getCarried().isEmpty()) { pageDragSource = entry; pageDragStartX = mouseX; pageDragStartY = mouseY; }
                    if (minecraft != null && minecraft.gameMode != null) {
                        // The selection id uses the same 252-per-collection packing from 32768:
                        // collection 2, page 4 gives 33276.
                        int id = 32768 + entry.collection() * 252 + entry.index();
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
                    }
                }
                return true;
            }
        }
        if (button == 0 && mouseX >= leftPos && mouseX < leftPos + 58) {
            for (int row = 0; row < 4; row++) {
                int top = topPos + 29 + row * 37;
                // The 18-pixel box at x 36 to 54 is left for the real slot, so clicks on it reach
                // the normal slot handling.
                boolean realSlot = mouseX >= leftPos + 36 && mouseX < leftPos + 54 && mouseY >= top + 4 && mouseY < top + 22;
                if (mouseY >= top && mouseY < top + 37 && !realSlot) {
                    allMode = false;
                    selectedCollection = -1;
                    // The id sent is the tab's own collection index, from 0 to 87.
                    if (minecraft != null && minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, menu.firstVisibleTab() + row);
                    return true;
                }
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling outside the grid and scrollbar goes to the default handling.
        if (mouseX < leftPos + 58 || mouseX >= leftPos + 233 || mouseY < topPos + 20 || mouseY >= topPos + 186) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        // One row per wheel notch in the opposite direction to scrollY, clamped so the last four
        // rows stay filled.
        int rows = (filteredPages().size() + 4) / 5; scrollRows = Math.clamp(scrollRows - (int)Math.signum(scrollY), 0, Math.max(0, rows - 4)); return true;
    }

    private void setScrollFromMouse(double mouseY) {
        int rows = (filteredPages().size() + 4) / 5, maxRows = Math.max(0, rows - 4);
        // 31.5 is the thumb's top offset of 24 plus half its 15-pixel height, so the thumb centres
        // under the pointer; with maxRows 6 a pointer 103 below the top gives 71.5 * 6 / 143 = 3.
        scrollRows = Math.clamp((int)Math.round((mouseY - topPos - 31.5) * maxRows / 143), 0, maxRows);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dragDeltaX, double dragDeltaY) {
        double mouseX = click.x();
        double mouseY = click.y();
        int button = click.button();
        if (button == 0 && pageDragSource != null) {
            // A move of 4 pixels on either axis turns a held click into a page drag; anything less
            // stays a plain selection click.
            if (Math.abs(mouseX - pageDragStartX) >= 4 || Math.abs(mouseY - pageDragStartY) >= 4) draggingPage = true;
            // Holding a page source consumes drag events so the base container does not start its
            // own slot drag.
            return true;
        }
        if (button == 0 && draggingScrollbar) { setScrollFromMouse(mouseY); return true; }
        return super.mouseDragged(click, dragDeltaX, dragDeltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        double mouseX = click.x();
        double mouseY = click.y();
        int button = click.button();
        if (button == 0 && pageDragSource != null) {
            if (draggingPage) {
                DisplayPage target = pageAtMouse(mouseX, mouseY);
                // The moved page is selected at its new position before the request is sent, so
                // the outline follows it.
                if (target != null && canMovePage(pageDragSource, target) && minecraft != null && minecraft.gameMode != null) {
                    selectedCollection = target.collection(); selectedPage = target.index();
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId,
                            WritingDeskMenu.movePageButtonId(pageDragSource.collection(), pageDragSource.index(), target.collection(), target.index()));
                } else if (target == null && minecraft != null && minecraft.gameMode != null) {
                    // Dropping off the page grid extracts the page into the
                    // hovered slot, or with -1 when no hovered slot can take it.
                    int targetSlot = extractTargetSlot(mouseX, mouseY);
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId,
                            WritingDeskMenu.extractPageButtonId(pageDragSource.collection(), pageDragSource.index(), targetSlot));
                }
            }
            // Source and flag are cleared on every release of a held page, with or without a drag,
            // so the next click starts fresh.
            pageDragSource = null; draggingPage = false; return true;
        }
        if (button == 0 && draggingScrollbar) { draggingScrollbar = false; return true; }
        return super.mouseReleased(click);
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        // Escape is always passed on so the screen can close while the search box has focus.
        if (key.isEscape()) return super.keyPressed(key);
        // A focused search box takes every other key, so letters such as K, N or the inventory key
        // are typed rather than acted on.
        if (search != null && search.isFocused()) { search.keyPressed(key); return true; }
        // K and N page the tab column back and forward, like the arrow controls.
        if (minecraft != null && minecraft.gameMode != null) {
            if (key.key() == GLFW.GLFW_KEY_K) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 90);
                return true;
            }
            if (key.key() == GLFW.GLFW_KEY_N) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 91);
                return true;
            }
        }
        return super.keyPressed(key);
    }

}
