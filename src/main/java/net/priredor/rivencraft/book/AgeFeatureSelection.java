/*
 * Turns the ordered symbols of an Age's writing into terrain feature choices, each a feature id
 * with an optional material block, and checks each choice against the Age's terrain profile, biome
 * pool and registries. Symbols are walked in order: a block symbol waits for the next feature
 * symbol, and if none follows, a compatible feature is picked for it from the age seed. compile
 * validates the page-driven list and throws on the first problem, resolved fills missing materials
 * from a seeded per-feature shuffle, and randomChoices builds a list from the age seed alone.
 * error and materialError return a readable message or null and are shared by all of these paths.
 */
package net.priredor.rivencraft.book;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.priredor.rivencraft.compat.RuinsTemplatePages;
import net.priredor.rivencraft.world.AgeDenseOres;
import net.priredor.rivencraft.writing.BlockSymbolPages;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolSemantics;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;

/** Authoritative page-driven feature slots, legal materials, and compatibility rules. */
public final class AgeFeatureSelection {
	/**
	 * Feature candidates for rock materials, used by implied choices and by randomChoices; implied
	 * picks by index, so reordering this list changes which feature existing seeds produce.
	 */
	private static final List<ResourceLocation> BLOCK_FEATURES = List.of(
			id("rocks"), id("floating_islands"), id("tendrils"), id("spheres"),
			id("spikes"), id("obelisks"));
	/**
	 * Feature candidates for source-fluid materials, with the same ordering rule as the block
	 * list.
	 */
	private static final List<ResourceLocation> FLUID_FEATURES = List.of(
			id("surface_lakes"), id("deep_lakes"), id("lava_lakes"));
	/**
	 * Salts are XORed into the age seed so the skylands and star-fissure rolls do not follow other
	 * draws made from the same seed.
	 */
	private static final long RANDOM_SKYLANDS_SALT = 0x534B594C414E4453L;
	private static final long RANDOM_STAR_FISSURES_SALT = 0x535441524752414DL;
	/**
	 * Public so callers can compare against these ids; randomChoices adds them without a material.
	 */
	public static final ResourceLocation CRYSTAL_FORMATIONS = id("crystal_formations");
	public static final ResourceLocation STAR_FISSURES = id("star_fissures");

	private AgeFeatureSelection() {
	}

	/** A single terrain consumer plus optional implied/explicit material block. */
	public record Choice(
			ResourceLocation id,
			Optional<ResourceLocation> material) {

		/**
		 * The material field is optional in serialized form; when it is absent, the record holds
		 * Optional.empty.
		 */
		public static final Codec<Choice> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				ResourceLocation.CODEC.fieldOf("id").forGetter(Choice::id),
				ResourceLocation.CODEC.optionalFieldOf("material").forGetter(Choice::material))
				.apply(instance, Choice::new));

		/**
		 * Only null is rejected; an empty Optional is valid and means the feature has no material.
		 */
		public Choice {
			if (id == null || material == null) {
				throw new IllegalArgumentException("Missing feature choice");
			}
		}
	}

	/**
	 * Each choice runs its checks in a fixed order (general error, structure check with the real
	 * biome pool, dense ores, material, then vegetation biomes), and the first failure is thrown
	 * as IllegalArgumentException, so later checks never run for that choice.
	 */
	public static List<Choice> compile(
			WritingGrammar.Result writing, AgeRuntimeProfile profile,
			AgeBiomeSelection biomes,
			RegistryAccess registries, long ageSeed) {
		// Implied features are decided here with the same seed that resolved later uses, so both
		// see the same list for the same writing.
		List<Choice> choices = choices(writing.symbols().stream()
				.map(symbol -> symbol.semantics()).toList(), profile, ageSeed);
		for (Choice choice : choices) {
			String error = error(choice.id(), profile, registries);
			// error passes null biomes to the structure check, so structure features are checked
			// again here against the selected pool.
			if (error == null && AgeStructureSelection.feature(choice.id())) {
				error = AgeStructureSelection.error(choice.id(), profile, biomes,
						registries);
			}
			if (error == null && choice.id()
					.equals(AgeDenseOres.ID)) {
				error = AgeDenseOres.error(profile, biomes, registries);
			}
			if (error == null) {
				error = materialError(choice);
			}
			if (error != null) {
				throw new IllegalArgumentException(error);
			}
			// allMatch on an empty biome pool is true, so an empty pool rejects any flower or tree
			// feature.
			if (surfaceVegetation(choice.id())
					&& biomes.biomes().stream()
							.allMatch(id -> !supportsSurfaceVegetation(id, registries))) {
				throw new IllegalArgumentException("Feature " + choice.id()
						+ " needs at least one surface Overworld biome in the selected pool");
			}
		}
		return choices;
	}

	/**
	 * Pairs each block symbol with the feature symbol right after it. Example: [BLOCK stone,
	 * FEATURE spikes, BLOCK sand, a non-feature symbol] gives spikes with stone, then sand becomes
	 * an implied choice at index 2. Two blocks in a row make the first one implied when the second
	 * arrives.
	 */
	private static List<Choice> choices(
			List<SymbolSemantics> symbols, AgeRuntimeProfile profile, long ageSeed) {
		List<Choice> choices = new ArrayList<>();
		ResourceLocation pendingMaterial = null;
		for (int index = 0; index < symbols.size(); index++) {
			SymbolSemantics semantics = symbols.get(index);
			if (pendingMaterial != null
					&& semantics.role() != SymbolSemantics.Role.FEATURE) {
				// index - 1 is the pending block's own position, so two copies of one material at
				// different positions can imply different features.
				choices.add(implied(pendingMaterial, profile, ageSeed, index - 1));
				pendingMaterial = null;
			}
			if (semantics.role() == SymbolSemantics.Role.BLOCK) {
				// Assumes BLOCK and FEATURE symbols carry a ResourceValue; any other value type
				// fails the cast.
				pendingMaterial = ((SymbolSemantics.ResourceValue) semantics.value()).id();
			} else if (semantics.role() == SymbolSemantics.Role.FEATURE) {
				choices.add(new Choice(((SymbolSemantics.ResourceValue) semantics.value()).id(),
						Optional.ofNullable(pendingMaterial)));
				pendingMaterial = null;
			}
		}
		if (pendingMaterial != null) {
			// A trailing block is the last symbol, so its own index is size - 1.
			choices.add(implied(pendingMaterial, profile, ageSeed, symbols.size() - 1));
		}
		return List.copyOf(choices);
	}

	/**
	 * Throws rather than dropping the material, which is why supportsUnpairedMaterials exists for
	 * checking beforehand.
	 */
	private static Choice implied(ResourceLocation material, AgeRuntimeProfile profile, long ageSeed, int index) {
		List<ResourceLocation> candidates = compatibleFeatures(material, profile);
		if (candidates.isEmpty()) {
			throw new IllegalArgumentException("No compatible feature for material "
					+ material + " on " + profile.terrain() + " terrain");
		}
		// Multiplication binds tighter than XOR, so this is ageSeed ^ (hash * constant) ^ index.
		// floorMod keeps the pick in range for negative values: with 3 candidates and mixed = -7,
		// it picks index 2.
		long mixed = mix(ageSeed ^ material.hashCode() * -7046029254386353131L ^ index);
		return new Choice(candidates.get(Math.floorMod(mixed, candidates.size())), Optional.of(material));
	}

	/**
	 * Repeats the pairing walk from choices without picking anything, and returns false exactly
	 * where implied would throw for lack of candidates.
	 */
	public static boolean supportsUnpairedMaterials(
			WritingGrammar.Result writing, AgeRuntimeProfile profile) {
		List<SymbolSemantics> symbols = writing.symbols().stream()
				.map(symbol -> symbol.semantics()).toList();
		ResourceLocation pending = null;
		for (SymbolSemantics symbol : symbols) {
			if (pending != null && symbol.role() != SymbolSemantics.Role.FEATURE) {
				if (compatibleFeatures(pending, profile).isEmpty()) {
					return false;
				}
				pending = null;
			}
			if (symbol.role() == SymbolSemantics.Role.BLOCK) {
				pending = ((SymbolSemantics.ResourceValue) symbol.value()).id();
			} else if (symbol.role() == SymbolSemantics.Role.FEATURE) {
				pending = null;
			}
		}
		return pending == null || !compatibleFeatures(pending, profile).isEmpty();
	}

	/**
	 * Unknown block ids and blocks that are neither fluid nor rock yield an empty list. Fluid is
	 * tested first, so a block that is both only gets lake features.
	 */
	private static List<ResourceLocation> compatibleFeatures(
			ResourceLocation material, AgeRuntimeProfile profile) {
		Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(material);
		if (block.isEmpty()) {
			return List.of();
		}
		List<ResourceLocation> candidates = BlockSymbolPages.isFluidMaterial(block.orElseThrow())
				? FLUID_FEATURES
				: BlockSymbolPages.isRockMaterial(block.orElseThrow()) ? BLOCK_FEATURES : List.of();
		return candidates.stream()
				.filter(id -> compatible(id, profile)).toList();
	}

	/**
	 * The order of tests matters: tendrils and spheres pass before the cave test, and obelisks are
	 * decided before the general cave rejection. Example for a non-cave VOID profile: floating
	 * islands pass, while spikes, obelisks, rocks and lakes fail.
	 */
	private static boolean compatible(ResourceLocation feature, AgeRuntimeProfile profile) {
		// Tendrils and spheres fit every terrain mode.
		if (tendrils(feature) || spheres(feature)) {
			return true;
		}
		if (obelisks(feature)) {
			return !AgeBiomeSelection.isCave(profile)
					&& profile.terrain() != AgeRuntimeProfile.Terrain.VOID;
		}
		if (AgeBiomeSelection.isCave(profile)) {
			return false;
		}
		if (spikes(feature)) {
			return profile.terrain() != AgeRuntimeProfile.Terrain.VOID;
		}
		return floatingIslands(feature)
				|| profile.terrain() == AgeRuntimeProfile.Terrain.NOISE;
	}

	/**
	 * Rebuilds choices from the plan's active symbols, then gives each material-capable feature
	 * that lacks a material one taken from its seeded shuffle. Repeats of one feature cycle
	 * through that shuffle, so the second unpaired spikes gets shuffled[1], wrapping around by
	 * modulo. Any other choice passes through unchanged.
	 */
	public static List<Choice> resolved(AgeGenerationPlan plan) {
		if (plan == null) {
			return List.of();
		}
		Map<ResourceLocation, List<ResourceLocation>> materialOrders = new HashMap<>();
		Map<ResourceLocation, Integer> occurrences = new HashMap<>();
		List<Choice> resolved = new ArrayList<>();
		for (Choice choice : choices(plan.activeSymbols().stream().map(
				symbol -> symbol.semantics()).toList(), plan.runtimeProfile(),
				plan.ageSeed())) {
			if (!choice.material().isPresent() && (isRock(choice.id())
					|| isLake(choice.id()) || floatingIslands(choice.id())
					|| tendrils(choice.id()) || spheres(choice.id())
					|| spikes(choice.id()) || obelisks(choice.id()))) {
				List<ResourceLocation> materials = materialOrders
						.computeIfAbsent(choice.id(), id -> shuffledMaterials(plan.ageSeed(), id));
				// merge returns the new count, so subtracting one gives a zero-based occurrence.
				int occurrence = occurrences.merge(choice.id(), 1, Integer::sum) - 1;
				resolved.add(new Choice(choice.id(),
						Optional.of(materials.get(occurrence % materials.size()))));
			} else {
				resolved.add(choice);
			}
		}
		return List.copyOf(resolved);
	}

	/**
	 * Draws 0 to 2 material features without repeats, then optional skylands, crystal formations
	 * and star fissures, then structure choices for a biome pool compiled from empty writing. A
	 * feature with no legal material is dropped and still counts against nothing, so fewer than
	 * count may result.
	 */
	public static List<Choice> randomChoices(
			long ageSeed, AgeRuntimeProfile profile,
			RegistryAccess registries) {
		Random random = new Random(ageSeed ^ 0x4d4154455249414cL);
		// nextInt(3) yields 0, 1 or 2 material features.
		int count = random.nextInt(3);
		List<LegacyRankChoice.Option<ResourceLocation>> features = new ArrayList<>();
		for (ResourceLocation id : BLOCK_FEATURES) {
			if (error(id, profile, registries) == null) {
				features.add(new LegacyRankChoice.Option<>(id, randomMaterialRank(id)));
			}
		}
		for (ResourceLocation id : FLUID_FEATURES) {
			if (error(id, profile, registries) == null) {
				features.add(new LegacyRankChoice.Option<>(id, randomMaterialRank(id)));
			}
		}
		List<Choice> choices = new ArrayList<>();
		while (choices.size() < count && !features.isEmpty()) {
			ResourceLocation feature = LegacyRankChoice.choose(random, features);
			// Every option with the picked value is removed, so a feature cannot be drawn twice.
			features.removeIf(option -> option.value().equals(feature));
			// Any non-solid entry here comes from FLUID_FEATURES, so the fluid category applies.
			ResourceLocation category = solidFeature(feature)
					? BlockSymbolPages.CATEGORY : BlockSymbolPages.FLUID_CATEGORY;
			List<ResourceLocation> materials = BlockSymbolPages.availableBlocks(category)
					.stream().filter(id -> materialError(new Choice(feature, Optional.of(id))) == null)
					.toList();
			if (!materials.isEmpty()) {
				choices.add(new Choice(feature, Optional.of(
						materials.get(random.nextInt(materials.size())))));
			}
		}
		if (profile.terrain() == AgeRuntimeProfile.Terrain.NOISE
				&& Math.floorMod(mix(ageSeed ^ RANDOM_SKYLANDS_SALT), 8) == 0) {
			choices.add(new Choice(id("skylands"), Optional.empty()));
		}
		// This draw follows the feature loop on the same Random, so changes to that loop shift the
		// one-in-ten crystal outcome for existing seeds.
		if (error(CRYSTAL_FORMATIONS, profile, registries) == null && random.nextInt(10) == 0) {
			choices.add(new Choice(CRYSTAL_FORMATIONS, Optional.empty()));
		}
		if (randomStarFissure(ageSeed)) {
			choices.add(new Choice(STAR_FISSURES, Optional.empty()));
		}
		AgeBiomeSelection biomes = AgeBiomeSelection.compile(WritingGrammar.parse(OrderedWriting.EMPTY),
				AgeTraits.select(ageSeed), profile, ageSeed, registries);
		choices.addAll(AgeStructureSelection.randomChoices(ageSeed, profile, biomes,
				registries));
		return List.copyOf(choices);
	}

	/**
	 * Rank handed to LegacyRankChoice: surface and deep lakes 1, lava lakes 2, spheres, spikes and
	 * obelisks 3, and every other feature, including rocks, floating islands and tendrils, 4.
	 */
	static int randomMaterialRank(ResourceLocation feature) {
		if (feature.equals(id("surface_lakes")) || feature.equals(id("deep_lakes"))) {
			return 1;
		}
		if (feature.equals(id("lava_lakes"))) {
			return 2;
		}
		if (spheres(feature) || spikes(feature) || obelisks(feature)) {
			return 3;
		}
		return 4;
	}

	/**
	 * Each step ends with false on branch 0 before the roll, hits on a 1-in-9 roll, and otherwise
	 * ends on branch 1 or continues on branches 2 to 4. Per step, a hit has chance 4/45 and
	 * continuing has 8/15, so ignoring the 27-step cap the total hit chance is about 4/21, roughly
	 * 19%.
	 */
	private static boolean randomStarFissure(long ageSeed) {
		Random random = new Random(mix(ageSeed ^ RANDOM_STAR_FISSURES_SALT));
		// Walks at most 27 seeded steps; a hit counts only before an early exit.
		for (int step = 0; step < 27; step++) {
			int branch = random.nextInt(5);
			if (branch == 0) {
				return false;
			}
			if (random.nextInt(9) == 0) {
				return true;
			}
			if (branch == 1) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Uses the implied seed formula without the index, so one feature keeps the same material
	 * order everywhere in an Age; a mutable copy is needed because shuffle works in place.
	 */
	private static List<ResourceLocation> shuffledMaterials(long ageSeed, ResourceLocation feature) {
		ResourceLocation category = solidFeature(feature)
				? BlockSymbolPages.CATEGORY : BlockSymbolPages.FLUID_CATEGORY;
		List<ResourceLocation> pool = new ArrayList<>(BlockSymbolPages.availableBlocks(category).stream()
				.filter(id -> materialError(new Choice(feature, Optional.of(id))) == null).toList());
		if (pool.isEmpty()) {
			throw new IllegalStateException("No valid material blocks for " + feature);
		}
		Collections.shuffle(pool, new Random(mix(ageSeed ^ feature.hashCode() * -7046029254386353131L)));
		return pool;
	}

	/**
	 * xor-shift-multiply steps spread the input bits so nearby seeds give unrelated outputs; the
	 * result may be negative, and callers use floorMod or Random to handle that.
	 */
	private static long mix(long value) {
		value = (value ^ (value >>> 30)) * -4658895280553007687L;
		value = (value ^ (value >>> 27)) * -7723592293110705685L;
		return value ^ (value >>> 31);
	}

	/**
	 * All of this class's own ids use the rivencraft namespace, which the is and switch helpers
	 * below require.
	 */
	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("rivencraft", path);
	}

	/** Returns a readable compatibility error for the feature, or null when it can be used. */
	public static String error(ResourceLocation choice, AgeRuntimeProfile profile, RegistryAccess registries) {
		// Checks run from specific to general: Ruins templates, structures, dense ores, named
		// rivencraft features, carvers, and finally placed features. Structure and dense-ore
		// checks get null biomes here.
		if (RuinsTemplatePages.isSymbol(choice)) {
			return RuinsTemplatePages.contains(choice)
					? null
					: "Ruins template " + choice
							+ " is unavailable; restore Ruins and its template before loading this Age";
		}
		if (AgeStructureSelection.feature(choice)) {
			return AgeStructureSelection.error(choice, profile, null, registries);
		}
		if (choice.equals(AgeDenseOres.ID)) {
			return AgeDenseOres.error(profile, null, registries);
		}
		if (choice.equals(CRYSTAL_FORMATIONS)) {
			if (AgeBiomeSelection.isCave(profile) || profile.terrain() == AgeRuntimeProfile.Terrain.VOID) {
				return "Feature " + choice + " needs exposed solid ground, not Cave or Void terrain";
			}
			return null;
		}
		if (choice.equals(STAR_FISSURES)) {
			return null;
		}
		if (skylands(choice)) {
			return null;
		}
		if (tendrils(choice)) {
			return null;
		}
		if (spheres(choice)) {
			return null;
		}
		if (spikes(choice)) {
			if (AgeBiomeSelection.isCave(profile) || profile.terrain() == AgeRuntimeProfile.Terrain.VOID) {
				return "Feature " + choice + " needs an exposed solid surface, not Cave or Void terrain";
			}
			return null;
		}
		if (obelisks(choice)) {
			if (AgeBiomeSelection.isCave(profile) || profile.terrain() == AgeRuntimeProfile.Terrain.VOID) {
				return "Feature " + choice + " needs exposed solid surface terrain, not Cave or Void";
			}
			return null;
		}
		if (floatingIslands(choice)) {
			if (AgeBiomeSelection.isCave(profile)) {
				return "Feature " + choice + " cannot form above Cave terrain";
			}
			return null;
		}
		// Carving needs NOISE terrain, and every listed vanilla configured carver must be
		// registered: caves need both cave and nether_cave.
		if (caves(choice) || ravines(choice)) {
			if (profile.terrain() != AgeRuntimeProfile.Terrain.NOISE) {
				return "Feature " + choice + " requires noise terrain with stone to carve; not Flat or Void";
			}
			HolderLookup.RegistryLookup<ConfiguredWorldCarver<?>> carvers =
					registries.lookupOrThrow(Registries.CONFIGURED_CARVER);
			List<String> ids = caves(choice)
					? List.of("cave", "nether_cave")
					: List.of("canyon");
			for (String path : ids) {
				ResourceKey<ConfiguredWorldCarver<?>> key = ResourceKey.create(
						Registries.CONFIGURED_CARVER, ResourceLocation.withDefaultNamespace(path));
				if (carvers.get(key).isEmpty()) {
					return "Feature " + choice + " requires missing configured carver "
							+ key.location();
				}
			}
			return null;
		}
		// Any id not handled above must map to a placed feature; rocks, lakes, vegetation and
		// dungeons reach this point. For example, rocks need surface NOISE terrain and forest_rock
		// in the registry, which is stricter than compatible allows.
		ResourceLocation placed = placedFeature(choice);
		if (placed == null) {
			return "Unsupported feature " + choice + "; remove its page (custom structures remain future work)";
		}
		if (profile.terrain() != AgeRuntimeProfile.Terrain.NOISE || AgeBiomeSelection.isCave(profile)) {
			return "Feature " + choice + " requires surface noise terrain; not Flat, Void, or Cave";
		}
		if (registries.lookupOrThrow(Registries.PLACED_FEATURE).get(
				ResourceKey.create(Registries.PLACED_FEATURE, placed)).isEmpty()) {
			return "Feature " + choice + " requires missing placed feature " + placed;
		}
		return null;
	}

	/**
	 * An absent material always passes. AIR counts as missing. Solid features need a rock block,
	 * lakes need a source fluid, and any other feature given a material fails, so trees paired
	 * with stone are rejected.
	 */
	public static String materialError(Choice choice) {
		if (choice.material().isEmpty()) {
			return null;
		}
		ResourceLocation material = choice.material().orElseThrow();
		Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(material);
		if (block.isEmpty() || block.orElseThrow() == Blocks.AIR) {
			return "Feature " + choice.id() + " references missing block material " + material;
		}
		if (solidFeature(choice.id())) {
			if (!BlockSymbolPages.isRockMaterial(block.orElseThrow())) {
				return "Feature " + choice.id() + " needs a full solid block without a block entity: " + material;
			}
		} else if (isLake(choice.id())) {
			if (!BlockSymbolPages.isFluidMaterial(block.orElseThrow())) {
				return "Feature " + choice.id() + " needs a source-fluid block: " + material;
			}
		} else {
			return "Feature " + choice.id() + " cannot consume a block material page";
		}
		return null;
	}

	public static boolean isRock(ResourceLocation choice) { return is(choice, "rocks"); }
	/**
	 * The namespace test keeps same-named paths from other mods from counting as lakes.
	 */
	public static boolean isLake(ResourceLocation choice) {
		return choice.getNamespace().equals("rivencraft")
				&& switch (choice.getPath()) {
				case "surface_lakes", "deep_lakes", "lava_lakes" -> true;
				default -> false;
				};
	}

	/**
	 * These ids trigger compile's check for at least one surface biome in the pool.
	 */
	public static boolean surfaceVegetation(ResourceLocation choice) {
		return choice.getNamespace().equals("rivencraft")
				&& switch (choice.getPath()) {
				case "flowers", "trees", "huge_trees" -> true;
				default -> false;
				};
	}

	public static boolean caves(ResourceLocation choice) { return is(choice, "caves"); }
	public static boolean ravines(ResourceLocation choice) { return is(choice, "ravines"); }
	public static boolean floatingIslands(ResourceLocation choice) {
		return is(choice, "floating_islands");
	}

	public static boolean tendrils(ResourceLocation choice) {
		return is(choice, "tendrils");
	}

	public static boolean spheres(ResourceLocation choice) {
		return is(choice, "spheres");
	}

	public static boolean spikes(ResourceLocation choice) {
		return is(choice, "spikes");
	}

	public static boolean obelisks(ResourceLocation choice) {
		return is(choice, "obelisks");
	}

	/**
	 * Same set as BLOCK_FEATURES; it decides which category materials come from and which material
	 * rule applies.
	 */
	private static boolean solidFeature(ResourceLocation choice) {
		return isRock(choice) || floatingIslands(choice) || tendrils(choice)
				|| spheres(choice) || spikes(choice) || obelisks(choice);
	}

	public static boolean skylands(ResourceLocation choice) {
		return is(choice, "skylands");
	}
	private static boolean is(ResourceLocation choice, String path) {
		return choice.getNamespace().equals("rivencraft") && choice.getPath().equals(path);
	}

	/** True when the biome exists and is neither a Nether, End nor cave biome. */
	public static boolean supportsSurfaceVegetation(
			ResourceLocation id, RegistryAccess registries) {
		// A biome id missing from the registry counts as not supporting vegetation.
		Optional<Holder.Reference<Biome>> biome = registries.lookupOrThrow(Registries.BIOME)
				.get(ResourceKey.create(Registries.BIOME, id));
		return biome.isPresent() && supportsSurfaceVegetation(biome.orElseThrow());
	}

	public static boolean supportsSurfaceVegetation(Holder<Biome> biome) {
		return !biome.is(BiomeTags.IS_NETHER) && !biome.is(BiomeTags.IS_END)
				&& !biome.is(AgeBiomeSelection.CAVE_BIOMES);
	}
	/**
	 * Ids from other namespaces map to null, which error reports as unsupported. Surface and lava
	 * lakes share one placed feature, and dungeons point at a rivencraft placed feature instead of
	 * a vanilla one.
	 */
	public static ResourceLocation placedFeature(ResourceLocation choice) {
		if (!choice.getNamespace().equals("rivencraft")) {
			return null;
		}
		return switch (choice.getPath()) {
			case "trees" -> ResourceLocation.withDefaultNamespace("trees_plains");
			case "huge_trees" -> ResourceLocation.withDefaultNamespace("trees_old_growth_spruce_taiga");
			case "flowers" -> ResourceLocation.withDefaultNamespace("flower_default");
			case "rocks" -> ResourceLocation.withDefaultNamespace("forest_rock");
			case "deep_lakes" -> ResourceLocation.withDefaultNamespace("lake_lava_underground");
			case "surface_lakes", "lava_lakes" -> ResourceLocation.withDefaultNamespace("lake_lava_surface");
			case "dungeons" -> ResourceLocation.fromNamespaceAndPath("rivencraft", "dungeons");
			default -> null;
		};
	}
}
