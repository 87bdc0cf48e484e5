/*
 * Keeps at most one item for a stand, saves it under "Book" and mirrors it to clients. Each change
 * goes through setBook, whose setChanged override marks the entity dirty and, on the server, sends
 * a block update. Clients then read the update packet, which carries the full saved data. Removing
 * the block drops the item.
 */
package net.priredor.rivencraft.block.entity;

import net.priredor.rivencraft.Rivencraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Holds the one book or page on a book stand. Clients get it in the update tag to render it and
 * to open the book.
 */
public final class BookStandBlockEntity extends BlockEntity {
    /**
     * Never null, because setBook and loadAdditional both fall back to EMPTY.
     */
    private ItemStack book = ItemStack.EMPTY;

    public BookStandBlockEntity(BlockPos pos, BlockState state) {
        super(Rivencraft.BOOK_STAND_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Returns the stored instance, so a caller that changes it must call setChanged to save and
     * sync.
     */
    public ItemStack getBook() { return book; }

    /** Stores a single-item copy. */
    public void setBook(ItemStack stack) {
        // A stack of 5 stores a copy with count 1, and the caller's stack keeps its 5.
        book = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        setChanged();
    }

    /** The held item drops when the block is removed. */
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && !book.isEmpty())
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), book);
    }

    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing entry loads as EMPTY and replaces any earlier book.
        book = input.read("Book", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }

    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // An empty stand writes no "Book".
        if (!book.isEmpty()) output.store("Book", ItemStack.CODEC, book);
    }

    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }

    @Override public void setChanged() {
        super.setChanged();
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            // Old and new state are the same because only entity data changed; UPDATE_CLIENTS
            // limits the update to notifying clients.
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }
}
