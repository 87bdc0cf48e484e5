/*
 * Builds a book binder and a chest in the given server level, then drives the binder through
 * collection imports, cursor and shift-click moves, assembly, book page indexing, Age naming and
 * return links. It throws IllegalStateException at the first result that differs from what is
 * expected. create does the setup and every live check, then parks the emptied folder, emptied
 * notebook, authored book, linking book and return link in chest slots 0 to 4 and calls verify.
 * verify reads only those chest slots and the server's saved Age name, so its checks depend on
 * create having filled that chest.
 */
package net.priredor.rivencraft.age;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.priredor.rivencraft.PortConfig;
import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.block.PortBookBinderBlock;
import net.priredor.rivencraft.block.entity.PortBookBinderBlockEntity;
import net.priredor.rivencraft.item.LinkBookTarget;
import net.priredor.rivencraft.item.LinkingBookItem;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.menu.PortBookBinderMenu;
import net.priredor.rivencraft.writing.DescriptiveBookPages;
import net.priredor.rivencraft.writing.NotebookContents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

final class PortBinderCollectionProbe {
    private static final BlockPos BINDER = new BlockPos(0, 64, 0);
    /**
     * The chest sits one block east of the binder and holds the items verify inspects later.
     */
    private static final BlockPos CHEST = new BlockPos(1, 64, 0);
    /**
     * Final page order the binder must reach: the folder's two symbols land ahead of the terrain
     * page inserted at index 0, and the notebook's biome page is appended after it.
     */
    private static final List<Identifier> EXPECTED = List.of(
            id("weather/off"), id("lighting/bright"), id("terrain/flat"),
            id("biome/single"));

    private PortBinderCollectionProbe() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("rivencraft", path);
    }

    private static ItemStack page(String path) { return PageItem.createSymbolPage(id(path)); }

    /**
     * Wraps the pages in a collation folder when folder is true, otherwise in a notebook; the list
     * may hold ItemStack.EMPTY entries, which act as gaps that importing is expected to skip.
     */
    private static ItemStack collection(boolean folder, List<ItemStack> pages) {
        ItemStack result = new ItemStack(folder
                ? (ItemLike) Rivencraft.COLLATION_FOLDER.get()
                : (ItemLike) Rivencraft.NOTEBOOK.get());
        result.set(Rivencraft.NOTEBOOK_CONTENTS.get(), new NotebookContents(pages));
        return result;
    }

    static void create(ServerLevel level) {
        PortAgeTravel.findLanding(level);
        level.setBlock(BINDER, ((PortBookBinderBlock) Rivencraft.BOOK_BINDER.get()).defaultBlockState(), 3);
        level.setBlock(CHEST, Blocks.CHEST.defaultBlockState(), 3);
        PortBookBinderBlockEntity binder = (PortBookBinderBlockEntity)
                level.getBlockEntity(BINDER);
        Container chest = (Container) level.getBlockEntity(CHEST);
        ItemStack folder = collection(true, List.of(
                page("weather/off"), ItemStack.EMPTY, page("lighting/bright")));
        // Kept so the refused import can be shown to leave the folder exactly as it was.
        ItemStack before = folder.copy();
        // Filling slots 3 to 254 puts 252 terrain pages in the binder, so nextPageIndex reads 252
        // and the folder's two pages do not fit; the import must return an empty stack and change
        // neither the binder nor the folder.
        for (int i = 0; i < 252; i++) binder.setItem(3 + i, page("terrain/flat"));
        if (!binder.importCollection(folder, 0).isEmpty() || binder.nextPageIndex() != 252
                || !ItemStack.isSameItemSameComponents(before, folder)
                || binder.symbolPages().stream().anyMatch(symbol ->
                        !symbol.equals(id("terrain/flat")))) {
            throw new IllegalStateException("Full Binder import was not atomic");
        }

        // With a Link Panel already in slot 1, a collection that also carries a panel must be
        // refused whole, adding no symbol page and leaving slot 1 filled.
        binder.clearSymbolPages();
        binder.setItem(1, PageItem.createLinkPanelPage());
        if (!binder.importCollection(collection(true,
                List.of(page("weather/off"), PageItem.createLinkPanelPage())), 0).isEmpty()
                || binder.hasSymbolPages() || binder.getItem(1).isEmpty()) {
            throw new IllegalStateException("Conflicting Link Panel import was not atomic");
        }
        binder.setItem(1, ItemStack.EMPTY);
        // The binder now holds no pages, so both a negative index and index 1, one past the empty
        // end, must be refused.
        if (!binder.importCollection(folder, -1).isEmpty()
                || !binder.importCollection(folder, 1).isEmpty()) {
            throw new IllegalStateException("Invalid collection insertion point accepted");
        }

        // One terrain page at index 0 gives the cursor import something to insert in front of.
        binder.insertPage(0, page("terrain/flat"));
        // The profile name is the author the assembled book must carry, and verify checks it again
        // on the stored copy.
        PortProgressionPlayer player = new PortProgressionPlayer(level,
                new GameProfile(
                        UUID.fromString("5225a1ed-5ead-44b5-a63c-c78e7dca86f5"),
                        "RivenBinderProbe"));
        player.setPos(0.5D, 64.0D, 2.5D);
        PortBookBinderMenu menu = new PortBookBinderMenu(1, player.getInventory(), binder);
        try {
            // Exercise the carried-cursor path, not only direct inventory setup.
            menu.setCarried(folder);
            // Button 3001 imports the carried folder at the front: weather/off, the empty gap
            // skipped, lighting/bright, then the existing terrain/flat, which matches the first
            // three EXPECTED entries, while the folder stays on the cursor with zero pages.
            if (!menu.clickMenuButton(player, 3001)
                    || ((NotebookContents) menu.getCarried()
                        .get(Rivencraft.NOTEBOOK_CONTENTS.get())).pageCount() != 0
                    || !binder.symbolPages().equals(EXPECTED.subList(0, 3))) {
                throw new IllegalStateException("Cursor collection order/empty-cover regression");
            }
            // The emptied folder cover goes to chest slot 0 before the cursor is cleared, so
            // verify can confirm it persisted as a cover with no pages.
            chest.setItem(0, menu.getCarried().copy());
            menu.setCarried(ItemStack.EMPTY);
            // Shift-clicking menu slot 255 while a one-page notebook sits in player inventory slot
            // 9 must append biome/single, completing EXPECTED, and leave an empty notebook in slot
            // 9.
            player.getInventory().setItem(9, collection(false, List.of(page("biome/single"))));
            menu.quickMoveStack(player, 255);
            ItemStack emptied = player.getInventory().getItem(9);
            if (!emptied.is((Item) Rivencraft.NOTEBOOK.get())
                    || ((NotebookContents) emptied.get(Rivencraft.NOTEBOOK_CONTENTS.get()))
                        .pageCount() != 0
                    || !binder.symbolPages().equals(EXPECTED)) {
                throw new IllegalStateException("Shift collection import regression");
            }
            chest.setItem(1, emptied.copy());

            // Leather in slot 0 and a Link Panel in slot 1 are the materials assembly must
            // consume; afterwards the cursor must hold the descriptive book, and the binder must
            // have no pages and both slots empty.
            binder.setItem(0, new ItemStack(Items.LEATHER));
            binder.setItem(1, PageItem.createLinkPanelPage());
            menu.assemble(player, "Collection Fixture104");
            ItemStack book = menu.getCarried();
            if (!book.is((Item) Rivencraft.DESCRIPTIVE_BOOK.get())
                    || !EXPECTED.equals(book.get(Rivencraft.BOOK_SYMBOLS.get()))
                    || !book.has(Rivencraft.AGE_BOOK_ID.get())
                    || binder.hasSymbolPages() || !binder.getItem(0).isEmpty()
                    || !binder.getItem(1).isEmpty()) {
                throw new IllegalStateException("Collection-backed Binder assembly regression");
            }
            // Assembly must also grant the bind_age progression, and the book's author must equal
            // the assembling player's profile name.
            if (!PortProgressionProbe.isComplete(player, "bind_age")) {
                throw new IllegalStateException("Missing bind_age award");
            }
            if (!player.getGameProfile().name().equals(book.get(Rivencraft.BOOK_AUTHOR.get()))) {
                throw new IllegalStateException("Binder author was not server assigned");
            }
            // With four symbols, page 0 is the panel page without a symbol and pages 1 to 4 show
            // the symbols in order, so lastPage is 4, page 5 has none, and turning below 0 or past
            // 4 stays where it is.
            DescriptiveBookPages pages = DescriptiveBookPages.from(book);
            if (pages.lastPage() != EXPECTED.size()
                    || pages.symbolAt(0).isPresent()
                    || !((Identifier) pages.symbolAt(1).orElseThrow()).equals(EXPECTED.getFirst())
                    || !((Identifier) pages.symbolAt(EXPECTED.size()).orElseThrow()).equals(EXPECTED.getLast())
                    || pages.symbolAt(EXPECTED.size() + 1).isPresent()
                    || pages.turn(0, -1) != 0
                    || pages.turn(pages.lastPage(), 1) != pages.lastPage()) {
                throw new IllegalStateException("Authored book page indexing failed");
            }
            // A bare descriptive book with no symbol or author data must still open as a single
            // page, with an empty author and no symbol on page 1.
            DescriptiveBookPages old = DescriptiveBookPages.from(
                    new ItemStack((ItemLike) Rivencraft.DESCRIPTIVE_BOOK.get()));
            if (old.lastPage() != 1 || !old.author().isEmpty()
                    || old.symbolAt(1).isPresent()) {
                throw new IllegalStateException("Older panel-only book fallback failed");
            }
            // Two identical symbols must give two pages, not one.
            DescriptiveBookPages repeated = new DescriptiveBookPages(
                    List.of(EXPECTED.getFirst(), EXPECTED.getFirst()), "Test");
            if (repeated.lastPage() != 2
                    || !repeated.symbolAt(1).equals(repeated.symbolAt(2))) {
                throw new IllegalStateException("Repeated symbol display was collapsed");
            }

            // The Age id doubles as the dimension key, so the title passed to assemble must be
            // saved under it and returned as the name of that dimension's level.
            Identifier ageId = (Identifier) book.get(Rivencraft.AGE_BOOK_ID.get());
            MinecraftServer server = level.getServer();
            if (!((String) RuntimeAgeBackend.savedAgeName(server, ageId).orElseThrow())
                    .equals("Collection Fixture104")) {
                throw new IllegalStateException("Created Age lost its display name");
            }
            ServerLevel namedLevel = server.getLevel(ResourceKey.create(
                    Registries.DIMENSION, ageId));
            if (!LinkingBookItem.destinationName(namedLevel).equals("Collection Fixture104")) {
                throw new IllegalStateException(
                        "Link binding name lookup did not use Age title");
            }
            // After the rename, the linking book stores the name looked up from the level, and its
            // label must show the new name.
            RuntimeAgeBackend.setAgeDisplayName(
                    server, ageId, "Crystal Garden's Dawn");
            LinkBookTarget target = new LinkBookTarget(ageId, -0.5D, 64.0D, -1.25D, 90.0F, 0.0F);
            ItemStack link = new ItemStack((ItemLike) Rivencraft.LINKING_BOOK.get());
            link.set(Rivencraft.LINK_BOOK_TARGET.get(), target);
            link.set(Rivencraft.LINK_DESTINATION_NAME.get(),
                    LinkingBookItem.destinationName(namedLevel));
            if (!LinkingBookItem.destinationName(link, target).getString()
                    .equals("Crystal Garden's Dawn")) {
                throw new IllegalStateException("Link destination label ignored saved name");
            }
            // The configured return-link mode is saved, forced to ALWAYS for this check and
            // restored in finally even when the check throws; clearing the inventory first means
            // the first linking book found is the one travel handed out.
            PortConfig.ReturnLinkMode mode = (PortConfig.ReturnLinkMode) PortConfig.RETURN_LINK_MODE.get();
            player.getInventory().clearContent();
            try {
                PortConfig.RETURN_LINK_MODE.set(PortConfig.ReturnLinkMode.ALWAYS);
                PortReturnLinks.afterSuccessfulTravel(player, ageId, target);
                ItemStack returned = IntStream.range(
                                0, player.getInventory().getContainerSize())
                        .mapToObj(i -> player.getInventory().getItem(i))
                        .filter(i -> i.is((Item) Rivencraft.LINKING_BOOK.get()))
                        .findFirst().orElseThrow();
                if (!"Crystal Garden's Dawn".equals(
                        returned.get(Rivencraft.LINK_DESTINATION_NAME.get()))) {
                    throw new IllegalStateException(
                            "Automatic Return Link lost departure name");
                }
                // The return link goes to chest slot 4 for verify.
                chest.setItem(4, returned.copy());
            } finally {
                PortConfig.RETURN_LINK_MODE.set(mode);
            }

            // Slots 2 and 3 receive the authored book and the linking book, and the cursor is
            // emptied so nothing stays carried.
            chest.setItem(3, link);
            chest.setItem(2, book.copy());
            menu.setCarried(ItemStack.EMPTY);
        } finally {
            // Runs on success or failure, so the probe player never keeps the test items.
            player.getInventory().clearContent();
        }
        verify(level);
    }

    static void verify(ServerLevel level) {
        // A missing block entity, or one that is not a Container, fails here before any slot is
        // read.
        if (!(level.getBlockEntity(CHEST) instanceof Container chest)) {
            throw new IllegalStateException("Fixture chest missing");
        }
        // Slots 0 and 1 must still hold the folder and notebook covers, and the loop below
        // requires both to have zero pages.
        if (!chest.getItem(0).is((Item) Rivencraft.COLLATION_FOLDER.get())
                || !chest.getItem(1).is((Item) Rivencraft.NOTEBOOK.get())) {
            throw new IllegalStateException("Empty collection covers were not preserved");
        }
        for (int i = 0; i < 2; i++) {
            if (((NotebookContents) chest.getItem(i).get(Rivencraft.NOTEBOOK_CONTENTS.get()))
                    .pageCount() != 0) {
                throw new IllegalStateException("Imported pages remained in a collection");
            }
        }
        if (!"RivenBinderProbe".equals(
                chest.getItem(2).get(Rivencraft.BOOK_AUTHOR.get()))) {
            throw new IllegalStateException("Authored book lost its author");
        }
        // The book's Age id finds the saved name, which must be the renamed title, and the linking
        // book in slot 3 and the return link in slot 4 must carry that same name.
        Identifier ageId = (Identifier) chest.getItem(2).get(Rivencraft.AGE_BOOK_ID.get());
        if (!((String) RuntimeAgeBackend.savedAgeName(level.getServer(), ageId).orElseThrow())
                .equals("Crystal Garden's Dawn")
                || !"Crystal Garden's Dawn".equals(chest.getItem(3).get(
                        Rivencraft.LINK_DESTINATION_NAME.get()))
                || !"Crystal Garden's Dawn".equals(chest.getItem(4).get(
                        Rivencraft.LINK_DESTINATION_NAME.get()))) {
            throw new IllegalStateException(
                    "Age/Linking/Return destination names did not survive persistence");
        }
        // A linking book with no stored destination name, aimed at the overworld, must fall back
        // to the translated vanilla overworld name.
        ItemStack old = new ItemStack((ItemLike) Rivencraft.LINKING_BOOK.get());
        LinkBookTarget overworld = new LinkBookTarget(
                Level.OVERWORLD.identifier(), 0.0D, 64.0D, 0.0D, 0.0F, 0.0F);
        if (!LinkingBookItem.destinationName(old, overworld).getString().equals(
                Component.translatable("dimension.minecraft.overworld").getString())) {
            throw new IllegalStateException("Older book vanilla name fallback changed");
        }
        // Page order must also survive storage in the chest.
        if (!EXPECTED.equals(
                chest.getItem(2).get(Rivencraft.BOOK_SYMBOLS.get()))) {
            throw new IllegalStateException("Authored book page order was not preserved");
        }
    }
}
