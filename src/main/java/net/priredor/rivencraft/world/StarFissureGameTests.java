/*
 * Checks the Star Fissure feature from the authored page through to its placed footprint. The
 * first test compiles a book containing the fissure page into a plan and expects exactly one
 * feature choice with no material. That choice must survive a plan save and load, and the feature
 * must resolve without error on six terrain profiles. The second test checks that random selection
 * over seeds 0–127 gives the same answer on the standard, cave and void profiles, and that the
 * fissure footprint for a fixed seed and spawn is reproducible and bounded. The small helpers
 * build namespaced ids and symbol entries, and run the random-choice check the seed loop relies
 * on.
 */
package net.priredor.rivencraft.world;

import java.util.List;

import net.priredor.rivencraft.book.AgeFeatureSelection;
import net.priredor.rivencraft.book.AgeGenerationPlan;
import net.priredor.rivencraft.book.AgeGenerationProfiles;
import net.priredor.rivencraft.book.AgeRuntimeProfiles;
import net.priredor.rivencraft.book.AgeTraits;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.registry.ModBlocks;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.WritingEntry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("rivencraft_archive_generation")
@PrefixGameTestTemplate(false)
public final class StarFissureGameTests {
	private StarFissureGameTests() {
	}

	@GameTest(template = "empty")
	public static void authoredFissureIsWritableAndSaved(GameTestHelper helper) {
		RegistryAccess registries = helper.getLevel().registryAccess();
		helper.assertTrue(PageItem.bundledCreativeSymbols().contains("feature/star_fissures"), "Star Fissures must appear in the creative and JEI page feed");
		helper.assertTrue(PageItem.isUsableWriting(PageItem.createBundledCreativePage("feature/star_fissures")), "The page must be usable in an authored book");
		// The writing is the smallest useful book: a link panel, one terrain page and the fissure
		// page.
		OrderedWriting writing = new OrderedWriting(List.of(
				WritingEntry.linkPanel(), page("terrain/standard"), page("feature/star_fissures")
		));
		// Seed 58 drives both plan compilation and trait selection, so every run compiles the same
		// plan.
		AgeGenerationPlan plan = AgeGenerationPlan.compile(writing, 58L, AgeGenerationProfiles.STANDARD, AgeTraits.select(58L), registries);
		var resolved = AgeFeatureSelection.resolved(plan);
		helper.assertValueEqual(resolved.size(), 1, "One authored fissure must remain one feature choice");
		helper.assertValueEqual(resolved.getFirst().id(), AgeFeatureSelection.STAR_FISSURES, "The authored feature must be a Star Fissure");
		helper.assertTrue(resolved.getFirst().material().isEmpty(), "Star Fissures consume no material page");
		// The resolved list from a plan rebuilt by save then load must equal the original, so any
		// choice field lost in serialisation fails here.
		helper.assertValueEqual(AgeFeatureSelection.resolved(AgeGenerationPlan.load(plan.save())), resolved, "The feature must survive Age-plan save and load");
		helper.assertTrue(ModBlocks.STAR_FISSURE.get().defaultBlockState() != null, "The non-obtainable star portal block must be registered");

		// A Legacy fissure resolves without error in every terrain profile.
		for (String profile : List.of("standard", "amplified", "island", "flat", "cave", "void")) {
			helper.assertTrue(AgeFeatureSelection.error(AgeFeatureSelection.STAR_FISSURES, AgeRuntimeProfiles.resolve(id(profile)), registries) == null,
					"Legacy fissures can appear on " + profile + " terrain");
		}
		helper.succeed();
	}

	@GameTest(template = "empty")
	public static void randomFissuresAndSpawnFootprintAreStable(GameTestHelper helper) {
		RegistryAccess registries = helper.getLevel().registryAccess();
		int selected = 0;
		// Counts the seeds where the standard profile picks a fissure; the final check needs at
		// least one seed with a fissure and one without.
		for (long seed = 0L; seed < 128L; seed++) {
			// The same seed must select the same fissure regardless of the terrain profile.
			boolean standard = hasRandomFissure(seed, AgeGenerationProfiles.STANDARD, registries);
			if (standard) {
				selected++;
			}
			for (String profile : List.of("cave", "void")) {
				// Cave and void results are compared with the standard result for the same seed,
				// not with a fixed value.
				helper.assertValueEqual(hasRandomFissure(seed, id(profile), registries), standard, "Legacy small-feature selection must not depend on terrain");
			}
		}
		helper.assertTrue(selected > 0 && selected < 128, "The weighted Legacy grammar should select fissures in some, not all, random Ages");

		BlockPos spawn = new BlockPos(0, 64, 0);
		List<BlockPos> footprint = StarFissureFeature.footprint(58L, spawn);
		helper.assertValueEqual(footprint, StarFissureFeature.footprint(58L, spawn), "The Age seed and spawn must reproduce the same fissure");
		// orElseThrow fails the test outright if the footprint is empty.
		int minZ = footprint.stream().mapToInt(Vec3i::getZ).min().orElseThrow();
		int maxZ = footprint.stream().mapToInt(Vec3i::getZ).max().orElseThrow();
		helper.assertTrue(minZ >= 8 && minZ <= 23, "Legacy starts 8–23 blocks past the spawn chunk's Z edge");
		// The row count is inclusive: for example, minZ 10 and maxZ 29 give 20 rows, the lower
		// bound, which matches 10 paired rows.
		helper.assertTrue(maxZ - minZ + 1 >= 20 && maxZ - minZ + 1 <= 34, "Legacy's rift spans 10–17 paired Z rows");
		for (int z = minZ; z <= maxZ; z++) {
			// Copied into an effectively final local so the filter lambda can capture it.
			int row = z;
			// The X values are sorted so neighbours can be compared; requiring each step to be
			// exactly +1 also rejects duplicate X in a row.
			int[] xs = footprint.stream().filter(pos -> pos.getZ() == row).mapToInt(Vec3i::getX).sorted().toArray();
			helper.assertTrue(xs.length > 0, "Every Z row must contain portal tiles");
			for (int i = 1; i < xs.length; i++) {
				helper.assertValueEqual(xs[i], xs[i - 1] + 1, "Each jagged Legacy row remains contiguous");
			}
		}
		helper.succeed();
	}

	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("rivencraft", path);
	}

	/**
	 * True when any random feature choice for this seed and resolved profile has the Star Fissure
	 * id.
	 */
	private static boolean hasRandomFissure(long seed, ResourceLocation profile, RegistryAccess registries) {
		return AgeFeatureSelection.randomChoices(seed, AgeRuntimeProfiles.resolve(profile), registries).stream()
				.anyMatch(choice -> choice.id().equals(AgeFeatureSelection.STAR_FISSURES));
	}

	private static WritingEntry page(String path) {
		return WritingEntry.symbol(new SymbolReference(id(path)));
	}
}
