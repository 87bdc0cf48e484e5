/*
 * Tests linking books, descriptive books and the link modifier as the player uses them, driving
 * the client session and sending payloads that the server handles. told() taps the server's
 * player-list output to collect chat and overlay text, and linkWith() holds a book in hotbar slot
 * 0, opens it and clicks its link panel. Books come from the port's commands, with their
 * components then rewritten to set flags or targets. The tests cover travel and the book left
 * behind, each link property, naming an unbound book, a descriptive book creating and entering an
 * Age, and the modifier's toggles, title, reseeding and retiring.
 */
package net.priredor.rivencraft.item;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.priredor.rivencraft.HostTest;
import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.age.RuntimeAgeBackend;
import net.priredor.rivencraft.entity.DroppedBookEntity;
import net.priredor.rivencraft.menu.LinkModifierMenu;
import net.priredor.rivencraft.network.BindLinkingBookPayload;
import net.priredor.rivencraft.network.SetLinkModifierSeedPayload;
import net.priredor.rivencraft.network.SetLinkModifierTitlePayload;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Link modifier and linking and descriptive books, used by the player through the start. */
class LinkBooksTest extends HostTest {
    /** Each test starts at the overworld spawn with an empty inventory and no menu open. */
    @BeforeEach
    void backHome() {
        var player = session.player();
        // Closes any open container so the menu from a link modifier test does not carry into the
        // next test.
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        session.client().setScreenAndShow(null);
        player.getInventory().clearContent();
        player.teleportTo(session.server().overworld(), 0.5, 64, 0.5, java.util.Set.of(), 0, 0, true);
        session.tick(1);
    }

    /** What the server tells the player (chat and overlay) while the test interacts. */
    private static List<String> told() {
        // Wraps the current output consumer, so every line still reaches the earlier one as well
        // as this list. The wrapper stays installed, and each call stacks another wrapper on top.
        List<String> lines = new ArrayList<>();
        var list = session.server().getPlayerList();
        var before = list.output;
        // Overlay text arrives with an "[overlay] " prefix, which the assertions match.
        list.output = line -> { lines.add(line); before.accept(line); };
        return lines;
    }

    /** The player holds the book in hotbar slot 0, right-clicks with it and clicks the open book's link panel. */
    private static void linkWith(ItemStack book) {
        var player = session.player();
        player.getInventory().setItem(0, book);
        player.getInventory().setSelectedSlot(0);
        // Using the held book opens its screen on the client. The click below hits the link panel
        // at a fixed offset inside the centred 327 by 199 area.
        session.useItem(InteractionHand.MAIN_HAND);
        var screen = session.client().screen();
        int left = (screen.width - 327) / 2, top = (screen.height - 199) / 2;
        screen.mouseClicked(new MouseButtonEvent(left + 200, top + 50, MouseButtonEvent.LEFT), false);
        // One tick lets the server carry out the link before the caller checks where the player
        // is.
        session.tick(1);
    }

    private static ItemStack linkingBook(int flags) {
        // The command grants the book into slot 0, and that book is bound to the dimension the
        // player is in at that moment.
        run("rivencraft_port link book");
        var book = session.player().getInventory().getItem(0).copy();
        // Clearing slot 0 lets the next grant land there again. Flags of 0 leave the properties
        // component unset rather than storing an empty value.
        session.player().getInventory().setItem(0, ItemStack.EMPTY);
        if (flags != 0) book.set(Rivencraft.LINK_PROPERTIES.get(), new LinkProperties(flags));
        return book;
    }

    /**
     * Builds ids in the form the commands print; for example, "lb" gives rivencraft:age/lb.
     */
    private static Identifier age(String name) { return Identifier.fromNamespaceAndPath("rivencraft", "age/" + name); }

    @Test
    void linkingBookTakesThePlayerToWhereItWasBoundAndStaysBehind() {
        var player = session.player();
        // Binds the book before leaving, so its target is the overworld spawn where the player
        // stands.
        expect("rivencraft_port link book", "Granted Linking Book bound to minecraft:overworld");
        ItemStack book = player.getInventory().getItem(0);
        assertTrue(book.is(Rivencraft.LINKING_BOOK.get()));
        var home = player.position();
        expect("rivencraft_port age create lb 1 flat", "Created rivencraft:age/lb");
        expect("rivencraft_port age enter lb", "Entered rivencraft:age/lb");
        var age = player.level();
        var departure = player.position();
        linkWith(book);
        assertEquals(Level.OVERWORLD, player.level().dimension());
        // The exact match shows that the player arrives at the bound position, not just in the
        // right dimension.
        assertEquals(home, player.position());
        // the book stays behind where the player left, as a dropped book
        assertEquals(1, age.getEntitiesOfClass(DroppedBookEntity.class, new AABB(departure, departure).inflate(1)).size());
        // The hand slot is empty because the book went into the age as an entity.
        assertTrue(player.getInventory().getItem(0).isEmpty());
    }

    @Test
    void linkPropertiesDecideWhetherAndHowTheBookLinks() {
        var player = session.player();
        // Collects every message for the whole test; the refusals below are checked against it.
        var said = told();
        // bound here: a plain book refuses a same-dimension link and goes back to the hand
        ItemStack plain = linkingBook(0);
        linkWith(plain);
        assertTrue(said.contains("[overlay] Same-dimension linking requires an Intra-Linking page"), said.toString());
        // assertSame shows that the very same stack object went back to the hand after the
        // refusal.
        assertSame(plain, player.getInventory().getItem(0));
        // intra linking allows it; the platform flag builds a cloud platform under an arrival in the air
        ItemStack intra = linkingBook(LinkProperties.INTRA_LINKING | LinkProperties.GENERATE_PLATFORM);
        var target = intra.get(Rivencraft.LINK_BOOK_TARGET.get());
        // Only the coordinates change and the dimension stays the same, so this is a
        // same-dimension link to a point in the air.
        intra.set(Rivencraft.LINK_BOOK_TARGET.get(), new LinkBookTarget(target.dimension(), 20.5, 80, 20.5, 0, 0));
        linkWith(intra);
        // blockPosition floors 20.5, 80, 20.5 to 20, 80, 20, and the platform is expected one
        // block below the feet.
        assertEquals(new BlockPos(20, 80, 20), player.blockPosition());
        assertTrue(player.level().getBlockState(new BlockPos(20, 79, 20)).is(Rivencraft.CLOUD_PLATFORM.get()));
        // momentum keeps the speed and turns it to where the arrival faces: yaw 90 faces west (-x)
        ItemStack momentum = linkingBook(LinkProperties.INTRA_LINKING | LinkProperties.MAINTAIN_MOMENTUM);
        momentum.set(Rivencraft.LINK_BOOK_TARGET.get(), new LinkBookTarget(target.dimension(), 30.5, 64, 30.5, 90, 0));
        // A speed of 5 along +x and +z, since the square root of 9 + 16 is 5. Turned to face yaw
        // 90, it should come out as about -5 on x and 0 on z, hence the tolerances below.
        player.setDeltaMovement(3, 0, 4);
        linkWith(momentum);
        assertTrue(player.getDeltaMovement().x < -4.9 && Math.abs(player.getDeltaMovement().z) < 0.01, player.getDeltaMovement().toString());
        // intra-only refuses to leave the dimension
        ItemStack intraOnly = linkingBook(LinkProperties.INTRA_LINKING_ONLY);
        expect("rivencraft_port age create lp 2 flat", "Created rivencraft:age/lp");
        expect("rivencraft_port age enter lp", "Entered rivencraft:age/lp");
        linkWith(intraOnly);
        assertTrue(said.contains("[overlay] Intra-Linking Only cannot travel between dimensions"), said.toString());
        // disarm leaves the inventory behind at the departure point
        ItemStack home = linkingBook(0);
        home.set(Rivencraft.LINK_BOOK_TARGET.get(), new LinkBookTarget(Level.OVERWORLD.identifier(), 0.5, 64, 0.5, 0, 0));
        // Setting the component replaces any flags, so this book carries DISARM alone.
        home.set(Rivencraft.LINK_PROPERTIES.get(), new LinkProperties(LinkProperties.DISARM));
        player.getInventory().setItem(5, new ItemStack(Items.DIAMOND, 3));
        var age = player.level();
        // Captured before the link, because the diamonds are expected at this spot in the age the
        // player leaves.
        var departure = player.position();
        linkWith(home);
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertTrue(player.getInventory().getItem(5).isEmpty());
        var left = age.getEntitiesOfClass(ItemEntity.class, new AABB(departure, departure).inflate(1));
        assertTrue(left.stream().anyMatch(item -> item.getItem().is(Items.DIAMOND) && item.getItem().getCount() == 3), left.toString());
        // an unbound book opens its name form: a blank name binds nothing, a name binds it here, and only once
        player.getInventory().clearContent();
        player.getInventory().setItem(0, new ItemStack(Rivencraft.LINKING_BOOK.get()));
        session.useItem(InteractionHand.MAIN_HAND);
        var screen = session.client().screen();
        // The same offset as the descriptive book's confirm click, inside the centred area.
        int x = (screen.width - 327) / 2 + 41, y = (screen.height - 199) / 2 + 101;
        screen.charTyped(' ');
        // A name of only a space is treated as blank, so the click must leave the book without a
        // target.
        screen.mouseClicked(new MouseButtonEvent(x, y, MouseButtonEvent.LEFT), false);
        assertFalse(player.getInventory().getItem(0).has(Rivencraft.LINK_BOOK_TARGET.get()));
        screen.mouseClicked(new MouseButtonEvent(x, y - 30, MouseButtonEvent.LEFT), false); // back into the name field
        for (char c : "Age Door".toCharArray()) screen.charTyped(c);
        screen.mouseClicked(new MouseButtonEvent(x, y, MouseButtonEvent.LEFT), false);
        ItemStack bound = player.getInventory().getItem(0);
        assertEquals(player.level().dimension().identifier(), bound.get(Rivencraft.LINK_BOOK_TARGET.get()).dimension());
        assertEquals("Age Door", bound.get(DataComponents.CUSTOM_NAME).getString());
        // Sent straight to the server, bypassing the screen. The name is unchanged because a book
        // that is already bound is not rebound.
        ClientPacketDistributor.sendToServer(new BindLinkingBookPayload(false, "Other"));
        assertEquals("Age Door", bound.get(DataComponents.CUSTOM_NAME).getString());
    }

    @Test
    void descriptiveBookBoundBlankCreatesAnAgeAndEntersIt() {
        var player = session.player();
        player.getInventory().setItem(0, new ItemStack(Rivencraft.DESCRIPTIVE_BOOK.get()));
        player.getInventory().setSelectedSlot(0);
        session.useItem(InteractionHand.MAIN_HAND);
        var screen = session.client().screen();
        for (char c : "Dawn Age".toCharArray()) screen.charTyped(c);
        int left = (screen.width - 327) / 2, top = (screen.height - 199) / 2;
        // The typed title becomes the Age id; as the assertions show, "Dawn Age" becomes
        // age/dawn_age.
        screen.mouseClicked(new MouseButtonEvent(left + 41, top + 101, MouseButtonEvent.LEFT), false);
        ItemStack book = player.getInventory().getItem(0);
        assertEquals(age("dawn_age"), book.get(Rivencraft.AGE_BOOK_ID.get()));
        // The new Age is already registered in the saved ages before anyone enters it.
        assertTrue(RuntimeAgeBackend.savedAges(session.server()).containsKey(age("dawn_age")));
        assertEquals("Dawn Age", book.get(DataComponents.CUSTOM_NAME).getString());
        // use: the player enters the Age (awarding enter_age) and the book stays behind
        var departure = player.position();
        linkWith(book);
        assertEquals(age("dawn_age"), player.level().dimension().identifier());
        // The dropped descriptive book stays in the overworld at the spot the player linked from,
        // not in the new Age.
        assertEquals(1, session.server().overworld().getEntitiesOfClass(DroppedBookEntity.class, new AABB(departure, departure).inflate(1),
                dropped -> dropped.getItem().is(Rivencraft.DESCRIPTIVE_BOOK.get())).size());
        var enterAge = session.server().getAdvancements().get(Identifier.fromNamespaceAndPath("rivencraft", "progression/enter_age"));
        assertTrue(player.getAdvancements().getOrStartProgress(enterAge).isDone());
    }

    @Test
    void linkModifierTogglesPropertiesAndSetsTheTitle() {
        var player = session.player();
        player.getInventory().setItem(0, new ItemStack(Rivencraft.LINK_MODIFIER_ITEM.get()));
        player.getInventory().setSelectedSlot(0);
        BlockPos pos = new BlockPos(2, 64, 0);
        // Places the modifier block at pos by using the item on the top face of the block below
        // it.
        session.useItemOn(InteractionHand.MAIN_HAND, pos.below(), Direction.UP);
        assertTrue(player.level().getBlockState(pos).is(Rivencraft.LINK_MODIFIER.get()));
        expect("rivencraft_port link book", "Granted Linking Book");
        session.useItemOn(InteractionHand.MAIN_HAND, pos, Direction.NORTH); // hand holds the book: still opens
        var menu = assertInstanceOf(LinkModifierMenu.class, player.containerMenu);
        var gameMode = session.client().gameMode;
        // Quick-moves the player's stack at menu slot 28 into the modifier; the assertion right
        // after shows that this stack was the granted book.
        gameMode.handleContainerInput(menu.containerId, 28, 0, ContainerInput.QUICK_MOVE, session.client().player);
        assertTrue(menu.book().is(Rivencraft.LINKING_BOOK.get()));
        for (int button : new int[] {LinkModifierMenu.TOGGLE_DISARM, LinkModifierMenu.TOGGLE_MOMENTUM, LinkModifierMenu.TOGGLE_INTRA_ONLY,
                LinkModifierMenu.TOGGLE_RELATIVE, LinkModifierMenu.TOGGLE_PLATFORM})
            gameMode.handleInventoryButtonClick(menu.containerId, button);
        // The title is sent with surrounding spaces, and the stored name is "Home", trimmed.
        ClientPacketDistributor.sendToServer(new SetLinkModifierTitlePayload(menu.containerId, "  Home  "));
        ItemStack book = menu.book();
        // Expects every bit in SUPPORTED except DISABLE_PLATFORM, which on a linking book the
        // platform toggle does not set.
        assertEquals(LinkProperties.SUPPORTED & ~LinkProperties.DISABLE_PLATFORM, book.get(Rivencraft.LINK_PROPERTIES.get()).flags());
        assertEquals("Home", book.get(DataComponents.CUSTOM_NAME).getString());
        // take the book back out
        gameMode.handleContainerInput(menu.containerId, 0, 0, ContainerInput.QUICK_MOVE, session.client().player);
        assertTrue(menu.book().isEmpty());
        assertTrue(player.getInventory().contains(stack -> stack.has(Rivencraft.LINK_PROPERTIES.get())));
    }

    @Test
    void linkModifierOnADescriptiveBookReseedsAndRetiresItsAge() {
        var player = session.player();
        var said = told();
        // The trailing 5 is the seed, and savedAges maps the Age id to that seed, as the failed
        // reseed below shows.
        expect("rivencraft_port age create lm 5 flat", "Created rivencraft:age/lm");
        // Emptying the inventory first lets the granted descriptive book take slot 0, apart from
        // the modifier placed in slot 1.
        player.getInventory().clearContent();
        expect("rivencraft_port age book lm", "Granted bound Descriptive Book");
        player.getInventory().setItem(1, new ItemStack(Rivencraft.LINK_MODIFIER_ITEM.get()));
        player.getInventory().setSelectedSlot(1);
        BlockPos pos = new BlockPos(-2, 64, 0);
        session.useItemOn(InteractionHand.MAIN_HAND, pos.below(), Direction.UP);
        session.useItemOn(InteractionHand.MAIN_HAND, pos, Direction.NORTH);
        var menu = assertInstanceOf(LinkModifierMenu.class, player.containerMenu);
        var gameMode = session.client().gameMode;
        gameMode.handleContainerInput(menu.containerId, 28, 0, ContainerInput.QUICK_MOVE, session.client().player);
        // intra-age bits are refused on a descriptive book; its platform bit is "disable platform"
        gameMode.handleInventoryButtonClick(menu.containerId, LinkModifierMenu.TOGGLE_INTRA);
        gameMode.handleInventoryButtonClick(menu.containerId, LinkModifierMenu.TOGGLE_PLATFORM);
        // Only DISABLE_PLATFORM is set: the intra toggle changed nothing, and on a descriptive
        // book the platform button sets the disable bit.
        assertEquals(LinkProperties.DISABLE_PLATFORM, menu.book().get(Rivencraft.LINK_PROPERTIES.get()).flags());
        // seed: a bad number fails, a good one reseeds
        ClientPacketDistributor.sendToServer(new SetLinkModifierSeedPayload(menu.containerId, age("lm"), "twelve"));
        // "twelve" does not parse, so the seed stays at 5 and a failure message is sent.
        assertEquals(5L, RuntimeAgeBackend.savedAges(session.server()).get(age("lm")));
        // Surrounding spaces are accepted: " 42 " reseeds the Age to 42.
        ClientPacketDistributor.sendToServer(new SetLinkModifierSeedPayload(menu.containerId, age("lm"), " 42 "));
        assertEquals(42L, RuntimeAgeBackend.savedAges(session.server()).get(age("lm")));
        assertTrue(said.containsAll(List.of("The seed could not be changed", "Seed changed")), said.toString());
        // retiring needs the confirm step right after the arm step
        gameMode.handleInventoryButtonClick(menu.containerId, LinkModifierMenu.CONFIRM_RETIRE_AGE);
        assertTrue(RuntimeAgeBackend.savedAges(session.server()).containsKey(age("lm")));
        gameMode.handleInventoryButtonClick(menu.containerId, LinkModifierMenu.RETIRE_AGE);
        gameMode.handleInventoryButtonClick(menu.containerId, LinkModifierMenu.CONFIRM_RETIRE_AGE);
        assertFalse(RuntimeAgeBackend.savedAges(session.server()).containsKey(age("lm")));
        assertTrue(said.contains("The Age was retired"), said.toString());
        // breaking the modifier drops the book
        player.closeContainer();
        player.level().destroyBlock(pos, true);
        assertEquals(1, player.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1),
                item -> item.getItem().is(Rivencraft.DESCRIPTIVE_BOOK.get())).size());
    }
}
