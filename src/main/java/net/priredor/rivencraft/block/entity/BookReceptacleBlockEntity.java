package net.priredor.rivencraft.block.entity;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.age.PortAgeColors;
import net.priredor.rivencraft.block.BookReceptacleBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Holds the book that defines a crystal portal's destination, and the destination's sky color
 * that tints the portal on clients.
 */
public final class BookReceptacleBlockEntity extends BlockEntity {
    /** No tint. */
    public static final int WHITE = 0xFFFFFF;
    private ItemStack book = ItemStack.EMPTY;
    private int skyColor = WHITE;

    public BookReceptacleBlockEntity(BlockPos pos, BlockState state) {
        super(Rivencraft.BOOK_RECEPTACLE_BLOCK_ENTITY.get(), pos, state);
    }

    public ItemStack getBook() { return book; }

    /** RGB sky color of the book's destination, white when it has none. */
    public int skyColor() { return skyColor; }

    /** Stores a single-item copy and sets HAS_BOOK to match. */
    public void setBook(ItemStack stack) {
        book = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        skyColor = level instanceof ServerLevel server ? skyColor(server, book) : WHITE;
        setChanged();
        updateHasBook();
    }

    /** Returns the stored book and leaves the receptacle empty. */
    public ItemStack takeBook() {
        ItemStack taken = book;
        book = ItemStack.EMPTY;
        skyColor = WHITE;
        setChanged();
        updateHasBook();
        return taken;
    }

    private void updateHasBook() {
        BlockState state = getBlockState();
        if (level != null && state.hasProperty(BookReceptacleBlock.HAS_BOOK)
                && state.getValue(BookReceptacleBlock.HAS_BOOK) == book.isEmpty()) {
            level.setBlock(worldPosition, state.setValue(BookReceptacleBlock.HAS_BOOK, !book.isEmpty()), Block.UPDATE_ALL);
        }
    }

    /**
     * The destination is the Age of a descriptive book or the target dimension of a linking book;
     * its sky override gives the color.
     */
    private static int skyColor(ServerLevel level, ItemStack book) {
        Identifier id = book.is(Rivencraft.DESCRIPTIVE_BOOK.get()) ? book.get(Rivencraft.AGE_BOOK_ID.get())
                : book.has(Rivencraft.LINK_BOOK_TARGET.get()) ? book.get(Rivencraft.LINK_BOOK_TARGET.get()).dimension() : null;
        ServerLevel target = id == null ? null : level.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        int sky = target == null ? -1 : PortAgeColors.forLevel(target).sky();
        return sky < 0 ? WHITE : sky;
    }

    /** A loaded receptacle with a book asks its block for a frame check on the next tick. */
    @Override public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel && !book.isEmpty())
            level.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
    }

    /** The book drops when the block is removed. */
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && !book.isEmpty())
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), book);
    }

    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        book = input.read("Book", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        skyColor = input.getIntOr("SkyColor", WHITE);
    }

    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // An empty receptacle writes no "Book", so clients drop their copy too.
        if (!book.isEmpty()) output.store("Book", ItemStack.CODEC, book);
        output.putInt("SkyColor", skyColor);
    }

    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }

    @Override public void setChanged() {
        super.setChanged();
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }
}
