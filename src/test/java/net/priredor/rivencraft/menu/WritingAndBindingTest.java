/*
 * Tests the writing and binding content: several tests type the port's fixture and probe commands
 * and expect their success lines, while others place blocks and use them as the player. The book
 * binder is driven through its menu with quick-moves, cursor pickups, strip button clicks and an
 * assemble payload. The tests check what it accepts, what it refuses and what one assembled
 * descriptive book records and registers. folder() builds collation folders with given pages, and
 * openBinder() places a binder and opens it empty-handed. The last test opens sealed notebooks
 * into folders with both a full and an emptied hand.
 */
package net.priredor.rivencraft.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.priredor.rivencraft.HostTest;
import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.age.RuntimeAgeBackend;
import net.priredor.rivencraft.block.entity.PortBookBinderBlockEntity;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.network.AssembleBinderPayload;
import net.priredor.rivencraft.writing.NotebookContents;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Writing desk, notebooks and folders, ink mixer and recipes, book binder: the port's fixtures typed at the
 *  start, the binder also used by the player through its menu. */
class WritingAndBindingTest extends HostTest {
    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("rivencraft", path); }

    private static ItemStack folder(List<ItemStack> pages) {
        ItemStack folder = new ItemStack(Rivencraft.COLLATION_FOLDER.get());
        // The pages are stored as the folder's notebook contents, which the binder later imports.
        folder.set(Rivencraft.NOTEBOOK_CONTENTS.get(), new NotebookContents(pages));
        return folder;
    }

    @BeforeEach
    void emptyHanded() {
        var player = session.player();
        // Unlike the other test classes this reset neither teleports nor clears the screen; it
        // only closes menus and empties the hand.
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        player.getInventory().clearContent();
        player.getInventory().setSelectedSlot(0);
    }

    @Test
    void writingDeskFixtureAndPlacement() {
        expect("rivencraft_port age create_writing_desk_fixture wd 1", "Writing Desk transaction/removal checks passed");
        expect("rivencraft_port age writing_desk_probe wd", "Writing Desk persistence passed");
        // placed by the player it takes two blocks, opens, and breaking one half removes both and drops one desk
        var player = session.player();
        var level = player.level();
        BlockPos pos = new BlockPos(0, 64, -4);
        player.getInventory().setItem(0, new ItemStack(Rivencraft.WRITING_DESK_ITEM.get()));
        session.useItemOn(InteractionHand.MAIN_HAND, pos.below(), Direction.UP);
        // Scans the 3 by 3 square around pos at the same height, because the desk's second half
        // could be on any side.
        var halves = BlockPos.betweenClosedStream(pos.offset(-1, 0, -1), pos.offset(1, 0, 1))
                .filter(at -> level.getBlockState(at).is(Rivencraft.WRITING_DESK.get())).map(BlockPos::immutable).toList();
        assertEquals(2, halves.size(), halves.toString());
        session.useItemOn(InteractionHand.MAIN_HAND, pos, Direction.NORTH);
        assertInstanceOf(WritingDeskMenu.class, player.containerMenu);
        player.closeContainer();
        // Breaks whichever half the scan listed last; both halves must then be gone.
        level.destroyBlock(halves.getLast(), true);
        assertTrue(halves.stream().noneMatch(at -> level.getBlockState(at).is(Rivencraft.WRITING_DESK.get())));
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2),
                item -> item.getItem().is(Rivencraft.WRITING_DESK_ITEM.get())).stream().mapToInt(item -> item.getItem().getCount()).sum());
    }

    @Test
    void notebookAndCollectionFixtures() {
        expect("rivencraft_port age create_notebook_fixture nb 1", "Notebook menu/codec checks passed");
        expect("rivencraft_port age notebook_probe nb", "Notebook chest persistence passed");
        expect("rivencraft_port age create_collection_extras_fixture ce 1", "Portfolio/Sealed Notebook checks passed");
        expect("rivencraft_port age collection_extras_probe ce", "Portfolio/Sealed Notebook persistence passed");
    }

    @Test
    void inkMixerProgressionAndRecipeProbes() {
        expect("rivencraft_port age create pp 1 flat", "Created rivencraft:age/pp");
        expect("rivencraft_port age progression_probe pp", "Progression data/action checks passed");
        expect("rivencraft_port recipe_discovery_probe", "Recipe discovery checks passed for all six crafting unlocks");
    }

    @Test
    void binderFixture() {
        expect("rivencraft_port age create_binder_collection_fixture bc 1", "Binder collection transaction/assembly checks passed");
        expect("rivencraft_port age binder_collection_probe bc", "Binder collection persistence passed");
    }

    /** Places a book binder at the spawn's side and opens it with an empty hand. */
    private static PortBookBinderMenu openBinder(BlockPos pos) {
        var player = session.player();
        player.getInventory().setItem(0, new ItemStack(Rivencraft.BOOK_BINDER_ITEM.get()));
        // Placed on the top face of the block below pos. The slot is then emptied, so the next use
        // opens the binder rather than using an item on it.
        session.useItemOn(InteractionHand.MAIN_HAND, pos.below(), Direction.UP);
        player.getInventory().setItem(0, ItemStack.EMPTY);
        session.useItemOn(InteractionHand.MAIN_HAND, pos, Direction.NORTH);
        return assertInstanceOf(PortBookBinderMenu.class, player.containerMenu);
    }

    @Test
    void binderAssembledByThePlayerWritesANewAgeIntoADescriptiveBook() {
        var player = session.player();
        var inventory = player.getInventory();
        // Inventory slots 9 to 12 appear in the binder menu as slots 255 to 258.
        inventory.setItem(9, new ItemStack(Items.LEATHER));
        inventory.setItem(10, PageItem.createLinkPanelPage());
        inventory.setItem(11, folder(List.of(PageItem.createSymbolPage(id("weather/off")), PageItem.createSymbolPage(id("lighting/bright")))));
        inventory.setItem(12, PageItem.createSymbolPage(id("terrain/flat")));
        var menu = openBinder(new BlockPos(3, 64, 3));
        var gameMode = session.client().gameMode;
        var local = session.client().player;
        // shift-click leather, panel and folder (menu slot 255 is inventory slot 9)
        for (int slot = 255; slot < 258; slot++) gameMode.handleContainerInput(menu.containerId, slot, 0, ContainerInput.QUICK_MOVE, local);
        // carry the loose page and drop it on the strip after the two imported pages
        gameMode.handleContainerInput(menu.containerId, 258, 0, ContainerInput.PICKUP, local);
        // Strip position 3 comes after the two imported folder pages, at index 2 onward from
        // STRIP_CLICK_BASE; the emptied cursor shows the page was taken.
        gameMode.handleInventoryButtonClick(menu.containerId, PortBookBinderMenu.STRIP_CLICK_BASE + 3);
        assertTrue(menu.getCarried().isEmpty());
        // The folder stays in the inventory but holds zero pages, since shift-clicking it moved
        // its pages into the binder.
        assertEquals(0, inventory.getItem(11).get(Rivencraft.NOTEBOOK_CONTENTS.get()).pageCount());
        ClientPacketDistributor.sendToServer(new AssembleBinderPayload("Bound Age"));
        // The assembled book is handed out on the cursor, not placed in a slot.
        ItemStack book = menu.getCarried();
        assertTrue(book.is(Rivencraft.DESCRIPTIVE_BOOK.get()));
        assertEquals(id("age/bound_age"), book.get(Rivencraft.AGE_BOOK_ID.get()));
        // The symbol order is the folder's pages first, then the loose page placed after them.
        assertEquals(List.of(id("weather/off"), id("lighting/bright"), id("terrain/flat")), book.get(Rivencraft.BOOK_SYMBOLS.get()));
        assertTrue(RuntimeAgeBackend.savedAges(session.server()).containsKey(id("age/bound_age")));
        // A server level for the new Age exists at once, in addition to the saved-ages entry.
        assertNotNull(session.server().getLevel(ResourceKey.create(Registries.DIMENSION, id("age/bound_age"))));
        var bindAge = session.server().getAdvancements().get(id("progression/bind_age"));
        assertTrue(player.getAdvancements().getOrStartProgress(bindAge).isDone());
        // leather, panel and pages are spent
        for (int slot = 0; slot < 6; slot++) assertTrue(menu.getSlot(slot).getItem().isEmpty(), "slot " + slot);
    }

    @Test
    void binderRefusesWhatItCannotHoldOrBind() {
        var player = session.player();
        var inventory = player.getInventory();
        // 252 pages at once, so with the one loose page already inside, the total would go past
        // the limit.
        ItemStack big = folder(Collections.nCopies(252, PageItem.createSymbolPage(id("terrain/flat"))));
        inventory.setItem(9, PageItem.createSymbolPage(id("weather/off")));
        inventory.setItem(10, big.copy());
        inventory.setItem(11, new ItemStack(Items.PAPER));
        var menu = openBinder(new BlockPos(-3, 64, 3));
        var gameMode = session.client().gameMode;
        var local = session.client().player;
        gameMode.handleContainerInput(menu.containerId, 255, 0, ContainerInput.QUICK_MOVE, local);
        // Only the loose weather page was accepted, as the binder's block entity shows.
        assertEquals(List.of(id("weather/off")), ((PortBookBinderBlockEntity)
                player.level().getBlockEntity(new BlockPos(-3, 64, 3))).symbolPages());
        // 1 + 252 pages is over 252: the folder is refused whole, by shift-click and from the cursor
        gameMode.handleContainerInput(menu.containerId, 256, 0, ContainerInput.QUICK_MOVE, local);
        assertTrue(ItemStack.matches(big, inventory.getItem(10)));
        // Picks the folder up onto the cursor and clicks the strip; the cursor still holding the
        // unchanged folder shows it was refused.
        gameMode.handleContainerInput(menu.containerId, 256, 0, ContainerInput.PICKUP, local);
        gameMode.handleInventoryButtonClick(menu.containerId, PortBookBinderMenu.STRIP_CLICK_BASE);
        assertTrue(ItemStack.matches(big, menu.getCarried()));
        // Puts the folder back into its inventory slot, leaving the cursor empty.
        gameMode.handleContainerInput(menu.containerId, 256, 0, ContainerInput.PICKUP, local);
        // plain paper goes nowhere; without leather and a panel nothing is assembled
        gameMode.handleContainerInput(menu.containerId, 257, 0, ContainerInput.QUICK_MOVE, local);
        assertTrue(inventory.getItem(11).is(Items.PAPER));
        ClientPacketDistributor.sendToServer(new AssembleBinderPayload("No Cover"));
        // Nothing was assembled onto the cursor, and no Age named no_cover was saved.
        assertTrue(menu.getCarried().isEmpty());
        assertFalse(RuntimeAgeBackend.savedAges(session.server()).containsKey(id("age/no_cover")));
        // breaking the binder spills its page
        player.closeContainer();
        player.level().destroyBlock(new BlockPos(-3, 64, 3), true);
        // Exactly one entity carries a symbol page id: the single page the binder had accepted.
        assertEquals(1, player.level().getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(-3, 64, 3)).inflate(1),
                item -> item.getItem().has(Rivencraft.SYMBOL_PAGE_ID.get())).size());
    }

    @Test
    void sealedNotebookOpensIntoAFolderOfSixteenPages() {
        var player = session.player();
        var inventory = player.getInventory();
        inventory.setItem(0, new ItemStack(Rivencraft.SEALED_NOTEBOOK.get(), 2));
        // Slots 0 to 35 are then all filled, so no free inventory slot is left for a folder.
        for (int slot = 1; slot < 36; slot++) inventory.setItem(slot, new ItemStack(Items.STONE));
        // a full inventory: the folder drops at the player, one notebook is left in the hand
        session.useItem(InteractionHand.MAIN_HAND);
        // Using the stack of two spends one notebook and leaves one in hand.
        assertEquals(1, inventory.getItem(0).getCount());
        var dropped = player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(2),
                item -> item.getItem().is(Rivencraft.COLLATION_FOLDER.get()));
        assertEquals(1, dropped.size());
        // Sixteen pages per opened notebook; the dropped folder is discarded so that it cannot be
        // mistaken for the next result.
        assertEquals(16, dropped.getFirst().getItem().get(Rivencraft.NOTEBOOK_CONTENTS.get()).pageCount());
        dropped.getFirst().discard();
        // the last notebook: the folder takes the emptied hand
        session.useItem(InteractionHand.MAIN_HAND);
        // With the last notebook spent the hand slot is empty, so the folder goes there instead of
        // being dropped.
        assertTrue(inventory.getItem(0).is(Rivencraft.COLLATION_FOLDER.get()));
        assertEquals(16, inventory.getItem(0).get(Rivencraft.NOTEBOOK_CONTENTS.get()).pageCount());
    }
}
