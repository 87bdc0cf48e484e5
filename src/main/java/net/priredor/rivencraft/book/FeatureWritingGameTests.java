/*
 * Game tests for compiling authored Age writing into an AgeGenerationPlan, with a focus on the
 * feature list each plan resolves. Each writing starts with a link panel, followed by terrain,
 * biome, Block or Fluid material, and feature symbol pages. Most tests compile with a fixed seed
 * and then check three things: the resolved feature choices keep their written order, each choice
 * has the right material, and the choices are unchanged after a save() and load() round trip.
 * Invalid combinations go through rejects, which expects an IllegalArgumentException whose message
 * contains a given phrase. Two tests create a live Age dimension through AgeDimensionService and
 * inspect the loaded level one tick later.
 */
package net.priredor.rivencraft.book;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.world.AgeDenseOres;
import net.priredor.rivencraft.world.AgeFeatureChunkGenerator;
import net.priredor.rivencraft.writing.BlockSymbolPages;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolCatalog;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.WritingEntry;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Every test names the "empty" template; with prefixing turned off, that name is used as written
 * rather than prefixed with the class name.
 */
@GameTestHolder("rivencraft_archive_generation")
@PrefixGameTestTemplate(false)
public final class FeatureWritingGameTests {
	/**
	 * All members are static test methods or helpers, so no instance is ever needed.
	 */
	private FeatureWritingGameTests() {
	}

	/**
	 * Checks three things: every supported feature path is offered as a usable creative page; a
	 * five-feature writing resolves in the same order; and each resolved feature that needs a
	 * vanilla placed feature finds one in the registry.
	 */
	@GameTest(template = "empty")
	public static void featurePagesCompileToFrozenVanillaPlacements(GameTestHelper helper) {
		var registries = helper.getLevel().registryAccess();
		// Set.of throws on duplicate elements, so each path may appear only once; its iteration
		// order is unspecified, which the loop below does not depend on.
		var pages = Set.<String>of(
			"feature/caves",
			"feature/flowers",
			"feature/trees",
			"feature/huge_trees",
			"feature/rocks",
			"feature/lava_lakes",
			"feature/surface_lakes",
			"feature/deep_lakes",
			"feature/ravines",
			"feature/floating_islands",
			"feature/tendrils",
			"feature/skylands",
			"feature/spheres",
			"feature/spikes",
			"feature/dungeons",
			"feature/mineshafts",
			"feature/nether_fortresses",
			"feature/strongholds",
			"feature/villages",
			"feature/trial_chambers",
			"feature/bastions",
			"feature/buried_treasure",
			"feature/shipwrecks",
			"feature/ocean_ruins",
			"feature/pillager_outposts",
			"feature/ruined_portals",
			"feature/nether_fossils",
			"feature/ancient_cities",
			"feature/trail_ruins",
			"feature/dense_ores",
			"feature/obelisks",
			"feature/crystal_formations",
			"feature/star_fissures"
		);
		helper.assertTrue(PageItem.bundledCreativeSymbols().containsAll(pages),
			"Supported feature pages must appear in the creative and JEI symbol feed");
		// Each path is turned into a bundled creative page item and must pass the same usability
		// check that authored writing uses.
		for (var path : pages) {
			helper.assertTrue(PageItem.isUsableWriting(PageItem.createBundledCreativePage(path)),
				path + " must be usable in authored writing");
		}
		// The biome page plus "biome/single" fixes plains as the only biome, so the feature checks
		// do not depend on a random biome roll.
		var writing = new OrderedWriting(List.of(
			panel(),
			page("terrain/standard"),
			page("biome/plains"),
			page("biome/single"),
			page("feature/caves"),
			page("feature/flowers"),
			page("feature/trees"),
			page("feature/rocks"),
			page("feature/lava_lakes")
		));
		// The plan seed and the trait seed are both 87, which keeps the traits, and any material
		// seeded from them, the same on every run.
		var plan = AgeGenerationPlan.compile(
			writing,
			87L,
			AgeGenerationProfiles.STANDARD,
			AgeTraits.select(87L),
			registries
		);
		// Resolved choices pair each feature ID with an optional material; they are compared by
		// equality throughout this file.
		var resolved = AgeFeatureSelection.resolved(plan);
		helper.assertValueEqual(
			resolved.stream().map(AgeFeatureSelection.Choice::id).toList(),
			List.of(
				id("caves"),
				id("flowers"),
				id("trees"),
				id("rocks"),
				id("lava_lakes")
			),
			"The compiled Age plan must keep feature order and exact semantic IDs"
		);
		// Rocks and lakes must carry a chosen, valid material in the compiled plan.
		for (var choice : resolved) {
			// Only rock and lake features are checked here; caves, flowers and trees in this
			// writing carry no material requirement.
			if (AgeFeatureSelection.isRock(choice.id()) || AgeFeatureSelection.isLake(choice.id())) {
				helper.assertTrue(choice.material().isPresent() && AgeFeatureSelection.materialError(choice) == null,
					"Unmodified rocks and lakes must choose a valid material from the registry");
			}
		}
		// The plan is saved, reloaded and resolved again, and the result must equal the original,
		// so materials chosen during compile are stored rather than derived again on load.
		helper.assertValueEqual(
			AgeFeatureSelection.resolved(AgeGenerationPlan.load(plan.save())),
			AgeFeatureSelection.resolved(plan),
			"Features must survive the saved-plan round trip"
		);
		// Features handled by this mod's own generation are skipped. In this writing only caves is
		// skipped, so flowers, trees, rocks and lava_lakes must each resolve to a registered
		// placed feature.
		for (var choice : AgeFeatureSelection.resolved(plan)) {
			if (AgeFeatureSelection.caves(choice.id())
				|| AgeFeatureSelection.ravines(choice.id())
				|| AgeFeatureSelection.floatingIslands(choice.id())
				|| AgeFeatureSelection.tendrils(choice.id())
				|| AgeFeatureSelection.skylands(choice.id())
				|| AgeFeatureSelection.spheres(choice.id())
				|| AgeFeatureSelection.spikes(choice.id())
				|| AgeFeatureSelection.obelisks(choice.id())
				|| choice.id().equals(AgeFeatureSelection.CRYSTAL_FORMATIONS)
				|| choice.id().equals(AgeFeatureSelection.STAR_FISSURES)
				|| choice.id().equals(AgeDenseOres.ID)) {
				continue; // Not backed by a vanilla placed feature.
			}
			// placedFeature maps the semantic feature ID to a placed-feature location, which is
			// then looked up in the level's PLACED_FEATURE registry.
			var placement = AgeFeatureSelection.placedFeature(choice.id());
			helper.assertTrue(
				registries.lookupOrThrow(Registries.PLACED_FEATURE)
					.get(ResourceKey.create(Registries.PLACED_FEATURE, placement)).isPresent(),
				choice.id() + " must map to an existing vanilla placed feature"
			);
		}
		// A game test that never calls succeed fails when it times out, so every test in this file
		// ends with this call.
		helper.succeed();
	}

	/**
	 * Checks that feature and terrain or biome mismatches are reported during compile, and that a
	 * valid surface feature still compiles when the layers are called one at a time.
	 */
	@GameTest(template = "empty")
	public static void unsupportedFeaturesAndTerrainsFailBeforeBinding(GameTestHelper helper) {
		var registries = helper.getLevel().registryAccess();
		// An unknown feature ID checked against the STANDARD runtime profile must produce a
		// diagnostic naming it as unsupported.
		helper.assertTrue(
			AgeFeatureSelection.error(
				id("unknown"),
				AgeRuntimeProfiles.resolve(AgeGenerationProfiles.STANDARD),
				registries
			).contains("Unsupported feature"),
			"Unimplemented feature meanings must report a diagnostic"
		);
		// Flat terrain lacks the surface noise that flowers and lava lakes need and the noise that
		// caves need; Cave terrain has noise but no surface.
		rejects(helper, new OrderedWriting(List.of(panel(), page("terrain/flat"), page("feature/flowers"))),
			"requires surface noise terrain");
		rejects(helper, new OrderedWriting(List.of(panel(), page("terrain/flat"), page("feature/caves"))),
			"requires noise terrain");
		rejects(helper, new OrderedWriting(List.of(panel(), page("terrain/cave"), page("feature/lava_lakes"))),
			"requires surface noise terrain");
		// Compile reports failure by throwing, so this non-null check mainly confirms that Cave
		// terrain with caves compiles without an exception.
		helper.assertTrue(AgeGenerationPlan.compile(
			new OrderedWriting(List.of(panel(), page("terrain/cave"), page("feature/caves"))),
			87L,
			AgeGenerationProfiles.STANDARD,
			AgeTraits.select(87L),
			registries
		) != null, "Caves must add carving to Cave terrain as well as surface noise terrain");
		// Trees are rejected on a Nether biome even when the terrain is standard noise, so biome
		// compatibility is checked separately from terrain.
		rejects(helper, new OrderedWriting(List.of(
			panel(),
			page("terrain/standard"),
			page("biome/nether_wastes"),
			page("biome/single"),
			page("feature/trees")
		)), "surface Overworld biome");
		// Runs the compile stages directly: parse the writing, resolve the runtime profile,
		// compile the biome selection, then compile the features with the same seed 87. The
		// writing is parsed twice, once for each selection, and flowers must resolve with no
		// material.
		helper.assertTrue(
			AgeFeatureSelection.compile(
			WritingGrammar.parse(new OrderedWriting(List.of(panel(), page("terrain/standard"), page("feature/flowers")))),
			AgeRuntimeProfiles.resolve(AgeGenerationProfiles.STANDARD),
			AgeBiomeSelection.compile(
				WritingGrammar.parse(new OrderedWriting(List.of(panel(), page("terrain/standard"), page("feature/flowers")))),
				AgeTraits.select(87L),
				AgeRuntimeProfiles.resolve(AgeGenerationProfiles.STANDARD),
				87L,
				registries
			),
			registries,
			87L
		).contains(choice("flowers")), "A valid surface feature must still compile");
		helper.succeed();
	}

	/**
	 * Checks that Floating Islands adds to each supported terrain without replacing it, receives a
	 * seeded or authored material, and is never added by a page-free plan.
	 */
	@GameTest(template = "empty")
	public static void floatingIslandsAreAdditiveAcrossSupportedTerrains(GameTestHelper helper) {
		// Cave terrain is left out of this loop because it is expected to reject Floating Islands
		// further down.
		for (var terrain : List.of("standard", "amplified", "flat", "void")) {
			var writing = new OrderedWriting(List.of(
				panel(),
				page("terrain/" + terrain),
				page("feature/floating_islands")
			));
			var plan = AgeGenerationPlan.compile(
				writing,
				450L,
				AgeGenerationProfiles.STANDARD,
				AgeTraits.select(450L),
				helper.getLevel().registryAccess()
			);
			// The plan must still report the written terrain page as its terrain.
			helper.assertValueEqual(plan.authoredTerrain(), id(terrain),
				"Floating Islands must not replace the terrain page");
			var resolved = AgeFeatureSelection.resolved(plan);
			helper.assertValueEqual(
				resolved.stream().map(AgeFeatureSelection.Choice::id).toList(),
				List.of(id("floating_islands")),
				"The island feature must be frozen independently of terrain"
			);
			// getFirst is the single resolved choice, which is Floating Islands in this writing.
			helper.assertTrue(
				resolved.getFirst().material().isPresent()
					&& AgeFeatureSelection.materialError(resolved.getFirst()) == null,
				"An unmodified island feature must choose a valid full-block material"
			);
			// The chosen material is saved with the plan; reload must not re-seed it.
			helper.assertValueEqual(
				AgeFeatureSelection.resolved(AgeGenerationPlan.load(plan.save())),
				resolved,
				"The seeded island material must survive an Age reload"
			);
		}
		rejects(helper, new OrderedWriting(List.of(panel(), page("terrain/cave"), page("feature/floating_islands"))),
			"cannot form above Cave terrain");
		// A preceding full-block page replaces the seeded choice.
		var materialWriting = new OrderedWriting(List.of(
			panel(),
			page("terrain/flat"),
			block("glowstone"),
			page("feature/floating_islands")
		));
		// With glowstone written right before the feature, the resolved material must be exactly
		// glowstone instead of a seeded pick.
		var materialPlan = AgeGenerationPlan.compile(
			materialWriting,
			450L,
			AgeGenerationProfiles.STANDARD,
			AgeTraits.select(450L),
			helper.getLevel().registryAccess()
		);
		// Minecraft-namespace IDs come from withDefaultNamespace, while feature IDs use the
		// rivencraft namespace through id.
		helper.assertValueEqual(
			AgeFeatureSelection.resolved(materialPlan),
			List.of(new AgeFeatureSelection.Choice(
				id("floating_islands"),
				Optional.of(ResourceLocation.withDefaultNamespace("glowstone"))
			)),
			"A preceding full-block page must set the island interior"
		);
		// A page-free plan must resolve to no features at all.
		var randomPlan = AgeGenerationPlan.compile(
			new OrderedWriting(List.of(panel())),
			450L,
			AgeGenerationProfiles.STANDARD,
			AgeTraits.select(450L),
			helper.getLevel().registryAccess()
		);
		helper.assertValueEqual(
			AgeFeatureSelection.resolved(randomPlan),
			List.of(),
			"A page-free plan must not implicitly author Floating Islands"
		);
		helper.succeed();
	}

	/**
	 * Checks that Tendrils is accepted by every loaded runtime profile, compiles on six terrains
	 * with a stable material, takes a written Block material, and can appear among random Cave
	 * choices.
	 */
	@GameTest(template = "empty")
	public static void tendrilsAreAuthoredAndCanAppearInRandomAges(GameTestHelper helper) {
		var registries = helper.getLevel().registryAccess();
		// Tendrils must be accepted by every loaded terrain profile.
		AgeRuntimeProfiles.profiles().forEach((profileId, profile) ->
			helper.assertTrue(
				AgeFeatureSelection.error(id("tendrils"), profile, registries) == null,
				"Tendrils must support loaded terrain profile " + profileId
			));
		// Unlike Floating Islands, Tendrils is also expected to compile on island and cave
		// terrain.
		for (var terrain : List.of("standard", "amplified", "island", "flat", "void", "cave")) {
			var writing = new OrderedWriting(List.of(
				panel(),
				page("terrain/" + terrain),
				page("feature/tendrils")
			));
			var plan = AgeGenerationPlan.compile(
				writing,
				450L,
				AgeGenerationProfiles.STANDARD,
				AgeTraits.select(450L),
				registries
			);
			var choices = AgeFeatureSelection.resolved(plan);
			// Exactly one choice is expected because Tendrils is the only feature page written.
			helper.assertValueEqual(choices.size(), 1, "Tendrils must compile on " + terrain + " terrain");
			helper.assertValueEqual(choices.getFirst().id(), id("tendrils"),
				"Tendrils must not replace the terrain page");
			helper.assertTrue(
				choices.getFirst().material().isPresent()
					&& AgeFeatureSelection.materialError(choices.getFirst()) == null,
				"Unmodified Tendrils must choose a full-block material"
			);
			helper.assertValueEqual(
				AgeFeatureSelection.resolved(AgeGenerationPlan.load(plan.save())),
				choices,
				"The Tendrils material must survive a plan reload"
			);
		}
		// A preceding Block page sets the material like other material modifiers.
		var materialWriting = new OrderedWriting(List.of(
			panel(), page("terrain/void"), block("glowstone"), page("feature/tendrils")
		));
		var materialPlan = AgeGenerationPlan.compile(
			materialWriting, 450L, AgeGenerationProfiles.STANDARD,
			AgeTraits.select(450L), registries
		);
		helper.assertValueEqual(
			AgeFeatureSelection.resolved(materialPlan),
			List.of(new AgeFeatureSelection.Choice(
				id("tendrils"), Optional.of(ResourceLocation.withDefaultNamespace("glowstone"))
			)), "A preceding Block page must set the Tendrils material"
		);
		// Random Cave Ages may only pick compatible features; several seeds are
		// searched so the test does not depend on one seeded Age rolling Tendrils.
		var caveProfile = AgeRuntimeProfiles.resolve(id("cave"));
		boolean found = false;
		// Seeds 0 to 11 are tried. Every seed's random choices must fall within the allowed set,
		// and found only needs one seed to include Tendrils.
		for (long seed = 0; seed < 12; seed += 1L) {
			var random = AgeFeatureSelection.randomChoices(seed, caveProfile, registries);
			// AgeStructureSelection.feature also allows structure IDs, so structures can appear in
			// random Cave choices alongside the listed features.
			helper.assertTrue(random.stream().allMatch(choice ->
					AgeFeatureSelection.tendrils(choice.id())
						|| AgeFeatureSelection.spheres(choice.id())
						|| AgeFeatureSelection.skylands(choice.id())
						|| choice.id().equals(AgeFeatureSelection.STAR_FISSURES)
						|| AgeStructureSelection.feature(choice.id())),
				"Cave random Ages must only choose compatible features, including Star Fissures");
			if (random.stream().anyMatch(choice -> AgeFeatureSelection.tendrils(choice.id()))) {
				found = true;
			}
		}
		helper.assertTrue(found, "A page-free random Cave Age must be able to roll Tendrils");
		helper.succeed();
	}

	/**
	 * Checks that Skylands resolves as its own feature with no material, stays separate from any
	 * Floating Islands page, rejects a material, and is rolled randomly only on noise terrain.
	 */
	@GameTest(template = "empty")
	public static void skylandsFiltersBaseTerrainIndependentlyOfIslandFeatures(
		GameTestHelper helper) {
		var registries = helper.getLevel().registryAccess();
		for (var terrain : List.of("standard", "amplified", "island", "flat", "void", "cave")) {
			var writing = new OrderedWriting(List.of(
				panel(),
				page("terrain/" + terrain),
				page("feature/skylands"),
				page("feature/floating_islands")
			));
			// Cave terrain rejects Floating Islands, so on Cave the writing keeps only the
			// Skylands page.
			if (terrain.equals("cave")) {
				writing = new OrderedWriting(List.of(
					panel(),
					page("terrain/cave"),
					page("feature/skylands")
				));
			}
			var plan = AgeGenerationPlan.compile(
				writing,
				707L,
				AgeGenerationProfiles.STANDARD,
				AgeTraits.select(707L),
				registries
			);
			// Skylands is written first, so it is the first choice; on the other terrains Floating
			// Islands follows as a second choice and is covered by the reload comparison.
			var resolved = AgeFeatureSelection.resolved(plan);
			helper.assertValueEqual(
				resolved.getFirst(),
				new AgeFeatureSelection.Choice(id("skylands"), Optional.empty()),
				"Skylands must be a separate material-free feature on " + terrain
			);
			helper.assertValueEqual(
				AgeFeatureSelection.resolved(AgeGenerationPlan.load(plan.save())),
				resolved,
				"Skylands and any Floating Islands page must survive a plan reload"
			);
		}

		// A Block page right before Skylands is an error, because Skylands takes no material.
		rejects(helper, new OrderedWriting(List.of(
			panel(), page("terrain/standard"), block("stone"), page("feature/skylands")
		)), "cannot consume a material page");

		// Page-free random noise Ages can roll Skylands.
		var randomNoise = AgeFeatureSelection.randomChoices(
			7L, AgeRuntimeProfiles.resolve(id("standard")), registries
		);
		// This check relies on seed 7 alone rolling Skylands on the standard profile, and that
		// roll must carry no material.
		helper.assertTrue(randomNoise.stream().anyMatch(choice ->
				AgeFeatureSelection.skylands(choice.id()) && choice.material().isEmpty()),
			"A page-free random noise Age must be able to roll material-free Skylands");

		// These runtime terrains have no useful upper terrain to filter.
		for (var terrain : List.of("flat", "void")) {
			// Flat and void profiles must never produce Skylands for seed 7, checked through the
			// same random-choice path.
			helper.assertTrue(
				AgeFeatureSelection.randomChoices(
					7L, AgeRuntimeProfiles.resolve(id(terrain)), registries
				).stream().noneMatch(choice -> AgeFeatureSelection.skylands(choice.id())),
				"Random " + terrain + " Ages must not roll a filter without useful upper terrain"
			);
		}
		helper.succeed();
	}

	/**
	 * Checks that Spheres and Spikes keep their own preceding Block materials and writing order,
	 * that their terrain support differs, and that random rolls respect that support.
	 */
	@GameTest(template = "empty")
	public static void spheresAndSpikesHaveSeparateAuthoredPagesAndMaterials(GameTestHelper helper) {
		var registries = helper.getLevel().registryAccess();
		// Glowstone comes right before Spheres and stone right before Spikes, so each material
		// should attach only to the feature that follows it.
		var writing = new OrderedWriting(List.of(
			panel(),
			page("terrain/standard"),
			block("glowstone"),
			page("feature/spheres"),
			block("stone"),
			page("feature/spikes")
		));
		var plan = AgeGenerationPlan.compile(
			writing, 1_717L, AgeGenerationProfiles.STANDARD,
			AgeTraits.select(1_717L), registries
		);
		var expected = List.of(
			new AgeFeatureSelection.Choice(id("spheres"),
				Optional.of(ResourceLocation.withDefaultNamespace("glowstone"))),
			new AgeFeatureSelection.Choice(id("spikes"),
				Optional.of(ResourceLocation.withDefaultNamespace("stone")))
		);
		helper.assertValueEqual(
			AgeFeatureSelection.resolved(plan), expected,
			"Each page must preserve its own preceding Block material and writing order"
		);
		helper.assertValueEqual(
			AgeFeatureSelection.resolved(AgeGenerationPlan.load(plan.save())), expected,
			"Spheres and Spikes must retain their identities and materials after reload"
		);

		// Spheres are accepted on every terrain; Spikes require an exposed solid surface.
		for (var terrain : List.of("standard", "amplified", "island", "flat", "void", "cave")) {
			var profile = AgeRuntimeProfiles.resolve(id(terrain));
			helper.assertTrue(
				AgeFeatureSelection.error(id("spheres"), profile, registries) == null,
				"Spheres must be additive on " + terrain + " terrain");
			// surface is true for standard, amplified, island and flat and false for void and
			// cave. Spikes must compile exactly when it is true, while Spheres compiles on all
			// six.
			var surface = !terrain.equals("void") && !terrain.equals("cave");
			helper.assertValueEqual(
				AgeFeatureSelection.error(id("spikes"), profile, registries) == null,
				surface,
				"Spikes require a solid surface on " + terrain + " terrain");
		}
		rejects(helper, new OrderedWriting(List.of(
			panel(), page("terrain/void"), page("feature/spikes")
		)), "needs an exposed solid surface");
		rejects(helper, new OrderedWriting(List.of(
			panel(), page("terrain/cave"), page("feature/spikes")
		)), "needs an exposed solid surface");

		boolean randomSpheres = false;
		boolean randomSpikes = false;
		// Eighty seeds are tried on the standard profile; the |= flags only need some seed to roll
		// each feature, not one seed to roll both.
		for (long seed = 0; seed < 80L; seed += 1L) {
			var random = AgeFeatureSelection.randomChoices(
				seed, AgeRuntimeProfiles.resolve(id("standard")), registries);
			randomSpheres |= random.stream().anyMatch(choice ->
				AgeFeatureSelection.spheres(choice.id()));
			randomSpikes |= random.stream().anyMatch(choice ->
				AgeFeatureSelection.spikes(choice.id()));
		}
		helper.assertTrue(randomSpheres && randomSpikes,
			"Page-free surface Ages must be able to select both separate features");
		// For void and cave, none of the first thirty seeds may ever roll Spikes.
		for (var terrain : List.of("void", "cave")) {
			var profile = AgeRuntimeProfiles.resolve(id(terrain));
			for (long seed = 0; seed < 30L; seed += 1L) {
				helper.assertTrue(
					AgeFeatureSelection.randomChoices(seed, profile, registries).stream()
						.noneMatch(choice -> AgeFeatureSelection.spikes(choice.id())),
					"Random " + terrain + " Ages must never choose unsupported Spikes");
			}
		}
		helper.succeed();
	}

	/**
	 * Checks how biome pages on void terrain behave: The Void is the default, an authored biome
	 * replaces it and survives reload, and a single biome page implies single-biome mode.
	 */
	@GameTest(template = "empty")
	public static void voidBiomesAreIndependentOfFloatingIslands(GameTestHelper helper) {
		// No feature page is authored in any case, so biome behaviour is
		// isolated from Floating Islands.
		var voidDefault = new OrderedWriting(List.of(panel(), page("terrain/void")));
		var voidDefaultPlan = AgeGenerationPlan.compile(voidDefault, 450L,
			AgeGenerationProfiles.STANDARD, AgeTraits.select(450L), helper.getLevel().registryAccess());
		// biomes() lists the biome locations that the plan's biome selection will use.
		helper.assertValueEqual(
			voidDefaultPlan.biomeSelection().biomes(), List.of(Biomes.THE_VOID.location()),
			"Void terrain without biome pages must keep The Void biome"
		);

		var voidDesert = new OrderedWriting(List.of(
			panel(), page("terrain/void"), page("biome/desert"), page("biome/single")
		));
		var voidDesertPlan = AgeGenerationPlan.compile(voidDesert, 450L,
			AgeGenerationProfiles.STANDARD, AgeTraits.select(450L), helper.getLevel().registryAccess());
		helper.assertValueEqual(
			voidDesertPlan.biomeSelection().biomes(), List.of(Biomes.DESERT.location()),
			"An authored biome must override The Void even with no generated blocks"
		);
		helper.assertValueEqual(
			AgeGenerationPlan.load(voidDesertPlan.save()).biomeSelection(),
			voidDesertPlan.biomeSelection(), "The Void Age biome must survive reload"
		);

		// With no "biome/single" page, one desert page must still give a desert-only list rather
		// than mixing in The Void.
		var voidDesertWithoutController = new OrderedWriting(List.of(
			panel(), page("terrain/void"), page("biome/desert")
		));
		var implicitSinglePlan = AgeGenerationPlan.compile(
			voidDesertWithoutController, 450L, AgeGenerationProfiles.STANDARD,
			AgeTraits.select(450L), helper.getLevel().registryAccess()
		);
		helper.assertValueEqual(
			implicitSinglePlan.biomeSelection().biomes(), List.of(Biomes.DESERT.location()),
			"A Void Age with one authored biome must not add The Void as filler"
		);
		// The tiny biome controller needs at least two distinct biomes, and only desert is written
		// here.
		rejects(helper, new OrderedWriting(List.of(
			panel(), page("terrain/void"), page("biome/desert"), page("biome/tiny")
		)), "requires 2 distinct biomes");
		helper.succeed();
	}

	/**
	 * Checks that Block and Fluid page sets come from registry blocks with exclusions, that those
	 * symbols are known to the catalog, and that each material attaches to the feature right after
	 * it across a reload.
	 */
	@GameTest(template = "empty")
	public static void blockPagesModifyFeaturesAndSurviveReload(GameTestHelper helper) {
		var stone = ResourceLocation.withDefaultNamespace("stone");
		var water = ResourceLocation.withDefaultNamespace("water");
		// availableBlocks with no argument is the broad material set, while CATEGORY and
		// FLUID_CATEGORY separate solid Block pages from fluid pages.
		helper.assertTrue(BlockSymbolPages.availableBlocks().contains(stone),
			"Registry-derived material pages must include vanilla stone");
		helper.assertTrue(BlockSymbolPages.availableBlocks(BlockSymbolPages.CATEGORY).contains(stone),
			"Stone must appear among standard Block Pages");
		helper.assertTrue(!BlockSymbolPages.availableBlocks(BlockSymbolPages.CATEGORY).contains(water),
			"Water must not appear among standard Block Pages");
		helper.assertTrue(BlockSymbolPages.availableBlocks(BlockSymbolPages.FLUID_CATEGORY).contains(water),
			"Water must appear among Fluid Pages");
		// Plants and coral must not become rock or fluid material pages.
		for (var path : List.of("fern", "seagrass", "tube_coral")) {
			helper.assertTrue(
				!BlockSymbolPages.availableBlocks().contains(ResourceLocation.withDefaultNamespace(path)),
				path + " must not receive a rock or fluid material page"
			);
		}
		var glowstone = ResourceLocation.withDefaultNamespace("glowstone");
		helper.assertTrue(BlockSymbolPages.availableBlocks(BlockSymbolPages.CATEGORY).contains(glowstone),
			"Glowstone should be a valid full-collision rock material");
		// materialError returns null when the material is acceptable for the feature in the
		// choice.
		helper.assertTrue(
			AgeFeatureSelection.materialError(
				new AgeFeatureSelection.Choice(id("rocks"), Optional.of(glowstone))
			) == null,
			"Glowstone must bind successfully before Rocks"
		);
		// Blocks with block entities get neither a page nor a catalog entry.
		helper.assertTrue(
			!BlockSymbolPages.availableBlocks().contains(ResourceLocation.withDefaultNamespace("chest")),
			"Blocks with block entities must not receive generated pages"
		);
		// A symbol ID can still be built for chest, but the server catalog must not recognize it.
		helper.assertTrue(
			!SymbolCatalog.isKnown(new SymbolReference(BlockSymbolPages.symbolId(ResourceLocation.withDefaultNamespace("chest")))),
			"Block-entity pages must not remain valid in the server catalog"
		);
		// Generated Block symbols must be known to the server catalog.
		helper.assertTrue(
			SymbolCatalog.isKnown(new SymbolReference(BlockSymbolPages.symbolId(stone))),
			"Generated material pages must be recognized by the server catalog"
		);
		helper.assertTrue(PageItem.isUsableWriting(PageItem.createCreativeBlockPage(stone)),
			"A generated material page must be a usable authored page");
		// One Block page supplies the rock material and another the lake material.
		// Each modifier is consumed by the feature right after it.
		var writing = new OrderedWriting(List.of(
			panel(),
			page("terrain/standard"),
			page("biome/plains"),
			page("biome/single"),
			block("stone"),
			page("feature/rocks"),
			block("water"),
			page("feature/lava_lakes"),
			page("feature/huge_trees"),
			page("feature/ravines")
		));
		var plan = AgeGenerationPlan.compile(
			writing,
			87L,
			AgeGenerationProfiles.STANDARD,
			AgeTraits.select(87L),
			helper.getLevel().registryAccess()
		);
		var expected = List.of(
			new AgeFeatureSelection.Choice(id("rocks"), Optional.of(stone)),
			new AgeFeatureSelection.Choice(id("lava_lakes"), Optional.of(water)),
			choice("huge_trees"),
			choice("ravines")
		);
		helper.assertValueEqual(AgeFeatureSelection.resolved(plan), expected,
			"Each material must attach only to the immediately following feature");
		helper.assertValueEqual(
			AgeFeatureSelection.resolved(AgeGenerationPlan.load(plan.save())),
			expected,
			"Block modifiers must survive the frozen-plan round trip"
		);
		helper.succeed();
	}

	/**
	 * Checks that repeated material and feature pages are all kept and paired in writing order.
	 */
	@GameTest(template = "empty")
	public static void repeatedMaterialAndFeaturePagesRemainInWrittenPlan(GameTestHelper helper) {
		var writing = new OrderedWriting(List.of(
			panel(),
			page("terrain/standard"),
			block("stone"),
			block("stone"),
			page("feature/rocks"),
			page("feature/rocks")
		));
		var plan = AgeGenerationPlan.compile(
			writing,
			87L,
			AgeGenerationProfiles.STANDARD,
			AgeTraits.select(87L),
			helper.getLevel().registryAccess()
		);

		// The plan keeps the full authored writing, repeats included, as written.
		helper.assertValueEqual(plan.writing(), writing,
			"Binding must keep every repeated material and feature page in order");
		// Six entries give five symbols because the link panel is not a symbol entry: one terrain
		// page, two stone pages and two Rocks pages.
		helper.assertValueEqual(plan.symbols().size(), 5,
			"The frozen plan must retain both material pages and both feature pages");
		// With stone, stone, Rocks, Rocks, the first stone has no feature right after it and gains
		// an inferred one at index 0. The second stone attaches to the first Rocks at index 1, and
		// the second Rocks stands alone at index 2.
		var choices = AgeFeatureSelection.resolved(plan);
		helper.assertValueEqual(choices.size(), 3,
			"The first material gains an inferred feature; both authored features remain");
		helper.assertValueEqual(choices.get(1),
			new AgeFeatureSelection.Choice(
				id("rocks"), Optional.of(ResourceLocation.withDefaultNamespace("stone"))),
			"The second material must modify the first authored Rocks page");
		helper.assertValueEqual(choices.get(2).id(), id("rocks"),
			"The repeated Rocks page must remain a second feature choice");
		helper.assertValueEqual(
			AgeFeatureSelection.resolved(AgeGenerationPlan.load(plan.save())),
			choices,
			"Repeated pages and their feature choices must survive a plan reload"
		);
		helper.succeed();
	}

	/**
	 * Checks that four unmodified Rocks pages each get a different seeded material, and that those
	 * materials are unchanged after reload.
	 */
	@GameTest(template = "empty")
	public static void repeatedUnmodifiedRocksChooseDistinctMaterials(GameTestHelper helper) {
		var writing = new OrderedWriting(List.of(
			panel(),
			page("terrain/standard"),
			page("feature/rocks"),
			page("feature/rocks"),
			page("feature/rocks"),
			page("feature/rocks")
		));
		var plan = AgeGenerationPlan.compile(
			writing,
			87L,
			AgeGenerationProfiles.STANDARD,
			AgeTraits.select(87L),
			helper.getLevel().registryAccess()
		);

		var choices = AgeFeatureSelection.resolved(plan);
		helper.assertValueEqual(choices.size(), 4,
			"All four Rocks pages must survive binding");
		// The materials are compared as Optional values, so four distinct values also means none
		// of them repeats another.
		helper.assertValueEqual(
			choices.stream().map(AgeFeatureSelection.Choice::material).distinct().count(),
			4L,
			"Each repeated unmodified Rocks page must receive a distinct material"
		);
		helper.assertValueEqual(
			AgeFeatureSelection.resolved(AgeGenerationPlan.load(plan.save())),
			choices,
			"The four materials must remain stable after reloading the Age plan"
		);
		helper.succeed();
	}

	/**
	 * Checks that materials unsuited to a feature are rejected, that a trailing material gains one
	 * stored inferred feature, and that the inference fails when no feature on the terrain accepts
	 * the material.
	 */
	@GameTest(template = "empty")
	public static void incompatibleAndUnpairedMaterialPages(GameTestHelper helper) {
		// Direct validation still rejects materials that the page feed cannot offer.
		helper.assertTrue(
			AgeFeatureSelection.materialError(new AgeFeatureSelection.Choice(
				id("rocks"), Optional.of(ResourceLocation.withDefaultNamespace("torch"))
			)).contains("full solid block"),
			"A non-full block must still be rejected if supplied by old writing"
		);
		// A lake needs a fluid material, so a stone page before Surface Lakes is rejected; Trees
		// accepts no material at all.
		rejects(helper, new OrderedWriting(List.of(
			panel(), page("terrain/standard"), block("stone"), page("feature/surface_lakes")
		)), "source-fluid block");
		rejects(helper, new OrderedWriting(List.of(
			panel(), page("terrain/standard"), block("stone"), page("feature/trees")
		)), "cannot consume a material page");
		// An unpaired material page gains one inferred feature that accepts it.
		for (var material : List.of("stone", "water")) {
			// Each writing ends with a material page and no feature, so compile must infer a
			// feature that accepts that material.
			var writing = new OrderedWriting(List.of(
				panel(), page("terrain/standard"), block(material)
			));
			var plan = AgeGenerationPlan.compile(
				writing, 87L, AgeGenerationProfiles.STANDARD,
				AgeTraits.select(87L), helper.getLevel().registryAccess()
			);
			var choices = AgeFeatureSelection.resolved(plan);
			helper.assertValueEqual(choices.size(), 1,
				"An unpaired material page must gain one feature");
			helper.assertValueEqual(choices.getFirst().material(),
				Optional.of(ResourceLocation.withDefaultNamespace(material)),
				"The inferred feature must consume the authored material");
			// Water must infer a lake. Stone may infer any of six rock-accepting features, since
			// the test does not fix which one is chosen.
			helper.assertTrue(
				material.equals("water")
					? AgeFeatureSelection.isLake(choices.getFirst().id())
					: AgeFeatureSelection.isRock(choices.getFirst().id())
						|| AgeFeatureSelection.floatingIslands(choices.getFirst().id())
						|| AgeFeatureSelection.tendrils(choices.getFirst().id())
						|| AgeFeatureSelection.spheres(choices.getFirst().id())
						|| AgeFeatureSelection.spikes(choices.getFirst().id())
						|| AgeFeatureSelection.obelisks(choices.getFirst().id()),
				"The inferred feature must accept the material type"
			);
			// The inferred feature must be stored, not re-rolled on reload.
			helper.assertValueEqual(
				AgeFeatureSelection.resolved(AgeGenerationPlan.load(plan.save())),
				choices,
				"The inferred feature must be deterministic across a plan reload"
			);
		}
		// A material with no compatible feature on the terrain is rejected.
		rejects(helper, new OrderedWriting(List.of(
			panel(), page("terrain/void"), block("water")
		)), "No compatible feature for material");
		helper.succeed();
	}

	/**
	 * Checks that a live Age keeps the written features in its saved definition, and that its
	 * dimension runs on the feature-aware chunk generator with that same selection.
	 */
	@GameTest(template = "empty", timeoutTicks = 600)
	public static void runtimeAgeUsesSavedFeatureGenerator(GameTestHelper helper) {
		var player = helper.makeMockServerPlayerInLevel();
		var writing = new OrderedWriting(List.of(
			panel(),
			page("terrain/standard"),
			page("biome/plains"),
			page("biome/single"),
			page("feature/caves"),
			page("feature/rocks")
		));
		// A random UUID gives every run a new Age, so an earlier run's saved definition is never
		// found by mistake.
		var reference = new AgeReference(UUID.randomUUID(), "Written Flowers");
		// orElseThrow fails the test if the writing cannot be turned into a dimension target.
		var target = AgeDimensionService.resolve(player, reference, writing).orElseThrow();
		// The saved definition is looked up by the reference's UUID in the overworld-level saved
		// data.
		var definition = AgeRegistrySavedData.get(helper.getLevel()).find(reference.id()).orElseThrow();
		var expected = AgeFeatureSelection.resolved(definition.plan());
		helper.assertValueEqual(
			expected.stream().map(AgeFeatureSelection.Choice::id).toList(),
			List.of(id("caves"), id("rocks")),
			"Saved Age definition must retain the written decoration"
		);
		// Index 1 is Rocks, written second after Caves, and it must have been given a material
		// while compiling.
		helper.assertTrue(expected.get(1).material().isPresent(),
			"Unmodified rocks must receive a chosen material");
		// The new dimension is looked up one tick later instead of right after it is resolved.
		helper.runAfterDelay(1L, () -> {
			// getLevel returns null for a dimension the server has not loaded, which the next
			// assertion reports.
			var level = helper.getLevel().getServer().getLevel(target.location().dimension());
			helper.assertTrue(level != null, "The authored feature Age must load");
			helper.assertTrue(
				level.getChunkSource().getGenerator() instanceof AgeFeatureChunkGenerator,
				"Runtime world generation must use the feature-aware generator"
			);
			// The cast can only run after the instanceof assertion passed, because a failed
			// assertion throws first.
			var generator = (AgeFeatureChunkGenerator) level.getChunkSource().getGenerator();
			helper.assertValueEqual(generator.ageFeatures(), expected,
				"Runtime generation must receive the frozen authored feature selection");
			helper.succeed();
		});
	}

	/**
	 * Checks that a Cave Age with a Nether biome generates netherrack and none of the listed
	 * Overworld blocks in chunk 0,0.
	 */
	@GameTest(template = "empty", timeoutTicks = 600)
	public static void netherCaveBiomeUsesNetherRock(GameTestHelper helper) {
		var player = helper.makeMockServerPlayerInLevel();
		var writing = new OrderedWriting(List.of(
			panel(), page("terrain/cave"), page("biome/nether_wastes"), page("biome/single")
		));
		var target = AgeDimensionService.resolve(
			player, new AgeReference(UUID.randomUUID(), "Nether Cave Materials"), writing
		).orElseThrow();
		helper.runAfterDelay(1L, () -> {
			var level = helper.getLevel().getServer().getLevel(target.location().dimension());
			helper.assertTrue(level != null, "The Nether cave Age must load");
			// Fetching chunk 0,0 makes the level produce it so its blocks can be scanned.
			var chunk = level.getChunk(0, 0);
			// A one-element-per-count array lets the lambda below increase the counts; index 0
			// counts netherrack, and index 1 counts stone, deepslate, dirt and grass together.
			int[] rock = new int[2]; // netherrack, incorrect overworld material
			// findBlocks calls the consumer for each position whose state matches the predicate,
			// so only the five listed blocks are counted.
			chunk.findBlocks(
				state -> state.is(Blocks.NETHERRACK) || state.is(Blocks.STONE)
					|| state.is(Blocks.DEEPSLATE) || state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK),
				(pos, state) -> {
					if (state.is(Blocks.NETHERRACK)) rock[0] += 1;
					else rock[1] += 1;
				}
			);
			helper.assertTrue(rock[0] > 0, "Nether cave terrain must contain netherrack");
			helper.assertValueEqual(rock[1], 0,
				"Nether cave terrain must not retain stone, deepslate, dirt, or grass");
			helper.succeed();
		});
	}

	/**
	 * Compiles with seed 87 and the STANDARD profile and expects an IllegalArgumentException.
	 * helper.fail throws a game-test assertion error, not that exception type, so it is not caught
	 * by the handler below.
	 */
	private static void rejects(
		GameTestHelper helper,
		OrderedWriting writing,
		String expected
	) {
		try {
			AgeGenerationPlan.compile(
				writing,
				87L,
				AgeGenerationProfiles.STANDARD,
				AgeTraits.select(87L),
				helper.getLevel().registryAccess()
			);
			helper.fail("Writing must reject " + expected);
		} catch (IllegalArgumentException exception) {
			// The actual message is used as the failure text, so a mismatch shows what compile
			// really reported.
			helper.assertTrue(exception.getMessage().contains(expected), exception.getMessage());
		}
	}

	/**
	 * Builds an ID in the rivencraft namespace, used for feature, terrain, biome and profile IDs
	 * in this file.
	 */
	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("rivencraft", path);
	}

	/**
	 * Builds the expected choice for a feature that has no material.
	 */
	private static AgeFeatureSelection.Choice choice(String path) {
		return new AgeFeatureSelection.Choice(id(path), Optional.empty());
	}

	/**
	 * Builds a symbol entry whose reference is the rivencraft ID of the given page path.
	 */
	private static WritingEntry page(String path) {
		return WritingEntry.symbol(new SymbolReference(id(path)));
	}

	/**
	 * Builds a material page from a Minecraft-namespace block path, using the same symbol ID the
	 * catalog checks above rely on.
	 */
	private static WritingEntry block(String path) {
		return WritingEntry.symbol(new SymbolReference(
			BlockSymbolPages.symbolId(ResourceLocation.withDefaultNamespace(path))
		));
	}

	/**
	 * Each writing in this file starts with this link panel entry.
	 */
	private static WritingEntry panel() {
		return WritingEntry.linkPanel();
	}
}
