/*
 * Stores a writing desk's inventory and ink state as a block entity and container: slots below
 * COLLECTIONS hold collections or loose pages, followed by an ink vial slot, a return slot, a
 * paper slot and one further slot. An internal ink counter is refilled through InkVialExchange
 * from the ink and return slots whenever it reaches zero on the server. Copy operations spend that
 * ink plus one paper. Every change goes through setChanged, which on the server also pushes a
 * block update, so clients receive the full saved data, including the active collection index and
 * the page being previewed.
 */
package net.priredor.rivencraft.block.entity;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.CollationFolderItem;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.writing.InkVialExchange;
import net.priredor.rivencraft.writing.NotebookContents;
import net.priredor.rivencraft.writing.PageContent;
import net.priredor.rivencraft.writing.WritingInkService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class WritingDeskBlockEntity extends BlockEntity implements Container {
    /**
     * Indices 0 to COLLECTIONS - 1 are collection slots, so INK shares COLLECTIONS' value as the
     * first slot after them, and SIZE covers every index up to LEGACY_OUTPUT.
     */
    public static final int COLLECTIONS = 88;
    public static final int INK = 88;
    public static final int RETURN = 89;
    public static final int PAPER = 90;
    public static final int LEGACY_OUTPUT = 91;
    public static final int SIZE = LEGACY_OUTPUT + 1;

    /**
     * clearContent and loadAdditional replace this with a fresh all-empty list rather than
     * clearing it in place.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * Index of the selected collection slot, kept within 0 to COLLECTIONS - 1 by
     * setActiveCollection and by the clamp on load.
     */
    private int activeCollection;
    /**
     * Ink units left before another vial exchange is needed; copies subtract the symbol copy cost
     * from it.
     */
    private int inkRemaining;
    /**
     * Single-item copy of the page being previewed, emptied whenever a collection slot is set or
     * taken from.
     */
    private ItemStack displayPage = ItemStack.EMPTY;

    public WritingDeskBlockEntity(final BlockPos position, final BlockState state) {
        super(Rivencraft.WRITING_DESK_BLOCK_ENTITY.get(), position, state);
    }

    public int activeCollection() {
        return this.activeCollection;
    }

    public int inkRemaining() {
        return this.inkRemaining;
    }

    public ItemStack displayPage() {
        return this.displayPage;
    }

    public void setDisplayPage(final ItemStack page) {
        // Stores a one-item copy so later changes to the caller's stack do not alter the preview,
        // and an empty input clears it; setChanged, and so the client sync, only runs when the new
        // copy differs.
        final ItemStack next = page.isEmpty() ? ItemStack.EMPTY : page.copyWithCount(1);
        if (!ItemStack.matches(this.displayPage, next)) {
            this.displayPage = next;
            setChanged();
        }
    }

    public void setActiveCollection(final int slot) {
        // Out-of-range indices and reselecting the current slot are ignored without a sync.
        if (slot >= 0 && slot < COLLECTIONS && activeCollection != slot) {
            activeCollection = slot;
            setChanged();
        }
    }

    @Override public int getContainerSize() { return SIZE; }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(final int slot) { return items.get(slot); }

    @Override
    public ItemStack removeItem(final int slot, final int count) {
        final ItemStack removed = ContainerHelper.removeItem(items, slot, count);
        if (!removed.isEmpty()) {
            // A formed entry was taken, so the old page view no longer describes an existing entry.
            if (slot < COLLECTIONS) displayPage = ItemStack.EMPTY;
            setChanged();
            // An empty ink bar is retried whenever the return slot loses items, since the exchange
            // reads that slot.
            if (slot == RETURN) refillEmptyInkBar();
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(final int slot) {
        // Unlike removeItem, this takes the whole stack without calling setChanged, clearing the
        // preview or retrying the ink refill.
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(final int slot, final ItemStack stack) {
        this.items.set(slot, stack);
        // The stack is stored before it is clamped, so the clamp also trims the stored stack,
        // which is the same object.
        if (stack.getCount() > getMaxStackSize()) stack.setCount(getMaxStackSize());
        // Any mutation of a formed entry invalidates the composition being previewed.
        if (slot < COLLECTIONS) displayPage = ItemStack.EMPTY;
        setChanged();
        // Filling the ink slot or changing the return slot gives an empty ink bar another chance
        // to refill.
        if (slot == INK || slot == RETURN) refillEmptyInkBar();
    }

    @Override
    public boolean stillValid(final Player player) {
        // Requires the desk to still be this block entity in a loaded level, and the player to be
        // within 8 blocks of the block's centre (64 is the squared distance).
        return this.level != null
            && this.level.isLoaded(this.worldPosition)
            && this.level.getBlockEntity(this.worldPosition) == this
            && player.distanceToSqr(this.worldPosition.getX() + 0.5, this.worldPosition.getY() + 0.5, this.worldPosition.getZ() + 0.5) <= 64;
    }

    @Override
    public boolean canPlaceItem(final int slot, final ItemStack stack) {
        if (slot < COLLECTIONS) return (CollationFolderItem.isCollection(stack)
                && stack.getOrDefault(Rivencraft.NOTEBOOK_CONTENTS.get(), NotebookContents.EMPTY).pages().stream()
                .noneMatch(page -> PageItem.content(page).kind() == PageContent.Kind.LINK_PANEL))
            // Collections and loose pages are accepted unless they contain a link panel.
            || (stack.is(Rivencraft.PAGE.get())
                && PageItem.content(stack).kind() != PageContent.Kind.LINK_PANEL);
        // Outside the collection range, only ink vials in INK and paper in PAPER are accepted;
        // RETURN and LEGACY_OUTPUT refuse every insertion through this check.
        return switch (slot) {
            case INK -> stack.is(Rivencraft.INK_VIAL.get());
            case RETURN -> false;
            case PAPER -> stack.is(Items.PAPER);
            default -> false;
        };
    }

    private void refillEmptyInkBar() {
        // Runs only on the server and only when the bar is fully empty; the client just receives
        // the result through the sync.
        if (this.level == null || this.level.isClientSide() || inkRemaining != 0) return;
        // The amount returned by the exchange becomes the new ink level, and a result of 0 leaves
        // the desk unchanged and unsynced.
        final int added = InkVialExchange.exchange(items, INK, RETURN);
        if (added > 0) {
            inkRemaining = added;
            setChanged();
        }
    }

    public boolean canConsumeCopyMaterials() {
        final ItemStack paper = items.get(PAPER);
        // Rechecks that the paper slot really holds paper. It then passes the ink and return slots
        // and the current ink level to InkVialExchange.canPay, together with the symbol copy cost.
        return canPlaceItem(PAPER, paper)
            && !paper.isEmpty()
            && InkVialExchange.canPay(
                items,
                INK,
                RETURN,
                inkRemaining,
                WritingInkService.symbolCopyCost()
            );
    }

    public boolean consumeCopyMaterials() {
        if (!canConsumeCopyMaterials()) return false;
        final int cost = WritingInkService.symbolCopyCost();
        // When the bar holds less than the cost, one exchange is added before paying: for example,
        // with 1 ink left and a cost of 2, the exchanged amount is added and then 2 is taken.
        if (inkRemaining < cost) inkRemaining += InkVialExchange.exchange(items, INK, RETURN);
        inkRemaining -= cost;
        // removeItem already syncs, and PAPER lies outside the collection range, so the preview is
        // kept.
        removeItem(PAPER, 1);
        setChanged();
        // Refill the ink bar as soon as it runs dry.
        if (inkRemaining == 0) refillEmptyInkBar();
        return true;
    }

    @Override
    public void setLevel(final Level level) {
        super.setLevel(level);
        // Refills here as well, because the refill in loadAdditional returns early if the level
        // was not yet set when the data was read.
        refillEmptyInkBar();
    }

    public void clearContent() {
        // Resets items, ink and preview, but leaves activeCollection as it was.
        this.items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        this.inkRemaining = 0;
        this.displayPage = ItemStack.EMPTY;
        setChanged();
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        this.items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, this.items);
        // Missing or out-of-range saved values are forced into 0 to COLLECTIONS - 1, so the index
        // never points outside the collection slots.
        this.activeCollection = Math.clamp(input.getIntOr("ActiveCollection", 0), 0, COLLECTIONS - 1);
        // Clamp the saved ink level to the bar's range.
        this.inkRemaining = Math.clamp(input.getIntOr("InkRemaining", 0), 0, 16);
        // saveAdditional writes DisplayPage only for a non-empty preview, so a missing entry loads
        // as no preview.
        this.displayPage = input.read("DisplayPage", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        refillEmptyInkBar();
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, this.items);
        output.putInt("ActiveCollection", this.activeCollection);
        output.putInt("InkRemaining", this.inkRemaining);
        if (!displayPage.isEmpty()) output.store("DisplayPage", ItemStack.CODEC, displayPage);
    }

    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * Clients get the full saved data (items, ink level, active collection and preview) through
     * both the update packet and the update tag.
     */
    @Override public CompoundTag getUpdateTag(final HolderLookup.Provider registries) { return this.saveWithoutMetadata(registries); }

    @Override
    public void setChanged() {
        super.setChanged();
        // Only the server sends the block update; passing the same state as both old and new
        // leaves the block itself unchanged while UPDATE_CLIENTS notifies clients.
        if (this.level != null && !this.level.isClientSide()) {
            final BlockState state = getBlockState();
            this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }
}
