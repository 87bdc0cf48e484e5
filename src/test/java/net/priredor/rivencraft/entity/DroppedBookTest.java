/*
 * Tests dropped linking books through the shared session from HostTest. One test types the port's
 * drop-conversion and dropped-book fixture commands and expects their success lines. The other
 * tests toss a real book with a helper that creates an age, binds a book in it, returns the player
 * to the overworld spawn and drops the book there. Each later step acts on the DroppedBookEntity
 * that the next server tick makes of that drop: opening it, linking, sneaking to pick it up after
 * its pickup delay, being out of reach and standing in water. backHome resets the player before
 * every test.
 */
package net.priredor.rivencraft.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.priredor.rivencraft.HostTest;
import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.client.PortLinkingBookScreen;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Dropped books: the port's fixtures typed, and a book the player tosses, opens, links with, picks up and loses to water. */
class DroppedBookTest extends HostTest {
    @BeforeEach
    void backHome() {
        var player = session.player();
        player.getInventory().clearContent();
        player.setShiftKeyDown(false);
        session.client().setScreenAndShow(null);
        // Teleports to absolute coordinates (the relative set is empty) facing yaw 0 and pitch 0,
        // then ticks once so the reset takes effect before the test acts.
        player.teleportTo(session.server().overworld(), 0.5, 64, 0.5, Set.of(), 0, 0, true);
        session.tick(1);
    }

    /** The player tosses a book bound in an age (a fresh one per call) and the server's next tick converts the drop. */
    private static DroppedBookEntity toss(String age) {
        var player = session.player();
        // The age is created and entered first so that the book granted next is bound to the age,
        // where the player now stands.
        expect("rivencraft_port age create " + age + " 2 flat", "Created rivencraft:age/" + age);
        expect("rivencraft_port age enter " + age, "Entered rivencraft:age/" + age);
        expect("rivencraft_port link book", "Granted Linking Book bound to rivencraft:age/" + age);
        // Returns to the overworld spawn, so the book is dropped away from the age it leads to.
        player.teleportTo(session.server().overworld(), 0.5, 64, 0.5, Set.of(), 0, 0, true);
        player.drop(player.getInventory().removeItem(0, 1), false, true);
        session.tick(1);
        // Searches two blocks around the player for linking-book items. Exactly one must be found,
        // and it must be a DroppedBookEntity, which shows that the tick converted the plain drop.
        List<ItemEntity> books = player.level().getEntitiesOfClass(ItemEntity.class, new AABB(player.blockPosition()).inflate(2),
                e -> e.getItem().is(Rivencraft.LINKING_BOOK.get()));
        assertEquals(1, books.size(), "one book lies there");
        return assertInstanceOf(DroppedBookEntity.class, books.getFirst());
    }

    @Test
    void dropConversionAndDroppedBookFixturesPassTyped() {
        expect("rivencraft_port age create_drop_conversion_fixture dc 2", "Drop sources queued");
        session.tick(2); // the conversions run as server tasks
        expect("rivencraft_port age drop_conversion_probe dc", "Universal book drop conversion/ownership checks passed");
        expect("rivencraft_port age create_dropped_fixture dr 3", "Dropped book ownership/codec checks passed");
        expect("rivencraft_port age dropped_probe dr", "Dropped book persistence checks passed");
    }

    @Test
    void aTossedBookIsOpenedWhereItLiesLinksThePlayerAndIsPickedUpBySneaking() {
        var player = session.player();
        DroppedBookEntity book = toss("db");
        // Interacting with the book on the ground, rather than using a held book, is what must
        // open the screen here.
        assertEquals(InteractionResult.SUCCESS, session.interact(book, InteractionHand.MAIN_HAND));
        var screen = assertInstanceOf(PortLinkingBookScreen.class, session.client().screen(), "the book opens where it lies");
        // The click point stays fixed relative to a 327 by 199 area centred on the screen. For
        // example, a 427 by 299 screen gives left and top of 50, so the click lands at 250, 100.
        int left = (screen.width - 327) / 2, top = (screen.height - 199) / 2;
        screen.mouseClicked(new MouseButtonEvent(left + 200, top + 50, MouseButtonEvent.LEFT), false);
        session.tick(1);
        // One tick after the click the player is in the bound age, while the entity remains in the
        // overworld.
        assertEquals("rivencraft:age/db", player.level().dimension().identifier().toString());
        assertFalse(book.isRemoved(), "the book stays behind");

        player.teleportTo(session.server().overworld(), 0.5, 64, 0.5, Set.of(), 0, 0, true);
        // Sneaking turns interaction into pickup. The first try still falls inside the pickup
        // delay, and 40 more ticks let that delay run out.
        player.setShiftKeyDown(true);
        session.interact(book, InteractionHand.MAIN_HAND);
        assertFalse(book.isRemoved(), "not before its pickup delay is over");
        session.tick(40);
        session.interact(book, InteractionHand.MAIN_HAND);
        assertTrue(book.isRemoved());
        assertTrue(player.getInventory().getItem(0).is(Rivencraft.LINKING_BOOK.get()), "picked up");
    }

    @Test
    void aBookOutOfReachIsNotOpenedAndABookInWaterDecays() {
        var player = session.player();
        DroppedBookEntity book = toss("dw");
        // Twenty blocks along x puts the book beyond interaction reach, so the interaction passes
        // and no screen opens.
        player.teleportTo(session.server().overworld(), 20.5, 64, 0.5, Set.of(), 0, 0, true);
        assertEquals(InteractionResult.PASS, session.interact(book, InteractionHand.MAIN_HAND));
        assertNull(session.client().screen());

        // Flag 3 updates neighbours and sends the change to clients. From here on the book lies
        // inside a water block.
        player.level().setBlock(book.blockPosition(), Blocks.WATER.defaultBlockState(), 3);
        session.tick(4);
        assertFalse(book.isRemoved(), "one point of damage a tick");
        session.tick(1);
        assertTrue(book.isRemoved(), "gone after five ticks in water");
    }
}
