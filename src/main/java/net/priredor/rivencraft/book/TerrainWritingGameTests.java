/*
 * Game tests that check how written terrain and biome symbols become Age generation plans and then
 * runtime dimensions. Each test builds an OrderedWriting whose first entry is the link panel,
 * followed by symbol entries. That writing goes through one of three paths: the
 * AgeRegistrySavedData preflight, AgeBiomeSelection or AgeGenerationPlan compilation, or
 * AgeDimensionService.resolve, which records the Age in saved data and returns an arrival target.
 * Tests that resolve an Age inspect the stored plan straight away, then inspect the loaded level
 * one tick later. Most tests also save and reload the plan to confirm the same selection or
 * profile comes back.
 */
package net.priredor.rivencraft.book;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.registry.ModBlocks;
import net.priredor.rivencraft.world.AgeFlatChunkGenerator;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolCatalog;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.SymbolSemantics;
import net.priredor.rivencraft.writing.WritingEntry;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.core.HolderSet;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The holder value sets the namespace these tests are registered under, and turning template
 * prefixing off lets every test use the shared "empty" structure template as named rather than a
 * class-prefixed one.
 */
@GameTestHolder("rivencraft_archive_linking")
@PrefixGameTestTemplate(false)
public final class TerrainWritingGameTests {
	/**
	 * Only static test methods live here, so the class is never instantiated.
	 */
	private TerrainWritingGameTests() {}

	/**
	 * Checks that the new-writing preflight uses the profile the Age name and seed would select,
	 * not a fixed default. A writing with no terrain symbol and only a Plains biome must be
	 * rejected once the name is known to select Cave terrain.
	 */
	@GameTest(template = "empty")
	public static void seedSelectedCavePreflightRejectsSurfaceBiome(GameTestHelper helper) {
		// Names "Cave preflight 0" through "Cave preflight 999" are tried in order and the first
		// that previews as CAVE is kept. If none does, candidate stays null and the assertion
		// below fails the test before validation runs.
		String candidate = null;
		for (int index = 0; index < 1000; index++) {
			String name = "Cave preflight " + index;
			if (AgeRegistrySavedData.previewGenerationProfile(helper.getLevel(), name).equals(AgeGenerationProfiles.CAVE)) {
				candidate = name;
				break;
			}
		}
		helper.assertTrue(candidate != null, "A deterministic name must select Cave terrain");
		var writing = new OrderedWriting(List.of(
				WritingEntry.linkPanel(),
				WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:biome/plains")))));
		boolean rejected = false;
		try {
			AgeRegistrySavedData.validateNewWriting(helper.getLevel(), candidate, writing);
		} catch (IllegalArgumentException exception) {
			// Only an IllegalArgumentException whose message mentions the cave/Nether biome rule
			// counts as the expected rejection. Any other message leaves rejected false, and other
			// exception types propagate and fail the test.
			rejected = exception.getMessage().contains("not a cave or Nether biome");
		}
		helper.assertTrue(rejected, "The preflight must use the actual seed-selected terrain profile");
		helper.succeed();
	}

	/**
	 * The timeout is longer because this test waits for a resolved Age's dimension to load before
	 * finishing.
	 */
	@GameTest(template = "empty", timeoutTicks = 600)
	public static void caveBiomePagesControlGeneratedPool(GameTestHelper helper) {
		var player = helper.makeMockServerPlayerInLevel();
		// The creative page list must contain both a bundled page (Desert) and a page generated
		// from the biome registry (Jungle). Each page is identified by unwrapping its symbol
		// content and comparing the symbol id.
		helper.assertTrue(PageItem.bundledCreativeSymbols().contains("biome/desert"),
				"Desert must remain in the bundled creative page index");
		var creativePages = PageItem.creativeSymbolPages(helper.getLevel().registryAccess());
		helper.assertTrue(creativePages.stream().anyMatch(page -> PageItem.content(page).symbol()
						.map(symbol -> symbol.id().equals(ResourceLocation.parse("rivencraft:biome/desert")))
						.orElse(false))
						&& creativePages.stream().anyMatch(page -> PageItem.content(page).symbol()
								.map(symbol -> symbol.id().equals(ResourceLocation.parse("rivencraft:biome/jungle")))
								.orElse(false)),
				"Both bundled and registry-generated biome pages must be available to creative and JEI");
		var jungle = ResourceLocation.withDefaultNamespace("jungle");
		helper.assertTrue(SymbolCatalog.isKnown(new SymbolReference(ResourceLocation.parse("rivencraft:biome/jungle")))
						&& PageItem.isUsableWriting(PageItem.createCreativeBiomePage(jungle)),
				"A generated Jungle page must be usable as server-authored writing");
		// Every biome in the minecraft namespace must map to a known rivencraft:biome/<path>
		// symbol. For example, minecraft:jungle must map to rivencraft:biome/jungle.
		helper.getLevel().registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.BIOME)
				.listElements()
				.map(holder -> holder.key().location())
				.filter(id -> id.getNamespace().equals("minecraft"))
				.forEach(id -> helper.assertTrue(
						SymbolCatalog.isKnown(new SymbolReference(ResourceLocation.fromNamespaceAndPath("rivencraft", "biome/" + id.getPath()))),
						"Every registered vanilla biome must have a usable symbol page: " + id));
		// The eligible pool for STANDARD terrain must still contain the three underground cave
		// biomes, which is why the explicit dripstone page below is accepted.
		var overworldPool = AgeBiomeSelection.eligible(helper.getLevel().registryAccess(), AgeRuntimeProfiles.resolve(AgeGenerationProfiles.STANDARD));
		helper.assertTrue(overworldPool.containsAll(List.of(Biomes.LUSH_CAVES.location(), Biomes.DRIPSTONE_CAVES.location(), Biomes.DEEP_DARK.location())),
				"Standard terrain must retain the vanilla Overworld underground cave biomes");
		var standardCaveWriting = new OrderedWriting(List.of(
				WritingEntry.linkPanel(),
				WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:terrain/standard"))),
				WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:biome/dripstone_caves"))),
				WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:biome/single")))));
		// Seed 45 drives both the plan and its random traits. The trailing "single" symbol limits
		// the selection, so the result must be exactly the one written cave biome.
		helper.assertValueEqual(AgeGenerationPlan.compile(standardCaveWriting, 45L, AgeGenerationProfiles.STANDARD, AgeTraits.select(45L), helper.getLevel().registryAccess()).biomeSelection().biomes(),
				List.of(Biomes.DRIPSTONE_CAVES.location()), "A standard Age must accept an explicitly written cave biome");
		var writing = new OrderedWriting(List.of(
				WritingEntry.linkPanel(),
				WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:terrain/cave"))),
				WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:biome/lush_caves"))),
				WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:biome/nether_wastes"))),
				WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:biome/tiled")))));
		var reference = new AgeReference(UUID.randomUUID(), "Written Cave Biomes");
		// resolve both creates the Age record and returns the arrival target. The record is then
		// looked up by the reference id, so its stored plan can be checked before the dimension is
		// touched.
		var target = AgeDimensionService.resolve(player, reference, writing).orElseThrow();
		var age = AgeRegistrySavedData.get(helper.getLevel()).find(reference.id()).orElseThrow();
		var selection = age.plan().biomeSelection();
		// The writing ends with "tiled", which must replace whatever distribution the seed's
		// random traits would pick.
		helper.assertValueEqual(selection.distribution(), AgeTraits.BiomeDistribution.TILED,
				"The authored distribution must override the random trait");
		helper.assertValueEqual(selection.biomes(), List.of(Biomes.LUSH_CAVES.location(), Biomes.NETHER_WASTES.location()),
				"An authored cave pool must include only its selected cave and Nether biomes");
		// save followed by load must reproduce an equal biome selection: same ids, same order,
		// same distribution.
		helper.assertValueEqual(AgeGenerationPlan.load(age.plan().save()).biomeSelection(), selection,
				"Biome IDs, count and distribution must survive a plan save/reload");
		// The runtime level is only looked up after a one-tick delay, so the dimension for the
		// resolved target is expected to exist by then. Two possible biomes mirrors the two
		// authored ids.
		helper.runAfterDelay(1, () -> {
			var level = helper.getLevel().getServer().getLevel(target.location().dimension());
			helper.assertTrue(level != null, "The cave Age must load");
			helper.assertValueEqual(level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes().size(), 2,
					"The runtime generator must expose both authored biomes");
			helper.succeed();
		});
	}

	/**
	 * Covers the lower and upper bounds on how many biomes a selection gets. Tiny needs at least
	 * two biomes: authored ones are kept as written and topped up only to two. Random selections
	 * range from two up to the size of the eligible pool for the profile, and are stable for a
	 * given seed.
	 */
	@GameTest(template = "empty")
	public static void authoredBiomeMinimumAndRandomAgeRange(GameTestHelper helper) {
		var registries = helper.getLevel().registryAccess();
		var profile = AgeRuntimeProfiles.resolve(AgeGenerationProfiles.STANDARD);
		var twoBiomeTiny = new OrderedWriting(List.of(
				WritingEntry.linkPanel(),
				WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:biome/plains"))),
				WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:biome/desert"))),
				WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:biome/tiny")))));
		// Two authored biomes already meet the Tiny minimum of two, so compiling with seed 42 must
		// return exactly Plains then Desert with nothing added.
		var written = AgeBiomeSelection.compile(WritingGrammar.parse(twoBiomeTiny), AgeTraits.select(42L), profile, 42L, registries);
		helper.assertValueEqual(written.biomes(), List.of(Biomes.PLAINS.location(), Biomes.DESERT.location()),
				"Two authored Tiny biomes must not acquire a third random biome");
		var biomeRegistry = registries.lookupOrThrow(net.minecraft.core.registries.Registries.BIOME);
		// The Tiny runtime source is built directly from two holders with seed 42, and must report
		// both as possible biomes.
		var scaled = new net.priredor.rivencraft.world.ScaledBiomeSource(HolderSet.direct(
				biomeRegistry.getOrThrow(Biomes.PLAINS),
				biomeRegistry.getOrThrow(Biomes.DESERT)), 42L, 0);
		helper.assertValueEqual(scaled.possibleBiomes().size(), 2,
				"The Tiny runtime biome source must accept exactly two authored biomes");

		var oneBiomeTiny = new OrderedWriting(List.of(
				WritingEntry.linkPanel(),
				WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:biome/plains"))),
				WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:biome/tiny")))));
		// One authored biome is below the minimum, so compilation adds one random biome after
		// Plains, giving size 2 with Plains at index 0.
		var partial = AgeBiomeSelection.compile(WritingGrammar.parse(oneBiomeTiny), AgeTraits.select(42L), profile, 42L, registries);
		helper.assertValueEqual(partial.biomes().size(), 2,
				"One authored Tiny biome must receive only the missing second biome");
		helper.assertValueEqual(partial.biomes().getFirst(), Biomes.PLAINS.location(),
				"Random completion must preserve the authored biome first");

		var randomWriting = WritingGrammar.parse(OrderedWriting.EMPTY);
		// Traits are built by hand so the distribution is fixed at TINY for every seed, while the
		// remaining values stay constant.
		var traits = new AgeTraits(AgeTraits.BiomeDistribution.TINY, AgeTraits.Lighting.NORMAL,
				AgeTraits.Weather.NORMAL, 1.0D, 0.0F, 0.0F);
		// The eligible list is deduplicated so the upper bound counts distinct biome ids.
		int availableBiomeCount = new LinkedHashSet<>(AgeBiomeSelection.eligible(registries, profile)).size();
		java.util.Set<Integer> counts = new HashSet<>();
		// Seeds 0 to 63 must each give a count within [2, pool size]. Compiling the same seed
		// twice must give equal results. The set of counts seen must hold more than one value.
		for (long seed = 0; seed < 64; seed++) {
			var random = AgeBiomeSelection.compile(randomWriting, traits, profile, seed, registries);
			helper.assertTrue(random.biomes().size() >= 2 && random.biomes().size() <= availableBiomeCount,
					"Random Tiny ages must not exceed their available biome pool");
			helper.assertValueEqual(random, AgeBiomeSelection.compile(randomWriting, traits, profile, seed, registries),
					"The random count and chosen biomes must be deterministic for an Age seed");
			counts.add(random.biomes().size());
		}
		helper.assertTrue(counts.size() > 1, "Random Ages must vary their biome count across seeds");
		// A count above 6 is only possible when the pool has more than 6 biomes, so this check is
		// skipped for smaller pools.
		if (availableBiomeCount > 6) {
			helper.assertTrue(counts.stream().anyMatch(count -> count > 6),
					"The available biome pool, not the old fixed cap, must bound random Ages");
		}

		var tiledTraits = new AgeTraits(AgeTraits.BiomeDistribution.TILED, AgeTraits.Lighting.NORMAL,
				AgeTraits.Weather.NORMAL, 1.0D, 0.0F, 0.0F);
		// The same bound is applied to TILED. The above-4 check only runs when the pool is larger
		// than 4.
		if (availableBiomeCount > 4) {
			boolean exceededOldCap = false;
			for (long seed = 0; seed < 64; seed++) {
				var random = AgeBiomeSelection.compile(randomWriting, tiledTraits, profile, seed, registries);
				helper.assertTrue(random.biomes().size() >= 2 && random.biomes().size() <= availableBiomeCount,
						"Random Tiled ages must not exceed their available biome pool");
				// The flag stays true once any of the 64 seeds yields more than 4 biomes.
				exceededOldCap |= random.biomes().size() > 4;
			}
			helper.assertTrue(exceededOldCap, "Tiled Ages must also be able to exceed the old fixed cap");
		}

		// The Cave profile has its own eligible pool, and random Cave selections must stay within
		// that pool's distinct count.
		var caveProfile = AgeRuntimeProfiles.resolve(AgeGenerationProfiles.CAVE);
		int caveBiomeCount = new LinkedHashSet<>(AgeBiomeSelection.eligible(registries, caveProfile)).size();
		for (long seed = 0; seed < 64; seed++) {
			var random = AgeBiomeSelection.compile(randomWriting, traits, caveProfile, seed, registries);
			helper.assertTrue(random.biomes().size() >= 2 && random.biomes().size() <= caveBiomeCount,
					"Random Cave ages must use the cave biome pool as their upper bound");
		}

		helper.succeed();
	}

	/**
	 * An island terrain writing with an explicit End biome and "single" must store exactly that
	 * one biome. The loaded generator may offer only The End, and the plan must round-trip
	 * unchanged.
	 */
	@GameTest(template = "empty", timeoutTicks = 600)
	public static void skyIslandAllowsExplicitEndBiome(GameTestHelper helper) {
		var player = helper.makeMockServerPlayerInLevel();
		var writing = new OrderedWriting(List.of(
				WritingEntry.linkPanel(),
				WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:terrain/island"))),
				WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:biome/the_end"))),
				WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:biome/single")))));
		var reference = new AgeReference(UUID.randomUUID(), "End Island Biome");
		var target = AgeDimensionService.resolve(player, reference, writing).orElseThrow();
		var age = AgeRegistrySavedData.get(helper.getLevel()).find(reference.id()).orElseThrow();
		helper.assertValueEqual(age.plan().biomeSelection().biomes(), List.of(Biomes.THE_END.location()),
				"A sky island may use an explicitly authored End biome");
		helper.runAfterDelay(1, () -> {
			var level = helper.getLevel().getServer().getLevel(target.location().dimension());
			helper.assertTrue(level != null, "The island Age must load");
			helper.assertTrue(level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes().stream()
							.allMatch(biome -> biome.is(Biomes.THE_END)),
					"The runtime sky-island generator must use the End biome page");
			helper.assertValueEqual(AgeGenerationPlan.load(age.plan().save()).biomeSelection(),
					age.plan().biomeSelection(), "The authored End biome must survive a plan save/load round trip");
			helper.succeed();
		});
	}

	/**
	 * Starts the chain of written-terrain checks at the first profile. The test succeeds only
	 * after every profile in the list passes.
	 */
	@GameTest(template = "empty", timeoutTicks = 600)
	public static void writtenTerrainFamiliesGenerateSafely(GameTestHelper helper) {
		var player = helper.makeMockServerPlayerInLevel();
		checkWrittenTerrain(helper, player, AgeGenerationProfiles.all(), 0);
	}

	/**
	 * Handles one profile per call. It checks that the built-in terrain/<path> page has TERRAIN
	 * semantics pointing back at the same profile id. It resolves an Age from a writing holding
	 * only that page and checks that the stored plan froze the matching runtime profile. One tick
	 * later it inspects the live level, then schedules the next index. When the index passes the
	 * end of the list, the test succeeds.
	 */
	private static void checkWrittenTerrain(GameTestHelper helper, net.minecraft.server.level.ServerPlayer player,
	                                        List<ResourceLocation> profiles, int index) {
		if (index >= profiles.size()) {
			helper.succeed();
			return;
		}

		var server = helper.getLevel().getServer();
		var profileId = profiles.get(index);
		var symbol = new SymbolReference(ResourceLocation.fromNamespaceAndPath("rivencraft", "terrain/" + profileId.getPath()));
		var semantics = SymbolCatalog.find(symbol).orElseThrow().semantics().orElseThrow();
		helper.assertValueEqual(semantics.role(), SymbolSemantics.Role.TERRAIN,
				"A built-in terrain page must have terrain semantics");
		// The value is cast to ResourceValue, so a terrain page carrying any other value type
		// throws and fails the test.
		helper.assertValueEqual(((SymbolSemantics.ResourceValue) semantics.value()).id(), profileId,
				"A terrain page must point at its matching profile");
		var writing = new OrderedWriting(List.of(WritingEntry.linkPanel(), WritingEntry.symbol(symbol)));
		// A random UUID is appended to each Age name so that every profile and every run gets a
		// fresh, distinct name.
		var reference = new AgeReference(UUID.randomUUID(), "Written " + profileId.getPath() + " " + UUID.randomUUID());
		var target = AgeDimensionService.resolve(player, reference, writing).orElseThrow();
		var age = AgeRegistrySavedData.get(helper.getLevel()).find(reference.id()).orElseThrow();
		helper.assertValueEqual(age.generationProfile(), profileId,
				"Written terrain must override the random profile chosen from the seed");
		helper.assertValueEqual(age.plan().runtimeProfile(), AgeRuntimeProfiles.profiles().get(profileId),
				"The selected noise and dimension-type resources must be frozen in the plan");

		helper.runAfterDelay(1, () -> {
			var level = server.getLevel(target.location().dimension());
			helper.assertTrue(level != null, "The written Age must create a runtime dimension");
			assertGenerator(helper, level, age.plan().runtimeProfile());
			var spawn = target.location().pos();
			// The arrival spot needs a cloud platform block under the spawn position and two air
			// blocks at and above it, whatever terrain was generated.
			helper.assertTrue(level.getBlockState(spawn.below()).is(ModBlocks.CLOUD_PLATFORM.get())
							&& level.getBlockState(spawn).isAir()
							&& level.getBlockState(spawn.above()).isAir(),
					"Every written terrain family must retain a safe arrival platform");
			helper.assertValueEqual(AgeGenerationPlan.load(age.plan().save()).runtimeProfile(),
					age.plan().runtimeProfile(), "The written terrain profile must survive plan persistence");
			// The next profile is started from another one-tick delay, so profiles are created and
			// checked one after another rather than all at once.
			helper.runAfterDelay(1, () -> checkWrittenTerrain(helper, player, profiles, index + 1));
		});
	}

	/**
	 * Checks two behaviours. First, parsing a profile whose noise settings are not in the registry
	 * fails with a message naming both the field and the id. Second, an Age whose stored plan
	 * already references that missing id refuses to load instead of falling back to other terrain.
	 */
	@GameTest(template = "empty")
	public static void missingRegistryResourcesRejectProfileAndPreserveAge(GameTestHelper helper) {
		var missing = ResourceLocation.parse("rivencraft:missing_noise");
		var json = com.google.gson.JsonParser.parseString("""
				{"schema_version":1,"terrain":"noise","noise_settings":"rivencraft:missing_noise",
				 "biome_preset":"minecraft:overworld","dimension_type":"minecraft:overworld"}
				""");
		boolean rejected = false;
		try {
			AgeRuntimeProfiles.parse(missing, json, helper.getLevel().registryAccess());
		} catch (IllegalArgumentException exception) {
			rejected = exception.getMessage().contains("noise_settings")
					&& exception.getMessage().contains(missing.toString());
		}
		helper.assertTrue(rejected, "A profile with missing noise settings needs an actionable rejection");
		long seed = 42;
		var writing = new OrderedWriting(List.of(WritingEntry.linkPanel(),
				WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:terrain/standard")))));
		// The broken runtime profile is constructed directly because parse rejects it. This mimics
		// a saved plan whose resource disappeared after the Age was written.
		var broken = new AgeRuntimeProfile(1, AgeRuntimeProfile.Terrain.NOISE, missing,
				ResourceLocation.parse("minecraft:overworld"), ResourceLocation.parse("minecraft:overworld"));
		var plan = new AgeGenerationPlan(1, seed, writing,
				List.of(new AgeGenerationPlan.ResolvedSymbol(1,
						writing.entries().get(1).symbol().orElseThrow(),
						new SymbolSemantics(SymbolSemantics.Role.TERRAIN,
								new SymbolSemantics.ResourceValue(AgeGenerationProfiles.STANDARD)))),
				broken);
		var age = new AgeDefinition(UUID.randomUUID(), "Missing Resource", seed, AgeGenerationProfiles.STANDARD,
				17, helper.getLevel().getGameTime(), ResourceLocation.parse("rivencraft:gametest/missing_resource_" + UUID.randomUUID()),
				null, AgeTraits.select(seed), plan);
		// ensureLoaded signals failure by returning null, and the test requires that rather than a
		// level generated from a different profile.
		helper.assertTrue(AgeDimensionService.ensureLoaded(helper.getLevel().getServer(), age) == null,
				"A removed resource must not silently turn an authored Age into a different terrain");
		helper.assertValueEqual(age.plan(), plan, "Failed loading must not mutate the saved plan");
		helper.succeed();
	}

	/**
	 * Loads an Age from a hand-built plan that uses Nether noise settings and the Nether dimension
	 * type. The runtime dimension must keep the snapshot's no-skylight rule and Nether effects,
	 * even with LEGACY_DEFAULTS traits.
	 */
	@GameTest(template = "empty")
	public static void dimensionTypeSnapshotKeepsNetherSkylightRules(GameTestHelper helper) {
		var profile = AgeRuntimeProfiles.parse(ResourceLocation.parse("rivencraft:gametest_nether"), com.google.gson.JsonParser.parseString("""
				{"schema_version":1,"terrain":"noise","noise_settings":"minecraft:nether",
				 "biome_preset":"minecraft:nether","dimension_type":"minecraft:the_nether"}
				"""), helper.getLevel().registryAccess());
		long seed = 99;
		var writing = new OrderedWriting(List.of(WritingEntry.linkPanel(),
				WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:feature/caves")))));
		var parsed = WritingGrammar.parse(writing);
		// Resolved symbols are copied from the parsed writing, keeping each symbol's entry index,
		// reference and semantics. This gives the plan the same shape it would get from
		// compilation.
		var plan = new AgeGenerationPlan(1, seed, writing,
				parsed.symbols().stream().map(symbol -> new AgeGenerationPlan.ResolvedSymbol(
						symbol.index(), symbol.reference(), symbol.semantics())).toList(), profile);
		var age = new AgeDefinition(UUID.randomUUID(), "Nether Type Snapshot", seed,
				ResourceLocation.parse("rivencraft:gametest_nether"), 17, helper.getLevel().getGameTime(),
				ResourceLocation.parse("rivencraft:gametest/nether_type_" + UUID.randomUUID()), null,
				AgeTraits.LEGACY_DEFAULTS, plan);
		// Unlike resolve, ensureLoaded returns the level directly, so the dimension type can be
		// checked in the same tick.
		var level = AgeDimensionService.ensureLoaded(helper.getLevel().getServer(), age);
		helper.assertTrue(level != null, "A valid custom dimension-type snapshot must load");
		helper.assertFalse(level.dimensionType().hasSkyLight(),
				"Normal lighting must not add skylight to a Nether-style dimension type");
		helper.assertValueEqual(level.dimensionType().effectsLocation(), BuiltinDimensionTypes.NETHER_EFFECTS,
				"The authored profile's dimension effects must reach the runtime Age");
		helper.succeed();
	}

	/**
	 * Noise terrain must run on a noise-based generator whose noise settings equal the registry
	 * entry named by the profile. Any other terrain must run on the flat-source generator, and
	 * Void must additionally limit its biomes to The Void. In every case, the level's dimension
	 * effects must match the registry's dimension type for the profile.
	 */
	private static void assertGenerator(GameTestHelper helper, ServerLevel level, AgeRuntimeProfile profile) {
		var generator = level.getChunkSource().getGenerator();
		if (profile.terrain() == AgeRuntimeProfile.Terrain.NOISE) {
			helper.assertTrue(generator instanceof NoiseBasedChunkGenerator, "Noise terrain must use a noise-based chunk generator");
			var expected = level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.NOISE_SETTINGS)
					.getOrThrow(ResourceKey.create(net.minecraft.core.registries.Registries.NOISE_SETTINGS, profile.noiseSettings()))
					.value();
			// Only the noiseSettings part of the generator settings is compared, not the whole
			// settings object.
			helper.assertValueEqual(((NoiseBasedChunkGenerator) generator).generatorSettings().value().noiseSettings(),
					expected.noiseSettings(), "Written noise settings must be applied to the generator");
		} else {
			helper.assertTrue(generator instanceof AgeFlatChunkGenerator,
					"Flat and Void terrain must use a flat-source generator");
			if (profile.terrain() == AgeRuntimeProfile.Terrain.VOID) {
				helper.assertTrue(generator.getBiomeSource().possibleBiomes().stream()
						.allMatch(biome -> biome.is(net.minecraft.world.level.biome.Biomes.THE_VOID)),
						"Void terrain must use the Void biome");
			}
		}
		// The expected dimension type is read back from the registry by the profile's id. If the
		// id is absent, getOrThrow throws and the test fails.
		var expectedType = level.registryAccess()
				.lookupOrThrow(net.minecraft.core.registries.Registries.DIMENSION_TYPE)
				.getOrThrow(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION_TYPE, profile.dimensionType()))
				.value();
		helper.assertValueEqual(level.dimensionType().effectsLocation(), expectedType.effectsLocation(),
				"The profile's dimension-type effects must be applied");
	}
}
