/*
 * Drives the book stand both through the port's console commands and through a player on the
 * shared headless session. The first test creates a fixture and then runs a probe on it, checking
 * only the text each command reports. The second test builds a flat age and grants a linking book
 * bound to it. It places a lectern and shows that paper leaves the lectern alone, while the
 * linking book turns it into a stand that holds the book. It then reads the book to travel and
 * sneaks to take the book back. Facing and contents are read from one position after each step.
 */
package net.priredor.rivencraft.block;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.priredor.rivencraft.HostTest;
import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.block.entity.BookStandBlockEntity;
import net.priredor.rivencraft.client.PortLinkingBookScreen;
import org.junit.jupiter.api.Test;

/** Book stand: the port's fixture typed, and a lectern the player puts a book on, reads and takes back. */
class BookStandTest extends HostTest {
    @Test
    void bookStandFixtureAndProbePassTyped() {
        // The probe on the next line names the same fixture "bs", so the fixture must be created
        // first.
        expect("rivencraft_port age create_book_stand_fixture bs 1", "Book Stand conversion/ownership/source checks passed");
        expect("rivencraft_port age book_stand_probe bs", "Book Stand persistence passed");
    }

    @Test
    void aBookOnALecternMakesAStandThatIsReadToLinkAndTakenBackBySneaking() {
        var player = session.player();
        var overworld = session.server().overworld();
        // The age is created and entered first so that the granted book is bound to
        // rivencraft:age/st. The read step later relies on that target.
        expect("rivencraft_port age create st 2 flat", "Created rivencraft:age/st");
        expect("rivencraft_port age enter st", "Entered rivencraft:age/st");
        expect("rivencraft_port link book", "Granted Linking Book bound to rivencraft:age/st");
        // Entering the age moved the player away, so this puts them back in the overworld near the
        // lectern site.
        player.teleportTo(overworld, 0.5, 64, 0.5, Set.of(), 0, 0, true);

        BlockPos pos = new BlockPos(0, 64, 3);
        player.getInventory().setItem(1, new ItemStack(Items.LECTERN));
        player.getInventory().setSelectedSlot(1);
        // Clicking the top face of the block below places the lectern at pos. Its facing comes
        // from the placement, so it is read back rather than assumed, and every later facing check
        // compares against it.
        session.useItemOn(InteractionHand.MAIN_HAND, pos.below(), Direction.UP);
        Direction facing = overworld.getBlockState(pos).getValue(LecternBlock.FACING);
        // a vanilla item leaves the lectern alone; the linking book turns it into a stand holding the book
        player.getInventory().setItem(1, new ItemStack(Items.PAPER));
        session.useItemOn(InteractionHand.MAIN_HAND, pos, Direction.UP);
        assertTrue(overworld.getBlockState(pos).is(Blocks.LECTERN));
        // Slot 0 is where this test expects the granted linking book. Slot 1 still holds the
        // paper.
        player.getInventory().setSelectedSlot(0);
        session.useItemOn(InteractionHand.MAIN_HAND, pos, Direction.UP);
        var state = overworld.getBlockState(pos);
        assertTrue(state.is(Rivencraft.BOOK_STAND.get()) && state.getValue(BookStandBlock.HAS_BOOK));
        // The stand keeps whatever facing the lectern had.
        assertEquals(facing, state.getValue(BookStandBlock.FACING));
        assertTrue(((BookStandBlockEntity) overworld.getBlockEntity(pos)).getBook().is(Rivencraft.LINKING_BOOK.get()));
        // The book leaves the hand when it goes onto the stand. That also gives the empty hand the
        // read step needs.
        assertTrue(player.getMainHandItem().isEmpty());

        // read: an empty hand opens the book; its link panel takes the player to where it was bound
        session.useItemOn(InteractionHand.MAIN_HAND, pos, Direction.UP);
        var screen = assertInstanceOf(PortLinkingBookScreen.class, session.client().screen());
        // Centres the 327 by 199 book layout on the screen. With a screen width of 427, left is
        // (427 - 327) / 2 = 50, so book x 200 becomes screen x 250.
        int left = (screen.width - 327) / 2, top = (screen.height - 199) / 2;
        screen.mouseClicked(new MouseButtonEvent(left + 200, top + 50, MouseButtonEvent.LEFT), false);
        // One tick lets the server act on the link request before the dimension is checked.
        session.tick(1);
        assertEquals("rivencraft:age/st", player.level().dimension().identifier().toString());
        // Reading does not remove the book, so the block is still a book stand in the overworld.
        assertTrue(overworld.getBlockState(pos).is(Rivencraft.BOOK_STAND.get()), "the book stays on the stand");

        // sneaking with an empty hand takes the book and leaves a lectern facing the same way
        player.teleportTo(overworld, 0.5, 64, 0.5, Set.of(), 0, 0, true);
        player.setShiftKeyDown(true);
        session.useItemOn(InteractionHand.MAIN_HAND, pos, Direction.UP);
        // Sneaking is switched off again so it does not carry into later actions.
        player.setShiftKeyDown(false);
        // Comparing the whole state shows the lectern comes back with the original facing and
        // default values for everything else.
        assertEquals(Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.FACING, facing), overworld.getBlockState(pos));
        assertTrue(player.getMainHandItem().is(Rivencraft.LINKING_BOOK.get()));
    }
}
