/*
 * Renders the writing desk's collation screen and turns clicks, drags, scrolling and key presses
 * into numbered button clicks sent through the game mode to the open menu. Up to 88 collection
 * slots can feed a five-column grid of page cells; filteredPages decides which pages appear, and
 * rendering, hit-testing and clicks all index into that same list. Search text, category,
 * alphabetical sort and all-collections mode only change that list, while the selected page and
 * the drag state live only in this screen. A page drag is armed on press, becomes a drag after 4
 * pixels of movement, and sends a move or extract request on release.
 */
package net.priredor.rivencraft.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.priredor.rivencraft.client.SymbolPageTextures;
import net.priredor.rivencraft.item.CollationFolderItem;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.menu.WritingDeskMenu;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.priredor.rivencraft.registry.ModItems;
import net.priredor.rivencraft.writing.NotebookContents;
import net.priredor.rivencraft.writing.PageContent;
import net.priredor.rivencraft.writing.SymbolDisplayMetadata;
import net.priredor.rivencraft.writing.SymbolReference;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/** Inventory-side desk screen; it submits collation actions to the menu and never mutates stacks. */
public final class WritingDeskScreen extends AbstractContainerScreen<WritingDeskMenu> {
   /**
    * Atlas holding the blank page sprite at u=156 that every grid cell and the detail preview
    * start from.
    */
   private static final ResourceLocation PAGE_ATLAS =
      ResourceLocation.fromNamespaceAndPath("rivencraft", "textures/gui/notebook_pages.png");
   private static final ResourceLocation LEGACY_DESK =
      ResourceLocation.fromNamespaceAndPath("rivencraft", "textures/gui/writing_desk_legacy.png");
   private static final ResourceLocation SCROLLBAR =
      ResourceLocation.fromNamespaceAndPath("rivencraft", "textures/gui/scrollbar.png");
   /**
    * Collection seen on the previous frame; -1 makes the first renderCollection call reset scroll
    * and selection.
    */
   private int lastCollection = -1;
   private int selectedPage; private int scrollRows;
   /**
    * selectedCollection is -1 when the selection follows the menu's active collection, otherwise
    * the slot index of the clicked page's collection.
    */
   private boolean allMode; private boolean sortAlphabetically; private int selectedCollection = -1;
   private ResourceLocation selectedCategory; private EditBox search;
   private Button categoryButton; private Button allButton; private Button sortButton;
   /**
    * pageDragSource is armed by a left press on a page while the hand is empty, and draggingPage
    * turns true only after the cursor moves 4 pixels from pageDragStartX/Y.
    */
   private boolean draggingScrollbar; private DisplayPage pageDragSource; private double pageDragStartX;
   private double pageDragStartY; private boolean draggingPage;
   /**
    * collection is the menu slot index, index is the page position inside it, and stack is
    * ItemStack.EMPTY for unfilled positions shown in the physical view.
    */
   private record DisplayPage(int collection, int index, ItemStack stack) {}

   /**
    * True only with no sort, no all mode, no category and a blank search; in this view empty
    * positions stay in the grid so each cell keeps its real page index.
    */
   private boolean isPhysicalPageView() {
      return !this.allMode && !this.sortAlphabetically && this.selectedCategory == null
         && (this.search == null || this.search.getValue().isBlank());
   }

   public WritingDeskScreen(WritingDeskMenu menu, Inventory inventory, Component title) {
      super(menu, inventory, title);
      // Width is the 233-pixel tab, grid and scrollbar strip plus the 176-wide desk art drawn at
      // x+233; height is the 20-pixel toolbar plus the 166-tall desk art.
      this.imageWidth = 409;
      this.imageHeight = 186;
      this.titleLabelX = 222;
   }
   public boolean isPauseScreen() { return false; }
   /**
    * Builds the toolbar row at topPos, and every control in it sets scrollRows back to 0 because
    * the filtered list changes length.
    */
   @Override protected void init() {
      super.init();
      Button sort = Button.builder(Component.literal("AZ"), button -> {
         this.sortAlphabetically = !this.sortAlphabetically; this.scrollRows = 0;
      }).bounds(this.leftPos + 58, this.topPos, 20, 18)
         .tooltip(Tooltip.create(Component.translatable("screen.rivencraft.writing_desk.sort"))).build();
      this.sortButton = this.addRenderableWidget(sort);
      Button all = Button.builder(Component.literal("ALL"), button -> {
         this.allMode = !this.allMode; this.scrollRows = 0;
         // Leaving all mode drops the cross-collection selection and sends button 128 to the menu.
         if (!this.allMode) { this.selectedCollection = -1; this.selectedPage = 0;
         if (this.minecraft != null && this.minecraft.gameMode != null)
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 128);
         }
      }).bounds(this.leftPos + 80, this.topPos, 28, 18)
         .tooltip(Tooltip.create(Component.translatable("screen.rivencraft.writing_desk.all"))).build();
      this.allButton = this.addRenderableWidget(all);
      this.search = new EditBox(this.font, this.leftPos + 110, this.topPos, 101, 18,
         Component.translatable("screen.rivencraft.writing_desk.search"));
      this.search.setMaxLength(64);
      this.search.setHint(Component.translatable("screen.rivencraft.writing_desk.search"));
      // The responder runs on every edit, so each typed character returns the grid to its first
      // row.
      this.search.setResponder(value -> this.scrollRows = 0);
      this.addRenderableWidget(this.search);
      Button category = Button.builder(Component.literal("C"), button -> {
               // Cycles through the catalog's distinct categories in sorted order, then back to
               // none; with categories [a, b] the value goes null, a, b, null. A category missing
               // from the list gives indexOf -1, so the next click picks the first one.
               List<ResourceLocation> categories = this.menu.catalog().stream()
                  .map(SymbolDisplayMetadata::category).distinct().sorted().toList();
               int next = this.selectedCategory == null ? 0 : categories.indexOf(this.selectedCategory) + 1;
               this.selectedCategory = next >= categories.size() ? null : categories.get(next);
               // The label C* marks an active category filter.
               this.categoryButton.setMessage(Component.literal(this.selectedCategory == null ? "C" : "C*"));
               this.scrollRows = 0;
            }).bounds(this.leftPos + 213, this.topPos, 18, 18).build();
      this.categoryButton = this.addRenderableWidget(category);
   }

   /**
    * Collects the pages to show: either only the active collection, or every slot 0 to 87 in all
    * mode. Empty positions are kept only in the physical view, and the search matches the hover
    * name or the symbol id, ignoring case.
    */
   private List<DisplayPage> filteredPages() {
      String query = this.search == null ? "" : this.search.getValue().trim().toLowerCase(Locale.ROOT);
      List<DisplayPage> entries = new ArrayList<>();
      int from = this.allMode ? 0 : this.menu.activeCollection();
      int until = this.allMode ? 88 : from + 1;
      for (int collection = from; collection < until; collection++) {
         List<ItemStack> pages = this.pages(collection);
         int last = -1;
         // last ends at the highest non-empty position, so trailing empty pages are not listed.
         for (int i = 0; i < pages.size(); i++) if (!pages.get(i).isEmpty()) last = i;
         // In the physical view the grid covers the whole capacity, so empty trailing positions
         // still appear as darkened cells that a page can be dropped into.
         if (this.isPhysicalPageView()) last = this.menu.pageCapacity(collection) - 1;
         for (int i = 0; i <= last; i++) {
            ItemStack page = i < pages.size() ? pages.get(i) : ItemStack.EMPTY;
            if (page.isEmpty() && (this.allMode || this.sortAlphabetically || !query.isEmpty()
               || this.selectedCategory != null)) continue;
            if (!page.isEmpty() && !query.isEmpty()
               && !page.getHoverName().getString().toLowerCase(Locale.ROOT).contains(query)
               && !PageItem.content(page).symbol().map(symbol ->
                  symbol.id().toString().toLowerCase(Locale.ROOT).contains(query)).orElse(false)) continue;
            if (!page.isEmpty() && this.selectedCategory != null) {
               // A page without a symbol gets a null id, matches no catalog entry and is hidden
               // while a category is chosen.
               ResourceLocation id = PageItem.content(page).symbol().map(SymbolReference::id).orElse(null);
               if (this.menu.catalog().stream().noneMatch(metadata -> metadata.id().equals(id)
                  && metadata.category().equals(this.selectedCategory))) continue;
            }
            entries.add(new DisplayPage(collection, i, page));
         }
      }
      // Ties on the case-insensitive name fall back to collection and then index, so equal names
      // keep a fixed order between frames.
      if (this.sortAlphabetically) entries.sort(Comparator.comparing(
         (DisplayPage entry) -> entry.stack().getHoverName().getString(), String.CASE_INSENSITIVE_ORDER)
         .thenComparingInt(DisplayPage::collection).thenComparingInt(DisplayPage::index));
      return entries;
   }

   /**
    * Replaces the inherited background pass with the desk art alone.
    */
   @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      this.renderBg(graphics, partialTick, mouseX, mouseY);
   }
   @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
      int x = this.leftPos;
      int y = this.topPos;
      graphics.blit(LEGACY_DESK, x + 233, y + 20, 0, 0, 176, 166);
      // The previous-tabs arrow is greyed when the first visible tab is already 0.
      this.drawTabControl(graphics, 20, 203, this.menu.firstVisibleTab() > 0);
      // Four tabs are shown, each 37 pixels tall starting at y+29; the tinted one is the active
      // collection unless all mode hides that highlight.
      for (int i = 0; i < 4; i++) {
         int tab = this.menu.firstVisibleTab() + i;
         int tabY = y + 29 + i * 37;
         if (tab == this.menu.activeCollection() && !this.allMode) graphics.setColor(0.5F, 0.5F, 1.0F, 1.0F);
         graphics.blit(LEGACY_DESK, x, tabY, 0, 166, 58, 37);
         graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
         SymbolPageTextures.drawNumeral(graphics, tab, x + (tab < 25 ? 8 : 4), tabY + 3, 19);
         ItemStack collection = this.menu.getSlot(tab).getItem();
         if (!collection.isEmpty()) {
            String name = collection.getHoverName().getString();
            // Shrinks long names to fit 50 pixels; an 80-pixel name is drawn at scale 0.625, and
            // max(1, ...) keeps an empty name from dividing by zero.
            float scale = Math.min(1.0F, 50.0F / Math.max(1, this.font.width(name)));
            graphics.pose().pushPose();
            graphics.pose().translate(x + 4, tabY + 25, 0.0F);
            graphics.pose().scale(scale, scale, 1.0F);
            graphics.drawString(this.font, name, 0, 0, 0xff404040, false);
            graphics.pose().popPose();
         }
      }
      // With four visible tabs, a first tab of 84 already shows the last tab 87, so the next arrow
      // greys out there.
      this.drawTabControl(graphics, 177, 212, this.menu.firstVisibleTab() < 84);
      graphics.blit(SCROLLBAR, x + 213, y + 20, 0.0F, 0.0F, 20, 4, 32, 32);
      // The track is a 4-pixel cap, middle tiles of up to 22 pixels for offsets 4 through 158 (the
      // last one only 4 pixels tall) and a bottom cap at y+182.
      for (int offset = 4; offset < 162; offset += 22)
         graphics.blit(SCROLLBAR, x + 213, y + 20 + offset, 0.0F, 4.0F, 20,
            Math.min(22, 162 - offset), 32, 32);
      graphics.blit(SCROLLBAR, x + 213, y + 182, 0.0F, 26.0F, 20, 4, 32, 32);
      // Rows are rounded up and four fit on screen; 23 pages give 5 rows and a maxScroll of 1.
      int totalRows = (this.filteredPages().size() + 4) / 5;
      int maxScroll = Math.max(0, totalRows - 4);
      // Clamped every frame because the filtered list can shrink while the screen stays open.
      this.scrollRows = Math.clamp(this.scrollRows, 0, maxScroll);
      // The thumb moves over 143 pixels, so with maxScroll 4 and scrollRows 2 it sits 71 pixels
      // below y+24.
      int thumbY = y + 24 + (maxScroll == 0 ? 0 : this.scrollRows * 143 / maxScroll);
      graphics.blit(SCROLLBAR, x + 217, thumbY, 20.0F, this.draggingScrollbar ? 15.0F : 0.0F, 12, 15, 32, 32);
      graphics.fill(x + 365, y + 27, x + 381, y + 97, 0xff303035);
      graphics.fill(x + 366, y + 28, x + 380, y + 96, 0xff6666aa);
      // The gauge interior is 68 pixels tall for 16 units of ink, so 8 units fill 34 pixels, drawn
      // upward from the bottom.
      int filled = 68 * this.menu.inkRemaining() / 16;
      if (filled > 0) graphics.fill(x + 366, y + 96 - filled, x + 380, y + 96, 0xff15151b);
   }
   private void drawTabControl(GuiGraphics graphics, int y, int textureY, boolean enabled) {
      if (!enabled) graphics.setColor(0.4F, 0.4F, 0.4F, 1.0F);
      graphics.blit(LEGACY_DESK, this.leftPos, this.topPos + y, 0, textureY, 58, 9);
      graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
   }
   /**
    * Left empty so the inherited title and inventory labels are not drawn over the desk art.
    */
   @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}

   @Override
   public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      super.render(graphics, mouseX, mouseY, partialTick);
      if (this.sortAlphabetically) graphics.renderOutline(this.leftPos + 58, this.topPos, 20, 18, 0xffffd061);
      if (this.allMode) graphics.renderOutline(this.leftPos + 80, this.topPos, 28, 18, 0xffffd061);
      this.renderCollection(graphics);
      if (this.draggingPage && this.pageDragSource != null) {
         DisplayPage target = this.pageAtMouse(mouseX, mouseY);
         // The green outline snaps to the grid cell under the cursor, using the same 31-by-41
         // pitch as pageAtMouse, and appears only where the move would be sent on release.
         if (target != null && this.canMovePage(this.pageDragSource, target)) {
            int x = this.leftPos + 58 + ((mouseX - this.leftPos - 58) / 31) * 31;
            int y = this.topPos + 20 + ((mouseY - this.topPos - 20) / 41) * 41;
            graphics.renderOutline(x, y, 30, 40, 0xff57d478);
         }
         graphics.renderItem(this.pageDragSource.stack(), mouseX - 8, mouseY - 8);
      }
      this.renderTooltip(graphics, mouseX, mouseY);
      if (mouseX >= this.leftPos + 365 && mouseX < this.leftPos + 381 && mouseY >= this.topPos + 27
         && mouseY < this.topPos + 97) graphics.renderTooltip(this.font,
         Component.translatable("screen.rivencraft.writing_desk.ink",
            this.menu.inkRemaining(), 16), mouseX, mouseY);
      if (mouseX >= this.leftPos + 213 && mouseX < this.leftPos + 231
            && mouseY >= this.topPos && mouseY < this.topPos + 18)
         graphics.renderTooltip(this.font, Component.translatable(
            "screen.rivencraft.writing_desk.category", this.selectedCategory == null
               ? Component.translatable("screen.rivencraft.writing_desk.all_categories")
               : Component.literal(this.selectedCategory.toString())), mouseX, mouseY);
      // Tooltips for the tab column: the arrow strips at 20 and 177, and the numeral area left of
      // x+34, which leaves the tab's item slot to its own tooltip.
      if (mouseX >= this.leftPos && mouseX < this.leftPos + 58) {
         int localY = mouseY - this.topPos;
         if (localY >= 20 && localY < 29)
            graphics.renderTooltip(this.font,
               Component.translatable("screen.rivencraft.writing_desk.previous_tabs"), mouseX, mouseY);
         else if (localY >= 177 && localY < 186)
            graphics.renderTooltip(this.font,
               Component.translatable("screen.rivencraft.writing_desk.next_tabs"), mouseX, mouseY);
         else if (mouseX < this.leftPos + 34 && localY >= 29 && localY < 177) {
            int tab = this.menu.firstVisibleTab() + (localY - 29) / 37;
            graphics.renderTooltip(this.font,
               Component.translatable("screen.rivencraft.writing_desk.tab_symbol", tab), mouseX, mouseY);
         }
      }
   }
   /**
    * A single page in a slot counts as a one-page collection, a slot holding neither a page nor a
    * collection yields no pages, and a collection without contents data yields an empty list.
    */
   private List<ItemStack> pages(int collectionIndex) {
      ItemStack collection = this.menu.getSlot(collectionIndex).getItem();
      if (collection.is(ModItems.PAGE.get())) return List.of(collection);
      if (!CollationFolderItem.isCollection(collection)) return List.of();
      return collection.getOrDefault(ModDataComponents.NOTEBOOK_CONTENTS.get(), NotebookContents.EMPTY).pages();
   }

   private void renderCollection(GuiGraphics graphics) {
      // A change of active collection, whether from this screen or from the menu, resets scroll
      // and selection so no stale index carries over.
      if (this.lastCollection != this.menu.activeCollection()) {
         this.lastCollection = this.menu.activeCollection(); this.scrollRows = 0;
         this.selectedPage = 0; this.selectedCollection = -1;
      }
      List<DisplayPage> entries = this.filteredPages();
      // Draws only the window of 20 entries (four rows of five) that starts at scrollRows times 5.
      for (int i = this.scrollRows * 5; i < entries.size() && i < this.scrollRows * 5 + 20; i++) {
         int column = i % 5; int physicalRow = i / 5 - this.scrollRows;
         DisplayPage entry = entries.get(i);
         ItemStack page = entry.stack();
         int x = this.leftPos + 58 + column * 31;
         int y = this.topPos + 20 + physicalRow * 41;
         this.drawPage(graphics, page, x, y);
         if (page.isEmpty()) graphics.fill(x, y, x + 30, y + 40, 0xb8000000);
         int active = this.selectedCollection >= 0 ? this.selectedCollection : this.menu.activeCollection();
         if (entry.collection() == active && entry.index() == this.selectedPage && !page.isEmpty())
            graphics.renderOutline(x, y, 30, 40, 0xffffd061);
      }
      int active = this.selectedCollection >= 0 ? this.selectedCollection : this.menu.activeCollection();
      List<ItemStack> source = this.pages(active);
      // The detail preview reads the selected position straight from the collection rather than
      // from the filtered list, and shows nothing when that position is out of range or empty.
      if (this.selectedPage >= source.size() || source.get(this.selectedPage).isEmpty()) return;
      ItemStack selected = source.get(this.selectedPage);
      this.drawPage(graphics, selected, this.leftPos + 265, this.topPos + 26);
      graphics.fill(this.leftPos + 261, this.topPos + 81, this.leftPos + 360, this.topPos + 95, 0xff202020);
      Optional<SymbolReference> symbol = PageItem.content(selected).symbol();
      // Corrupted symbol names are drawn as the styled component and clipped by the scissor box,
      // while other names are cut to 95 pixels as plain text.
      if (symbol.isPresent() && PageItem.isCorrupted(symbol.orElseThrow())) {
         graphics.enableScissor(this.leftPos + 263, this.topPos + 82, this.leftPos + 358, this.topPos + 94);
         graphics.drawString(this.font, selected.getHoverName(), this.leftPos + 263, this.topPos + 84, 0xffe0e0e0, false);
         graphics.disableScissor();
      } else {
         String title = this.font.plainSubstrByWidth(selected.getHoverName().getString(), 95);
         graphics.drawString(this.font, title, this.leftPos + 263, this.topPos + 84, 0xffe0e0e0, false);
      }
   }

   private void drawPage(GuiGraphics graphics, ItemStack page, int x, int y) {
      // Every cell starts as a blank 30-by-40 page sprite, so empty positions still show an
      // outline before the dark overlay is added.
      graphics.blit(PAGE_ATLAS, x, y, 30, 40, 156.0F, 0.0F, 30, 40, 256, 256);
      if (page.isEmpty()) return;
      switch (PageItem.content(page).kind()) {
         // The 128-pixel symbol texture is drawn scaled into a 28-pixel square near the top of the
         // page.
         case SYMBOL, UNRESOLVED_SYMBOL -> graphics.blit(NotebookScreen.symbolTexture(page),
            x + 1, y + 6, 28, 28, 0.0F, 0.0F, 128, 128, 128, 128);
         case LINK_PANEL -> graphics.fill(x + 5, y + 6, x + 25, y + 20, 0xff000000);
      }
   }

   /**
    * Maps a point to an entry using 31-pixel columns and 41-pixel rows, so the 1-pixel gaps
    * between cells and the area past the last entry give null. For example, a point 70 pixels
    * right and 50 pixels down with scrollRows 1 is row 1+1, column 2, which is index 12.
    */
   private DisplayPage pageAtMouse(double mouseX, double mouseY) {
      int x = (int) Math.floor(mouseX - this.leftPos - 58);
      int y = (int) Math.floor(mouseY - this.topPos - 20);
      if (x < 0 || x >= 155 || y < 0 || y >= 164 || x % 31 >= 30 || y % 41 >= 40) return null;
      int index = (y / 41 + this.scrollRows) * 5 + x / 31;
      List<DisplayPage> entries = this.filteredPages();
      return index < entries.size() ? entries.get(index) : null;
   }

   private boolean canMovePage(DisplayPage source, DisplayPage target) {
      // Both ends must be a collection folder or a single page, the dragged position must hold a
      // page, and dropping a page onto its own position is rejected.
      return !source.stack().isEmpty()
         && (CollationFolderItem.isCollection(this.menu.getSlot(source.collection()).getItem())
            || this.menu.getSlot(source.collection()).getItem().is(ModItems.PAGE.get()))
         && (CollationFolderItem.isCollection(this.menu.getSlot(target.collection()).getItem())
            || this.menu.getSlot(target.collection()).getItem().is(ModItems.PAGE.get()))
         && (source.collection() != target.collection() || source.index() != target.index());
   }

   /** Finds the hovered slot that can take the dragged page, or -1 when there is none. */
   private int extractTargetSlot(double mouseX, double mouseY) {
      // Slots 88 to 92 are skipped. The first slot that is active and hovered decides the result,
      // and every failing case ends the search at that slot with -1.
      for (Slot slot : this.menu.slots) {
         int index = slot.index;
         if (index >= 88 && index <= 92
            || !slot.isActive() || !this.isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) continue;
         ItemStack held = this.pageDragSource.stack(); if (!slot.mayPlace(held)) return -1;
         ItemStack current = slot.getItem();
         if (current.isEmpty()) return index;
         // A collection tab accepts the page when it is below capacity or has an empty gap; a slot
         // above 92 accepts it only when it merges into an identical stack with room left.
         if (index < 88 && CollationFolderItem.isCollection(current)) {
            List<ItemStack> pages = current.getOrDefault(ModDataComponents.NOTEBOOK_CONTENTS.get(),
               NotebookContents.EMPTY).pages();
            if (pages.size() < CollationFolderItem.capacity(current) || pages.stream().anyMatch(ItemStack::isEmpty))
               return index;
         } else if (index > 92
            && ItemStack.isSameItemSameComponents(current, held)
            && current.getCount() < slot.getMaxStackSize(held)) return index;
         return -1;
      }
      return -1;
   }

   @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
      // Each left press first clears any earlier page drag, so a drag that never got a release
      // cannot carry over.
      if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) { this.pageDragSource = null; this.draggingPage = false; }
      int surfaceX = (int) Math.floor(mouseX - this.leftPos - 58);
      int surfaceY = (int) Math.floor(mouseY - this.topPos - 20);
      // While something is carried, any left or right click on the grid is used up here, so it
      // never reaches the inherited slot click handling.
      if ((button == GLFW.GLFW_MOUSE_BUTTON_LEFT || button == GLFW.GLFW_MOUSE_BUTTON_RIGHT)
            && !this.menu.getCarried().isEmpty() && surfaceX >= 0 && surfaceX < 155
            && surfaceY >= 0 && surfaceY < 164) {
         if (this.menu.getCarried().is(ModItems.PAGE.get())
               && PageItem.content(this.menu.getCarried()).kind() != PageContent.Kind.LINK_PANEL
               && surfaceX % 31 < 30 && surfaceY % 41 < 40) {
            // The carried page is placed only onto an entry that is shown under the cursor. The id
            // packs that entry with a stride of 252 per collection: collection 2, page 5 gives
            // 65536 + 504 + 5 = 66045.
            int index = (surfaceY / 41 + this.scrollRows) * 5 + surfaceX / 31;
            List<DisplayPage> entries = this.filteredPages();
            int collection = index < entries.size() ? entries.get(index).collection()
               : this.menu.activeCollection();
            int page = index < entries.size() ? entries.get(index).index() : index;
            if (index < entries.size() && page < this.menu.pageCapacity(collection)
                  && this.minecraft != null && this.minecraft.gameMode != null)
               this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId,
                  65536 + collection * 252 + page);
         }
         return true;
      }
      if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
         if (mouseX >= this.leftPos && mouseX < this.leftPos + 58) {
            int y = (int) mouseY - this.topPos;
            // The arrow strips send the same ids, 90 and 91, that Page Up and Page Down send in
            // keyPressed.
            if ((y >= 20 && y < 29) || (y >= 177 && y < 186)) {
               if (this.minecraft != null && this.minecraft.gameMode != null)
                  this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId,
                     y < 29 ? 90 : 91);
               return true;
            }
         }
         // A press anywhere on the scrollbar column jumps the thumb to the cursor and starts a
         // scrollbar drag.
         if (mouseX >= this.leftPos + 213 && mouseX < this.leftPos + 233
               && mouseY >= this.topPos + 20 && mouseY < this.topPos + 186) {
            this.draggingScrollbar = true; this.setScrollFromMouse(mouseY); return true;
         }
         int x = (int) Math.floor(mouseX - this.leftPos - 58);
         int y = (int) Math.floor(mouseY - this.topPos - 20);
         if (x >= 0 && x < 155 && y >= 0 && y < 164) {
            DisplayPage entry = this.pageAtMouse(mouseX, mouseY);
            if (entry != null && !entry.stack().isEmpty()) {
               this.selectedCollection = entry.collection();
               this.selectedPage = entry.index();
               // A drag is armed only with an empty hand, so a click while carrying an item
               // selects without starting a drag.
               if (this.menu.getCarried().isEmpty()) {
                  this.pageDragSource = entry;
                  this.pageDragStartX = mouseX;
                  this.pageDragStartY = mouseY;
               }
               if (this.minecraft != null && this.minecraft.gameMode != null) {
                  // Tells the menu which page was clicked; collection 3, index 7 gives 32768 + 756
                  // + 7 = 33531.
                  int id = 32768 + entry.collection() * 252 + entry.index();
                  this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
               }
            }
            return true;
         }
      }

      // A tab click outside its 18-pixel slot square leaves all mode and sends the tab's slot
      // index as the button id; clicks on the slot square fall through to normal slot handling.
      if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && mouseX >= this.leftPos && mouseX < this.leftPos + 58) {
         for (int i = 0; i < 4; i++) {
            int top = this.topPos + 29 + i * 37;
            boolean overSlot = mouseX >= this.leftPos + 36 && mouseX < this.leftPos + 54
               && mouseY >= top + 4 && mouseY < top + 22;
            if (mouseY >= top && mouseY < top + 37 && !overSlot) {
               this.allMode = false;
               this.selectedCollection = -1;
               if (this.minecraft != null && this.minecraft.gameMode != null)
                  this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId,
                     this.menu.firstVisibleTab() + i);
               return true;
            }
         }
      }

      return super.mouseClicked(mouseX, mouseY, button);
   }

   @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
      if (mouseX >= this.leftPos + 58 && mouseX < this.leftPos + 233
         && mouseY >= this.topPos + 20 && mouseY < this.topPos + 186) {
         int rows = (this.filteredPages().size() + 4) / 5;
         // Moves one row per wheel event whatever the scroll amount; a positive scrollY scrolls up
         // toward row 0.
         this.scrollRows = Math.clamp(this.scrollRows - (int) Math.signum(scrollY), 0, Math.max(0, rows - 4));
         return true;
      }
      return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
   }
   private void setScrollFromMouse(double mouseY) {
      int rows = (this.filteredPages().size() + 4) / 5;
      int max = Math.max(0, rows - 4);
      // The 31.5 offset is the track top (24) plus half the 15-pixel thumb, so the thumb centre
      // follows the cursor; with max 6, a cursor 103 pixels below topPos gives 71.5 × 6 / 143 = 3.
      this.scrollRows = Math.clamp((int) Math.round((mouseY - this.topPos - 31.5) * max / 143.0), 0, max);
   }
   @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
      // Returning true while a page is armed keeps the inherited slot drag from running; moving
      // less than 4 pixels leaves the gesture a plain click.
      if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.pageDragSource != null) {
         if (Math.abs(mouseX - this.pageDragStartX) >= 4.0 || Math.abs(mouseY - this.pageDragStartY) >= 4.0)
            this.draggingPage = true;
         return true;
      }
      if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.draggingScrollbar) {
         this.setScrollFromMouse(mouseY); return true;
      }
      return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
   }
   @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
      if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.pageDragSource != null) {
         // Releasing without a real drag sends nothing beyond the selection click from the press.
         if (this.draggingPage) {
            // A drop on a valid cell moves the page and moves the selection with it. A drop that
            // hits no cell, including the gaps between cells, asks for extraction into the hovered
            // slot, or -1 when extractTargetSlot finds none. A cell that fails canMovePage sends
            // nothing.
            DisplayPage target = this.pageAtMouse(mouseX, mouseY);
            if (target != null && this.canMovePage(this.pageDragSource, target)
                  && this.minecraft != null && this.minecraft.gameMode != null) {
               this.selectedCollection = target.collection(); this.selectedPage = target.index();
               this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId,
                  WritingDeskMenu.movePageButtonId(this.pageDragSource.collection(), this.pageDragSource.index(),
                     target.collection(), target.index()));
            } else if (target == null && this.minecraft != null && this.minecraft.gameMode != null) {
               int targetSlot = this.extractTargetSlot(mouseX, mouseY);
               this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId,
                  WritingDeskMenu.extractPageButtonId(this.pageDragSource.collection(), this.pageDragSource.index(),
                     targetSlot));
            }
         }
         // Drag state is cleared on every left release of an armed page, whatever was sent.
         this.pageDragSource = null; this.draggingPage = false;
         return true;
      }
      if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.draggingScrollbar) {
         this.draggingScrollbar = false; return true;
      }
      return super.mouseReleased(mouseX, mouseY, button);
   }
   @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
      // While the search box has focus, every key goes to it, so typed letters never reach the
      // screen's own key handling; Escape only takes focus away instead of closing the screen.
      if (this.search != null && this.search.isFocused()) {
         if (keyCode == GLFW.GLFW_KEY_ESCAPE) { this.setFocused(null); this.search.setFocused(false); }
         else this.search.keyPressed(keyCode, scanCode, modifiers);
         return true;
      }
      if (this.minecraft != null && this.minecraft.gameMode != null) {
         // Page Up and Page Down step the visible tabs with the same ids as the arrow strips.
         if (keyCode == GLFW.GLFW_KEY_PAGE_UP) { this.minecraft.gameMode.handleInventoryButtonClick(
            this.menu.containerId, 90); return true; }
         if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) { this.minecraft.gameMode.handleInventoryButtonClick(
            this.menu.containerId, 91); return true; }
      }
      return super.keyPressed(keyCode, scanCode, modifiers);
   }
}
