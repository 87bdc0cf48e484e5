/*
 * Turns an empty vanilla lectern into the mod's book stand when a player right-clicks it holding a
 * linking book, descriptive book or page. One item from the held stack is then stored in the
 * stand. onRightClickBlock filters the event and cancels vanilla handling on both sides, but only
 * the server calls convert. convert repeats every check itself, so it can also be called directly.
 */
package net.priredor.rivencraft.event;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.block.BookStandBlock;
import net.priredor.rivencraft.block.entity.BookStandBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class BookStandConversionHandler {
    private BookStandConversionHandler() {}

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();
        if (!stack.is(Rivencraft.LINKING_BOOK.get()) && !stack.is(Rivencraft.DESCRIPTIVE_BOOK.get()) && !stack.is(Rivencraft.PAGE.get())) return;

        BlockState state = event.getLevel().getBlockState(event.getPos());
        if (!state.is(Blocks.LECTERN) || state.getValue(LecternBlock.HAS_BOOK)) return;

        // Cancelling with SUCCESS on the client as well stops the vanilla lectern interaction,
        // while the block change itself happens only on the server.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!event.getLevel().isClientSide()) {
            convert(event.getEntity(), event.getHand(), event.getPos());
        }
    }

    /**
     * Returns false with nothing consumed if a check fails, the block cannot be set or no
     * BookStandBlockEntity appears; returns true after the book is stored and the sound played.
     */
    public static boolean convert(Player player, InteractionHand hand, BlockPos pos) {
        Level level = player.level();
        BlockState lectern = level.getBlockState(pos);
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide() || !lectern.is(Blocks.LECTERN) || lectern.getValue(LecternBlock.HAS_BOOK)
                || !(stack.is(Rivencraft.LINKING_BOOK.get()) || stack.is(Rivencraft.DESCRIPTIVE_BOOK.get()) || stack.is(Rivencraft.PAGE.get()))) {
            return false;
        }

        // The stand keeps the lectern's facing and is marked as holding a book, matching the item
        // placed into it just below.
        BlockState replacement = Rivencraft.BOOK_STAND.get().defaultBlockState()
                .setValue(BookStandBlock.FACING, lectern.getValue(LecternBlock.FACING))
                .setValue(BookStandBlock.HAS_BOOK, true);
        if (!level.setBlock(pos, replacement, Block.UPDATE_ALL)) return false;
        if (!(level.getBlockEntity(pos) instanceof BookStandBlockEntity bookStand)) return false;

        // consumeAndReturn takes one item off the held stack and returns it, and that single item
        // goes into the stand.
        bookStand.setBook(stack.consumeAndReturn(1, player));
        // A null player sends the sound to everyone nearby, including the player who clicked.
        level.playSound(null, pos, SoundEvents.BOOK_PUT, SoundSource.BLOCKS, 1.0F, 1.0F);
        return true;
    }
}
