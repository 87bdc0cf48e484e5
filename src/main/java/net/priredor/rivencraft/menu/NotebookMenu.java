/*
 * Edits the pages stored on a notebook held in one hand by showing them as 252 hidden one-item
 * slots, followed by the player's 36 inventory slots. NotebookContainer loads the notebook's saved
 * page list when the menu opens. After each change it writes the first capacity slots back onto
 * the held item, so the slots and the stored data stay in step. Button ids reorder pages by
 * swapping neighbours, and shift-clicks move pages between the notebook and the inventory.
 * stillValid and the click filter keep the notebook in the hand it was opened from while the menu
 * is open.
 */
package net.priredor.rivencraft.menu;

import java.util.List;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.CollationFolderItem;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.writing.NotebookContents;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Server-owned authoring slots whose complete assignment is the notebook's page data.
 */
public final class NotebookMenu extends AbstractContainerMenu {
    /**
     * Matches the 252 page slots added in the constructor. Slots at or above pageCapacity exist
     * but are disabled.
     */
    public static final int NOTEBOOK_SLOTS = 252;
    /**
     * Button ids 0 to 251 move page id one place back, and ids 252 to 503 move page id minus 252
     * one place forward.
     */
    public static final int MOVE_PREVIOUS_BASE = 0;
    public static final int MOVE_NEXT_BASE = NOTEBOOK_SLOTS;

    /**
     * Menu index of the first player slot, because the page slots occupy indices 0 to 251.
     */
    private static final int PLAYER_INVENTORY_START = NOTEBOOK_SLOTS;

    private final Inventory playerInventory;
    private final InteractionHand hand;
    /**
     * Hotbar index selected at open; it is used to lock that slot and to close the menu if the
     * selection changes.
     */
    private final int openedHotbarSlot;
    private final NotebookContainer contents;
    /**
     * Read once at open, so later changes to the held item do not resize the enabled range.
     */
    private final int pageCapacity;

    /** Reads from the open data whether the notebook is held in the off hand. */
    public NotebookMenu(final int containerId, final Inventory playerInventory,
                        final RegistryFriendlyByteBuf extraData) {
        this(containerId, playerInventory,
                extraData.readBoolean() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
    }

    public NotebookMenu(final int containerId, final Inventory playerInventory,
                        final InteractionHand hand) {
        super(Rivencraft.NOTEBOOK_MENU.get(), containerId);
        this.playerInventory = playerInventory;
        this.hand = hand;
        openedHotbarSlot = playerInventory.getSelectedSlot();
        pageCapacity = CollationFolderItem.capacity(
                playerInventory.player.getItemInHand(hand));

        // The container must exist before the page slots, which all read and write through it.
        contents = new NotebookContainer(playerInventory, hand);
        for (int index = 0; index < NOTEBOOK_SLOTS; index++) {
            // Page slots are placed off-screen. Those below pageCapacity accept and release pages,
            // and the rest stay inert.
            addSlot(new PageSlot(contents, index, -1_000, -1_000, index < pageCapacity));
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory indices 9 to 35 fill three rows; the hotbar, 0 to 8, follows at y
                // 193.
                final int index = column + row * 9 + 9;
                addSlot(playerSlot(index, 8 + column * 18, 135 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(playerSlot(column, 8 + column * 18, 193));
        }
    }

    private Slot playerSlot(final int index, final int x, final int y) {
        // Only the hotbar slot holding a main-hand notebook is locked. The off-hand slot is not
        // added to this menu, so an off-hand notebook locks nothing.
        final boolean locked = hand == InteractionHand.MAIN_HAND
                && index == openedHotbarSlot;
        return locked ? new LockedSlot(playerInventory, index, x, y)
                : new Slot(playerInventory, index, x, y);
    }

    public int pageCapacity() {
        return pageCapacity;
    }

    @Override
    public boolean stillValid(final Player player) {
        // Main-hand use also requires the same hotbar selection, so scrolling away closes the
        // menu. Either hand requires the held item still to be a collection.
        return player.isAlive()
                && (hand == InteractionHand.OFF_HAND
                        || player.getInventory().getSelectedSlot() == openedHotbarSlot)
                && CollationFolderItem.isCollection(player.getItemInHand(hand));
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        final Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        final ItemStack source = slot.getItem();
        final ItemStack original = source.copy();
        // Page slots empty into the player slots, scanning backwards from the last slot, which is
        // the hotbar end.
        if (index < PLAYER_INVENTORY_START) {
            if (!moveItemStackTo(source, PLAYER_INVENTORY_START, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!source.is(Rivencraft.PAGE.get()) || PageItem.isLinkPanel(source)
                || !moveItemStackTo(source, MOVE_PREVIOUS_BASE, PLAYER_INVENTORY_START, false)) {
            return ItemStack.EMPTY;
        }

        // setByPlayer clears an emptied slot, while a partial move only marks it changed; for a
        // page slot, either path rewrites the notebook data.
        if (source.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    @Override
    public boolean clickMenuButton(final Player player, final int id) {
        final int index;
        final int destination;
        // Example: id 5 moves page 5 to slot 4, and id 257 moves page 5 to slot 6.
        if (id >= MOVE_PREVIOUS_BASE && id < NOTEBOOK_SLOTS) {
            index = id - MOVE_PREVIOUS_BASE;
            destination = index - 1;
        } else if (id >= MOVE_NEXT_BASE && id < MOVE_NEXT_BASE + NOTEBOOK_SLOTS) {
            index = id - MOVE_NEXT_BASE;
            destination = index + 1;
        } else {
            return false;
        }
        // Rejects moves off either end of the enabled range and moves of an empty slot, so page 0
        // cannot go back and the last page cannot go forward.
        if (index < 0 || index >= pageCapacity || destination < 0
                || destination >= pageCapacity || contents.getItem(index).isEmpty()) {
            return false;
        }
        // broadcastChanges sends both updated slots to the client.
        contents.swap(index, destination);
        broadcastChanges();
        return true;
    }

    @Override
    public void clicked(final int slotId, final int button,
                        final ContainerInput clickType, final Player player) {
        // Checked on every click, so a notebook that has left its hand closes the menu before any
        // slot changes.
        if (!stillValid(player)) {
            player.closeContainer();
            return;
        }
        // Ignore number-key swaps that would move the open notebook out of its hand.
        if (clickType == ContainerInput.SWAP
                && ((button == openedHotbarSlot && hand == InteractionHand.MAIN_HAND)
                        || (button == 40 && hand == InteractionHand.OFF_HAND))) {
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    /**
     * Holds one page. Disabled slots beyond the notebook's capacity refuse both placement and
     * pickup.
     */
    private static final class PageSlot extends Slot {
        private final boolean enabled;

        private PageSlot(final Container container, final int slot, final int x,
                         final int y, final boolean enabled) {
            super(container, slot, x, y);
            this.enabled = enabled;
        }

        @Override
        public boolean mayPlace(final ItemStack stack) {
            return enabled && stack.is(Rivencraft.PAGE.get()) && !PageItem.isLinkPanel(stack);
        }

        @Override
        public boolean mayPickup(final Player player) {
            return enabled;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Player slot holding the open notebook: nothing can be taken from it or placed into it
     * through this menu.
     */
    private static final class LockedSlot extends Slot {
        private LockedSlot(final Container container, final int slot, final int x, final int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPickup(final Player player) {
            return false;
        }

        @Override
        public boolean mayPlace(final ItemStack stack) {
            return false;
        }
    }

    private static final class NotebookContainer extends SimpleContainer {
        private final Inventory inventory;
        private final InteractionHand hand;
        /**
         * Suppresses write-back while slots are filled from saved data or are partway through a
         * swap.
         */
        private boolean loading;

        private NotebookContainer(final Inventory inventory, final InteractionHand hand) {
            super(NOTEBOOK_SLOTS);
            this.inventory = inventory;
            this.hand = hand;
            final ItemStack notebook = inventory.player.getItemInHand(hand);
            loading = true;
            // A notebook without saved contents starts with every slot empty. Each saved page is
            // copied, so slot stacks are separate objects from the component's list.
            final List<ItemStack> saved = notebook.getOrDefault(
                    Rivencraft.NOTEBOOK_CONTENTS.get(), NotebookContents.EMPTY).pages();
            for (int index = 0; index < saved.size(); index++) {
                super.setItem(index, saved.get(index).copy());
            }
            loading = false;
        }

        private void swap(final int first, final int second) {
            // Without the flag, the first setItem would save a state in which both slots hold the
            // same page, recording it twice.
            loading = true;
            final ItemStack held = getItem(first);
            setItem(first, getItem(second));
            setItem(second, held);
            loading = false;
            setChanged();
        }

        @Override
        public void setChanged() {
            super.setChanged();
            final ItemStack notebook = inventory.player.getItemInHand(hand);
            // Skips saving while loading, or when the hand no longer holds a collection, so the
            // data is never written onto another item.
            if (loading || !CollationFolderItem.isCollection(notebook)) {
                return;
            }
            // The saved list has exactly capacity entries, empties included, which keeps page
            // positions; slots past capacity are not saved. Each page is stored with a count of
            // one.
            final int capacity = CollationFolderItem.capacity(notebook);
            final NonNullList<ItemStack> saved = NonNullList.withSize(capacity, ItemStack.EMPTY);
            for (int index = 0; index < capacity; index++) {
                final ItemStack page = getItem(index);
                saved.set(index, page.isEmpty() ? ItemStack.EMPTY : page.copyWithCount(1));
            }
            notebook.set(Rivencraft.NOTEBOOK_CONTENTS.get(), new NotebookContents(saved));
        }
    }
}
