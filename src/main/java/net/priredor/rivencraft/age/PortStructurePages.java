/*
 * Maps structure pages to structure sets, decides which pages fit a terrain and biome list, and
 * builds generator inputs that enable only the sets the chosen pages name. Callers check a page
 * list with validateCounts and validateRegistry. enabled() then turns the list into per-set counts
 * that drive the other steps. filtered() wraps the structure set lookup: it hides controlled sets
 * no page enables and hides other sets whose biomes the actual source cannot produce. When several
 * pages name one set, it scales that set's placement. planningBiomes() adds every biome the
 * enabled sets' structures list to the reported possible biomes, while biome resolution stays with
 * the actual source.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.priredor.rivencraft.mixin.StructurePlacementAccessor;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderOwner;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public final class PortStructurePages {

	/**
	 * Keys are page ids built by page() and values are structure set ids; only these keys count as
	 * supported pages. Two pages point to rivencraft sets and the rest to default-namespace sets.
	 * Some set paths differ from the page name, for example buried_treasure maps to
	 * buried_treasures.
	 */
	private static final Map<Identifier, Identifier> SETS = Map.ofEntries(
		vanillaSet("villages", "villages"),
		vanillaSet("mineshafts", "mineshafts"),
		vanillaSet("strongholds", "strongholds"),
		vanillaSet("trial_chambers", "trial_chambers"),
		vanillaSet("buried_treasure", "buried_treasures"),
		vanillaSet("shipwrecks", "shipwrecks"),
		vanillaSet("ocean_ruins", "ocean_ruins"),
		vanillaSet("pillager_outposts", "pillager_outposts"),
		vanillaSet("ruined_portals", "ruined_portals"),
		vanillaSet("nether_fossils", "nether_fossils"),
		vanillaSet("ancient_cities", "ancient_cities"),
		vanillaSet("trail_ruins", "trail_ruins"),
		vanillaSet("abandoned_camps", "abandoned_camp"),
		Map.entry(page("nether_fortresses"), Identifier.fromNamespaceAndPath(
			"rivencraft", "fortresses")),
		Map.entry(page("bastions"), Identifier.fromNamespaceAndPath(
			"rivencraft", "bastions")));

	/**
	 * Every mapped set plus nether_complexes. No page maps to nether_complexes, so it never
	 * appears in enabled() counts and filtered() always hides it.
	 */
	private static final Set<Identifier> CONTROLLED_SETS = Stream.concat(
			SETS.values().stream(),
			Stream.of(Identifier.withDefaultNamespace("nether_complexes")))
		.collect(Collectors.toUnmodifiableSet());

	/**
	 * Pages accepted only on CAVE terrain.
	 */
	private static final Set<Identifier> CAVE_ONLY = Set.of(
		page("nether_fortresses"), page("bastions"), page("nether_fossils"));
	/**
	 * Pages refused on CAVE terrain.
	 */
	private static final Set<Identifier> SURFACE_ONLY = Set.of(
		page("villages"), page("strongholds"), page("buried_treasure"),
		page("shipwrecks"), page("ocean_ruins"), page("pillager_outposts"),
		page("trail_ruins"), page("abandoned_camps"));
	/**
	 * The only pages FLAT terrain accepts.
	 */
	private static final Set<Identifier> FLAT_ALLOWED = Set.of(
		page("villages"), page("strongholds"));

	private PortStructurePages() {
	}

	private static Identifier page(String name) {
		return Identifier.fromNamespaceAndPath("rivencraft", "feature/" + name);
	}

	private static Map.Entry<Identifier, Identifier> vanillaSet(String page, String set) {
		return Map.entry(page(page), Identifier.withDefaultNamespace(set));
	}

	public static boolean supports(Identifier page) {
		return SETS.containsKey(page);
	}

	/**
	 * Throws on the first page that is unsupported or that appears for the 33rd time. For example,
	 * 33 copies of the villages page pass 32 merges and fail on the last one. An empty list
	 * passes.
	 */
	public static void validateCounts(List<Identifier> pages) {
		Map<Identifier, Integer> counts = new HashMap<>();
		for (Identifier page : pages) {
			if (!supports(page) || counts.merge(page, 1, Integer::sum) > 32)
				throw new IllegalArgumentException(
					"Structure plan requires supported pages, at most 32 per feature");
		}
	}

	/**
	 * The checks run in order: VOID refuses everything, FLAT keeps only FLAT_ALLOWED, cave-only
	 * pages need CAVE, and surface-only pages are refused on CAVE. So nether_fossils on FLAT fails
	 * at the FLAT check, while mineshafts is accepted on CAVE and on every other non-void terrain
	 * except FLAT.
	 */
	public static boolean supportsTerrain(Identifier page,
			PortAgeTerrain terrain) {
		if (!supports(page) || terrain == PortAgeTerrain.VOID)
			return false;
		if (terrain == PortAgeTerrain.FLAT && !FLAT_ALLOWED.contains(page))
			return false;
		if (CAVE_ONLY.contains(page))
			return terrain == PortAgeTerrain.CAVE;
		return terrain != PortAgeTerrain.CAVE || !SURFACE_ONLY.contains(page);
	}

	/**
	 * Unsupported pages are skipped and duplicates are checked once. Throws for the first page
	 * whose mapped set is absent from the registry.
	 */
	public static void validateRegistry(List<Identifier> pages,
			HolderLookup.Provider registries) {
		HolderLookup.RegistryLookup<StructureSet> sets =
			registries.lookupOrThrow(Registries.STRUCTURE_SET);
		pages.stream().filter(PortStructurePages::supports).distinct().forEach(page ->
			sets.get(ResourceKey.create(Registries.STRUCTURE_SET, SETS.get(page)))
				.orElseThrow(() -> new IllegalArgumentException(
					"Missing structure set for " + page)));
	}

	/**
	 * A set missing from the registry makes the page ineligible. A set whose structures name no
	 * keyed biome gives an empty compatible set, which counts as fitting any biome list, even an
	 * empty one.
	 */
	public static boolean randomEligible(Identifier page, PortAgeTerrain terrain,
			Set<Identifier> biomes, HolderLookup.Provider registries) {
		if (!supportsTerrain(page, terrain))
			return false;
		Optional<Holder.Reference<StructureSet>> set = registries
			.lookupOrThrow(Registries.STRUCTURE_SET)
			.get(ResourceKey.create(Registries.STRUCTURE_SET, SETS.get(page)));
		if (set.isEmpty()) return false;
		Set<Identifier> compatible = compatibleBiomes(set.get().value());
		return compatible.isEmpty() || biomes.stream().anyMatch(compatible::contains);
	}

	public static Set<Identifier> compatibleBiomes(Identifier page,
			HolderLookup.Provider registries) {
		if (!supports(page))
			return Set.of();
		return registries.lookupOrThrow(Registries.STRUCTURE_SET)
			.get(ResourceKey.create(Registries.STRUCTURE_SET, SETS.get(page)))
			.map(holder -> compatibleBiomes(holder.value()))
			.orElse(Set.of());
	}

	/**
	 * Union of the biome ids of every structure in the set; biome holders without a registry key
	 * add nothing.
	 */
	private static Set<Identifier> compatibleBiomes(StructureSet set) {
		return set.structures().stream()
			.flatMap(entry -> entry.structure().value().biomes().stream())
			.flatMap(holder -> holder.unwrapKey().stream())
			.map(key -> key.identifier())
			.collect(Collectors.toUnmodifiableSet());
	}

	/**
	 * Counts how many pages map to each set id. The count drives scaling in filtered(), and the
	 * keys decide which sets authored() and planningBiomes() read.
	 */
	private static Map<Identifier, Integer> enabled(List<Identifier> pages) {
		Map<Identifier, Integer> result = new HashMap<>();
		for (Identifier page : pages)
			result.merge(SETS.get(page), 1, Integer::sum);
		return result;
	}

	/**
	 * Compares by identity against the structure values of every enabled set. getOrThrow turns a
	 * missing set into an exception instead of a false result.
	 */
	public static boolean authored(Structure structure,
			HolderLookup.Provider registries, List<Identifier> pages) {
		HolderLookup.RegistryLookup<StructureSet> sets =
			registries.lookupOrThrow(Registries.STRUCTURE_SET);
		return enabled(pages).keySet().stream()
			.map(id -> sets.getOrThrow(ResourceKey.create(Registries.STRUCTURE_SET, id))
				.value())
			.flatMap(set -> set.structures().stream())
			.anyMatch(entry -> entry.structure().value() == structure);
	}

	/**
	 * Biome source that resolves biomes like the actual source but also
	 * reports the possible biomes of the enabled structure sets.
	 */
	public static BiomeSource planningBiomes(BiomeSource actual,
			HolderLookup<StructureSet> sets, List<Identifier> pages) {
		// Deduplicated biome holders from every structure of every enabled set; they are only
		// appended to the reported biomes and never used for resolving.
		List<Holder<Biome>> extra = enabled(pages).keySet().stream()
			.map(id -> sets.getOrThrow(ResourceKey.create(Registries.STRUCTURE_SET, id))
				.value())
			.flatMap(set -> set.structures().stream())
			.flatMap(entry -> entry.structure().value().biomes().stream())
			.distinct()
			.toList();
		return new BiomeSource() {
			@Override
			protected MapCodec<? extends BiomeSource> codec() {
				throw new UnsupportedOperationException(
					"Planning biome sources are never serialized");
			}

			@Override
			protected Stream<Holder<Biome>> collectPossibleBiomes() {
				return Stream.concat(actual.possibleBiomes().stream(), extra.stream());
			}

			@Override
			public BiomeResolver createResolver(Climate.Sampler sampler) {
				return actual.createResolver(sampler);
			}
		};
	}

	/**
	 * The returned lookup decides visibility on each get() call and caches results in copies, so
	 * repeated lookups of one key return the same reference object.
	 */
	public static HolderLookup<StructureSet> filtered(
			HolderLookup<StructureSet> source, List<Identifier> pages,
			BiomeSource actual) {
		Map<Identifier, Integer> counts = enabled(pages);
		Map<ResourceKey<StructureSet>, Holder.Reference<StructureSet>> copies
			= new HashMap<>();
		return new HolderLookup<>() {
			@Override public Optional<Holder.Reference<StructureSet>> get(
					ResourceKey<StructureSet> key) {
				// Controlled sets that no page enabled are hidden before the source is consulted.
				if (CONTROLLED_SETS.contains(key.identifier())
						&& !counts.containsKey(key.identifier()))
					return Optional.empty();
				// Enabled sets stay regardless of biome; any other set stays only if one of its
				// structures lists a biome the actual source can produce.
				return source.get(key)
					.filter(holder -> counts.containsKey(key.identifier())
						|| hasBiome(holder.value(), actual))
					.map(holder -> copies.computeIfAbsent(key, ignored -> {
						// Sets outside counts default to 1 and keep the source holder. A set named
						// by two pages gets a LocalReference over a placement scaled by 2.
						int count = counts.getOrDefault(key.identifier(), 1);
						return count == 1 ? holder : new LocalReference(
							key, scaled(holder.value(), count));
					}));
			}

			@Override public Optional<HolderSet.Named<StructureSet>> get(
					TagKey<StructureSet> key) {
				// Tags pass through unfiltered, so a tag can still name sets that get() hides.
				return source.get(key);
			}

			@Override public Stream<Holder.Reference<StructureSet>> listElements() {
				// Listing goes through get(), so enumeration applies the same hiding and scaling
				// as a direct lookup.
				return source.listElements().flatMap(holder -> get(holder.key()).stream());
			}

			@Override public Stream<HolderSet.Named<StructureSet>> listTags() {
				return source.listTags();
			}
		};
	}

	private static boolean hasBiome(StructureSet set, BiomeSource source) {
		Set<Holder<Biome>> possible = source.possibleBiomes();
		return set.structures().stream()
			.flatMap(entry -> entry.structure().value().biomes().stream())
			.anyMatch(possible::contains);
	}

	/**
	 * Scales placement density for count pages of one set; other placement types come back
	 * unchanged. For random spread, frequency takes as much of the count as it can up to 1.
	 * Spacing is then divided by the square root of the remaining factor, since the area per
	 * spacing cell shrinks with its square.
	 */
	private static StructureSet scaled(StructureSet set, int count) {
		StructurePlacement placement = set.placement();
		if (!(placement instanceof RandomSpreadStructurePlacement)
				&& !(placement instanceof ConcentricRingsStructurePlacement))
			return set;
		var settings = (StructurePlacementAccessor) placement;
		if (placement instanceof RandomSpreadStructurePlacement random) {
			float original = settings.rivencraft$frequency();
			float frequency = Math.min(1.0f, original * count);
			// The factor by which frequency actually rose. With an original frequency of 0, the
			// frequency stays 0 and the factor is 1.
			double frequencyFactor = original > 0.0f ? frequency / original : 1.0;
			// Example: frequency 0.25 with count 4 gives frequency 1.0 and factor 4, and sqrt(4/4)
			// is 1, so spacing stays the same. Frequency 1.0 with count 4 gives factor 1, so
			// spacing 32 becomes round(32/2), which is 16. Spacing never drops below 1.
			int spacing = Math.max(1, (int) Math.round(
				random.spacing() / Math.sqrt(count / frequencyFactor)));
			// Separation keeps its ratio to spacing: 8 of 32 scaled to spacing 16 gives 4. It is
			// capped at spacing - 1 and is 0 when spacing is 1.
			int separation = spacing == 1 ? 0 :
				Math.min(spacing - 1, (int) Math.round(
					(double) random.separation() * spacing / random.spacing()));
			return new StructureSet(set.structures(),
				new RandomSpreadStructurePlacement(placement.locateOffset(),
				settings.rivencraft$frequencyReductionMethod(), frequency,
				settings.rivencraft$salt(), settings.rivencraft$exclusionZone(),
				spacing, separation, random.spreadType()));
		}
		var rings = (ConcentricRingsStructurePlacement) placement;
		// Ring count and spread are multiplied by count in long arithmetic, capped at 4095 and
		// 1023, and spread never exceeds total. Count 128 and spread 3 scaled by 2 give 256 and 6.
		// Distance and preferred biomes are kept.
		int total = (int) Math.min(4095L, (long) rings.count() * count);
		int spread = Math.min(total, (int) Math.min(1023L,
			(long) rings.spread() * count));
		return new StructureSet(set.structures(),
			new ConcentricRingsStructurePlacement(placement.locateOffset(),
			settings.rivencraft$frequencyReductionMethod(),
			settings.rivencraft$frequency(), settings.rivencraft$salt(),
			settings.rivencraft$exclusionZone(), rings.distance(), spread, total,
			rings.preferredBiomes()));
	}

	/**
	 * Stand-alone reference that carries a scaled set under its original key. Every instance
	 * shares one empty HolderOwner, which is distinct from any registry's owner.
	 */
	private static final class LocalReference
		extends Holder.Reference<StructureSet> {
		private static final HolderOwner<StructureSet> OWNER = new HolderOwner<>() {
		};

		private LocalReference(ResourceKey<StructureSet> key,
				StructureSet value) {
			super(Type.STAND_ALONE, OWNER, key, value);
		}
	}
}
