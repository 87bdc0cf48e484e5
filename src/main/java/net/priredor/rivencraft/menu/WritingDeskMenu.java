/*
 * Runs the writing desk screen: 88 folder or loose-page slots shown four at a time, slots 88 to 91
 * for ink, paper and other materials, a copy output slot, and the player's inventory. The client
 * asks for most actions through numeric button ids, which clickMenuButton decodes into tab paging,
 * page or symbol selection, and page placement, swapping or extraction. Each change rewrites the
 * folder stack's NOTEBOOK_CONTENTS component on a copied stack. It then refreshes the symbol
 * catalog, which is pushed to the viewer only when it changes, and the copy preview. Three data
 * slots keep the client's tab window, active collection and ink level in step.
 */
package net.priredor.rivencraft.menu;

import java.util.ArrayList;
import java.util.List;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.advancement.ProgressionAdvancements;
import net.priredor.rivencraft.block.entity.WritingDeskBlockEntity;
import net.priredor.rivencraft.item.CollationFolderItem;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.network.WritingDeskCatalogPayload;
import net.priredor.rivencraft.writing.NotebookContents;
import net.priredor.rivencraft.writing.PageContent;
import net.priredor.rivencraft.writing.PortSymbolPages;
import net.priredor.rivencraft.writing.SymbolDisplayMetadata;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.WritingDeskCatalog;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Menu slot indices: 0 to 87 are collections, 88 to 91 the material slots, 92 the copy result, and
 * 93 to 128 the player inventory, so menu and desk container indices agree below 92.
 */
public final class WritingDeskMenu extends AbstractContainerMenu {
    public static final int COPY_RESULT = 92;
    public static final int VISIBLE_TABS = 4;
    public static final int PREVIOUS_TABS = 90;
    public static final int NEXT_TABS = 91;
    /**
     * Selects page id minus 128 of the active collection; 128 + 252 stays below
     * CATALOG_BUTTON_BASE.
     */
    public static final int PAGE_BUTTON_BASE = 128;
    public static final int CATALOG_BUTTON_BASE = 512;
    /**
     * Ids from here to 32768 + 22176 address any page as collection * 252 + page, so the last one,
     * 22175, is collection 87 page 251.
     */
    public static final int ALL_PAGE_BUTTON_BASE = 32768;
    public static final int PLACE_PAGE_BUTTON_BASE = 65536;
    // Every page address: 88 collections times 252 pages each.
    private static final int PAGE_ADDRESS_COUNT = 22176;
    /**
     * Equals 87712; a move id packs a source and a target address as source * 22176 + target.
     */
    public static final int MOVE_PAGE_BUTTON_BASE = PLACE_PAGE_BUTTON_BASE + PAGE_ADDRESS_COUNT;
    private static final int PLAYER_START = 93;
    /**
     * Target codes 0 to 129 stand for target slots -1 to 128, where -1 means the cursor.
     */
    private static final int EXTRACT_TARGET_COUNT = PLAYER_START + 37;
    /**
     * Equals 87712 + 22176 * 22176 = 491862688, and the extract range ends 22176 * 130 later at
     * 494745568, still inside int range.
     */
    public static final int EXTRACT_PAGE_BUTTON_BASE = MOVE_PAGE_BUTTON_BASE + PAGE_ADDRESS_COUNT
            * PAGE_ADDRESS_COUNT;
    private final Container desk;
    private final WritingDeskBlockEntity blockEntity;
    private final SimpleContainer result = new SimpleContainer(1);
    private final boolean clientSide;
    private int syncedActiveCollection;
    private int syncedInkRemaining;
    /**
     * selectedCollection -1 means the selected page is read from the active collection; a value of
     * 0 or more comes from an all-pages pick or a page operation.
     */
    private int firstVisibleTab, selectedPage, selectedCollection = -1;
    private Identifier selectedSymbol;
    private List<SymbolDisplayMetadata> catalog = List.of();
    private final ServerPlayer serverViewer;

    /**
     * The block position must be read before the catalog because the server wrote them in that
     * order, and this(...) has to come first in the constructor.
     */
    public WritingDeskMenu(int id, Inventory inventory, RegistryFriendlyByteBuf data) {
        this(id, inventory, inventory.player.level().getBlockEntity(data.readBlockPos()) instanceof
                WritingDeskBlockEntity found ? found : null);
        catalog = WritingDeskCatalog.read(data);
    }

    public WritingDeskMenu(int id, Inventory inventory, WritingDeskBlockEntity blockEntity) {
        super(Rivencraft.WRITING_DESK_MENU.get(), id);
        this.blockEntity = blockEntity;
        // Without a block entity, an empty 92-slot container lets the slot layout still be built;
        // stillValid then stays false and clickMenuButton rejects every button.
        this.desk = blockEntity == null ? new SimpleContainer(92) : blockEntity;
        clientSide = inventory.player.level().isClientSide();
        serverViewer = inventory.player instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        if (blockEntity != null && !clientSide) catalog = WritingDeskCatalog.available(blockEntity);
        // Starts the tab window on the group of four that holds the active collection, e.g. active
        // collection 10 gives 10 / 4 * 4 = 8, showing tabs 8 to 11.
        firstVisibleTab = blockEntity == null ? 0 : blockEntity.activeCollection() / VISIBLE_TABS
                * VISIBLE_TABS;
        // Each getter reads live server state, and the client's set stores the value that the
        // accessors below return.
        addDataSlot(new DataSlot() {
            public int get() { return firstVisibleTab; }
            public void set(int value) { firstVisibleTab = value; }
        });
        addDataSlot(new DataSlot() {
            public int get() {
                return blockEntity == null ? syncedActiveCollection : blockEntity.activeCollection();
            }

            public void set(int value) { syncedActiveCollection = value; }
        });
        addDataSlot(new DataSlot() {
            public int get() {
                return blockEntity == null ? syncedInkRemaining : blockEntity.inkRemaining();
            }

            public void set(int value) { syncedInkRemaining = value; }
        });
        // All 88 collection slots share one column, with i % 4 picking one of four rows 37 pixels
        // apart; DeskSlot.isActive hides every slot outside the current window, so the four
        // visible ones never overlap.
        for (int i = 0; i < 88; i++) addSlot(new DeskSlot(desk, i, 37, 34 + i % 4 * 37, 1));
        addSlot(new DeskSlot(desk, 88, 385, 28, 16));
        addSlot(new DeskSlot(desk, 89, 385, 80, 64));
        addSlot(new DeskSlot(desk, 90, 241, 28, 64));
        // Slot 91 sits off screen at -1000, so it is reached only by code, never by the pointer.
        addSlot(new DeskSlot(desk, 91, -1000, -1000, 64));
        addSlot(new CopySlot(result, 0, 241, 80));
        // Main inventory indices 9 to 35 become menu slots 93 to 119, and the hotbar 0 to 8
        // becomes 120 to 128.
        for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column + row * 9 + 9, 241 + column * 18, 104 + row * 18));
        for (int column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column, 241 + column * 18, 162));
    }

    public int activeCollection() { return syncedActiveCollection; }
    public int firstVisibleTab() { return firstVisibleTab; }
    public int inkRemaining() { return syncedInkRemaining; }
    /**
     * Returns the folder's capacity, 1 for a loose page lying in the slot, and 0 for anything else
     * or an index outside 0 to 87.
     */
    public int pageCapacity(int collectionIndex) {
        if (collectionIndex < 0 || collectionIndex >= 88) return 0;
        ItemStack collection = desk.getItem(collectionIndex);
        return CollationFolderItem.isCollection(collection) ? CollationFolderItem.capacity(collection)
                : collection.is(Rivencraft.PAGE.get()) ? 1 : 0;
    }
    public List<SymbolDisplayMetadata> catalog() { return catalog; }

    public void setCatalog(List<SymbolDisplayMetadata> symbols) {
        catalog = List.copyOf(symbols);
    }

    /**
     * Example: collection 1 page 3 to collection 2 page 0 gives source 255 and target 504, so the
     * id is 87712 + 255 * 22176 + 504 = 5743096.
     */
    public static int movePageButtonId(int sourceCollection, int sourcePage, int targetCollection,
                                       int targetPage) {
        int source = sourceCollection * 252 + sourcePage;
        int target = targetCollection * 252 + targetPage;
        return MOVE_PAGE_BUTTON_BASE + source * PAGE_ADDRESS_COUNT + target;
    }

    /**
     * Example: collection 0 page 5 to the cursor (slot -1) gives 491862688 + 5 * 130 + 0; decoding
     * 650 yields source 5 and target 650 % 130 - 1 = -1.
     */
    public static int extractPageButtonId(int sourceCollection, int sourcePage, int targetSlot) {
        int source = sourceCollection * 252 + sourcePage;
        return EXTRACT_PAGE_BUTTON_BASE + source * EXTRACT_TARGET_COUNT + targetSlot + 1;
    }

    /**
     * Range checks run in a fixed order: tab ids, extract, move, place, page of the active
     * collection, any page, and catalog symbols last. Any accepted action ends with refreshOutput.
     */
    @Override public boolean clickMenuButton(Player player, int id) {
        if (blockEntity == null || !stillValid(player)) return false;
        if (id == PREVIOUS_TABS || id == NEXT_TABS) {
            // Steps four tabs at a time and clamps to 0 to 84, so the last window shows tabs 84 to
            // 87.
            firstVisibleTab = Math.clamp(firstVisibleTab + (id == NEXT_TABS ? VISIBLE_TABS : -VISIBLE_TABS),
                    0, 84);
            return true;
        }
        if (id >= 0 && id < 88) {
            // Only a tab in the visible window can be activated. Activating it clears any page,
            // collection or symbol choice, which falls back to page 0 of the new collection.
            if (id < firstVisibleTab || id >= firstVisibleTab + VISIBLE_TABS) return false;
            blockEntity.setActiveCollection(id); selectedPage = 0; selectedCollection = -1; selectedSymbol = null;
        } else if (id >= EXTRACT_PAGE_BUTTON_BASE && id < EXTRACT_PAGE_BUTTON_BASE
                + PAGE_ADDRESS_COUNT * EXTRACT_TARGET_COUNT) {
            int offset = id - EXTRACT_PAGE_BUTTON_BASE;
            int source = offset / EXTRACT_TARGET_COUNT;
            int targetSlot = offset % EXTRACT_TARGET_COUNT - 1;
            if (!extractPage(source / 252, source % 252, targetSlot)) return false;
        } else if (id >= MOVE_PAGE_BUTTON_BASE && id < EXTRACT_PAGE_BUTTON_BASE) {
            int offset = id - MOVE_PAGE_BUTTON_BASE;
            int source = offset / PAGE_ADDRESS_COUNT;
            int target = offset % PAGE_ADDRESS_COUNT;
            if (!movePage(source / 252, source % 252, target / 252, target % 252)) return false;
        } else if (id >= PLACE_PAGE_BUTTON_BASE && id < MOVE_PAGE_BUTTON_BASE) {
            int offset = id - PLACE_PAGE_BUTTON_BASE;
            if (!placeCarriedPage(offset / 252, offset % 252)) return false;
        } else if (id >= PAGE_BUTTON_BASE && id < PAGE_BUTTON_BASE + 252) {
            selectedPage = id - PAGE_BUTTON_BASE; selectedCollection = -1; selectedSymbol = null;
        } else if (id >= ALL_PAGE_BUTTON_BASE && id < ALL_PAGE_BUTTON_BASE + PAGE_ADDRESS_COUNT) {
            int offset = id - ALL_PAGE_BUTTON_BASE;
            int collection = offset / 252;
            int page = offset % 252;
            if (pageAt(collection, page).isEmpty()) return false;
            selectedCollection = collection; selectedPage = page; selectedSymbol = null;
        } else {
            // The id indexes the catalog the client was last sent. If the server's current list
            // differs, the new list is sent and the click is refused, so a stale index never picks
            // the wrong symbol.
            if (id < CATALOG_BUTTON_BASE || id >= CATALOG_BUTTON_BASE + catalog.size()) return false;
            List<SymbolDisplayMetadata> available = WritingDeskCatalog.available(blockEntity);
            if (!catalog.equals(available)) {
                refreshCatalog(available); return false;
            }
            selectedSymbol = available.get(id - CATALOG_BUTTON_BASE).id();
        }
        refreshOutput();
        return true;
    }

    /**
     * Puts one item from the carried stack into an empty page position of a folder. The collection
     * index is below 88 because the decoded offset is below 22176. Server only.
     */
    private boolean placeCarriedPage(int collectionIndex, int pageIndex) {
        ItemStack carried = getCarried();
        if (clientSide || !storablePage(carried)) return false;
        ItemStack collection = desk.getItem(collectionIndex);
        if (!CollationFolderItem.isCollection(collection)) return false;
        if (pageIndex < 0 || pageIndex >= CollationFolderItem.capacity(collection)) return false;
        // A folder's page list may be shorter than its capacity, so it is padded with empty stacks
        // up to the target index before the position is checked.
        ArrayList<ItemStack> pages = new ArrayList<>(collection.getOrDefault(
                Rivencraft.NOTEBOOK_CONTENTS.get(), NotebookContents.EMPTY).pages());
        while (pages.size() <= pageIndex) pages.add(ItemStack.EMPTY);
        if (!pages.get(pageIndex).isEmpty()) return false;
        pages.set(pageIndex, carried.copyWithCount(1));
        // The folder is replaced with a modified copy carrying a new contents component rather
        // than being changed in place.
        ItemStack updated = collection.copy();
        updated.set(Rivencraft.NOTEBOOK_CONTENTS.get(), new NotebookContents(pages));
        desk.setItem(collectionIndex, updated);
        carried.shrink(1); setCarried(carried.isEmpty() ? ItemStack.EMPTY : carried);
        selectedCollection = collectionIndex; selectedPage = pageIndex; selectedSymbol = null;
        refreshCatalog(); broadcastChanges();
        return true;
    }

    /**
     * Swaps the page at one address with whatever sits at another, where each address is either a
     * folder page below capacity or page 0 of a slot holding a single loose page. The cursor must
     * be empty and the moving page must be storable. An empty target leaves the source position
     * empty.
     */
    private boolean movePage(int sourceCollection, int sourcePage, int targetCollection, int targetPage) {
        if (!getCarried().isEmpty() || sourceCollection == targetCollection
                && sourcePage == targetPage) return false;
        ItemStack sourceBook = desk.getItem(sourceCollection);
        ItemStack targetBook = desk.getItem(targetCollection);
        boolean sourceNotebook = CollationFolderItem.isCollection(sourceBook);
        boolean targetNotebook = CollationFolderItem.isCollection(targetBook);
        if (sourceNotebook && sourcePage >= CollationFolderItem.capacity(sourceBook)
                || targetNotebook && targetPage >= CollationFolderItem.capacity(targetBook)) return false;
        if (!sourceNotebook && (!sourceBook.is(Rivencraft.PAGE.get()) || sourcePage != 0)
                || !targetNotebook && (!targetBook.is(Rivencraft.PAGE.get()) || targetPage != 0)) return false;
        ArrayList<ItemStack> sourcePages = sourceNotebook ? new ArrayList<>(sourceBook.getOrDefault(
                Rivencraft.NOTEBOOK_CONTENTS.get(), NotebookContents.EMPTY).pages()) : null;
        if (sourceNotebook && (sourcePage >= sourcePages.size() || sourcePages.get(sourcePage).isEmpty()))
            return false;
        ItemStack moving = sourceNotebook ? sourcePages.get(sourcePage) : sourceBook;
        if (moving.getCount() != 1 || !storablePage(moving)) return false;
        if (!targetNotebook && targetBook.getCount() != 1) return false;
        // Within one folder the target list is the same list object as the source, so both set
        // calls below edit one list and a single write of the source folder records the swap.
        ArrayList<ItemStack> targetPages = targetNotebook
                ? sourceCollection == targetCollection ? sourcePages : new ArrayList<>(targetBook
                .getOrDefault(Rivencraft.NOTEBOOK_CONTENTS.get(), NotebookContents.EMPTY).pages())
                : null;
        if (targetNotebook) while (targetPages.size() <= targetPage) targetPages.add(ItemStack.EMPTY);
        ItemStack displaced = targetNotebook ? targetPages.get(targetPage) : targetBook;
        if (!displaced.isEmpty() && !storablePage(displaced)) return false;
        if (targetNotebook) targetPages.set(targetPage, moving);
        // For a loose source, the displaced item replaces it in the slot, or the slot is cleared
        // when the target position was empty.
        if (sourceNotebook) {
            sourcePages.set(sourcePage, displaced);
            ItemStack updatedSource = sourceBook.copy();
            updatedSource.set(Rivencraft.NOTEBOOK_CONTENTS.get(), new NotebookContents(sourcePages));
            desk.setItem(sourceCollection, updatedSource);
        } else desk.setItem(sourceCollection, displaced.isEmpty() ? ItemStack.EMPTY :
                displaced.copyWithCount(1));
        if (targetNotebook && sourceCollection != targetCollection) {
            ItemStack updatedTarget = targetBook.copy();
            updatedTarget.set(Rivencraft.NOTEBOOK_CONTENTS.get(), new NotebookContents(targetPages));
            desk.setItem(targetCollection, updatedTarget);
        } else if (!targetNotebook) desk.setItem(targetCollection, moving.copyWithCount(1));
        selectedCollection = targetCollection; selectedPage = targetPage; selectedSymbol = null;
        refreshCatalog(); broadcastChanges();
        return true;
    }

    /**
     * Takes one page out to the cursor (targetSlot -1), into a visible collection slot, or into
     * the player inventory. Slots 88 to 92 are refused. Every target is checked before the source
     * position is cleared, so a refused target leaves everything unchanged.
     */
    private boolean extractPage(int sourceCollection, int sourcePage, int targetSlot) {
        if (!getCarried().isEmpty() || targetSlot < -1 || targetSlot >= slots.size()) return false;
        ItemStack sourceBook = desk.getItem(sourceCollection);
        boolean sourceNotebook = CollationFolderItem.isCollection(sourceBook);
        if (sourceNotebook && sourcePage >= CollationFolderItem.capacity(sourceBook)) return false;
        if (!sourceNotebook && (!sourceBook.is(Rivencraft.PAGE.get()) || sourcePage != 0)) return false;
        ArrayList<ItemStack> sourcePages = sourceNotebook ? new ArrayList<>(sourceBook.getOrDefault(
                Rivencraft.NOTEBOOK_CONTENTS.get(), NotebookContents.EMPTY).pages()) : null;
        if (sourceNotebook && (sourcePage >= sourcePages.size() || sourcePages.get(sourcePage).isEmpty()))
            return false;
        ItemStack moving = sourceNotebook ? sourcePages.get(sourcePage).copyWithCount(1)
                : sourceBook.copyWithCount(1);
        if (!sourceNotebook && sourceBook.getCount() != 1) return false;
        if (targetSlot == -1) setCarried(moving);
        else {
            // Material slots and the copy output never receive extracted pages.
            if (targetSlot >= 88 && targetSlot < PLAYER_START) return false;
            if (targetSlot < 88 && !storablePage(moving)) return false;
            Slot target = slots.get(targetSlot);
            if (!target.isActive() || !target.mayPlace(moving)) return false;
            ItemStack current = target.getItem();
            // A folder target takes the page at its first empty position below capacity. If that
            // folder is the source, the shared list is used, and the original position is still
            // filled until the clear below.
            if (targetSlot < 88 && CollationFolderItem.isCollection(current)) {
                ArrayList<ItemStack> targetPages = targetSlot == sourceCollection ? sourcePages
                        : new ArrayList<>(current.getOrDefault(Rivencraft.NOTEBOOK_CONTENTS.get(),
                        NotebookContents.EMPTY).pages());
                int position = -1;
                for (int i = 0; i < CollationFolderItem.capacity(current); i++)
                    if (i >= targetPages.size() || targetPages.get(i).isEmpty()) { position = i; break; }
                if (position < 0) return false;
                while (targetPages.size() <= position) targetPages.add(ItemStack.EMPTY);
                targetPages.set(position, moving);
                // When the target is the source folder itself, the combined change is written only
                // once, by the source update below.
                if (targetSlot != sourceCollection) {
                    ItemStack updatedTarget = current.copy();
                    updatedTarget.set(Rivencraft.NOTEBOOK_CONTENTS.get(), new NotebookContents(targetPages));
                    target.setByPlayer(updatedTarget);
                }
            } else if (current.isEmpty()) target.setByPlayer(moving);
            else if (targetSlot < PLAYER_START || !ItemStack.isSameItemSameComponents(current, moving) ||
                    current.getCount() >= target.getMaxStackSize(moving)) return false;
            else target.setByPlayer(current.copyWithCount(current.getCount() + 1));
        }
        if (sourceNotebook) {
            sourcePages.set(sourcePage, ItemStack.EMPTY);
            ItemStack updatedSource = sourceBook.copy();
            updatedSource.set(Rivencraft.NOTEBOOK_CONTENTS.get(), new NotebookContents(sourcePages));
            desk.setItem(sourceCollection, updatedSource);
        } else desk.setItem(sourceCollection, ItemStack.EMPTY);
        selectedCollection = sourceCollection; selectedPage = sourcePage; selectedSymbol = null;
        refreshCatalog(); broadcastChanges();
        return true;
    }

    @Override public boolean stillValid(Player player) { return blockEntity != null && blockEntity.stillValid(player); }

    /**
     * For the copy slot, the page copy must fit entirely into the player inventory before
     * materials are consumed, so a full inventory costs nothing. Other slots move between the desk
     * and the player inventory.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        if (index == COPY_RESULT) {
            refreshOutput();
            if (!canCopy()) return ItemStack.EMPTY;
            ItemStack copy = selectedSource().copyWithCount(1), movingCopy = copy.copy();
            if (!moveItemStackTo(movingCopy, PLAYER_START, slots.size(), true) || !movingCopy.isEmpty())
                return ItemStack.EMPTY;
            if (!blockEntity.consumeCopyMaterials()) return ItemStack.EMPTY;
            if (player instanceof ServerPlayer serverPlayer) ProgressionAdvancements.award(serverPlayer, "copy_page");
            refreshOutput(); return copy;
        }
        Slot slot = slots.get(index);
        if (!slot.isActive()) return ItemStack.EMPTY;
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack moving = slot.getItem(), original = moving.copy();
        // Desk slots, including the material slots, are emptied into the player inventory starting
        // from its last slot.
        if (index < COPY_RESULT) { if (!moveItemStackTo(moving, PLAYER_START, slots.size(), true)) return ItemStack.EMPTY; }
        else if (!moveIntoDesk(moving)) return ItemStack.EMPTY;
        if (moving.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged(); return original;
    }

    private boolean moveIntoDesk(ItemStack moving) {
        // Ink goes to slot 88 and paper to slot 90; folders and storable pages go only to the four
        // collection slots currently shown.
        if (moving.is(Rivencraft.INK_VIAL.get())) return moveItemStackTo(moving, 88, 89, false);
        if (CollationFolderItem.isCollection(moving)) return moveItemStackTo(moving, firstVisibleTab,
                firstVisibleTab + VISIBLE_TABS, false);
        if (moving.is(Items.PAPER)) return moveItemStackTo(moving, 90, 91, false);
        if (storablePage(moving)) return moveItemStackTo(moving, firstVisibleTab,
                firstVisibleTab + VISIBLE_TABS, false);
        return false;
    }

    /**
     * Link panel pages can never be stored, moved into a folder or placed.
     */
    private static boolean storablePage(ItemStack stack) {
        return stack.is(Rivencraft.PAGE.get()) && PageItem.content(stack).kind() != PageContent.Kind.LINK_PANEL;
    }

    /**
     * A symbol selection makes a fresh symbol page only while the symbol is known and still in the
     * desk's available catalog; otherwise the selected page is read from the desk.
     */
    private ItemStack selectedSource() {
        if (selectedSymbol != null) {
            SymbolReference reference = new SymbolReference(selectedSymbol);
            return PortSymbolPages.find(reference.id()) != null && blockEntity != null
                    && WritingDeskCatalog.available(blockEntity).stream()
                    .anyMatch(entry -> entry.id().equals(selectedSymbol))
                    ? PageItem.createSymbolPage(reference) : ItemStack.EMPTY;
        }
        int collectionIndex = selectedCollection >= 0 ? selectedCollection : blockEntity == null
                ? syncedActiveCollection : blockEntity.activeCollection();
        return pageAt(collectionIndex, selectedPage);
    }

    /**
     * Returns empty for out-of-range indices. A loose page answers only at page 0, and a folder
     * answers below its capacity, with positions past its stored list counted as empty.
     */
    private ItemStack pageAt(int collectionIndex, int pageIndex) {
        if (collectionIndex < 0 || collectionIndex >= 88 || pageIndex < 0 || pageIndex >= 252)
            return ItemStack.EMPTY;
        ItemStack collection = desk.getItem(collectionIndex);
        if (collection.is(Rivencraft.PAGE.get())) return pageIndex == 0 ? collection : ItemStack.EMPTY;
        if (!CollationFolderItem.isCollection(collection)) return ItemStack.EMPTY;
        if (pageIndex >= CollationFolderItem.capacity(collection)) return ItemStack.EMPTY;
        List<ItemStack> pages = collection.getOrDefault(Rivencraft.NOTEBOOK_CONTENTS.get(),
                NotebookContents.EMPTY).pages();
        return pageIndex < pages.size() ? pages.get(pageIndex) : ItemStack.EMPTY;
    }

    /**
     * Copying needs a written page that is neither blank nor a link panel, passes isUsableWriting,
     * and has copy materials available at the desk.
     */
    private boolean canCopy() {
        ItemStack source = selectedSource();
        return blockEntity != null && source.is(Rivencraft.PAGE.get()) && PageItem.content(source).kind() !=
                PageContent.Kind.BLANK && PageContent.Kind.LINK_PANEL != PageItem.content(source).kind()
                && PageItem.isUsableWriting(source) && blockEntity.canConsumeCopyMaterials();
    }

    /**
     * Runs on the server only. It updates the desk's displayed page and puts a one-item preview in
     * the result slot when copying is possible. The slot is rewritten only when the preview
     * actually changes.
     */
    private void refreshOutput() {
        if (clientSide) return;
        if (blockEntity != null) blockEntity.setDisplayPage(selectedSource());
        ItemStack preview = canCopy() ? selectedSource().copyWithCount(1) : ItemStack.EMPTY;
        if (!ItemStack.matches(result.getItem(0), preview)) result.setItem(0, preview);
    }

    private void refreshCatalog() {
        if (clientSide || blockEntity == null) return;
        refreshCatalog(WritingDeskCatalog.available(blockEntity));
    }

    /**
     * The payload is sent only when the list changed and this menu is still the one the player has
     * open.
     */
    private void refreshCatalog(List<SymbolDisplayMetadata> current) {
        if (clientSide || blockEntity == null) return;
        if (!current.equals(catalog)) {
            catalog = current;
            if (serverViewer != null && serverViewer.containerMenu == this)
                PacketDistributor.sendToPlayer(serverViewer, new WritingDeskCatalogPayload(containerId, catalog));
        }
    }

    /**
     * Refreshes the catalog and preview before every sync, so changes to the desk made elsewhere
     * reach the viewer.
     */
    @Override public void broadcastChanges() {
        refreshCatalog();
        refreshOutput();
        super.broadcastChanges();
    }

    /**
     * A player who is no longer valid is closed out. Clicks on hidden collection slots are dropped
     * before the base handling.
     */
    @Override public void clicked(int slotId, int button, ContainerInput clickType, Player player) {
        if (!stillValid(player)) {
            player.closeContainer();
            return;
        }
        refreshCatalog();
        refreshOutput();
        if (slotId >= 0 && slotId < slots.size() && !slots.get(slotId).isActive()) return;
        super.clicked(slotId, button, clickType, player);
    }

    private final class DeskSlot extends Slot {
        private final int limit;

        private DeskSlot(Container container, int index, int x, int y, int limit) {
            super(container, index, x, y);
            this.limit = limit;
        }

        /**
         * Material slots at 88 and above are always active; a collection slot is active only
         * inside the current four-tab window.
         */
        @Override public boolean isActive() {
            int slot = getContainerSlot();
            return slot >= 88 || slot >= firstVisibleTab && slot < firstVisibleTab + VISIBLE_TABS;
        }

        @Override public boolean mayPickup(Player player) { return isActive(); }

        @Override public boolean mayPlace(ItemStack stack) { return isActive() && container.canPlaceItem(
                getContainerSlot(), stack); }

        /**
         * The limit caps stacks per slot: 1 for collections, 16 for ink, 64 for the others.
         */
        @Override public int getMaxStackSize() { return limit; }
    }

    private final class CopySlot extends Slot {
        private CopySlot(Container container, int index, int x, int y) { super(container, index, x, y); }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        /**
         * The client only sees the preview item, so it allows pickup whenever one is shown; the
         * server recomputes canCopy.
         */
        @Override public boolean mayPickup(Player player) { return clientSide ? hasItem()
                : stillValid(player) && canCopy(); }

        /**
         * Materials are consumed only after the server hands over the copy, and the preview is
         * then rebuilt for the next copy.
         */
        @Override public void onTake(Player player, ItemStack stack) {
            if (!clientSide && blockEntity.consumeCopyMaterials()) {
                if (player instanceof ServerPlayer serverPlayer) ProgressionAdvancements.award(serverPlayer, "copy_page");
                refreshOutput();
            }
            super.onTake(player, stack);
        }
    }
}
