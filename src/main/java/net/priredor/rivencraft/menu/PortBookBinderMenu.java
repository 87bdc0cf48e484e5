/*
 * Stages the parts of a port book in a binder block entity and binds them. Leather goes in a
 * visible slot, while one link panel and up to 252 symbol pages go in off-screen slots; an output
 * slot refuses placement. The server applies the panel and page clicks, sent as menu button ids,
 * to the carried stack through the block entity's page methods, and shift-clicks route items by
 * type. assemble checks the staged parts, creates an age from the symbol pages and puts the
 * finished book on the cursor. Without a block entity the menu uses an unattached container and
 * stillValid is false.
 */
package net.priredor.rivencraft.menu;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.advancement.ProgressionAdvancements;
import net.priredor.rivencraft.block.entity.PortBookBinderBlockEntity;
import net.priredor.rivencraft.item.CollationFolderItem;
import net.priredor.rivencraft.item.LinkProperties;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.network.PortBookNetworking;
import net.priredor.rivencraft.writing.PortAuthoredWriting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Server-owned staging menu for binding a link panel, leather and symbol pages into a book.
 */
public final class PortBookBinderMenu extends AbstractContainerMenu {
    /**
     * Button ids 3000 to 3252 address strip positions: 3000 is the link panel, and 3000 + n is
     * page n - 1.
     */
    public static final int STRIP_CLICK_BASE = 3_000;

    private final Container binder;
    private final PortBookBinderBlockEntity blockEntity;
    /**
     * Title as known when the menu opened; setTitle updates the block entity, not this field.
     */
    private final String initialTitle;

    public PortBookBinderMenu(final int id, final Inventory inventory, final RegistryFriendlyByteBuf data) {
        // Resolves the block entity from the sent position and reads a title of at most 32
        // characters. An unknown position gives a null block entity.
        this(id, inventory,
                inventory.player.level().getBlockEntity(data.readBlockPos())
                        instanceof PortBookBinderBlockEntity blockEntity ? blockEntity : null,
                data.readUtf(32));
    }

    public PortBookBinderMenu(final int id, final Inventory inventory,
                              final PortBookBinderBlockEntity blockEntity) {
        this(id, inventory, blockEntity, blockEntity == null ? "" : blockEntity.title());
    }

    private PortBookBinderMenu(final int id, final Inventory inventory,
                               final PortBookBinderBlockEntity blockEntity, final String title) {
        super(Rivencraft.BOOK_BINDER_MENU.get(), id);
        this.blockEntity = blockEntity;
        this.initialTitle = title;
        // Without a block entity the slots attach to a blank 255-slot container, the same size as
        // the slot layout below.
        this.binder = blockEntity == null ? new SimpleContainer(255)
                : blockEntity;

        addSlot(new Slot(binder, 0, 8, 27) {
            @Override
            public boolean mayPlace(final ItemStack stack) {
                return stack.is(Items.LEATHER);
            }
        });
        // Link panel slot: off-screen and single-item. It is filled by button clicks or
        // shift-clicks.
        addSlot(new Slot(binder, 1, -1_000, -1_000) {
            @Override
            public boolean mayPlace(final ItemStack stack) {
                return PageItem.isLinkPanel(stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        // Output slot: nothing can be placed here, and assemble proceeds only while it is empty.
        addSlot(new Slot(binder, 2, 152, 27) {
            @Override
            public boolean mayPlace(final ItemStack stack) {
                return false;
            }
        });
        // Pages 0 to 251 map to container slots 3 to 254, and placement rules are delegated to the
        // container.
        for (int page = 0; page < 252; page++) {
            addSlot(new Slot(binder, 3 + page, -1_000, -1_000) {
                @Override
                public boolean mayPlace(final ItemStack stack) {
                    return binder.canPlaceItem(getContainerSlot(), stack);
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }

        // Player slots start at menu index 255, after the 3 fixed slots and the 252 page slots.
        addStandardInventorySlots(inventory, 8, 99);
    }

    @Override
    public boolean stillValid(final Player player) {
        return blockEntity != null && blockEntity.stillValid(player);
    }

    public String title() {
        return initialTitle;
    }

    @Override
    public boolean clickMenuButton(final Player player, final int id) {
        // The upper bound is inclusive, which gives 253 ids: one for the panel and one per page.
        if (id < STRIP_CLICK_BASE || id > STRIP_CLICK_BASE + 252 || !stillValid(player)) {
            return false;
        }
        if (player.level().isClientSide()) {
            // The client only reports the click; the server applies it.
            return true;
        }

        final int index = id - STRIP_CLICK_BASE;
        final ItemStack carried = getCarried();
        if (CollationFolderItem.isCollection(carried)) {
            // A folder imports from the clicked page position, clamped to nextPageIndex. Example:
            // id 3005 targets page 4, so if nextPageIndex is 2 the import starts at 2. Index 0,
            // the panel position, starts at 0.
            final int next = Math.min(index == 0 ? 0 : index - 1, blockEntity.nextPageIndex());
            final ItemStack emptied = blockEntity.importCollection(carried, next);
            // An empty result means nothing was imported, and the carried folder is left as it
            // was.
            if (emptied.isEmpty()) {
                return false;
            }
            setCarried(emptied);
            broadcastChanges();
            return true;
        }

        if (!carried.isEmpty()) {
            if (index == 0) {
                // Index 0 takes only a link panel, and only into an empty panel slot.
                if (!PageItem.isLinkPanel(carried) || !binder.getItem(1).isEmpty()) {
                    return false;
                }
                binder.setItem(1, carried.copyWithCount(1));
            } else if (!blockEntity.insertPage(index - 1, carried.copyWithCount(1))) {
                return false;
            }
            // Exactly one item is placed, so the cursor keeps the rest of its stack.
            final ItemStack remainder = carried.copy();
            remainder.shrink(1);
            setCarried(remainder);
        } else {
            // With an empty cursor, the click picks up the panel or the page at that position.
            final ItemStack removed = index == 0 ? binder.removeItem(1, 1)
                    : blockEntity.takePage(index - 1);
            if (removed.isEmpty()) {
                return false;
            }
            setCarried(removed);
        }
        broadcastChanges();
        return true;
    }

    public void setTitle(final ServerPlayer player, final String value) {
        // Titles are limited to 32 characters, the same limit the client constructor reads.
        if (stillValid(player) && value != null && value.length() <= 32) {
            blockEntity.setTitle(value);
        }
    }

    public void assemble(final ServerPlayer player, final String title) {
        // Requires a usable title, an empty output slot, symbol pages that PortAuthoredWriting
        // accepts and an empty cursor, since the finished book goes onto the cursor.
        if (!stillValid(player) || title.isBlank() || title.length() > 32
                || !binder.getItem(2).isEmpty()
                || !PortAuthoredWriting.supports(blockEntity.symbolPages())
                || !getCarried().isEmpty()) {
            return;
        }
        final ItemStack cover = binder.getItem(0);
        final ItemStack panel = binder.getItem(1);
        if (!cover.is(Items.LEATHER) || !PageItem.isLinkPanel(panel)) {
            return;
        }

        // The title is stored before the age is created, so it stays on the block entity even when
        // createAge returns null and nothing is consumed.
        blockEntity.setTitle(title);
        final ItemStack book = new ItemStack(Rivencraft.DESCRIPTIVE_BOOK.get());
        final Identifier id = PortBookNetworking.createAge(player, title, blockEntity.symbolPages());
        if (id == null) {
            return;
        }
        book.set(Rivencraft.AGE_BOOK_ID.get(), id);
        book.set(Rivencraft.BOOK_AUTHOR.get(), player.getGameProfile().name());
        book.set(DataComponents.CUSTOM_NAME, Component.literal(title));
        // Symbol pages are copied onto the book only when some are staged, and link properties
        // only when the panel carries them.
        if (blockEntity.hasSymbolPages()) {
            book.set(Rivencraft.BOOK_SYMBOLS.get(), blockEntity.symbolPages());
        }
        final LinkProperties modifiers = panel.get(Rivencraft.LINK_PROPERTIES.get());
        if (modifiers != null) {
            book.set(Rivencraft.LINK_PROPERTIES.get(), modifiers);
        }

        // One leather and the panel are consumed and written back through setItem, and then the
        // staged pages are cleared.
        cover.shrink(1);
        panel.shrink(1);
        binder.setItem(0, cover);
        binder.setItem(1, panel);
        blockEntity.clearSymbolPages();
        setCarried(book);
        ProgressionAdvancements.award(player, "bind_age");
        broadcastChanges();
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        if (!stillValid(player) || index < 0 || index >= slots.size()
                || !slots.get(index).hasItem()) {
            return ItemStack.EMPTY;
        }
        // The page is moved as a copy and is taken from the block entity only if the inventory
        // accepts all of it, so a full inventory leaves the page staged.
        if (index >= 3 && index < 255) {
            final ItemStack page = slots.get(index).getItem().copy();
            final ItemStack remainder = page.copy();
            if (!moveItemStackTo(remainder, 255,
                    slots.size(), true) || !remainder.isEmpty()) {
                return ItemStack.EMPTY;
            }
            // Removal goes through takePage, not through the slot itself.
            blockEntity.takePage(index - 3);
            broadcastChanges();
            return page;
        }

        final Slot slot = slots.get(index);
        final ItemStack stack = slot.getItem();
        final ItemStack original = stack.copy();
        final boolean moved;
        // Slots 0 to 2 move to the player inventory, hotbar end first.
        if (index < 255) {
            moved = moveItemStackTo(stack, 255,
                    slots.size(), true);
        } else if (stack.is(Items.LEATHER)) {
            moved = moveItemStackTo(stack, 0, 1, false);
        } else if (CollationFolderItem.isCollection(stack)) {
            // A folder is imported after the last staged page, and its slot receives the emptied
            // folder that is returned.
            final ItemStack emptied = blockEntity.importCollection(stack,
                    blockEntity.nextPageIndex());
            if (emptied.isEmpty()) {
                return ItemStack.EMPTY;
            }
            slot.setByPlayer(emptied);
            broadcastChanges();
            return original;
        } else if (PageItem.isLinkPanel(stack)) {
            moved = moveItemStackTo(stack, 1, 2, false);
        } else if (stack.is(Rivencraft.PAGE.get()) && stack.has(Rivencraft.SYMBOL_PAGE_ID.get())) {
            moved = moveItemStackTo(stack, 3, 255, false);
        } else {
            return ItemStack.EMPTY;
        }
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // onTake is called for every successful move through this path, including moves from the
        // player inventory.
        slot.onTake(player, stack);
        return original;
    }
}
