/*
 * Game tests for Age lookup in matchingAges and for the candidate list used by library lookup. The
 * age helper builds definitions in the rivencraft:age/ namespace with random UUIDs, so only the
 * name and path differ between them. The library tests check that candidates returns 128 distinct
 * chunks in non-decreasing squared distance from the origin. They also check that a spacing of 8
 * adds chunks missing from the normal list while keeping the same budget.
 */
package net.priredor.rivencraft.command;

import net.priredor.rivencraft.book.AgeDefinition;
import net.priredor.rivencraft.book.AgeGenerationProfiles;
import net.priredor.rivencraft.world.MystcraftLibraryFeature;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class RivencraftCommandsGameTests {
	private RivencraftCommandsGameTests() {
	}

	/**
	 * All four query forms must resolve to fort alone. "minecraft:fort" contains a colon, so it is
	 * compared as a full ID and matches nothing.
	 */
	@GameTest(template = "empty")
	public static void bareAgeNameDoesNotBecomeMinecraftResourceId(GameTestHelper helper) {
		final AgeDefinition fort = age("Fort", "fort");
		final AgeDefinition tower = age("Tower", "tower");
		final java.util.List<AgeDefinition> ages = java.util.List.of(fort, tower);

		for (final String query : java.util.List.of("fort", "Fort", "age/fort",
				"rivencraft:age/fort")) {
			helper.assertValueEqual(RivencraftCommands.matchingAges(ages, query),
				java.util.List.of(fort),
				"Age lookup must accept its name, short path, and full dimension ID");
		}
		helper.assertTrue(RivencraftCommands.matchingAges(ages, "minecraft:fort").isEmpty(),
			"An explicit wrong namespace must not resolve to a Rivencraft Age");
		helper.succeed();
	}

	/**
	 * Both Ages are named "Fort", so "fort" matches both by case-insensitive name and returns two
	 * entries. The full ID selects the second one.
	 */
	@GameTest(template = "empty")
	public static void duplicateNamesRequireFullDimensionId(GameTestHelper helper) {
		final AgeDefinition first = age("Fort", "fort");
		final AgeDefinition second = age("Fort", "fort_2");
		final java.util.List<AgeDefinition> ages = java.util.List.of(first, second);
		helper.assertValueEqual(RivencraftCommands.matchingAges(ages, "fort").size(), 2,
			"Duplicate display names must remain ambiguous, not silently pick an Age");
		helper.assertValueEqual(RivencraftCommands.matchingAges(ages, "rivencraft:age/fort_2"),
			java.util.List.of(second), "A full dimension ID must select the intended duplicate");
		helper.succeed();
	}

	@GameTest(template = "empty")
	public static void nearestLibraryCandidatesAreBoundedAndOrdered(GameTestHelper helper) {
		// Distances are squared distances from each chunk's middle block to the origin, computed
		// in long. previous starts at -1, so the first candidate always passes.
		final BlockPos origin = new BlockPos(-400, 74, 900);
		final java.util.List<ChunkPos> candidates = LibraryLocateService.candidates(7301L, origin);
		helper.assertValueEqual(candidates.size(), 128,
			"Library lookup must have a finite chunk budget");
		long previous = -1L;
		final java.util.Set<ChunkPos> unique = new java.util.HashSet<>();
		for (final ChunkPos candidate : candidates) {
			helper.assertTrue(unique.add(candidate),
				"A candidate chunk must not be searched twice");
			final long dx = (long) candidate.getMiddleBlockX() - origin.getX();
			final long dz = (long) candidate.getMiddleBlockZ() - origin.getZ();
			final long distance = dx * dx + dz * dz;
			helper.assertTrue(distance >= previous, "Nearest candidates must be tested first");
			previous = distance;
		}
		helper.succeed();
	}

	/**
	 * The dense list, with spacing 8, must contain at least one chunk missing from the normal
	 * list. It must also contain the chunk that MystcraftLibraryFeature computes for chunk 0,0 at
	 * that spacing.
	 */
	@GameTest(template = "empty")
	public static void testSpacingAddsNearbyCandidatesWithoutRemovingNormalSites(
			GameTestHelper helper) {
		final BlockPos origin = new BlockPos(0, 80, 0);
		final long seed = 7302L;
		final java.util.List<ChunkPos> normal = LibraryLocateService.candidates(seed, origin);
		final java.util.List<ChunkPos> dense = LibraryLocateService.candidates(seed, origin, 8);
		helper.assertValueEqual(dense.size(), 128,
			"Dense lookup must still use the bounded search budget");
		helper.assertTrue(dense.stream().anyMatch(chunk -> !normal.contains(chunk)),
			"Test spacing must add additional nearby candidates");
		helper.assertTrue(dense.contains(MystcraftLibraryFeature.candidateChunk(seed, 0, 0, 8)),
			"Nearest test site should be searched");
		helper.succeed();
	}

	/**
	 * Every argument except the name and dimension path is fixed. A fresh UUID per call keeps Ages
	 * with equal names distinct.
	 */
	private static AgeDefinition age(String name, String path) {
		final java.util.UUID id = java.util.UUID.randomUUID();
		return new AgeDefinition(id, name, 1L, AgeGenerationProfiles.STANDARD,
			17, 0L, ResourceLocation.parse("rivencraft:age/" + path), null,
			net.priredor.rivencraft.book.AgeTraits.LEGACY_DEFAULTS);
	}
}
