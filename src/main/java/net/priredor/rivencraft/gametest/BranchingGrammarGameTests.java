/*
 * Game tests for how WritingGrammar classifies ordered writings and how BookBinderBlockEntity
 * applies that during assembly. The first test parses hand-built OrderedWriting lists and checks
 * that fatal errors, seeded completions and instability are reported separately, with instability
 * given as a numeric score. The second fills a placed binder's slots step by step and calls
 * canAssemble and consumeAssembly after each step. This shows that rejected writings leave every
 * input in place before an accepted writing is previewed. Two small helpers turn ID strings into
 * symbol entries or symbol Page stacks.
 */
package net.priredor.rivencraft.gametest;

import java.util.List;
import java.util.UUID;

import net.priredor.rivencraft.block.entity.BookBinderBlockEntity;
import net.priredor.rivencraft.book.AgeReference;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.registry.ModBlocks;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.priredor.rivencraft.registry.ModItems;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.WritingEntry;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Validates Branching Grammar and its structural contract during assembly. */
@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class BranchingGrammarGameTests {
    private BranchingGrammarGameTests() {}

    @GameTest(template = "empty")
    public static void writingOutcomesAreDistinct(GameTestHelper helper) {
        WritingEntry linkPanel = WritingEntry.linkPanel();
        WritingEntry terrain = symbol("rivencraft:terrain/standard");
        WritingEntry weather = symbol("rivencraft:weather/normal");
        // An ID with no symbol definition behind it, used to produce an unresolved reference.
        WritingEntry unknown = symbol("example:missing_definition");

        // Terrain without a Link Panel; orElseThrow makes the test fail outright if no error is
        // reported at all.
        WritingGrammar.Result assemblable = WritingGrammar.parse(new OrderedWriting(List.of(terrain)));
        helper.assertValueEqual(assemblable.firstError().orElseThrow().severity(), WritingGrammar.Severity.FATAL,
                "A missing Link Panel is fatal");

        helper.assertTrue(!WritingGrammar.parse(new OrderedWriting(List.of(linkPanel, unknown))).canCreate(),
                "An unresolved symbol must remain fatal");

        // Panel plus terrain alone: canCreate stays true while firstIncomplete reports the missing
        // parts as SEEDED_COMPLETION, and the instability stays zero.
        WritingGrammar.Result complete = WritingGrammar.parse(new OrderedWriting(List.of(linkPanel, terrain)));
        helper.assertTrue(complete.canCreate() && complete.firstIncomplete().isPresent(),
                "Missing branches should be seeded rather than rejected");
        helper.assertValueEqual(complete.firstIncomplete().orElseThrow().severity(),
                WritingGrammar.Severity.SEEDED_COMPLETION, "Seeded completion needs its own classification");
        helper.assertValueEqual(complete.writingInstability(), 0, "Missing branches alone must not make an Age unstable");

        // Weather placed before terrain, and terrain written twice. This is expected to score 600,
        // against 500 in the binder test, where the duplicate terrain has no weather page ahead of
        // it.
        OrderedWriting misplaced = new OrderedWriting(List.of(linkPanel, weather, terrain, terrain));
        WritingGrammar.Result preview = WritingGrammar.parse(misplaced);
        helper.assertTrue(preview.canCreate() && preview.firstInstability().isPresent(),
                "Supported order and duplicate defects should remain authorable");
        helper.assertValueEqual(preview.writingInstability(), 600, "A misplaced terrain and duplicate choice should score once each");
        // Four entries give three symbols, so the Link Panel is not counted in symbols(); index 2
        // is the second terrain page, which shows duplicates are kept rather than merged.
        helper.assertValueEqual(preview.symbols().size(), 3, "The diagnostic must preserve all authored page IDs and order");
        helper.assertValueEqual(preview.symbols().get(2).reference().id(), ResourceLocation.parse("rivencraft:terrain/standard"),
                "The duplicate page must remain in the frozen writing");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void rejectedBinderKeepsInputsAndUnstablePreview(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(pos, ModBlocks.BOOK_BINDER.get().defaultBlockState(), Block.UPDATE_ALL);
        BookBinderBlockEntity binder = (BookBinderBlockEntity) helper.getLevel().getBlockEntity(pos);
        helper.assertTrue(binder != null, "Binder must exist");
        // A random UUID suffix gives each run a distinct title.
        binder.setTitle("Grammar Transaction " + UUID.randomUUID());
        binder.setItem(0, new ItemStack(Items.LEATHER));
        binder.setItem(3, page("rivencraft:terrain/standard"));

        // Because && short-circuits, consumeAssembly is only called after canAssemble has refused,
        // so this checks that consumeAssembly refuses on its own without consuming anything.
        helper.assertTrue(!binder.canAssemble() && !binder.consumeAssembly(),
                "Missing panel must reject before consuming inputs");
        helper.assertTrue(binder.getItem(0).is(Items.LEATHER) && binder.getItem(3).is(ModItems.PAGE.get()),
                "A structural failure must preserve cover and page");

        binder.setItem(1, PageItem.createLinkPanelPage());
        // createRecoveredPage lets a page carry an ID that has no registry entry, here
        // example:missing.
        binder.setItem(4, PageItem.createRecoveredPage(new SymbolReference(ResourceLocation.parse("example:missing"))));
        helper.assertTrue(!binder.canAssemble() && !binder.consumeAssembly(),
                "Missing registry entry must reject without consuming ink or pages");
        helper.assertTrue(!binder.getItem(1).isEmpty() && !binder.getItem(4).isEmpty(),
                "Rejected writing must keep the Link Panel and unresolved Page");

        // Replacing the unresolved page with a second terrain page turns the fatal error into an
        // instability that the binder accepts.
        binder.setItem(4, page("rivencraft:terrain/standard"));
        helper.assertTrue(binder.canAssemble(), "Known duplicate terrain should be accepted as unstable");
        helper.assertValueEqual(binder.writingGrammar().writingInstability(), 500,
                "Binder must expose the instability cost before assembly");
        // previewBook is read without consuming inputs; the instanceof check also fails if the
        // component is absent, since instanceof is false for null.
        ItemStack preview = binder.previewBook();
        helper.assertTrue(preview.get(ModDataComponents.AGE_REFERENCE.get()) instanceof AgeReference,
                "Accepted writing must preview a stable Age identity without consuming inputs");
        helper.succeed();
    }

    /**
     * Parses a namespaced ID such as rivencraft:weather/normal into a symbol writing entry.
     */
    private static WritingEntry symbol(String id) {
        return WritingEntry.symbol(new SymbolReference(ResourceLocation.parse(id)));
    }

    /**
     * Builds a symbol Page stack for the given ID, in the form placed into binder slots.
     */
    private static ItemStack page(String id) {
        return PageItem.createSymbolPage(new SymbolReference(ResourceLocation.parse(id)));
    }
}
