/*
 * Game test checking that a book binder and a notebook keep pages placed far into their slot
 * ranges. The binder is filled with 32 inserted pages plus one page in its last fixed slot. It is
 * saved to NBT and loaded into a fresh block entity, and then its slots, next page index and
 * grammar are asserted. A sparse 252-entry notebook list is then checked for its size and its
 * count of real pages.
 */
package net.priredor.rivencraft.gametest;

import java.util.ArrayList;
import java.util.List;

import net.priredor.rivencraft.block.entity.BookBinderBlockEntity;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.registry.ModBlocks;
import net.priredor.rivencraft.registry.ModItems;
import net.priredor.rivencraft.writing.NotebookContents;
import net.priredor.rivencraft.writing.SymbolReference;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class BookPageCapacityGameTests {
    private BookPageCapacityGameTests() {}

    /**
     * Builds a symbol page from a rivencraft-namespaced id, so "terrain/standard" becomes
     * rivencraft:terrain/standard.
     */
    private static ItemStack page(String path) {
        return PageItem.createSymbolPage(
                new SymbolReference(ResourceLocation.fromNamespaceAndPath("rivencraft", path)));
    }

    @GameTest(template = "empty")
    public static void binderAndNotebookRetainPagesBeyondOldLimit(GameTestHelper helper) {
        // Converts the structure-relative position into a world position before the binder is
        // placed there.
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(pos, ModBlocks.BOOK_BINDER.get().defaultBlockState(), Block.UPDATE_ALL);
        // The cast relies on setBlock having created the binder's block entity at that position.
        BookBinderBlockEntity binder = (BookBinderBlockEntity) helper.getLevel().getBlockEntity(pos);
        binder.setTitle("Long Age");
        // Slots 0 and 1 get leather and a link panel page before any page is inserted.
        binder.setItem(0, new ItemStack(Items.LEATHER));
        binder.setItem(1, PageItem.createLinkPanelPage());
        // Each of the 32 identical terrain pages must be accepted, so the test stops at the first
        // rejected insert.
        for (int index = 0; index < 32; index++) {
            helper.assertTrue(binder.insertPage(index, page("terrain/standard")), "Binder must accept page " + (index + 1));
        }
        // Writes straight into slot 254, bypassing insertPage, to put a page in the final fixed
        // slot.
        binder.setItem(254, page("weather/normal"));

        // A separate block entity loaded from the saved data tests the serialization round trip
        // rather than the live binder.
        BookBinderBlockEntity restored = new BookBinderBlockEntity(pos, binder.getBlockState());
        restored.setLevel(helper.getLevel());
        restored.loadWithComponents(
                binder.saveWithoutMetadata(helper.getLevel().registryAccess()),
                helper.getLevel().registryAccess());
        helper.assertValueEqual(restored.nextPageIndex(), 252, "Binder must retain its highest valid page position after reload");
        helper.assertTrue(restored.getItem(34).is(ModItems.PAGE.get()), "Page 32 must survive reload");
        helper.assertTrue(restored.getItem(254).is(ModItems.PAGE.get()), "The final fixed-slot page must survive reload");
        // The 33 symbols are the 32 inserted terrain pages plus the weather page in slot 254.
        helper.assertValueEqual(restored.writingGrammar().symbols().size(), 33, "Grammar must retain all authored pages");

        List<ItemStack> notebookPages = new ArrayList<>();
        // Padding with 252 empty stacks leaves only indices 31 and 251 holding pages once the two
        // sets below run.
        for (int index = 0; index < 252; index++) {
            notebookPages.add(ItemStack.EMPTY);
        }
        notebookPages.set(31, page("terrain/standard"));
        notebookPages.set(251, page("weather/normal"));
        NotebookContents notebook = new NotebookContents(notebookPages);
        // The size keeps the trailing position 251, while pageCount counts only the two non-empty
        // entries.
        helper.assertValueEqual(notebook.pages().size(), 252, "Notebook must retain its highest valid page position");
        helper.assertValueEqual(notebook.pageCount(), 2, "Sparse Notebook contents must retain both pages");
        helper.succeed();
    }

}
