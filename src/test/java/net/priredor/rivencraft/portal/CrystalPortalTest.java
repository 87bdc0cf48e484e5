/*
 * Runs in-game scenarios for crystal portals against the shared session inherited from HostTest. A
 * one-time setup creates and enters the age pt through console commands and keeps a copy of the
 * linking book they grant. Before each test the player's inventory is emptied, sneaking is turned
 * off and the player is sent back to the overworld. The frame and placeReceptacle helpers build a
 * 3x3 crystal ring and put a north-facing receptacle beside its corner. The tests then feed books
 * or other items to the receptacle and check the portal block at the ring's centre, the
 * receptacle's state, travel and advancements.
 */
package net.priredor.rivencraft.portal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.priredor.rivencraft.HostTest;
import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.block.BookReceptacleBlock;
import net.priredor.rivencraft.block.entity.BookReceptacleBlockEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A linking book put in a receptacle on a crystal frame opens a portal the player walks through. */
class CrystalPortalTest extends HostTest {
    /**
     * Captured once for the whole class. Tests only hand out copies, so a book the receptacle
     * swallows never empties this stack.
     */
    private static ItemStack ageBook;

    /** A linking book bound in an age (the overworld frames below lead there). */
    @BeforeAll
    static void bindABookInAnAge() {
        // The three commands must run in this order: the age has to exist before it can be
        // entered, and the reply to the last one shows the book is bound to rivencraft:age/pt.
        expect("rivencraft_port age create pt 5 flat", "Created rivencraft:age/pt");
        expect("rivencraft_port age enter pt", "Entered rivencraft:age/pt");
        expect("rivencraft_port link book", "Granted Linking Book bound to rivencraft:age/pt");
        // The granted book is read from slot 0 and copied, so clearing the inventory before each
        // test leaves this stack intact.
        ageBook = session.player().getInventory().getItem(0).copy();
    }

    @BeforeEach
    void backHome() {
        var player = session.player();
        player.getInventory().clearContent();
        // Sneaking is turned off because Minecraft skips a block's use action when a sneaking
        // player clicks it with an item in hand.
        player.setShiftKeyDown(false);
        // Brings the player back from the age to the overworld at x 0.5, y 64, z 0.5, so each test
        // starts in the same dimension.
        player.teleportTo(session.server().overworld(), 0.5, 64, 0.5, Set.of(), 0, 0, true);
        session.tick(50); // past the portal cooldown
    }

    private static ServerLevel overworld() { return session.server().overworld(); }

    /** A 3x3 crystal ring in the x-y plane at z = base.z, open in the middle (less the crystals left out). */
    private static void frame(BlockPos base, BlockPos... without) {
        for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) {
            BlockPos at = base.offset(x, y, 0);
            // && binds tighter than ||, so the centre (1,1) is always left open, and so is each
            // position listed in without. For example, frame(open, open.offset(2,1,0)) places 7
            // crystals.
            if (x == 1 && y == 1 || Set.of(without).contains(at)) continue;
            // Flag 3 updates neighbours and also sends the change to clients, as a placed block
            // would.
            overworld().setBlock(at, Rivencraft.CRYSTAL_BLOCK.get().defaultBlockState(), 3);
        }
    }

    /** The player places a receptacle on the north face of the frame's corner crystal and returns its position. */
    private static BlockPos placeReceptacle(BlockPos base) {
        var player = session.player();
        // The receptacle goes in slot 1 so that slot 0 stays free for the book used afterwards.
        player.getInventory().setItem(1, new ItemStack(Rivencraft.BOOK_RECEPTACLE_ITEM.get()));
        player.getInventory().setSelectedSlot(1);
        // Clicking the north face of base places the block at base.north(), one block toward
        // negative z. The assertion fails the test if nothing was placed.
        assertTrue(session.useItemOn(InteractionHand.MAIN_HAND, base, Direction.NORTH).consumesAction());
        // Switches back to slot 0, which the tests either fill with the book or leave empty to
        // take the book out.
        player.getInventory().setSelectedSlot(0);
        return base.north();
    }

    private static boolean advancementDone(String path) {
        // Advancements are looked up as rivencraft:progression/<path>; for example, open_portal
        // gives rivencraft:progression/open_portal.
        var holder = session.server().getAdvancements().get(Identifier.fromNamespaceAndPath("rivencraft", "progression/" + path));
        return session.player().getAdvancements().getOrStartProgress(holder).isDone();
    }

    @Test
    void bookInAReceptacleOpensAPortalThatTakesThePlayerToTheBooksTarget() {
        var player = session.player();
        // For base (20,64,0), the centre is (21,65,0) and the receptacle will sit at (20,64,-1).
        BlockPos base = new BlockPos(20, 64, 0), centre = base.offset(1, 1, 0);
        frame(base);
        BlockPos receptacle = placeReceptacle(base);
        // The receptacle faces the side of the crystal that was clicked.
        assertEquals(Direction.NORTH, overworld().getBlockState(receptacle).getValue(BookReceptacleBlock.FACING));

        player.getInventory().setItem(0, ageBook.copy());
        // With the copied book in the selected slot, this click puts the book into the receptacle.
        session.useItemOn(InteractionHand.MAIN_HAND, receptacle, Direction.NORTH);
        assertTrue(player.getMainHandItem().isEmpty(), "the book went into the receptacle");
        assertTrue(overworld().getBlockState(receptacle).getValue(BookReceptacleBlock.HAS_BOOK));
        assertTrue(overworld().getBlockState(centre).is(Rivencraft.CRYSTAL_PORTAL.get()), "the portal filled the frame");
        assertTrue(advancementDone("open_portal"));

        player.snapTo(centre.getX() + 0.5, centre.getY(), centre.getZ() + 0.5, 0, 0); // walks into the portal
        // Three ticks are allowed for the trip before the dimension is checked.
        session.tick(3);
        assertEquals("rivencraft:age/pt", player.level().dimension().identifier().toString());
        assertEquals(new BlockPos(0, 4, 0), player.blockPosition(), "arrived where the book was bound");

        // For the receptacle at (20,64,-1), this puts the player at (20.5, 64, -2.5), on the north
        // side the receptacle faces. The hand is empty because the book was placed earlier.
        player.teleportTo(overworld(), receptacle.getX() + 0.5, 64, receptacle.getZ() - 1.5, Set.of(), 0, 0, true);
        session.useItemOn(InteractionHand.MAIN_HAND, receptacle, Direction.NORTH); // empty hand takes the book
        assertTrue(player.getMainHandItem().is(Rivencraft.LINKING_BOOK.get()));
        assertFalse(overworld().getBlockState(receptacle).getValue(BookReceptacleBlock.HAS_BOOK));
        // Taking the book out removes the portal, leaving air at the centre.
        assertTrue(overworld().getBlockState(centre).isAir(), "the portal closed");
    }

    @Test
    void anIncompleteFrameKeepsTheBookOutAndABrokenFrameOrReceptacleClosesThePortal() {
        var player = session.player();
        // a ring with a gap: no portal plan, so the book stays in the hand
        BlockPos open = new BlockPos(40, 64, 0);
        // The crystal at (42,65,0), right of the centre, is left out, so the ring is not closed.
        frame(open, open.offset(2, 1, 0));
        BlockPos openReceptacle = placeReceptacle(open);
        player.getInventory().setItem(0, ageBook.copy());
        session.useItemOn(InteractionHand.MAIN_HAND, openReceptacle, Direction.NORTH);
        assertTrue(player.getMainHandItem().is(Rivencraft.LINKING_BOOK.get()), "the book stays out of an invalid frame");
        assertFalse(overworld().getBlockState(openReceptacle).getValue(BookReceptacleBlock.HAS_BOOK));
        assertTrue(overworld().getBlockState(open.offset(1, 1, 0)).isAir());
        // other items do not go in
        player.getInventory().setItem(0, new ItemStack(Items.PAPER));
        // Paper is not a linking book: the use must not report SUCCESS, and the receptacle's block
        // entity must stay empty.
        assertNotEquals(InteractionResult.SUCCESS, session.useItemOn(InteractionHand.MAIN_HAND, openReceptacle, Direction.NORTH));
        assertTrue(((BookReceptacleBlockEntity) overworld().getBlockEntity(openReceptacle)).getBook().isEmpty());

        // breaking a crystal of a working frame closes its portal; the book stays in the receptacle
        BlockPos base = new BlockPos(60, 64, 0), centre = base.offset(1, 1, 0);
        frame(base);
        BlockPos receptacle = placeReceptacle(base);
        player.getInventory().setItem(0, ageBook.copy());
        session.useItemOn(InteractionHand.MAIN_HAND, receptacle, Direction.NORTH);
        assertTrue(overworld().getBlockState(centre).is(Rivencraft.CRYSTAL_PORTAL.get()));
        // Breaks the crystal right of the centre, at (62,65,0), without dropping it.
        overworld().destroyBlock(base.offset(2, 1, 0), false);
        assertTrue(overworld().getBlockState(centre).isAir(), "a broken frame closes the portal");
        assertTrue(((BookReceptacleBlockEntity) overworld().getBlockEntity(receptacle)).getBook().is(Rivencraft.LINKING_BOOK.get()));

        // mended, the book is taken out and put in again; breaking the receptacle closes the portal and drops the book
        frame(base);
        // The hand is empty because the book went in at the earlier click, so this click takes the
        // book out. Slot 0 is then overwritten with a fresh copy, and placing it reopens the
        // portal on the mended ring.
        session.useItemOn(InteractionHand.MAIN_HAND, receptacle, Direction.NORTH);
        player.getInventory().setItem(0, ageBook.copy());
        session.useItemOn(InteractionHand.MAIN_HAND, receptacle, Direction.NORTH);
        assertTrue(overworld().getBlockState(centre).is(Rivencraft.CRYSTAL_PORTAL.get()));
        // Passing true makes the receptacle drop its contents, here the book.
        overworld().destroyBlock(receptacle, true);
        assertTrue(overworld().getBlockState(centre).isAir(), "a removed receptacle closes the portal");
        // Two ticks pass before the search for the dropped book.
        session.tick(2);
        // The search box is the receptacle's block grown by 2 on every side, which makes it 5
        // blocks along each axis.
        assertFalse(overworld().getEntitiesOfClass(ItemEntity.class, new AABB(receptacle).inflate(2),
                e -> e.getItem().is(Rivencraft.LINKING_BOOK.get())).isEmpty(), "the receptacle dropped its book");
    }
}
