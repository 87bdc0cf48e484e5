/*
 * Server/client menu for a book binder block entity. It exposes binder slot 0 as a visible
 * 64-stack slot, binder slots 1 to 254 as single-item slots placed off screen, a preview result
 * slot, and the player's inventory. Page handling goes through numbered button ids sent to
 * clickMenuButton. Six data slots send the selected page and grammar diagnostics from server to
 * client. On the server their getters compute values from a grammar result that is cached until
 * broadcastChanges clears it. refreshResult runs after each change to rebuild the preview book,
 * and taking that book calls consumeAssembly on the binder.
 */
package net.priredor.rivencraft.menu;

import java.util.Optional;

import net.priredor.rivencraft.advancement.ProgressionAdvancements;
import net.priredor.rivencraft.block.entity.BookBinderBlockEntity;
import net.priredor.rivencraft.item.CollationFolderItem;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.priredor.rivencraft.registry.ModItems;
import net.priredor.rivencraft.registry.ModMenus;
import net.priredor.rivencraft.writing.PageContent;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BookBinderMenu extends AbstractContainerMenu {
    /**
     * Menu index of the result slot: 1 + 1 + 1 + 252 binder slots come before it.
     */
    public static final int RESULT = 255;
    /**
     * Ids 1000 to 1251 select page positions 0 to 251.
     */
    public static final int SELECT_BASE = 1000;
    public static final int MOVE_PREVIOUS = 2000;
    public static final int MOVE_NEXT = 2001;
    public static final int IMPORT_NOTEBOOK = 2002;

    /**
     * Ids 3000 to 3252 are strip clicks: offset 0 is binder slot 1 and offsets 1 to 252 are page
     * positions 0 to 251.
     */
    public static final int STRIP_CLICK_BASE = 3000;
    /**
     * First player inventory slot; the 27 main slots come first, then the 9 hotbar slots.
     */
    private static final int PLAYER_START = 256;

    private final BookBinderBlockEntity binder;
    private final Container inputs;
    private final SimpleContainer result = new SimpleContainer(1);
    private final boolean clientSide;

    private final Player bookAuthor;

    /**
     * -1 means no page selected, no diagnostic code, or no strip index.
     */
    private int selectedPage = -1, grammarErrorCode = -1, grammarErrorStripIndex = -1;
    private int grammarInstability, grammarIncompleteCount, diagnosticsVisible;
    /**
     * Cached only on the server and shared by the data slot getters; broadcastChanges clears it.
     */
    private WritingGrammar.Result serverGrammar;

    public BookBinderMenu(int id, Inventory inventory, RegistryFriendlyByteBuf data) {
        // The client gets the binder position from the open-menu buffer. If no binder is found
        // there, binder is null, stillValid is false, and a placeholder container stands in.
        this(id, inventory, inventory.player.level().getBlockEntity(data.readBlockPos()) instanceof BookBinderBlockEntity found ? found : null);
    }

    public BookBinderMenu(int id, Inventory inventory, BookBinderBlockEntity binder) {
        super(ModMenus.BOOK_BINDER.get(), id);
        this.binder = binder;
        // 255 slots cover binder indices 0 to 254, which the BinderSlots below address.
        this.inputs = binder == null ? new SimpleContainer(255) : binder;
        this.clientSide = inventory.player.level().isClientSide;
        this.bookAuthor = inventory.player;

        // Data slots are matched by the order they are added, so client and server must add them
        // in this same sequence.
        addDataSlot(new DataSlot() {
            @Override public int get() { return selectedPage; }
            @Override public void set(int value) { selectedPage = value; }
        });
        addDataSlot(new DataSlot() {
            @Override public int get() {
                // The client, or a menu without a binder, just returns the last synced value.
                if (clientSide || binder == null) return grammarErrorCode;
                // A hidden diagnostic is sent as -1; otherwise the code's ordinal is sent, and
                // grammarError maps it back on the client.
                return !diagnosticsVisibleToAuthor() ? -1
                        : binderDiagnostic().map(diagnostic -> diagnostic.code().ordinal()).orElse(-1);
            }
            @Override public void set(int value) { grammarErrorCode = value; }
        });
        addDataSlot(new DataSlot() {
            @Override public int get() {
                if (clientSide || binder == null) return grammarErrorStripIndex;
                return !diagnosticsVisibleToAuthor() ? -1
                        : binderDiagnostic().map(diagnostic -> binder.writingStripIndex(diagnostic.index())).orElse(-1);
            }
            @Override public void set(int value) { grammarErrorStripIndex = value; }
        });
        addDataSlot(new DataSlot() {
            @Override public int get() {
                if (clientSide || binder == null) return grammarInstability;
                return !diagnosticsVisibleToAuthor() ? 0 : serverGrammar().writingInstability();
            }
            @Override public void set(int value) { grammarInstability = value; }
        });
        addDataSlot(new DataSlot() {
            @Override public int get() {
                if (clientSide || binder == null) return grammarIncompleteCount;
                // Counts the diagnostics whose severity is SEEDED_COMPLETION.
                return !diagnosticsVisibleToAuthor() ? 0 : (int) serverGrammar().diagnostics().stream()
                        .filter(diagnostic -> diagnostic.severity() == WritingGrammar.Severity.SEEDED_COMPLETION)
                        .count();
            }
            @Override public void set(int value) { grammarIncompleteCount = value; }
        });
        addDataSlot(new DataSlot() {
            @Override public int get() {
                // On the server this is 1 only when the flag is enabled and the author has
                // permission level 2.
                return clientSide ? diagnosticsVisible : diagnosticsVisibleToAuthor() ? 1 : 0;
            }
            @Override public void set(int value) { diagnosticsVisible = value; }
        });

        // Only slot 0 is drawn on screen and holds a full stack; the other binder slots hold one
        // item each.
        addSlot(new BinderSlot(0, 8, 27, 64));
        addSlot(new BinderSlot(1, -1000, -1000, 1));
        addSlot(new BinderSlot(2, -1000, -1000, 1));
        for (int i = 0; i < 252; i++) {
            addSlot(new BinderSlot(3 + i, -1000, -1000, 1));
        }
        addSlot(new ResultSlot(result, 0, 152, 27));

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory indices 9 to 35 become menu slots 256 to 282, and hotbar indices
                // 0 to 8 become 283 to 291.
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 99 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 8 + column * 18, 157));
        }
        // Filled at once so the preview is present when the menu opens.
        refreshResult();
    }

    public int selectedPage() { return selectedPage; }

    private WritingGrammar.Result serverGrammar() {
        // Computed at most once between broadcasts, even though five data slot getters read it.
        if (serverGrammar == null) serverGrammar = binder.writingGrammar();
        return serverGrammar;
    }

    private java.util.Optional<WritingGrammar.Diagnostic> binderDiagnostic() {
        WritingGrammar.Result grammar = serverGrammar();
        // Priority order: the first error, else the first instability, else the first incomplete
        // entry; empty if none.
        return grammar.firstError().or(grammar::firstInstability).or(grammar::firstIncomplete);
    }

    public Optional<WritingGrammar.Code> grammarError() {
        WritingGrammar.Code[] codes = WritingGrammar.Code.values();
        // Any out-of-range value, including -1, gives empty.
        return grammarErrorCode >= 0 && grammarErrorCode < codes.length ? Optional.of(codes[grammarErrorCode]) : Optional.empty();
    }

    public boolean grammarWarning() {
        // orElse(null) makes "no diagnostic" compare as false instead of failing.
        return grammarSeverity().orElse(null) == WritingGrammar.Severity.INSTABILITY;
    }

    public Optional<WritingGrammar.Severity> grammarSeverity() {
        return grammarError().map(WritingGrammar.Code::severity);
    }

    public int grammarInstability() { return grammarInstability; }
    public int grammarIncompleteCount() { return grammarIncompleteCount; }
    public boolean diagnosticsVisible() { return diagnosticsVisible != 0; }

    /** Returns the strip index of the reported grammar diagnostic, or -1 if none. */
    public int grammarErrorStripIndex() { return grammarErrorStripIndex; }

    private boolean diagnosticsVisibleToAuthor() {
        // On the client the author is never a ServerPlayer, so this is false there.
        return bookAuthor instanceof ServerPlayer serverPlayer
                && BookBinderDiagnostics.get(serverPlayer.serverLevel()).visibleTo(serverPlayer);
    }

    public String title() { return binder == null ? "" : binder.title(); }

    public boolean setTitle(Player player, String title) {
        // Titles longer than 32 characters are rejected, and the title changes only on the server.
        if (clientSide || !stillValid(player) || title == null || title.length() > 32) return false;
        binder.setTitle(title);
        refreshResult();
        broadcastChanges();
        return true;
    }

    @Override public boolean stillValid(Player player) { return binder != null && binder.stillValid(player); }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (clientSide || !stillValid(player)) return false;
        if (id >= STRIP_CLICK_BASE && id <= STRIP_CLICK_BASE + 252) {
            if (!clickStrip(id - STRIP_CLICK_BASE)) return false;
        } else if (id >= SELECT_BASE && id < SELECT_BASE + 252) {
            // Any position can be selected, even an empty one; moves from an empty selection are
            // refused below.
            selectedPage = id - SELECT_BASE;
        } else if (id == MOVE_PREVIOUS || id == MOVE_NEXT) {
            // Example: with page 5 selected, MOVE_PREVIOUS targets 4, swaps binder slots 8 and 7,
            // and moves the selection to 4. If the target is empty, this just moves the page.
            int target = selectedPage + (id == MOVE_PREVIOUS ? -1 : 1);
            if (selectedPage < 0
                    || target < 0
                    || target >= 252
                    || binder.getItem(3 + selectedPage).isEmpty()
                    || !getCarried().isEmpty()) {
                return false;
            }
            int fromSlot = 3 + selectedPage;
            int toSlot = 3 + target;
            ItemStack from = binder.getItem(fromSlot);
            ItemStack to = binder.getItem(toSlot);
            binder.setItem(fromSlot, to);
            binder.setItem(toSlot, from);
            selectedPage = target;
        } else if (id == IMPORT_NOTEBOOK) {
            if (!binder.importNotebook()) return false;
        } else {
            return false;
        }
        // Every accepted button rebuilds the preview and pushes slot and data changes.
        refreshResult();
        broadcastChanges();
        return true;
    }

    /** Index 0 is binder slot 1; indices 1-N are page positions 0-(N-1). */
    private boolean clickStrip(int index) {
        ItemStack carried = getCarried();
        if (CollationFolderItem.isCollection(carried)) {
            // Offsets 0 and 1 both map to page position 0. The position is then capped at
            // binder.nextPageIndex(); for example, offset 10 gives min(9, nextPageIndex).
            int slot = index == 0 ? 0 : index - 1;
            ItemStack emptied = binder.importNotebookFromStack(carried, Math.min(slot, binder.nextPageIndex()));
            // The cursor is replaced by the returned folder stack, and an empty return counts as a
            // failed import.
            if (emptied.isEmpty()) return false;
            setCarried(emptied);
            return true;
        }

        // A carried stack places exactly one item. Offset 0 fills binder slot 1 only when it is
        // empty and accepts the item; other offsets insert a page.
        if (!carried.isEmpty()) {
            if (index == 0) {
                if (!binder.getItem(1).isEmpty()
                        || !binder.canPlaceItem(1, carried)) return false;
                binder.setItem(1, carried.copyWithCount(1));
            } else if (!binder.insertPage(index - 1, carried.copyWithCount(1))) {
                return false;
            }
            // The cursor keeps the rest of the stack; carrying a single item leaves it empty.
            ItemStack remainder = carried.copy();
            remainder.shrink(1);
            setCarried(remainder);
        } else {
            // With an empty cursor, one item is taken from slot 1 or from the page position and
            // carried.
            ItemStack removed = index == 0 ? binder.removeItem(1, 1) : binder.takePage(index - 1);
            if (removed.isEmpty()) return false;
            setCarried(removed);
        }
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        // Shift-clicking the result builds the book with the clicking player's name and inserts a
        // copy into the player slots, starting from the hotbar end. The binder's inputs are
        // consumed only if the whole copy fits.
        if (index == RESULT) {
            refreshResult();
            if (!binder.canAssemble()) return ItemStack.EMPTY;
            ItemStack book = binder.previewBook();
            book.set(ModDataComponents.BOOK_AUTHOR.get(), player.getGameProfile().getName());
            ItemStack remainder = book.copy();
            if (!moveItemStackTo(remainder, PLAYER_START, slots.size(), true) || !remainder.isEmpty()) return ItemStack.EMPTY;
            if (!binder.consumeAssembly()) return ItemStack.EMPTY;
            if (player instanceof ServerPlayer serverPlayer) ProgressionAdvancements.award(serverPlayer, "bind_age");
            refreshResult();
            // Returning the book while the result slot still holds a book lets the vanilla
            // shift-click loop call this again.
            return book;
        }

        Slot sourceSlot = slots.get(index);
        if (!sourceSlot.hasItem()) return ItemStack.EMPTY;
        ItemStack source = sourceSlot.getItem();
        ItemStack original = source.copy();
        boolean moved;
        // Binder slots empty into the player inventory.
        if (index < RESULT) {
            moved = moveItemStackTo(source, PLAYER_START, slots.size(), true);
        } else if (source.is(Items.LEATHER) || BookBinderBlockEntity.validCover(source)) {
            // Leather and valid covers go only to slot 0.
            moved = moveItemStackTo(source, 0, 1, false);
        } else if (CollationFolderItem.isCollection(source)) {
            // A collation folder is imported at the binder's next page index, and the source slot
            // then holds the returned stack.
            ItemStack emptied = binder.importNotebookFromStack(source, binder.nextPageIndex());
            if (emptied.isEmpty()) return ItemStack.EMPTY;
            sourceSlot.setByPlayer(emptied);
            refreshResult();
            return original;
        } else if (source.is(ModItems.PAGE.get())
                && PageItem.content(source).kind() == PageContent.Kind.LINK_PANEL) {
            // Link-panel pages go only to binder slot 1, and other pages fill slots 3 to 254.
            moved = moveItemStackTo(source, 1, 2, false);
        } else if (source.is(ModItems.PAGE.get())) {
            moved = moveItemStackTo(source, 3, RESULT, false);
        } else {
            moved = false;
        }
        if (!moved) return ItemStack.EMPTY;
        // A fully moved source slot is cleared; a partly moved one is only marked changed.
        if (source.isEmpty()) sourceSlot.setByPlayer(ItemStack.EMPTY);
        else sourceSlot.setChanged();
        refreshResult();
        return original;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (!stillValid(player)) {
            // If the binder is gone or out of reach, the menu closes instead of handling the
            // click.
            player.closeContainer();
            return;
        }
        // The result slot is made to match the current inputs before vanilla click handling reads
        // it.
        refreshResult();
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public void broadcastChanges() {
        // Clearing the cache makes the data slot getters read the binder's current state during
        // this broadcast.
        serverGrammar = null;
        refreshResult();
        super.broadcastChanges();
    }

    private void refreshResult() {
        // Only the server builds the preview; the client receives the result slot through normal
        // slot sync.
        if (clientSide) return;
        ItemStack preview = binder == null ? ItemStack.EMPTY : binder.previewBook();
        // The preview carries the name of the player who opened the menu, while shift-click stamps
        // the name of the clicking player.
        if (!preview.isEmpty()) preview.set(ModDataComponents.BOOK_AUTHOR.get(), bookAuthor.getGameProfile().getName());
        // The result slot is replaced only when its contents differ from the new preview.
        if (!ItemStack.matches(result.getItem(0), preview)) result.setItem(0, preview);
    }

    private final class BinderSlot extends Slot {
        private final int capacity;

        private BinderSlot(int index, int x, int y, int capacity) {
            super(inputs, index, x, y);
            this.capacity = capacity;
        }

        /**
         * Placement rules come from the container's canPlaceItem for this slot's index.
         */
        @Override public boolean mayPlace(ItemStack stack) { return inputs.canPlaceItem(getContainerSlot(), stack); }
        @Override public int getMaxStackSize() { return capacity; }
    }

    private final class ResultSlot extends Slot {
        private ResultSlot(Container container, int index, int x, int y) { super(container, index, x, y); }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        @Override public boolean mayPickup(Player player) {
            // The client predicts a pickup from whether the slot has an item; the server also
            // requires canAssemble.
            return clientSide ? hasItem() : stillValid(player) && binder.canAssemble();
        }
        @Override public void onTake(Player player, ItemStack stack) {
            // The advancement and refresh happen only if the binder actually consumed its inputs.
            if (!clientSide && binder.consumeAssembly()) {
                if (player instanceof ServerPlayer serverPlayer) {
                    ProgressionAdvancements.award(serverPlayer, "bind_age");
                }
                refreshResult();
            }
            super.onTake(player, stack);
        }
    }
}
