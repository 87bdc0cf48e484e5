/*
 * Decides which structure families an age gets and rewrites structure-set access to match. error
 * checks one feature against terrain type, Cave status and registry contents, and randomChoices
 * uses it, plus biome compatibility, to draw up to two features from a seeded Random. enabledSets
 * turns a choice list into a count per structure set. allowedSets and filteredLookup hide
 * controlled sets that were not chosen, can drop sets whose biomes the real biome source lacks,
 * and raise placement density for sets chosen more than once. planningBiomes widens the possible
 * biomes so chosen structures can be planned.
 */
package net.priredor.rivencraft.book;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.priredor.rivencraft.mixin.StructurePlacementAccessor;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderOwner;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** The high-level structure feature IDs that may be selected for an age. */
public final class AgeStructureSelection {
	/**
	 * Mod-namespace structure set ids used in place of built-in sets for the fortress and bastion
	 * features.
	 */
	private static final ResourceLocation FORTRESSES = ResourceLocation.fromNamespaceAndPath("rivencraft", "fortresses");
	private static final ResourceLocation BASTIONS = ResourceLocation.fromNamespaceAndPath("rivencraft", "bastions");

	/**
	 * Every id that feature() accepts. randomChoices streams this list in order before its seeded
	 * draw, so reordering it changes what a given age seed produces.
	 */
	private static final List<ResourceLocation> FEATURES = List.of(
		id("dungeons"), id("mineshafts"), id("nether_fortresses"), id("strongholds"),
		id("villages"), id("trial_chambers"), id("bastions"), id("buried_treasure"),
		id("shipwrecks"), id("ocean_ruins"), id("pillager_outposts"), id("ruined_portals"),
		id("nether_fossils"), id("ancient_cities"), id("trail_ruins")
	);
	/**
	 * Has no entry for dungeons, so setId returns null for it; the callers of setId screen
	 * dungeons out first or handle the null.
	 */
	private static final Map<ResourceLocation, ResourceLocation> STRUCTURE_SETS = Map.ofEntries(
		Map.entry(id("mineshafts"), BuiltinStructureSets.MINESHAFTS.location()),
		Map.entry(id("nether_fortresses"), FORTRESSES),
		Map.entry(id("strongholds"), BuiltinStructureSets.STRONGHOLDS.location()),
		Map.entry(id("villages"), BuiltinStructureSets.VILLAGES.location()),
		Map.entry(id("trial_chambers"), BuiltinStructureSets.TRIAL_CHAMBERS.location()),
		Map.entry(id("bastions"), BASTIONS),
		Map.entry(id("buried_treasure"), BuiltinStructureSets.BURIED_TREASURES.location()),
		Map.entry(id("shipwrecks"), BuiltinStructureSets.SHIPWRECKS.location()),
		Map.entry(id("ocean_ruins"), BuiltinStructureSets.OCEAN_RUINS.location()),
		Map.entry(id("pillager_outposts"), BuiltinStructureSets.PILLAGER_OUTPOSTS.location()),
		Map.entry(id("ruined_portals"), BuiltinStructureSets.RUINED_PORTALS.location()),
		Map.entry(id("nether_fossils"), BuiltinStructureSets.NETHER_FOSSILS.location()),
		Map.entry(id("ancient_cities"), BuiltinStructureSets.ANCIENT_CITIES.location()),
		Map.entry(id("trail_ruins"), BuiltinStructureSets.TRAIL_RUINS.location())
	);
	/**
	 * Sets hidden unless a choice enables them; sets outside this list always pass. No feature
	 * maps to NETHER_COMPLEXES, so that set is never enabled and is filtered out whenever a filter
	 * runs.
	 */
	private static final Set<ResourceLocation> CONTROLLED_SETS = Set.of(
		BuiltinStructureSets.MINESHAFTS.location(), BuiltinStructureSets.NETHER_COMPLEXES.location(),
		BuiltinStructureSets.STRONGHOLDS.location(), BuiltinStructureSets.VILLAGES.location(),
		BuiltinStructureSets.TRIAL_CHAMBERS.location(), FORTRESSES, BASTIONS,
		BuiltinStructureSets.BURIED_TREASURES.location(), BuiltinStructureSets.SHIPWRECKS.location(),
		BuiltinStructureSets.OCEAN_RUINS.location(), BuiltinStructureSets.PILLAGER_OUTPOSTS.location(),
		BuiltinStructureSets.RUINED_PORTALS.location(), BuiltinStructureSets.NETHER_FOSSILS.location(),
		BuiltinStructureSets.ANCIENT_CITIES.location(), BuiltinStructureSets.TRAIL_RUINS.location()
	);

	private AgeStructureSelection() {}

	private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("rivencraft", path); }
	public static boolean feature(ResourceLocation id) { return FEATURES.contains(id); }
	public static boolean dungeons(ResourceLocation id) { return id.equals(id("dungeons")); }

	private static ResourceLocation setId(ResourceLocation feature) { return STRUCTURE_SETS.get(feature); }

	/**
	 * Returns null when the feature is usable, else a message. Checks run in order: known id, not
	 * Void, the dungeons special case, Flat terrain allowed only for villages and strongholds, the
	 * Nether trio needing Cave, surface features rejecting Cave, and the structure set existing.
	 */
	public static String error(ResourceLocation feature, AgeRuntimeProfile profile, AgeBiomeSelection biomes, RegistryAccess registries) {
		if (!feature(feature)) return "Unsupported structure feature " + feature;
		if (profile.terrain() == AgeRuntimeProfile.Terrain.VOID) return "Feature " + feature + " requires terrain, not Void";
		if (dungeons(feature)) {
			if (profile.terrain() != AgeRuntimeProfile.Terrain.NOISE) return "Feature " + feature + " needs enclosed noise terrain, not Flat";
			// Dungeons come from a placed feature rather than a structure set, so only the
			// placed-feature registry is checked.
			return placedExists(registries, id("dungeons")) ? null : "Feature " + feature + " requires missing placed feature rivencraft:dungeons";
		}
		// For example, villages on Flat terrain pass this check, while mineshafts on Flat are
		// rejected here.
		if (!feature.equals(id("villages")) && !feature.equals(id("strongholds")) && profile.terrain() != AgeRuntimeProfile.Terrain.NOISE) {
			return "Feature " + feature + " needs noise terrain, not Flat";
		}
		if (feature.equals(id("nether_fortresses")) || feature.equals(id("bastions")) || feature.equals(id("nether_fossils"))) {
			if (!AgeBiomeSelection.isCave(profile)) return "Feature " + feature + " requires Cave terrain with a Nether biome";
		} else if ((feature.equals(id("villages")) || feature.equals(id("strongholds")) || feature.equals(id("buried_treasure"))
			|| feature.equals(id("shipwrecks")) || feature.equals(id("ocean_ruins")) || feature.equals(id("pillager_outposts"))
			|| feature.equals(id("trail_ruins"))) && AgeBiomeSelection.isCave(profile)) {
			return "Feature " + feature + " requires surface terrain, not Cave";
		}
		// Non-null here, because every supported feature except dungeons has a STRUCTURE_SETS
		// entry and dungeons returned above.
		ResourceLocation setId = setId(feature);
		Optional<Holder.Reference<StructureSet>> set = registries.lookupOrThrow(Registries.STRUCTURE_SET)
			.get(ResourceKey.create(Registries.STRUCTURE_SET, setId));
		return set.isEmpty() ? "Feature " + feature + " requires missing structure set " + setId : null;
	}

	private static boolean placedExists(RegistryAccess registries, ResourceLocation id) {
		return registries.lookupOrThrow(Registries.PLACED_FEATURE).get(ResourceKey.create(Registries.PLACED_FEATURE, id)).isPresent();
	}

	/**
	 * Union of the biome keys listed by every structure in the feature's set. It is empty for an
	 * unmapped feature or a missing set; biome holders without a key are dropped by unwrapKey.
	 */
	static Set<ResourceLocation> compatibleBiomes(ResourceLocation feature, RegistryAccess registries) {
		ResourceLocation structureSet = setId(feature);
		if (structureSet == null) return Set.of();
		return registries.lookupOrThrow(Registries.STRUCTURE_SET)
			.get(ResourceKey.create(Registries.STRUCTURE_SET, structureSet)).stream()
			.flatMap(holder -> holder.value().structures().stream())
			.flatMap(entry -> entry.structure().value().biomes().stream())
			.flatMap(holder -> holder.unwrapKey().stream())
			.map(ResourceKey::location)
			.collect(Collectors.toUnmodifiableSet());
	}

	/** Compatibility against the biomes the feature's structures list. */
	public static boolean biomeCompatible(ResourceLocation feature, AgeBiomeSelection biomes, RegistryAccess registries) {
		// An empty compatible set means nothing is known, so any biome selection counts as
		// compatible.
		Set<ResourceLocation> compatible = compatibleBiomes(feature, registries);
		return compatible.isEmpty() || biomes.biomes().stream().anyMatch(compatible::contains);
	}

	public static boolean requiresBiomeOverride(ResourceLocation feature, AgeBiomeSelection biomes, RegistryAccess registries) {
		Set<ResourceLocation> compatible = compatibleBiomes(feature, registries);
		// True when at least one selected biome is outside the structures' list. For example, with
		// villages allowing plains and desert, a selection {plains, ocean} returns true; an empty
		// list never requires an override.
		return !compatible.isEmpty() && biomes.biomes().stream().anyMatch(biome -> !compatible.contains(biome));
	}

	/**
	 * Compares with == against registry instances. Scaled sets reuse set.structures(), so their
	 * structures still match.
	 */
	public static boolean authoredStructure(Structure structure, RegistryAccess registries, List<AgeFeatureSelection.Choice> choices) {
		Set<ResourceLocation> enabled = enabledSets(choices).keySet();
		HolderLookup.RegistryLookup<StructureSet> sets = registries.lookupOrThrow(Registries.STRUCTURE_SET);
		// Only structure sets enabled by the choices are searched; keys missing from the registry
		// are skipped.
		return enabled.stream()
			.map(id -> ResourceKey.create(Registries.STRUCTURE_SET, id))
			.flatMap(key -> sets.get(key).stream())
			.flatMap(holder -> holder.value().structures().stream())
			.anyMatch(entry -> entry.structure().value() == structure);
	}

	/**
	 * eligible is a mutable copy because options are removed as they are drawn.
	 */
	public static List<AgeFeatureSelection.Choice> randomChoices(long ageSeed, AgeRuntimeProfile profile, AgeBiomeSelection biomes, RegistryAccess registries) {
		List<LegacyRankChoice.Option<ResourceLocation>> eligible = new ArrayList<>(FEATURES.stream()
			.filter(id -> error(id, profile, biomes, registries) == null)
			.filter(id -> dungeons(id) || biomeCompatible(id, biomes, registries))
			.map(id -> new LegacyRankChoice.Option<>(id, randomRank(id)))
			.toList());
		// XORs the age seed with a fixed constant, so this sequence differs from a Random seeded
		// with ageSeed itself while staying reproducible per seed.
		Random random = new Random(ageSeed ^ 0x5354525543545552L);
		// Target of 0, 1 or 2 features; fewer are returned if the eligible list runs out first.
		int count = random.nextInt(3);
		List<AgeFeatureSelection.Choice> choices = new ArrayList<>();
		while (choices.size() < count && !eligible.isEmpty()) {
			ResourceLocation selected = LegacyRankChoice.choose(random, eligible);
			choices.add(new AgeFeatureSelection.Choice(selected, Optional.empty()));
			// Removing the drawn id keeps each feature at most once, so random choices never
			// produce an occurrence count above one.
			eligible.removeIf(option -> option.value().equals(selected));
		}
		return List.copyOf(choices);
	}

	/**
	 * Rank handed to LegacyRankChoice for each option: 1 for villages, strongholds and mineshafts,
	 * 2 for dungeons and nether fortresses, 3 otherwise.
	 */
	static int randomRank(ResourceLocation feature) {
		if (feature.equals(id("villages")) || feature.equals(id("strongholds")) || feature.equals(id("mineshafts"))) return 1;
		if (feature.equals(id("dungeons")) || feature.equals(id("nether_fortresses"))) return 2;
		return 3;
	}

	/**
	 * Counts choices per structure set, skipping unknown ids and dungeons. For example, [villages,
	 * villages, dungeons] gives {minecraft:villages=2}. Since STRUCTURE_SETS values are distinct,
	 * a count above one only comes from repeated choices.
	 */
	private static Map<ResourceLocation, Integer> enabledSets(List<AgeFeatureSelection.Choice> choices) {
		Map<ResourceLocation, Integer> counts = new HashMap<>();
		choices.stream().filter(choice -> feature(choice.id()) && !dungeons(choice.id()))
			.forEach(choice -> counts.merge(setId(choice.id()), 1, Integer::sum));
		return Map.copyOf(counts);
	}

	/**
	 * A null biome source turns the real-biome check off.
	 */
	public static Stream<Holder<StructureSet>> allowedSets(Stream<Holder<StructureSet>> sets, List<AgeFeatureSelection.Choice> choices) {
		return allowedSets(sets, choices, null);
	}

	/**
	 * Holders without a key are dropped by orElse(false). A set passes if it is uncontrolled or
	 * enabled and, when actualBiomes is given, is either chosen or has a structure biome present
	 * there. Chosen sets skip the biome test because planningBiomes supplies their biomes.
	 */
	public static Stream<Holder<StructureSet>> allowedSets(Stream<Holder<StructureSet>> sets, List<AgeFeatureSelection.Choice> choices, BiomeSource actualBiomes) {
		Map<ResourceLocation, Integer> enabled = enabledSets(choices);
		return sets.filter(holder -> holder.unwrapKey().map(key ->
				allowed(key.location(), enabled.keySet())
					&& (actualBiomes == null || enabled.containsKey(key.location()) || hasActualBiome(holder.value(), actualBiomes)))
			.orElse(false))
			.map(holder -> scaledHolder(holder, enabled));
	}

	public static HolderLookup<StructureSet> filteredLookup(HolderLookup<StructureSet> lookup, List<AgeFeatureSelection.Choice> choices) {
		return filteredLookup(lookup, choices, null);
	}

	/**
	 * Wraps a lookup with the same filtering as allowedSets. The scaled map caches one Reference
	 * per key, so repeated get and listElements calls return the same instance for a key.
	 */
	public static HolderLookup<StructureSet> filteredLookup(
		HolderLookup<StructureSet> lookup, List<AgeFeatureSelection.Choice> choices, BiomeSource actualBiomes
	) {
		Map<ResourceLocation, Integer> enabled = enabledSets(choices);
		Map<ResourceKey<StructureSet>, Holder.Reference<StructureSet>> scaled = new HashMap<>();
		return new HolderLookup<>() {
			@Override public Optional<Holder.Reference<StructureSet>> get(ResourceKey<StructureSet> key) {
				if (!allowed(key.location(), enabled.keySet())) return Optional.empty();
				return lookup.get(key).filter(holder -> actualBiomes == null || enabled.containsKey(key.location())
						|| hasActualBiome(holder.value(), actualBiomes))
					.map(holder -> scaled.computeIfAbsent(key, ignored -> scaledReference(holder, enabled.getOrDefault(key.location(), 1))));
			}
			// Tag lookups and tag listing go straight to the wrapped lookup, without the allowed
			// or biome filtering.
			@Override public Optional<HolderSet.Named<StructureSet>> get(TagKey<StructureSet> key) {
				return lookup.get(key);
			}
			@Override public Stream<Holder.Reference<StructureSet>> listElements() {
				return lookup.listElements().filter(holder -> allowed(holder.key().location(), enabled.keySet()))
					.filter(holder -> actualBiomes == null || enabled.containsKey(holder.key().location())
						|| hasActualBiome(holder.value(), actualBiomes))
					.map(holder -> scaled.computeIfAbsent(holder.key(), ignored -> scaledReference(holder, enabled.getOrDefault(holder.key().location(), 1))));
			}
			@Override public Stream<HolderSet.Named<StructureSet>> listTags() { return lookup.listTags(); }
		};
	}

	private static boolean allowed(ResourceLocation set, Set<ResourceLocation> enabled) {
		return !CONTROLLED_SETS.contains(set) || enabled.contains(set);
	}

	/**
	 * Membership test against possibleBiomes uses the Holder objects themselves, not their keys.
	 */
	private static boolean hasActualBiome(StructureSet set, BiomeSource actualBiomes) {
		Set<Holder<Biome>> present = actualBiomes.possibleBiomes();
		return set.structures().stream()
			.flatMap(entry -> entry.structure().value().biomes().stream())
			.anyMatch(present::contains);
	}

	/**
	 * Collects the biomes of all structures in the enabled sets; sets missing from the lookup are
	 * skipped.
	 */
	public static BiomeSource planningBiomes(BiomeSource actual, HolderLookup<StructureSet> sets, List<AgeFeatureSelection.Choice> choices) {
		Set<ResourceLocation> enabled = enabledSets(choices).keySet();
		List<Holder<Biome>> structureBiomes = enabled.stream()
			.map(id -> sets.get(ResourceKey.create(Registries.STRUCTURE_SET, id)))
			.flatMap(Optional::stream)
			.flatMap(holder -> holder.value().structures().stream())
			.flatMap(entry -> entry.structure().value().biomes().stream())
			.distinct()
			.toList();
		// When nothing is enabled or no biomes are found, the real source is returned unchanged.
		return structureBiomes.isEmpty() ? actual : new PlanningBiomeSource(actual, structureBiomes);
	}

	/** Planning-only biome source; never serialized. */
	private static final class PlanningBiomeSource extends BiomeSource {
		private final BiomeSource actual;
		private final List<Holder<Biome>> structureBiomes;

		private PlanningBiomeSource(BiomeSource actual, List<Holder<Biome>> structureBiomes) {
			this.actual = actual;
			this.structureBiomes = structureBiomes;
		}

		/**
		 * Throws if asked for a codec, so any attempt to serialize this source fails instead of
		 * being written.
		 */
		@Override protected MapCodec<? extends BiomeSource> codec() {
			throw new UnsupportedOperationException("Structure-planning biome sources are never serialized");
		}

		@Override protected Stream<Holder<Biome>> collectPossibleBiomes() {
			return Stream.concat(actual.possibleBiomes().stream(), structureBiomes.stream());
		}

		@Override public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
			return actual.getNoiseBiome(x, y, z, sampler);
		}
	}

	/**
	 * Keyless holders and single occurrences are returned unchanged; scaled values become direct
	 * holders, which carry no key.
	 */
	private static Holder<StructureSet> scaledHolder(Holder<StructureSet> holder, Map<ResourceLocation, Integer> enabled) {
		int occurrences = holder.unwrapKey().map(key -> enabled.getOrDefault(key.location(), 1)).orElse(1);
		return occurrences == 1 ? holder : Holder.direct(scaled(holder.value(), occurrences));
	}

	/**
	 * Keeps the registry key on the scaled value, which a direct holder would lose.
	 */
	private static Holder.Reference<StructureSet> scaledReference(Holder.Reference<StructureSet> holder, int occurrences) {
		if (occurrences == 1) return holder;
		return new ScaledReference(holder.key(), scaled(holder.value(), occurrences));
	}

	/**
	 * Occurrence counts below one are rejected, and a count of one returns the set unchanged.
	 * Placement fields are read through StructurePlacementAccessor, and the structures list is
	 * reused as is.
	 */
	static StructureSet scaled(StructureSet set, int occurrences) {
		if (occurrences < 1) throw new IllegalArgumentException("Structure occurrence count must be positive");
		if (occurrences == 1) return set;
		StructurePlacement placement = set.placement();
		StructurePlacementAccessor base = (StructurePlacementAccessor) placement;
		if (placement instanceof RandomSpreadStructurePlacement random) {
			float originalFrequency = base.rivencraft$frequency();
			// Extra density goes into frequency first, capped at 1; whatever the cap leaves over
			// shrinks spacing. For example, 0.25×2 becomes 0.5 with the spacing unchanged.
			float frequency = Math.min(1f, originalFrequency * occurrences);
			// A zero frequency stays zero, and the factor of 1 then puts the whole count into
			// spacing.
			double frequencyFactor = originalFrequency > 0f ? frequency / originalFrequency : 1.0;
			double spacingFactor = occurrences / frequencyFactor;
			// Cell area grows with spacing squared, hence the sqrt. For example, spacing 32,
			// frequency 1, occurrences 2 gives a spacingFactor of 2 and round(32/1.414)=23.
			int spacing = Math.max(1, (int) Math.round(random.spacing() / Math.sqrt(spacingFactor)));
			// Scales separation by the same ratio and keeps it below spacing. Continuing the
			// example, separation 8 becomes min(22, round(8×23/32)=6)=6; a spacing of 1 forces
			// separation to 0.
			int separation = spacing == 1 ? 0 : Math.min(spacing - 1, (int) Math.round(random.separation() * (double) spacing / random.spacing()));
			return new StructureSet(set.structures(), new RandomSpreadStructurePlacement(
				base.rivencraft$locateOffset(), base.rivencraft$frequencyReductionMethod(), frequency,
				base.rivencraft$salt(), base.rivencraft$exclusionZone(), spacing, separation, random.spreadType()));
		}
		if (placement instanceof ConcentricRingsStructurePlacement rings) {
			// Multiplies the ring count, capped at 4095, and the spread, capped at 1023 and at the
			// new count. For example, count 128 and spread 3 with two occurrences become 256 and
			// 6.
			int count = saturatedMultiply(rings.count(), occurrences, 4095);
			int spread = Math.min(count, saturatedMultiply(rings.spread(), occurrences, 1023));
			return new StructureSet(set.structures(), new ConcentricRingsStructurePlacement(
				base.rivencraft$locateOffset(), base.rivencraft$frequencyReductionMethod(), base.rivencraft$frequency(),
				base.rivencraft$salt(), base.rivencraft$exclusionZone(), rings.distance(), spread, count,
				rings.preferredBiomes()));
		}
		// Other placement types are returned without scaling.
		return set;
	}

	private static int saturatedMultiply(int value, int multiplier, int maximum) {
		// Multiplies in long so a large product clamps to the maximum instead of wrapping around
		// in int.
		return (int) Math.min(maximum, (long) value * multiplier);
	}

	/**
	 * Stand-alone reference holding a scaled set under the original key. Its owner is the private
	 * OWNER instead of the registry's owner.
	 */
	private static final class ScaledReference extends Holder.Reference<StructureSet> {
		private static final HolderOwner<StructureSet> OWNER = new HolderOwner<>() {};

		private ScaledReference(ResourceKey<StructureSet> key, StructureSet value) {
			super(Holder.Reference.Type.STAND_ALONE, OWNER, key, value);
		}
	}
}
