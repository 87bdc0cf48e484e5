/*
 * Stores a book binder's inventory of 255 slots and a title of up to 32 characters. It serves as a
 * vanilla Container for generic slot access, and also gives page-list operations that shift the
 * page region to insert, remove or bulk-import pages. Most changes end in setChanged, which also
 * pushes a block update to clients; the update tag they receive is the full saved data. Slots and
 * the title persist through ContainerHelper and a "Title" string.
 */
package net.priredor.rivencraft.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.CollationFolderItem;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.writing.NotebookContents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Slot layout: 0 cover (leather), 1 link panel, 2 kept empty, then 252 page slots. Page moves below
 * keep pages packed from FIRST_PAGE, but setItem can still leave gaps.
 */
public final class PortBookBinderBlockEntity extends BlockEntity implements Container
{
    public static final int COVER = 0;
    public static final int LINK_PANEL = 1;
    public static final int NOTEBOOK = 2;
    public static final int FIRST_PAGE = 3;
    public static final int PAGE_COUNT = 252;
    /**
     * 3 + 252 = 255, so valid slot indices run from 0 to 254.
     */
    public static final int SIZE = FIRST_PAGE + PAGE_COUNT;
    /**
     * Counted in UTF-16 chars, because setTitle cuts with substring.
     */
    public static final int MAX_TITLE_LENGTH = 32;

    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    private String title = "";

    public PortBookBinderBlockEntity(BlockPos pos, BlockState state)
    {
        super(Rivencraft.BOOK_BINDER_BLOCK_ENTITY.get(), pos, state);
    }

    public String title()
    {
        return title;
    }

    /**
     * A null becomes an empty title, and whitespace is stripped before truncation. For example "
     * Riven  " becomes "Riven", and a 40-char title keeps its first 32 chars. Setting the same
     * title again skips setChanged, so no client update is sent.
     */
    public void setTitle(String value)
    {
        String normalized = value == null ? "" : value.strip();
        if (normalized.length() > MAX_TITLE_LENGTH)
            normalized = normalized.substring(0, MAX_TITLE_LENGTH);

        if (!normalized.equals(title))
        {
            title = normalized;
            setChanged();
        }
    }

    /**
     * Also used by insertPage and importCollection, so every page-moving path rejects link panels
     * and pages without a symbol id.
     */
    private static boolean validPage(ItemStack stack)
    {
        // Only symbol pages go in page slots; link-panel pages belong only in LINK_PANEL.
        return stack.is(Rivencraft.PAGE.get()) && stack.has(Rivencraft.SYMBOL_PAGE_ID.get()) && !PageItem.isLinkPanel(stack);
    }

    @Override
    public int getContainerSize()
    {
        return SIZE;
    }

    @Override
    public boolean isEmpty()
    {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot)
    {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount)
    {
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        if (!removed.isEmpty())
            setChanged();
        return removed;
    }

    /**
     * Removes the whole stack without calling setChanged, unlike removeItem.
     */
    @Override
    public ItemStack removeItemNoUpdate(int slot)
    {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack)
    {
        // The stack is stored before the count is clamped, so the clamp acts on the stored
        // instance. No slot rule is checked here; canPlaceItem is the only place the slot rules
        // apply.
        items.set(slot, stack);
        if (stack.getCount() > getMaxStackSize())
            stack.setCount(getMaxStackSize());
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack)
    {
        return switch (slot)
        {
            case COVER -> stack.is(Items.LEATHER);
            case LINK_PANEL -> PageItem.isLinkPanel(stack);
            // The assembly path requires this slot to stay empty.
            case NOTEBOOK -> false;
            default -> slot >= FIRST_PAGE && slot < SIZE && validPage(stack);
        };
    }

    @Override
    public boolean stillValid(Player player)
    {
        // 64.0 is the squared distance, so players must stay within 8 blocks of the block's
        // centre.
        return level != null
                && level.isLoaded(worldPosition)
                && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }

    /**
     * Symbol ids of the filled page slots, in slot order.
     */
    public List<Identifier> symbolPages()
    {
        // Empty slots have no symbol id and are skipped, so gaps do not show up as nulls in the
        // list.
        List<Identifier> symbols = new ArrayList<>();
        for (int slot = FIRST_PAGE; slot < SIZE; slot++)
        {
            Identifier id = items.get(slot).get(Rivencraft.SYMBOL_PAGE_ID.get());
            if (id != null)
                symbols.add(id);
        }
        return symbols;
    }

    public boolean hasSymbolPages()
    {
        return !symbolPages().isEmpty();
    }

    /**
     * Clears slots 3 to 254; cover, panel and slot 2 are kept.
     */
    public void clearSymbolPages()
    {
        for (int slot = FIRST_PAGE; slot < SIZE; slot++)
            items.set(slot, ItemStack.EMPTY);
        setChanged();
    }

    /**
     * Returns one past the highest filled page index, so gaps below it count as used. Pages at
     * indices 0, 1 and 4 give 5; an empty page region gives 0.
     */
    public int nextPageIndex()
    {
        for (int index = PAGE_COUNT - 1; index >= 0; index--)
            if (!items.get(FIRST_PAGE + index).isEmpty())
                return index + 1;
        return 0;
    }

    public boolean insertPage(int index, ItemStack page)
    {
        int end = nextPageIndex();
        // end >= PAGE_COUNT means the region is full. index may equal end, which appends the page.
        if (index < 0 || index > end || end >= PAGE_COUNT || page.getCount() != 1 || !validPage(page))
            return false;
        // Walks down from end so each page moves up one slot before its source is overwritten.
        // With end 3 and index 1, slot index 3 takes 2, then 2 takes 1, then 1 gets the new page.
        for (int current = end; current > index; current--)
            items.set(FIRST_PAGE + current, items.get(FIRST_PAGE + current - 1));
        // A copy is stored, so later changes to the caller's stack do not reach the binder.
        items.set(FIRST_PAGE + index, page.copy());
        setChanged();
        return true;
    }

    public ItemStack takePage(int index)
    {
        int end = nextPageIndex();
        // A gap inside the used range also yields EMPTY, so no shift runs over a hole.
        if (index < 0 || index >= end || items.get(FIRST_PAGE + index).isEmpty())
            return ItemStack.EMPTY;
        // The stored stack itself is returned, not a copy. Later pages then move down one place
        // and the old last slot is cleared.
        ItemStack removed = items.get(FIRST_PAGE + index);
        for (int current = index; current < end - 1; current++)
            items.set(FIRST_PAGE + current, items.get(FIRST_PAGE + current + 1));
        items.set(FIRST_PAGE + end - 1, ItemStack.EMPTY);
        setChanged();
        return removed;
    }

    /**
     * All checks happen before any slot changes, so a rejected import leaves the binder untouched.
     * EMPTY signals rejection. The import is refused for a non-collection or stacked collection, an
     * out-of-range index, a non-page item, a second link panel or one already present, or an
     * invalid page.
     */
    public ItemStack importCollection(ItemStack notebook, int index)
    {
        if (!CollationFolderItem.isCollection(notebook) || notebook.getCount() != 1)
            return ItemStack.EMPTY;
        List<ItemStack> pages = notebook.getOrDefault(Rivencraft.NOTEBOOK_CONTENTS.get(),
                NotebookContents.EMPTY).pages();
        if (pages.isEmpty())
            return ItemStack.EMPTY;
        // Pages go in at index, which may equal end to append.
        int end = nextPageIndex();
        if (index < 0 || index > end)
            return ItemStack.EMPTY;

        ItemStack linkPanel = ItemStack.EMPTY;
        List<ItemStack> writing = new java.util.ArrayList<>();
        for (ItemStack page : pages)
        {
            if (page.isEmpty())
                continue;
            if (!page.is(Rivencraft.PAGE.get()) || page.getCount() != 1)
                return ItemStack.EMPTY;
            // At most one link panel may be imported, and only into an empty LINK_PANEL slot. A
            // second panel refuses the whole import.
            if (PageItem.isLinkPanel(page))
            {
                if (!linkPanel.isEmpty() || !items.get(LINK_PANEL).isEmpty())
                    return ItemStack.EMPTY;
                linkPanel = page;
            }
            else if (validPage(page))
            {
                writing.add(page);
            }
            else
            {
                return ItemStack.EMPTY;
            }
        }
        // A full-capacity check: with end 250, three writing pages give 253 > 252 and are refused.
        // A collection holding only empty stacks is refused as well.
        if (end + writing.size() > PAGE_COUNT || (writing.isEmpty() && linkPanel.isEmpty()))
            return ItemStack.EMPTY;

        if (!linkPanel.isEmpty())
            items.set(LINK_PANEL, linkPanel.copy());
        // Shifts the tail up by the number of new pages, top first so nothing is overwritten
        // early. With end 2, index 0 and two pages, index 1 moves to 3 and 0 to 2, and the new
        // pages fill 0 and 1.
        for (int current = end - 1; current >= index; current--)
            items.set(FIRST_PAGE + current + writing.size(), items.get(FIRST_PAGE + current));
        for (ItemStack page : writing)
            items.set(FIRST_PAGE + index++, page.copy());
        // The caller gets back a copy of the collection with its contents cleared; the passed
        // stack is not changed here.
        ItemStack emptyNotebook = notebook.copy();
        emptyNotebook.set(Rivencraft.NOTEBOOK_CONTENTS.get(), NotebookContents.EMPTY);
        setChanged();
        return emptyNotebook;
    }

    @Override
    public void clearContent()
    {
        // Unlike clearSymbolPages, this also empties the cover, the link panel and the title.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        title = "";
        setChanged();
    }

    /**
     * Spills the contents when the block is removed.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state)
    {
        // Drops every non-empty slot, including the cover and the link panel.
        if (level != null)
            Containers.dropContents(level, pos, this);
    }

    @Override
    protected void loadAdditional(ValueInput input)
    {
        super.loadAdditional(input);
        // A fresh list keeps slots missing from the save empty instead of holding stale stacks.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
        title = input.getStringOr("Title", "");
    }

    @Override
    protected void saveAdditional(ValueOutput output)
    {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        output.putString("Title", title);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket()
    {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries)
    {
        // Clients receive every slot and the title.
        return saveWithoutMetadata(registries);
    }

    @Override
    public void setChanged()
    {
        super.setChanged();
        // Only the server sends updates; getUpdateTag then carries every slot and the title.
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
}
