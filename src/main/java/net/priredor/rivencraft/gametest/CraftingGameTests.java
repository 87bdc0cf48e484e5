/*
 * Game tests that query the server RecipeManager with hand-built CraftingInput grids. They check
 * which recipe matches, what it yields and what it leaves behind, and that the matching unlock
 * advancements load and grant recipes to a mock player. Grids are filled row by row, so in a 3 by
 * 3 input index 4 is the center. getRecipeFor gives an empty Optional when nothing matches, so
 * orElseThrow on a required match fails the test. Every recipe and advancement ID is built by id
 * in the rivencraft namespace.
 */
package net.priredor.rivencraft.gametest;

import java.util.ArrayList;
import java.util.List;

import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.registry.ModItems;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Coverage for Crystal crafting, bucket ink and their recipe unlocks. */
@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class CraftingGameTests {
    private CraftingGameTests() {}

    @GameTest(template = "empty")
    public static void crystalProgressionMatchesLegacyCounts(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ItemStack shard = new ItemStack(ModItems.CRYSTAL_SHARD.get());
        // A 2 by 2 grid of four shards; the recipe ID is asserted as well as the output, so a
        // different recipe matching the same grid would be caught.
        CraftingInput crystalInput = CraftingInput.of(2, 2, List.of(shard, shard, shard, shard));
        RecipeHolder<CraftingRecipe> crystalRecipe = level.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, crystalInput, level).orElseThrow();
        helper.assertValueEqual(crystalRecipe.id(), id("crystal_block"),
                "Four shards must craft a Crystal Block");
        // assemble takes the level's registry access to build the result, whose count must be
        // exactly one.
        ItemStack crystal = crystalRecipe.value().assemble(crystalInput, level.registryAccess());
        helper.assertTrue(crystal.is(ModItems.CRYSTAL_BLOCK.get()) && crystal.getCount() == 1,
                "The shard recipe must yield one Crystal Block");

        // Eight Crystal Blocks around an empty center slot.
        List<ItemStack> ring = new ArrayList<>();
        // Fills indices 0 to 8 and leaves index 4, the center of the row-major 3 by 3 grid, empty;
        // each filled cell gets its own copy.
        for (int slot = 0; slot < 9; slot++) {
            ring.add(slot == 4 ? ItemStack.EMPTY : crystal.copy());
        }
        CraftingInput receptacleInput = CraftingInput.of(3, 3, ring);
        RecipeHolder<CraftingRecipe> receptacleRecipe = level.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, receptacleInput, level).orElseThrow();
        helper.assertValueEqual(receptacleRecipe.id(), id("book_receptacle"),
                "The Legacy eight-block ring must craft the Receptacle");
        ItemStack result = receptacleRecipe.value().assemble(receptacleInput, level.registryAccess());
        helper.assertTrue(result.is(ModItems.BOOK_RECEPTACLE.get()) && result.getCount() == 1,
                "One ring must yield exactly one Book Receptacle");
        // getRemainingItems gives one stack per grid cell, and all must be empty so that the eight
        // consumed blocks are not handed back.
        helper.assertTrue(receptacleRecipe.value().getRemainingItems(receptacleInput).stream()
                        .allMatch(ItemStack::isEmpty),
                "Crystal crafting must not duplicate source blocks as remainders");

        // With the center filled, all nine cells hold Crystal Blocks, and the grid must match no
        // recipe at all, not merely a different one.
        ring.set(4, crystal.copy());
        helper.assertTrue(level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING,
                        CraftingInput.of(3, 3, ring), level).isEmpty(),
                "A filled center must not match the Book Receptacle ring");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void bucketInkReturnsItsContainer(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ItemStack dye = new ItemStack(Items.BLACK_DYE);
        // Two black dyes, a glass bottle and a water bucket in a 2 by 2 grid.
        CraftingInput bucketInput = CraftingInput.of(2, 2, List.of(dye, dye, new ItemStack(Items.GLASS_BOTTLE),
                new ItemStack(Items.WATER_BUCKET)));
        RecipeHolder<CraftingRecipe> bucketRecipe = level.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, bucketInput, level).orElseThrow();
        helper.assertValueEqual(bucketRecipe.id(), id("ink_vial"), "Bucket ink recipe must remain registered");
        helper.assertTrue(bucketRecipe.value().assemble(bucketInput, level.registryAccess()).is(ModItems.INK_VIAL.get()),
                "Bucket recipe must yield an Ink Vial");
        // anyMatch only needs some remainder cell to be an empty bucket; the other cells are not
        // checked.
        helper.assertTrue(bucketRecipe.value().getRemainingItems(bucketInput).stream().anyMatch(stack -> stack.is(Items.BUCKET)),
                "The water bucket must return an empty bucket");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void recipeUnlocksAreLoadedAndBlankPagesStayUncraftable(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        for (String path : List.of("crystal_block", "book_receptacle", "ink_vial")) {
            helper.assertTrue(level.getServer().getAdvancements().get(id("recipes/misc/" + path)) != null,
                    "Recipe unlock must load for " + path);
        }
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        AdvancementHolder shardUnlock = level.getServer().getAdvancements()
                .get(id("recipes/misc/crystal_block"));
        // The criterion names has_crystal_shard and has_crystal_block must match those in the
        // unlock JSON files, or the award has no effect and the recipe-book checks fail.
        player.getAdvancements().award(shardUnlock, "has_crystal_shard");
        helper.assertTrue(player.getRecipeBook().contains(id("crystal_block")),
                "Discovering a shard must unlock the Crystal Block recipe");

        AdvancementHolder receptacleUnlock = level.getServer().getAdvancements()
                .get(id("recipes/misc/book_receptacle"));
        player.getAdvancements().award(receptacleUnlock, "has_crystal_block");
        helper.assertTrue(player.getRecipeBook().contains(id("book_receptacle")),
                "Discovering a Crystal Block must unlock the Receptacle recipe");

        // Paper and an ink vial with two empty cells must match no crafting recipe.
        CraftingInput blankInput = CraftingInput.of(2, 2, List.of(new ItemStack(Items.PAPER),
                new ItemStack(ModItems.INK_VIAL.get()), ItemStack.EMPTY, ItemStack.EMPTY));
        helper.assertTrue(level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, blankInput, level).isEmpty(),
                "Blank Pages and Link Panels must not become grid-craftable");
        ItemStack panel = PageItem.createLinkPanelPage();
        // A 2 by 1 grid holding a Link Panel page and leather must resolve to the linking_book
        // recipe and no other.
        CraftingInput linkInput = CraftingInput.of(2, 1, List.of(panel, new ItemStack(Items.LEATHER)));
        helper.assertValueEqual(level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, linkInput, level)
                        .orElseThrow().id(), id("linking_book"),
                "Link Panel crafting remains limited to the established Linking Book recipe");
        helper.succeed();
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("rivencraft", path);
    }
}
