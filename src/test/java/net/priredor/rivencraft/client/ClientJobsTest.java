/*
 * Exercises the mod's client side on the session's headless client. It covers Age catalog delivery
 * and the acknowledgement that travel waits for, the screens of the mod's blocks and books, the
 * payloads those screens send, and the client registrations. Small helpers hold items, place a
 * block and open its screen, map book coordinates to screen coordinates, type text a character at
 * a time and pick widgets by type and position. Before each test, any open screen is closed and
 * the inventory is cleared, so items and screens do not leak between tests. Most checks act
 * through a screen and then read server-side state such as a block entity, a menu, saved ages or
 * the player's dimension.
 */
package net.priredor.rivencraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import host.start.ModLoader;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.priredor.rivencraft.HostTest;
import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.age.AgeCatalogAckPayload;
import net.priredor.rivencraft.age.AgeCatalogPayload;
import net.priredor.rivencraft.age.RuntimeAgeBackend;
import net.priredor.rivencraft.block.entity.PortBookBinderBlockEntity;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.menu.LinkModifierMenu;
import net.priredor.rivencraft.menu.WritingDeskMenu;
import net.priredor.rivencraft.writing.NotebookContents;
import net.priredor.rivencraft.writing.SymbolReference;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Age catalog sync, screens and their payloads, client registrations, on the start's headless client. */
class ClientJobsTest extends HostTest {
    /**
     * Builds the dimension key rivencraft:age/<name>, the form the create and enter commands
     * report, so tests can compare keys directly.
     */
    private static ResourceKey<Level> age(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("rivencraft", "age/" + name));
    }

    /** Puts the first stack of the item in the hotbar into the main hand. */
    private static void hold(Item item) {
        var inventory = session.player().getInventory();
        // Only hotbar slots 0 to 8 are searched, and the first match is selected.
        for (int slot = 0; slot < 9; slot++)
            if (inventory.getItem(slot).is(item)) { inventory.setSelectedSlot(slot); return; }
        // When no hotbar slot holds the item, a new single stack overwrites whatever sits in the
        // selected slot.
        inventory.setItem(inventory.getSelectedSlot(), new ItemStack(item));
    }

    /** Places the block next to the player and right-clicks it with an empty hand; returns the screen it opened. */
    private static Screen openBlock(Block block, int dx) {
        // The block goes two blocks along z and dx along x from the player, so tests that open
        // several blocks use different dx values to keep them apart.
        BlockPos pos = session.player().blockPosition().offset(dx, 0, 2);
        // Flag 3 updates neighbours and sends the change to clients, so the client sees the block
        // before it is clicked.
        session.player().level().setBlock(pos, block.defaultBlockState(), 3);
        // Slot 8 serves as the empty hand. Using an item there would use the item instead of
        // opening the block.
        session.player().getInventory().setSelectedSlot(8);
        session.useItemOn(InteractionHand.MAIN_HAND, pos, Direction.UP);
        return session.client().screen();
    }

    /** A left click at a point of a book screen, in the book's own coordinates (327 x 199, centred). */
    private static boolean clickBook(int x, int y) {
        Screen screen = session.client().screen();
        // Adds the centring offset of the 327 by 199 book to the book-local point. On a 427 by 299
        // screen, (200, 50) becomes (250, 100).
        return screen.mouseClicked(new MouseButtonEvent((screen.width - 327) / 2 + x, (screen.height - 199) / 2 + y, MouseButtonEvent.LEFT), false);
    }

    /**
     * Each character goes through charTyped, as keyboard input would, so only the focused widget
     * receives the text.
     */
    private static void type(Screen screen, String text) { for (char c : text.toCharArray()) screen.charTyped(c); }

    private static <T> T widget(Screen screen, Class<T> type, int index) {
        // The index counts only children of the requested type, in the screen's child order. get
        // throws if there are fewer than index + 1.
        return screen.children().stream().filter(type::isInstance).map(type::cast).toList().get(index);
    }

    @BeforeEach
    void emptyHands() {
        // Closes a screen a previous test left open, so the next openBlock or useItem starts from
        // no screen.
        if (session.client().screen() != null) session.client().screen().onClose();
        session.player().getInventory().clearContent();
    }

    @Test
    void ageCatalogReachesTheClientWhichAcksBeforeTravel() {
        expect("rivencraft_port age create cat1 1", "Created rivencraft:age/cat1");
        // Creating the age alone puts it into the client connection's level set, which shows the
        // catalog reached the client.
        assertTrue(session.client().getConnection().levels.contains(age("cat1")));
        expect("rivencraft_port age enter cat1", "Entered rivencraft:age/cat1 after Age catalog acknowledgement");
        assertEquals(age("cat1"), session.player().level().dimension());
    }

    @Test
    void travelWaitsUntilTheCurrentCatalogIsAcknowledged() {
        // The real sink is saved so the finally block can restore it even if the command fails.
        // Otherwise later tests would send nothing to the client.
        var sink = PacketDistributor.clientSink;
        List<CustomPacketPayload> held = new ArrayList<>();
        PacketDistributor.clientSink = (player, payload) -> held.add(payload); // the client has not read the catalog yet
        try {
            expect("rivencraft_port age create cat2 2", "Created rivencraft:age/cat2");
        } finally {
            PacketDistributor.clientSink = sink;
        }
        // The catalog was captured instead of delivered, so its dimensions and version can be
        // checked and acknowledged by hand.
        AgeCatalogPayload catalog = held.stream().filter(AgeCatalogPayload.class::isInstance).map(AgeCatalogPayload.class::cast).findFirst().orElseThrow();
        assertTrue(catalog.dimensions().contains(age("cat2").identifier()));
        // Because the catalog was held back, the client has not learned the new level yet.
        assertFalse(session.client().getConnection().levels.contains(age("cat2")));
        expect("rivencraft_port age enter cat2", "Age catalog not acknowledged by client");
        ClientPacketDistributor.sendToServer(new AgeCatalogAckPayload(catalog.version() - 1)); // stale: ignored
        expect("rivencraft_port age enter cat2", "Age catalog not acknowledged by client");
        // An acknowledgement with the current version is what unlocks travel on the next enter.
        ClientPacketDistributor.sendToServer(new AgeCatalogAckPayload(catalog.version()));
        expect("rivencraft_port age enter cat2", "Entered rivencraft:age/cat2");
        // An age that was never created fails with its own message, whatever the acknowledgement
        // state.
        expect("rivencraft_port age enter nowhere", "Age not loaded: rivencraft:age/nowhere");
    }

    @Test
    void screensSendTheirPayloadsAndTheServerActs() {
        // book binder: a typed title reaches the block entity; the book icon binds cover and panel into a new age's book
        var binder = assertInstanceOf(PortBookBinderScreen.class, openBlock(Rivencraft.BOOK_BINDER.get(), 2));
        // Same offset that openBlock used with dx 2: two along x and two along z from the player.
        var binderEntity = (PortBookBinderBlockEntity) session.player().level().getBlockEntity(session.player().blockPosition().offset(2, 0, 2));
        binderEntity.setItem(0, new ItemStack(Items.LEATHER));
        binderEntity.setItem(1, PageItem.createLinkPanelPage());
        // The typed title reaches the block entity with no button press.
        type(binder, "Riven");
        assertEquals("Riven", binderEntity.title());
        // The binder screen is a 176 by 181 layout centred like the book, and (155, 30) in it is
        // the point this test clicks for the book icon. A true result means the click was handled.
        assertTrue(binder.mouseClicked(new MouseButtonEvent((binder.width - 176) / 2 + 155, (binder.height - 181) / 2 + 30, MouseButtonEvent.LEFT), false));
        // The bound book is left on the cursor. Its age id comes from the title: "Riven" gives
        // rivencraft:age/riven, and the server now has that level.
        assertEquals(age("riven").identifier(), session.player().containerMenu.getCarried().get(Rivencraft.AGE_BOOK_ID.get()));
        assertTrue(session.server().levelKeys().contains(age("riven")));
        binder.onClose();
        session.player().getInventory().clearContent(); // the new book went back to the inventory

        // link modifier: a linking book shift-clicked in, the disarm toggle and the title field change it on the server
        expect("rivencraft_port link book", "Granted Linking Book");
        var modifier = assertInstanceOf(LinkModifierScreen.class, openBlock(Rivencraft.LINK_MODIFIER.get(), -2));
        var menu = (LinkModifierMenu) session.player().containerMenu;
        // Finds the menu slot that holds the granted linking book among the player inventory slots
        // the menu shows.
        int bookSlot = menu.slots.stream().filter(slot -> slot.getItem().is(Rivencraft.LINKING_BOOK.get())).findFirst().orElseThrow().index;
        // Quick-moving through the client's game mode sends a container action to the server, and
        // the tick lets it move the book into the modifier.
        session.client().gameMode.handleContainerInput(menu.containerId, bookSlot, 0, ContainerInput.QUICK_MOVE, session.client().player);
        session.tick(1);
        // The first Button on the screen is the one this test presses as the toggle. The result is
        // read from the menu's book, so the server-side change is what gets checked.
        widget(modifier, Button.class, 0).onPress();
        assertTrue(menu.book().get(Rivencraft.LINK_PROPERTIES.get()).has(1));
        EditBox title = widget(modifier, EditBox.class, 0);
        modifier.setFocused(title);
        // The field is emptied so the typed text becomes the whole name instead of being added to
        // the old one.
        title.setValue("");
        type(modifier, "Home");
        assertEquals("Home", menu.book().getHoverName().getString());
        modifier.onClose();
        // A tick after closing lets the server finish the close before the next part uses the
        // inventory.
        session.tick(1);

        // descriptive book: the link panel takes the player into its age; a linking book bound here brings it back
        ResourceKey<Level> here = session.player().level().dimension();
        expect("rivencraft_port age create scr1 3", "Created");
        // This book is bound to the dimension the player is in now, which is why it brings the
        // player back here later.
        expect("rivencraft_port link book", "Granted Linking Book bound to " + here.identifier());
        expect("rivencraft_port age book scr1", "Granted bound Descriptive Book");
        hold(Rivencraft.DESCRIPTIVE_BOOK.get());
        session.useItem(InteractionHand.MAIN_HAND);
        assertInstanceOf(PortDescriptiveBookScreen.class, session.client().screen());
        assertTrue(clickBook(200, 50));
        assertEquals(age("scr1"), session.player().level().dimension());
        // A successful link closes the book screen.
        assertNull(session.client().screen());
        hold(Rivencraft.LINKING_BOOK.get());
        session.useItem(InteractionHand.MAIN_HAND);
        assertInstanceOf(PortLinkingBookScreen.class, session.client().screen());
        assertTrue(clickBook(200, 50));
        assertEquals(here, session.player().level().dimension());
    }

    @Test
    void otherMenusOpenTheirScreensAndBindingNeedsAName() {
        var desk = assertInstanceOf(WritingDeskScreen.class, openBlock(Rivencraft.WRITING_DESK.get(), 3));
        // The key event is for the desk screen; the resulting page change is read from the
        // server-side menu.
        assertTrue(desk.keyPressed(new KeyEvent(78, 0, 0))); // N pages the collection tabs on the server
        // After one press, the first visible tab index is 4.
        assertEquals(4, ((WritingDeskMenu) session.player().containerMenu).firstVisibleTab());
        desk.onClose();
        // The ink mixer is opened only to check its screen type, then closed at once.
        assertInstanceOf(InkMixerScreen.class, openBlock(Rivencraft.INK_MIXER.get(), -3)).onClose();
        hold(Rivencraft.NOTEBOOK.get());
        ItemStack page = PageItem.createSymbolPage(Identifier.fromNamespaceAndPath("rivencraft", "terrain/flat"));
        // Writes the notebook contents straight onto the held stack: one symbol page for
        // terrain/flat.
        session.player().getMainHandItem().set(Rivencraft.NOTEBOOK_CONTENTS.get(), new NotebookContents(List.of(page)));
        session.useItem(InteractionHand.MAIN_HAND);
        var notebook = assertInstanceOf(NotebookScreen.class, session.client().screen());
        // a left click on the first page picks it up
        notebook.mouseClicked(new MouseButtonEvent((notebook.width - 176) / 2 + 5, (notebook.height - 213) / 2 + 25, MouseButtonEvent.LEFT), false);
        // The picked-up stack must match the stored page in both item and components.
        assertTrue(ItemStack.isSameItemSameComponents(page, session.player().containerMenu.getCarried()));
        notebook.onClose();

        // an unbound linking book: Bind with a blank name sends nothing and stays open; with a name it binds the held book
        session.player().getInventory().setItem(0, new ItemStack(Rivencraft.LINKING_BOOK.get()));
        session.player().getInventory().setSelectedSlot(0);
        session.useItem(InteractionHand.MAIN_HAND);
        Screen book = assertInstanceOf(PortLinkingBookScreen.class, session.client().screen());
        Button bind = widget(book, Button.class, 0);
        bind.onPress();
        // Identity comparison: the same screen instance is still open, not a new one.
        assertTrue(session.client().screen() == book);
        assertNull(session.player().getMainHandItem().get(Rivencraft.LINK_BOOK_TARGET.get()));
        type(book, "Spawn");
        bind.onPress();
        assertNull(session.client().screen());
        // The bind target is the player's current dimension, because binding uses where the player
        // stands.
        assertEquals(session.player().level().dimension().identifier(), session.player().getMainHandItem().get(Rivencraft.LINK_BOOK_TARGET.get()).dimension());
    }

    @Test
    void linkModifierSeedCommitsOnEnter() {
        // The second argument, 5, is the value savedAges reports for this age until a new seed is
        // committed.
        expect("rivencraft_port age create seedy 5", "Created");
        expect("rivencraft_port age book seedy", "Granted bound Descriptive Book");
        var modifier = assertInstanceOf(LinkModifierScreen.class, openBlock(Rivencraft.LINK_MODIFIER.get(), -1));
        var menu = (LinkModifierMenu) session.player().containerMenu;
        int bookSlot = menu.slots.stream().filter(slot -> slot.getItem().is(Rivencraft.DESCRIPTIVE_BOOK.get())).findFirst().orElseThrow().index;
        session.client().gameMode.handleContainerInput(menu.containerId, bookSlot, 0, ContainerInput.QUICK_MOVE, session.client().player);
        session.tick(1);
        // The second EditBox is the seed field. It is visible here because a descriptive book is
        // in the modifier.
        EditBox seed = widget(modifier, EditBox.class, 1);
        assertTrue(seed.visible);
        // Clicking inside the box gives it focus, so the backspaces and typing go to it.
        assertTrue(modifier.mouseClicked(new MouseButtonEvent(seed.getX() + 2, seed.getY() + 2, MouseButtonEvent.LEFT), false));
        while (!seed.getValue().isEmpty()) modifier.keyPressed(new KeyEvent(KeyEvent.KEY_BACKSPACE, 0, 0));
        type(modifier, "4242");
        // Typing alone does not change the saved seed.
        assertEquals(5L, RuntimeAgeBackend.savedAges(session.server()).get(age("seedy").identifier()));
        modifier.keyPressed(new KeyEvent(257, 0, 0)); // Enter
        assertEquals(4242L, RuntimeAgeBackend.savedAges(session.server()).get(age("seedy").identifier()));
        modifier.onClose();
    }

    @Test
    void clientPartsAreRegisteredAndBuilt() {
        // Each menu type must have a screen factory registered, or opening it would show no
        // screen.
        for (var menu : List.of(Rivencraft.BOOK_BINDER_MENU, Rivencraft.INK_MIXER_MENU, Rivencraft.LINK_MODIFIER_MENU,
                Rivencraft.NOTEBOOK_MENU, Rivencraft.WRITING_DESK_MENU))
            assertTrue(MenuScreens.has(menu.get()));
        // Reads what the mod registered for that client event, as collected by the host's mod
        // loader.
        var renderers = ModLoader.clientRegistration(EntityRenderersEvent.RegisterRenderers.class);
        assertTrue(renderers.blockEntityRenderers().keySet().containsAll(List.of(Rivencraft.STAR_FISSURE_BLOCK_ENTITY.get(),
                Rivencraft.WRITING_DESK_BLOCK_ENTITY.get(), Rivencraft.BOOK_STAND_BLOCK_ENTITY.get(), Rivencraft.BOOK_RECEPTACLE_BLOCK_ENTITY.get())));
        assertTrue(renderers.entityRenderers().containsKey(Rivencraft.DROPPED_BOOK.get()));
        assertTrue(ModLoader.clientRegistration(RegisterRenderPipelinesEvent.class).pipelines().stream()
                .anyMatch(pipeline -> pipeline.getLocation().equals(Identifier.fromNamespaceAndPath("rivencraft", "pipeline/celestial_core"))));
        assertTrue(ModLoader.clientRegistration(AddClientReloadListenersEvent.class).listeners()
                .containsKey(Identifier.fromNamespaceAndPath("rivencraft", "symbol_page_textures")));
        // an item model naming rivencraft:symbol_page bakes the page renderer, which reads the page's symbol
        var type = ModLoader.clientRegistration(RegisterSpecialModelRendererEvent.class).types().get(Identifier.fromNamespaceAndPath("rivencraft", "symbol_page"));
        // The renderer type's codec accepts an empty JSON object, and the result is baked with an
        // empty context.
        var renderer = type.codec().parse(JsonOps.INSTANCE, new JsonObject()).getOrThrow().bake(new net.minecraft.client.renderer.special.SpecialModelRenderer.BakingContext() {});
        Identifier symbol = Identifier.fromNamespaceAndPath("rivencraft", "terrain/standard");
        // Extracting from a symbol page gives PageArt that carries the page's symbol.
        var art = assertInstanceOf(PortSymbolPageRenderer.PageArt.class, renderer.extractArgument(PageItem.createSymbolPage(new SymbolReference(symbol))));
        assertEquals(symbol, art.symbol());

        // a bound book builds its preview and exploration eye; without a portal engine the eye stays hidden
        expect("rivencraft_port link book", "Granted Linking Book");
        hold(Rivencraft.LINKING_BOOK.get());
        session.useItem(InteractionHand.MAIN_HAND);
        Screen book = assertInstanceOf(PortLinkingBookScreen.class, session.client().screen());
        // Two ticks give the screen time to build its preview and widgets before the eye button is
        // read.
        session.tick(2);
        Button eye = widget(book, Button.class, 0);
        assertNotNull(eye);
        assertFalse(eye.visible);
        book.onClose();
    }
}
