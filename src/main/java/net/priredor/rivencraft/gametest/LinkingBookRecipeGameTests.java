/*
 * GameTests for the crafting recipe that turns a Link Panel and leather into a Linking Book. The
 * first test calls matches on a LinkingBookRecipe built in code, using 2x1 and 3x1 crafting
 * inputs. The second test finds the recipe through the level's recipe manager, checks its
 * registered id, assembles the result and checks which data components the book carries before and
 * after an NBT round trip.
 */
package net.priredor.rivencraft.gametest;

import java.util.List;

import net.priredor.rivencraft.book.LinkProperties;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.priredor.rivencraft.registry.ModItems;
import net.priredor.rivencraft.writing.LinkingBookRecipe;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("rivencraft_archive_recipe")
@PrefixGameTestTemplate(false)
public final class LinkingBookRecipeGameTests {
    private LinkingBookRecipeGameTests() {}

    @GameTest(template = "empty")
    public static void legacyRecipeRequiresExactlyLeatherAndLinkPanel(GameTestHelper helper) {
        // The recipe is built directly rather than loaded, so only its matches logic is being
        // tested here.
        LinkingBookRecipe recipe = new LinkingBookRecipe(CraftingBookCategory.MISC);
        ItemStack linkPanel = PageItem.createLinkPanelPage();

        // CraftingInput.of takes width, height and the stacks in row order. Swapping the two
        // stacks in the next check covers the shapeless requirement.
        CraftingInput valid = CraftingInput.of(2, 1, List.of(linkPanel, new ItemStack(Items.LEATHER)));
        helper.assertTrue(recipe.matches(valid, helper.getLevel()), "Link Panel and leather must match");
        helper.assertTrue(recipe.matches(CraftingInput.of(2, 1,
                        List.of(new ItemStack(Items.LEATHER), linkPanel)), helper.getLevel()),
                "The Legacy recipe must be shapeless");
        helper.assertFalse(recipe.matches(CraftingInput.of(2, 1,
                        List.of(new ItemStack(Items.BOOK), new ItemStack(Items.ENDER_PEARL))), helper.getLevel()),
                "The old placeholder recipe must no longer match");
        // This stack is a plain Page, so matching must reject it even though it may look similar
        // to a panel made by createLinkPanelPage.
        helper.assertFalse(recipe.matches(CraftingInput.of(2, 1,
                        List.of(new ItemStack(ModItems.PAGE.get()), new ItemStack(Items.LEATHER))), helper.getLevel()),
                "A blank Page must not substitute for a Link Panel");
        // A third stack in the grid must make matching fail even though the two required
        // ingredients are present.
        helper.assertFalse(recipe.matches(CraftingInput.of(3, 1,
                        List.of(linkPanel, new ItemStack(Items.LEATHER), new ItemStack(Items.PAPER))), helper.getLevel()),
                "An extra ingredient must invalidate the recipe");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void outputIsUnwrittenAndRegisteredRecipeLoads(GameTestHelper helper) {
        // The custom name and LinkProperties(12) are set on the panel so the result can be checked
        // for carrying them over.
        ItemStack linkPanel = PageItem.createLinkPanelPage();
        linkPanel.set(DataComponents.CUSTOM_NAME, Component.literal("Home Panel"));
        linkPanel.set(ModDataComponents.LINK_PROPERTIES.get(), new LinkProperties(12));
        CraftingInput input = CraftingInput.of(2, 1, List.of(linkPanel, new ItemStack(Items.LEATHER)));
        // orElseThrow makes the test fail with an exception if no registered crafting recipe
        // matches this input.
        RecipeHolder<CraftingRecipe> holder = helper.getLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel()).orElseThrow();

        helper.assertValueEqual(holder.id(), ResourceLocation.fromNamespaceAndPath("rivencraft", "linking_book"),
                "The registered recipe must replace the old placeholder");
        ItemStack result = holder.value().assemble(input, helper.getLevel().registryAccess());
        helper.assertTrue(result.is(ModItems.LINKING_BOOK.get()), "Crafting must produce a Linking Book");
        helper.assertValueEqual(result.getCount(), 1, "Crafting must produce one book");
        // The book must not carry LINK_TARGET or PAGE_CONTENT, but it must keep CUSTOM_NAME and
        // LINK_PROPERTIES from the panel.
        helper.assertFalse(result.has(ModDataComponents.LINK_TARGET.get()), "The book must be unwritten/unbound");
        helper.assertFalse(result.has(ModDataComponents.PAGE_CONTENT.get()), "Page identity must not leak onto the book");
        helper.assertValueEqual(result.get(DataComponents.CUSTOM_NAME), Component.literal("Home Panel"),
                "The panel's custom name must survive crafting");
        helper.assertValueEqual(result.get(ModDataComponents.LINK_PROPERTIES.get()),
                linkPanel.get(ModDataComponents.LINK_PROPERTIES.get()), "The panel's link properties must survive crafting");
        // saveOptional returns a general Tag, which is cast to CompoundTag so parseOptional can
        // rebuild the stack with the level's registries.
        ItemStack restored = ItemStack.parseOptional(helper.getLevel().registryAccess(),
                (CompoundTag) result.saveOptional(helper.getLevel().registryAccess()));
        helper.assertValueEqual(restored.get(ModDataComponents.LINK_PROPERTIES.get()),
                linkPanel.get(ModDataComponents.LINK_PROPERTIES.get()),
                "The crafted book's link properties must persist through save/load");
        helper.succeed();
    }
}
