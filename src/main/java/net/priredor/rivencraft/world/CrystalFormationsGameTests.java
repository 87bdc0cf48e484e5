/*
 * Runs one game test for the crystal formations feature on the empty template. It first checks
 * that the bundled creative page is usable writing and compiles into a plan whose first resolved
 * feature is crystal formations, and that this choice survives save and load. It then checks that
 * growth steps from air through three bud sizes to a cluster, and that site placement is
 * repeatable and reachable. succeed is reached only if no assertion fails first.
 */
package net.priredor.rivencraft.world;

import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import net.priredor.rivencraft.block.BuddingCrystalBlock;
import net.priredor.rivencraft.book.AgeFeatureSelection;
import net.priredor.rivencraft.book.AgeGenerationPlan;
import net.priredor.rivencraft.book.AgeGenerationProfiles;
import net.priredor.rivencraft.book.AgeTraits;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.registry.ModBlocks;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.WritingEntry;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the tests under this batch name. With template prefixing turned off, the template is
 * looked up as "empty" rather than with the class name in front.
 */
@GameTestHolder("rivencraft_archive_generation")
@PrefixGameTestTemplate(false)
public final class CrystalFormationsGameTests {
    private CrystalFormationsGameTests() {
    }

    @GameTest(template = "empty")
    public static void authoredCrystalPageAndGrowth(GameTestHelper helper) {
        ItemStack page = PageItem.createBundledCreativePage("feature/crystal_formations");
        helper.assertTrue(PageItem.isUsableWriting(page), "Crystal Formations page must be writable");

        // The writing is a link panel, the standard terrain symbol, then the crystal feature
        // symbol. It is compiled with seed 57 and the traits selected for that same seed, against
        // the level's registries.
        AgeGenerationPlan plan = AgeGenerationPlan.compile(
                new OrderedWriting(List.of(WritingEntry.linkPanel(),
                        WritingEntry.symbol(new SymbolReference(ResourceLocation.fromNamespaceAndPath(
                                "rivencraft", "terrain/standard"))),
                        WritingEntry.symbol(new SymbolReference(ResourceLocation.fromNamespaceAndPath(
                                "rivencraft", "feature/crystal_formations"))))),
                57L, AgeGenerationProfiles.STANDARD, AgeTraits.select(57L),
                helper.getLevel().registryAccess());
        // getFirst means crystal formations must come first among the resolved features.
        helper.assertValueEqual(AgeFeatureSelection.resolved(plan).getFirst().id(),
                AgeFeatureSelection.CRYSTAL_FORMATIONS, "Page must compile to the crystal feature");
        // Compares the resolved features after a save and load round trip against those of the
        // original plan.
        helper.assertValueEqual(AgeFeatureSelection.resolved(AgeGenerationPlan.load(plan.save())),
                AgeFeatureSelection.resolved(plan), "Crystal choice must survive saving");

        // Each nextStage call checks one step of the growth chain for a bud facing up.
        helper.assertValueEqual(BuddingCrystalBlock.nextStage(Blocks.AIR.defaultBlockState(), Direction.UP),
                ModBlocks.SMALL_CRYSTAL_BUD.get(), "Air must begin the blue bud sequence");
        helper.assertValueEqual(BuddingCrystalBlock.nextStage(ModBlocks.SMALL_CRYSTAL_BUD.get().defaultBlockState()
                        .setValue(AmethystClusterBlock.FACING, Direction.UP), Direction.UP),
                ModBlocks.MEDIUM_CRYSTAL_BUD.get(), "Small buds must grow into medium buds");
        helper.assertValueEqual(BuddingCrystalBlock.nextStage(ModBlocks.MEDIUM_CRYSTAL_BUD.get().defaultBlockState()
                        .setValue(AmethystClusterBlock.FACING, Direction.UP), Direction.UP),
                ModBlocks.LARGE_CRYSTAL_BUD.get(), "Medium buds must grow into large buds");
        helper.assertValueEqual(BuddingCrystalBlock.nextStage(ModBlocks.LARGE_CRYSTAL_BUD.get().defaultBlockState()
                        .setValue(AmethystClusterBlock.FACING, Direction.UP), Direction.UP),
                ModBlocks.CRYSTAL_CLUSTER.get(), "Large buds must grow into shard-bearing clusters");
        // A bud facing north with growth requested upward gives null, so growth only advances buds
        // that face the given direction.
        helper.assertTrue(BuddingCrystalBlock.nextStage(ModBlocks.LARGE_CRYSTAL_BUD.get().defaultBlockState()
                .setValue(AmethystClusterBlock.FACING, Direction.NORTH), Direction.UP) == null,
                "Growth must not change a bud facing away from its budding block");
        helper.assertTrue(ModBlocks.BUDDING_CRYSTAL.get().defaultBlockState().isRandomlyTicking(),
                "Budding crystals must receive random growth ticks");

        // The same age seed, chunk and occurrence must give an equal Site record, or both must
        // give null.
        CrystalFormationsFeature.Site site = CrystalFormationsFeature.site(57L, new ChunkPos(10, -3), 0);
        helper.assertTrue(Objects.equals(site, CrystalFormationsFeature.site(57L, new ChunkPos(10, -3), 0)),
                "Formation placement must be deterministic per Age and chunk");
        // Checks chunks x 0..99 at z -3. At one in fifteen per chunk, a hundred tries all missing
        // would be about 0.1% likely; the seed is fixed, so the outcome is the same on every run.
        helper.assertTrue(IntStream.range(0, 100).anyMatch(x ->
                CrystalFormationsFeature.site(57L, new ChunkPos(x, -3), 0) != null),
                "Authored crystal formations must have reachable placement sites");
        helper.succeed();
    }
}
