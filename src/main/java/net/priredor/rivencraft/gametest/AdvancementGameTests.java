/*
 * Game tests that drive the server advancement manager and mock server players to check the
 * progression and recipe-unlock advancements. Each test builds its own players or blocks inside
 * the shared "empty" template, which is looked up without a class prefix because of
 * PrefixGameTestTemplate(false). Assertions go through GameTestHelper, whose failed assertions
 * throw and end the test before helper.succeed() is reached. The helpers id, done and nearbyPlayer
 * keep advancement IDs in the rivencraft namespace, read one player's completion state, and place
 * a mock player at a block so menus can be driven against it. Award state is checked both before
 * and after the action under test, which ties each change to that one action.
 */
package net.priredor.rivencraft.gametest;

import java.util.List;

import net.priredor.rivencraft.advancement.ProgressionAdvancements;
import net.priredor.rivencraft.block.entity.InkMixerBlockEntity;
import net.priredor.rivencraft.block.entity.WritingDeskBlockEntity;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.menu.InkMixerMenu;
import net.priredor.rivencraft.menu.WritingDeskMenu;
import net.priredor.rivencraft.registry.ModBlocks;
import net.priredor.rivencraft.registry.ModItems;
import net.priredor.rivencraft.writing.SymbolReference;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Runtime coverage for the advancement and recipe-unlock graph. */
@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class AdvancementGameTests {
    private AdvancementGameTests() {}

    @GameTest(template = "empty")
    public static void progressionAndRecipeUnlocksLoad(GameTestHelper helper) {
        // The manager holds each advancement once for the server, while progress is kept on each
        // ServerPlayer, which the per-player test below relies on.
        ServerAdvancementManager registry = helper.getLevel().getServer().getAdvancements();
        // A null lookup here means the advancement JSON did not load or sits under a different
        // path.
        for (String path : List.of("root", "page", "linking_book", "link_panel", "copy_page", "bind_age", "enter_age",
                "open_portal")) {
            helper.assertTrue(registry.get(id("progression/" + path)) != null,
                    "Progression advancement must load: " + path);
        }
        for (String path : List.of("book_binder", "book_receptacle", "crystal_block", "ink_mixer", "ink_vial",
                "notebook", "writing_desk")) {
            helper.assertTrue(registry.get(id("recipes/misc/" + path)) != null,
                    "Recipe-book unlock must load: " + path);
        }
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Only four of the seven unlock advancements checked above are awarded here; crystal_block
        // and book_receptacle are awarded in CraftingGameTests.
        for (String path : List.of("book_binder", "ink_mixer", "notebook", "writing_desk")) {
            // The recipe ID is the advancement path without its recipes/misc/ prefix, e.g.
            // recipes/misc/notebook unlocks rivencraft:notebook. If has_material does not match a
            // criterion name in the JSON, the award has no effect and the recipe-book check fails.
            player.getAdvancements().award(registry.get(id("recipes/misc/" + path)), "has_material");
            helper.assertTrue(player.getRecipeBook().contains(id(path)),
                    "Discovering the material must unlock the " + path + " recipe");
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void actionAwardsAreServerOwnedAndPerPlayer(GameTestHelper helper) {
        // Two independent mock players let the test show that awarding one leaves the other's
        // progress untouched.
        ServerPlayer first = helper.makeMockServerPlayerInLevel();
        ServerPlayer second = helper.makeMockServerPlayerInLevel();
        AdvancementHolder advancement = helper.getLevel().getServer().getAdvancements()
                .get(id("progression/copy_page"));

        // getOrStartProgress returns the player's progress for the advancement, starting an empty
        // record if none exists, so an untouched player reads as not done.
        helper.assertFalse(first.getAdvancements().getOrStartProgress(advancement).isDone(),
                "Opening a menu or preview must not award a copied Page");
        helper.assertFalse(second.getAdvancements().getOrStartProgress(advancement).isDone(),
                "Another player must not inherit the advancement");
        // The mock player stands in the game-test level rather than an Age, so this call must
        // leave enter_age undone.
        ProgressionAdvancements.awardAgeTravel(first);
        AdvancementHolder travel = helper.getLevel().getServer().getAdvancements()
                .get(id("progression/enter_age"));
        helper.assertFalse(first.getAdvancements().getOrStartProgress(travel).isDone(),
                "Overworld travel or a preview must not count as entering an Age");
        ProgressionAdvancements.award(first, "copy_page");
        helper.assertTrue(first.getAdvancements().getOrStartProgress(advancement).isDone(),
                "The server must award the player who completed the action");
        helper.assertFalse(second.getAdvancements().getOrStartProgress(advancement).isDone(),
                "Advancement progress must remain per-player in multiplayer");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void mixerPreviewDoesNotAwardButTakingPanelDoes(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(pos, ModBlocks.INK_MIXER.get().defaultBlockState(), Block.UPDATE_ALL);
        // The cast relies on placing the INK_MIXER state having created an InkMixerBlockEntity at
        // this position.
        InkMixerBlockEntity mixer = (InkMixerBlockEntity) helper.getLevel().getBlockEntity(pos);
        // Inputs are put straight into the block entity, bypassing the menu, so the mixer already
        // holds paper and ink when the menu is opened.
        mixer.setItem(1, new ItemStack(Items.PAPER));
        mixer.setItem(0, new ItemStack(ModItems.INK_VIAL.get()));
        ServerPlayer player = nearbyPlayer(helper, pos);
        // The menu wraps this same block entity, so clicks on it act on the items placed above.
        InkMixerMenu menu = new InkMixerMenu(1, player.getInventory(), mixer);

        helper.assertFalse(done(player, "link_panel"), "Opening the Ink Mixer must not award its milestone");
        // A PICKUP click with button 0 on slot 4 is expected to take the finished panel; the index
        // follows InkMixerMenu's slot order, so a layout change there must be mirrored here.
        menu.clicked(4, 0, ClickType.PICKUP, player);
        helper.assertTrue(done(player, "link_panel"),
                "Taking the completed Link Panel must award its milestone");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void deskPreviewDoesNotAwardButCopyingDoes(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(pos, ModBlocks.WRITING_DESK.get().defaultBlockState(), Block.UPDATE_ALL);
        WritingDeskBlockEntity desk = (WritingDeskBlockEntity) helper.getLevel().getBlockEntity(pos);
        // The desk gets a symbol page, paper and an ink vial at container indices 0, 90 and 88,
        // and the click below uses menu slot 92; all four numbers must track the
        // WritingDeskBlockEntity and WritingDeskMenu layouts.
        desk.setItem(0,
                PageItem.createSymbolPage(new SymbolReference(id("terrain/standard"))));
        desk.setItem(90, new ItemStack(Items.PAPER));
        desk.setItem(88, new ItemStack(ModItems.INK_VIAL.get()));
        ServerPlayer player = nearbyPlayer(helper, pos);
        WritingDeskMenu menu = new WritingDeskMenu(1, player.getInventory(), desk);

        helper.assertFalse(done(player, "copy_page"), "Opening the Writing Desk must not award a copied Page");
        menu.clicked(92, 0, ClickType.PICKUP, player);
        helper.assertTrue(done(player, "copy_page"), "Taking a copied Page must award its milestone");
        helper.succeed();
    }

    /**
     * Creates a mock player and centers it on the block, e.g. absolute block (4, 2, 7) gives (4.5,
     * 2.5, 7.5), so the player stands at the block it will use.
     */
    private static ServerPlayer nearbyPlayer(GameTestHelper helper, BlockPos pos) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.moveTo(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        return player;
    }

    /**
     * Reads completion for one player only; the path is appended to progression/, so done(p,
     * "copy_page") looks up rivencraft:progression/copy_page.
     */
    private static boolean done(ServerPlayer player, String path) {
        AdvancementHolder advancement = player.getServer().getAdvancements().get(id("progression/" + path));
        return player.getAdvancements().getOrStartProgress(advancement).isDone();
    }

    /**
     * Every ID in this class is in the rivencraft namespace, e.g. id("recipes/misc/notebook")
     * gives rivencraft:recipes/misc/notebook.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("rivencraft", path);
    }
}
