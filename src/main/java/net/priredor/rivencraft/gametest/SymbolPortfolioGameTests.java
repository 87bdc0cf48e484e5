/*
 * For each bundled creative symbol category, builds symbol portfolio volumes from that category's
 * pages. Each volume must be a symbol portfolio collection whose display name also appears among
 * the creative tab's prefilled portfolios. Each must hold between 1 and 252 pages, all of symbol
 * kind. The volumes' pages are concatenated in order and must equal the category's pages item by
 * item, with components included, so splitting into volumes may not drop, add or reorder pages.
 */
package net.priredor.rivencraft.gametest;

import java.util.ArrayList;
import java.util.List;

import net.priredor.rivencraft.item.CollationFolderItem;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.item.SymbolPortfolioItem;
import net.priredor.rivencraft.registry.ModCreativeTabs;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.priredor.rivencraft.registry.ModItems;
import net.priredor.rivencraft.writing.NotebookContents;
import net.priredor.rivencraft.writing.PageContent;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class SymbolPortfolioGameTests {
    private SymbolPortfolioGameTests() {
    }

    @GameTest(template = "empty")
    public static void portfoliosCoverEverySymbolCategoryWithoutTruncation(GameTestHelper helper) {
        RegistryAccess registries = helper.getLevel().registryAccess();
        // Computed once and reused for every category, only to match volumes by hover name.
        List<ItemStack> creative = ModCreativeTabs.creativeSymbolPortfolios(registries);
        helper.assertTrue(!creative.isEmpty(), "Creative tab must include prefilled portfolios");
        for (ResourceLocation category : PageItem.bundledCreativeCategories()) {
            List<ItemStack> expected = PageItem.creativeSymbolPages(registries, category);
            // The volumes are built from the same `expected` list, so any difference found below
            // comes from the splitting itself.
            List<ItemStack> volumes = SymbolPortfolioItem.createVolumes(category, expected);
            helper.assertTrue(!volumes.isEmpty(), "Missing portfolio for " + category);
            List<ItemStack> actual = new ArrayList<>();
            for (ItemStack volume : volumes) {
                // Matching uses the rendered hover-name strings, not stack equality, so two
                // portfolios with the same name would both match.
                helper.assertTrue(volume.is(ModItems.SYMBOL_PORTFOLIO.get()) && CollationFolderItem.isCollection(volume)
                                && creative.stream().anyMatch(candidate -> candidate.getHoverName().getString()
                                .equals(volume.getHoverName().getString())),
                        "Portfolio must be an editable creative collection for " + category);
                NotebookContents contents = volume.get(ModDataComponents.NOTEBOOK_CONTENTS.get());
                // The `contents != null` check comes first so the short-circuit protects
                // `pageCount()`. The upper bound of 252 applies to each volume separately, not to
                // the category.
                helper.assertTrue(contents != null && contents.pageCount() > 0
                                && contents.pageCount() <= 252,
                        "Each portfolio volume must contain valid pages");
                // The page kind comes from `PageItem.content`, so Link Panel pages in a volume
                // fail here even if the page count is valid.
                helper.assertTrue(contents.pages().stream().allMatch(page -> PageItem.content(page).kind()
                                == PageContent.Kind.SYMBOL),
                        "Portfolios must contain symbol pages, not Link Panels");
                // Pages are appended in volume order, which is the order the index-by-index
                // comparison below expects.
                actual.addAll(contents.pages());
            }
            // A size mismatch fails here first, which also keeps `actual.get(index)` in range in
            // the loop below.
            helper.assertTrue(actual.size() == expected.size(),
                    "Portfolio omitted pages in " + category);
            for (int index = 0; index < expected.size(); index++) {
                // This compares item type and data components, so two pages with the same item but
                // different symbols do not count as equal.
                helper.assertTrue(ItemStack.isSameItemSameComponents(actual.get(index), expected.get(index)),
                        "Portfolio pages must match the category tab in " + category);
            }
        }
        helper.succeed();
    }
}
