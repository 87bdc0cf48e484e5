/*
 * Builds a test fixture in a server level and throws IllegalStateException at the first broken
 * expectation. create places a chest and checks how symbol pages split into portfolio volumes and
 * how the creative portfolios list every page. It then drives a fake player through
 * sealed-notebook opening in survival, creative and full-inventory cases, and stores its outputs
 * in chest slots 0 to 2. verify rechecks those slots; create calls it at the end, and because it
 * reads only the level it can also run on its own.
 */
package net.priredor.rivencraft.age;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.item.SealedNotebookItem;
import net.priredor.rivencraft.item.SymbolPortfolioItem;
import net.priredor.rivencraft.registry.ModCreativeTabs;
import net.priredor.rivencraft.writing.NotebookContents;
import net.priredor.rivencraft.writing.PortSymbolPages;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

final class PortCollectionExtrasProbe {
    /**
     * Fixed position shared by create and verify, so the two must agree on it.
     */
    private static final BlockPos CHEST = new BlockPos(0, 64, 0);

    private PortCollectionExtrasProbe() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("rivencraft", path);
    }

    private static NotebookContents contents(ItemStack stack) {
        return stack.get(Rivencraft.NOTEBOOK_CONTENTS.get());
    }

    /**
     * Gives the symbol id of each page of a stack that carries notebook contents, in page order.
     */
    private static List<Identifier> symbols(ItemStack collection) {
        return contents(collection).pages().stream()
                .map(page -> page.get(Rivencraft.SYMBOL_PAGE_ID.get())).toList();
    }

    /**
     * Accepts only a collation folder that holds exactly 16 pages, each drawn from the sealed
     * candidate pool; anything else throws.
     */
    private static void folder(ItemStack stack) {
        if (!stack.is(Rivencraft.COLLATION_FOLDER.get()) || contents(stack).pageCount() != 16
                || symbols(stack).stream().anyMatch(identifier ->
                !PortSymbolPages.sealedCandidateIds().contains(identifier)))
            throw new IllegalStateException("Sealed Notebook page pool/count regression");
    }

    static void create(ServerLevel level) {
        PortAgeTravel.findLanding(level);
        level.setBlock(CHEST, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        // The cast assumes that the chest just placed has a container block entity.
        Container chest = (Container) level.getBlockEntity(CHEST);

        List<ItemStack> pages = new ArrayList<>();
        // 253 alternating pages are one more than the 252 the first volume must hold, so the check
        // sees a full volume plus a one-page remainder, the original order kept, and no volumes at
        // all for an empty list.
        for (int i = 0; i < 253; i++)
            pages.add(PageItem.createSymbolPage(id(i % 2 == 0
                    ? "terrain/flat" : "weather/off")));
        List<ItemStack> volumes = SymbolPortfolioItem.createVolumes(id("feature"), pages);
        if (volumes.size() != 2 || contents(volumes.get(0)).pageCount() != 252
                || contents(volumes.get(1)).pageCount() != 1
                || !volumes.stream().flatMap(stack -> symbols(stack).stream()).toList()
                .equals(pages.stream().map(page ->
                        (Identifier) page.get(Rivencraft.SYMBOL_PAGE_ID.get())).toList())
                || !SymbolPortfolioItem.createVolumes(id("feature"), List.of()).isEmpty())
            throw new IllegalStateException("Portfolio volume boundary/order regression");
        // These slots are kept for verify, which expects 252 pages in slot 0 and 1 page in slot 1.
        chest.setItem(0, volumes.get(0));
        chest.setItem(1, volumes.get(1));

        // Read in order, the creative portfolios must list exactly the pages of every category, in
        // category order, with nothing missing or repeated.
        List<ItemStack> actual = ModCreativeTabs.creativeSymbolPortfolios(level.registryAccess());
        List<Identifier> all = PortSymbolPages.categories().stream()
                .flatMap(category -> PortSymbolPages.pages(category, level.registryAccess()).stream())
                .map(page -> (Identifier) page.get(Rivencraft.SYMBOL_PAGE_ID.get())).toList();
        if (!actual.stream().flatMap(stack -> symbols(stack).stream()).toList().equals(all))
            throw new IllegalStateException("Creative portfolios omit/duplicate/reorder pages");

        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("790b69dd-b62b-45be-9017-caf16515169a"), "RivenExtrasProbe"));
        // The player stands near the chest, inside the box that is later searched for dropped
        // items.
        player.setPos(0.5D, 64.0D, 2.5D);
        try {
            // Survival mode, so opening a notebook must consume it.
            player.getAbilities().instabuild = false;
            // Reseeding the player's random with the same value before each open must give
            // identical page selections.
            player.getRandom().setSeed(105L);
            ItemStack first = SealedNotebookItem.open(player);
            player.getRandom().setSeed(105L);
            ItemStack repeat = SealedNotebookItem.open(player);
            folder(first);
            if (!symbols(first).equals(symbols(repeat)))
                throw new IllegalStateException("Booster seeded selection changed");
            chest.setItem(2, first);

            // For each hand, with the rest of the inventory empty, a single notebook must be
            // replaced in that hand by a valid folder.
            for (InteractionHand hand : InteractionHand.values()) {
                player.getInventory().clearContent();
                player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
                player.setItemInHand(hand, new ItemStack(Rivencraft.SEALED_NOTEBOOK.get()));
                ((SealedNotebookItem) Rivencraft.SEALED_NOTEBOOK.get()).use(level, player, hand);
                folder(player.getItemInHand(hand));
            }

            player.getInventory().clearContent();
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            // With two notebooks in the hand, one use must leave exactly one.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Rivencraft.SEALED_NOTEBOOK.get(), 2));
            ((SealedNotebookItem) Rivencraft.SEALED_NOTEBOOK.get())
                    .use(level, player, InteractionHand.MAIN_HAND);
            if (player.getMainHandItem().getCount() != 1)
                throw new IllegalStateException("Booster stack consumption regression");

            // In creative mode, the one remaining notebook must still be in the hand after use, at
            // count 1.
            player.getAbilities().instabuild = true;
            ((SealedNotebookItem) Rivencraft.SEALED_NOTEBOOK.get())
                    .use(level, player, InteractionHand.MAIN_HAND);
            if (!player.getMainHandItem().is(Rivencraft.SEALED_NOTEBOOK.get())
                    || player.getMainHandItem().getCount() != 1)
                throw new IllegalStateException("Creative booster consumed its input");

            player.getAbilities().instabuild = false;
            // Every slot, main hand included, is filled with full cobblestone stacks before the
            // hand is reset to two notebooks, so the folder has nowhere to go and must be dropped
            // as an item entity.
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
                player.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Rivencraft.SEALED_NOTEBOOK.get(), 2));
            ((SealedNotebookItem) Rivencraft.SEALED_NOTEBOOK.get())
                    .use(level, player, InteractionHand.MAIN_HAND);
            List<ItemEntity> dropped = level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(-3.0D, 60.0D, -3.0D, 4.0D, 70.0D, 6.0D),
                    entity -> entity.getItem().is(Rivencraft.COLLATION_FOLDER.get()));
            if (dropped.size() != 1 || player.getMainHandItem().getCount() != 1)
                throw new IllegalStateException("Full-inventory booster delivery regression");
            folder(dropped.getFirst().getItem());
            // The dropped folder is removed so it does not stay in the level.
            dropped.getFirst().discard();
        } finally {
            // This runs even when a check throws, and leaves the fake player in survival with
            // nothing held.
            player.getAbilities().instabuild = false;
            player.getInventory().clearContent();
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        }
        verify(level);
    }

    static void verify(ServerLevel level) {
        // A missing or replaced chest fails here with a clear message rather than at a cast.
        if (!(level.getBlockEntity(CHEST) instanceof Container chest))
            throw new IllegalStateException("Fixture chest missing");
        if (!chest.getItem(0).is(Rivencraft.SYMBOL_PORTFOLIO.get())
                || contents(chest.getItem(0)).pageCount() != 252
                || !chest.getItem(1).is(Rivencraft.SYMBOL_PORTFOLIO.get())
                || contents(chest.getItem(1)).pageCount() != 1)
            throw new IllegalStateException("Portfolio persistence regression");
        folder(chest.getItem(2));
    }
}
