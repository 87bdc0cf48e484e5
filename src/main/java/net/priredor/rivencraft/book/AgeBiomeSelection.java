/*
 * Compiles an Age's biome distribution and biome pool from its written symbols, traits, terrain
 * profile and seed. compile first picks the distribution: an explicit controller page wins,
 * otherwise the traits decide, adjusted for void terrain and for the number of authored biome
 * pages. It checks each authored biome against the registry and, for cave terrain, against the
 * cave pool. It then either returns the native pool or builds a list from the authored biomes, the
 * biomes that written structures need, and shuffled filler from eligible. All randomness comes
 * from java.util.Random seeded with the Age seed and fixed salts, and the candidate lists are
 * sorted, so the same seed and registries give the same selection.
 */
package net.priredor.rivencraft.book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;

import net.priredor.rivencraft.compat.TerraBlenderBiomes;
import net.priredor.rivencraft.writing.SymbolSemantics;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;

public record AgeBiomeSelection(AgeTraits.BiomeDistribution distribution,
		List<ResourceLocation> biomes) {
	public static final TagKey<Biome> CAVE_BIOMES = TagKey.create(Registries.BIOME,
			ResourceLocation.fromNamespaceAndPath("rivencraft", "cave_biomes"));

	/**
	 * Copies the pool so that later changes to the caller's list don't reach the record; a null
	 * distribution or an empty pool is rejected.
	 */
	public AgeBiomeSelection {
		if (distribution == null) throw new IllegalArgumentException("Missing biome distribution");
		biomes = List.copyOf(biomes);
		if (biomes.isEmpty()) throw new IllegalArgumentException("An Age biome pool cannot be empty");
	}

	public static AgeBiomeSelection compile(WritingGrammar.Result writing, AgeTraits traits,
			AgeRuntimeProfile profile, long seed, RegistryAccess registries) {
		// Authored biome pages keep their written order and any repeats; the repeats collapse
		// later in the distinct set.
		List<ResourceLocation> authored = writing.symbols().stream()
				.filter(symbol -> symbol.semantics().role() == SymbolSemantics.Role.BIOME)
				.map(symbol -> ((SymbolSemantics.ResourceValue) symbol.semantics().value()).id())
				.toList();
		// Only the first controller page counts. Its choice id must name a BiomeDistribution
		// constant, because valueOf throws for anything else.
		Optional<String> controller = writing.symbols().stream()
				.filter(symbol -> symbol.semantics().role() == SymbolSemantics.Role.BIOME_CONTROLLER)
				.map(symbol -> ((SymbolSemantics.ChoiceValue) symbol.semantics().value()).id())
				.findFirst();
		AgeTraits.BiomeDistribution distribution =
				controller.map(value -> AgeTraits.BiomeDistribution.valueOf(value.toUpperCase(Locale.ROOT)))
						.orElse(traits.biomeDistribution());
		// A void Age with no controller and no biome pages gets a single biome. In the step that
		// follows, a NATIVE trait with three biome pages becomes MEDIUM, and SINGLE with two pages
		// becomes TILED.
		if (profile.terrain() == AgeRuntimeProfile.Terrain.VOID && controller.isEmpty() && authored.isEmpty())
			distribution = AgeTraits.BiomeDistribution.SINGLE;
		// Without an explicit controller, authored biome pages pick a distribution
		// that fits their count; an explicit controller always wins.
		if (controller.isEmpty() && !authored.isEmpty() && (profile.terrain() == AgeRuntimeProfile.Terrain.VOID
				|| distribution == AgeTraits.BiomeDistribution.NATIVE
				|| distribution == AgeTraits.BiomeDistribution.SINGLE && authored.size() > 1))
			distribution = authored.size() == 1 ? AgeTraits.BiomeDistribution.SINGLE
					: authored.size() == 2 ? AgeTraits.BiomeDistribution.TILED : AgeTraits.BiomeDistribution.MEDIUM;

		HolderLookup.RegistryLookup<Biome> registry = registries.lookupOrThrow(Registries.BIOME);
		boolean cave = isCave(profile);
		// Authored ids are checked before any pool is built, so a biome missing from the data
		// packs, or a surface biome in a cave Age, fails compilation with a message naming the
		// page.
		for (ResourceLocation id : authored) {
			Holder.Reference<Biome> holder = registry.get(ResourceKey.create(Registries.BIOME, id))
					.orElseThrow(() -> new IllegalArgumentException("Unknown biome " + id
							+ "; restore its data pack or remove its page"));
			if (cave && !isCaveBiome(registries, holder)) throw new IllegalArgumentException("Biome " + id
					+ " is not a cave or Nether biome; use #rivencraft:cave_biomes, #minecraft:is_nether, or a TerraBlender Nether region");
		}
		List<ResourceLocation> availableBiomes = eligible(registries, profile);
		if (availableBiomes.isEmpty()) throw new IllegalArgumentException(
				"No eligible biomes for terrain " + profile.noiseSettings());
		// NATIVE ignores the seed: flat terrain gets plains only, cave terrain gets the whole
		// eligible pool, and other terrain gets every biome of its multi-noise preset.
		if (distribution == AgeTraits.BiomeDistribution.NATIVE) {
			if (!authored.isEmpty()) throw new IllegalArgumentException(
					"Native biome distribution cannot use biome pages");
			return new AgeBiomeSelection(distribution, profile.terrain() == AgeRuntimeProfile.Terrain.FLAT
					? List.of(ResourceLocation.withDefaultNamespace("plains"))
					// Cave Ages use the complete eligible cave pool rather than the preset.
					: isCave(profile) ? availableBiomes : presetBiomes(registries, profile));
		}

		// selected is the returned list and may repeat authored biomes; distinct tracks the unique
		// ids used for the target and minimum checks.
		List<ResourceLocation> selected = new ArrayList<>(authored);
		Set<ResourceLocation> distinct = new LinkedHashSet<>(selected);
		int minimum = minimum(distribution);
		// The biome count and the biomes themselves are drawn from separately salted seeds.
		int target = minimum;
		// Only Ages without biome pages get a random pool size; with pages, padding stops at the
		// distribution minimum.
		if (authored.isEmpty()) {
			int availableBiomeCount = new LinkedHashSet<>(availableBiomes).size();
			int maximum = distribution == AgeTraits.BiomeDistribution.SINGLE ? 1 : availableBiomeCount;
			// Each draw continues with a chance of two in three until maximum is reached: draws of
			// 1, 2 and then 0 take a minimum of 2 up to 4.
			Random countRandom = new Random(seed ^ 0x42494f4d45434f55L);
			while (target < maximum && countRandom.nextInt(3) != 0) target++;
		}
		// Give written structures a compatible biome before padding with filler biomes.
		completeStructureBiomes(writing, registries, availableBiomes, authored, distribution,
				selected, distinct, seed);
		// The target never falls below the biomes already chosen, so filler only adds biomes when
		// the drawn size is larger.
		target = Math.max(target, distinct.size());
		// A void Age with biome pages uses only the authored biomes; other Ages are
		// padded from the eligible pool.
		List<ResourceLocation> filler = profile.terrain() == AgeRuntimeProfile.Terrain.VOID
				&& !authored.isEmpty() ? new ArrayList<>() : new ArrayList<>(availableBiomes);
		Collections.shuffle(filler, new Random(seed ^ 0x42494f4d45504f4fL));
		for (ResourceLocation id : filler) {
			// Filler already in the pool is skipped without counting, so padding walks the
			// shuffled list until it finds enough new ids or runs out.
			if (distinct.size() >= target) break;
			if (distinct.add(id)) selected.add(id);
		}
		// For example, a void Age with one biome page and a TILED controller gets no filler, keeps
		// one distinct biome and fails here.
		if (distinct.size() < minimum) throw new IllegalArgumentException(distribution + " requires "
				+ minimum + " distinct biomes; supply more biome pages for this terrain");
		return new AgeBiomeSelection(distribution, selected);
	}

	private static void completeStructureBiomes(WritingGrammar.Result writing,
			RegistryAccess registries, List<ResourceLocation> available,
			List<ResourceLocation> authored, AgeTraits.BiomeDistribution distribution,
			List<ResourceLocation> selected, Set<ResourceLocation> distinct, long seed) {
		// Each FEATURE symbol accepted by AgeStructureSelection.feature and not by dungeons yields
		// the biome set that compatibleBiomes returns. Repeated features are merged, and empty
		// sets are dropped so they can't block selection.
		List<Set<ResourceLocation>> requirements = writing.symbols().stream()
				.filter(symbol -> symbol.semantics().role() == SymbolSemantics.Role.FEATURE)
				.map(symbol -> ((SymbolSemantics.ResourceValue) symbol.semantics().value()).id())
				.filter(AgeStructureSelection::feature)
				.filter(feature -> !AgeStructureSelection.dungeons(feature))
				.distinct()
				.map(feature -> AgeStructureSelection.compatibleBiomes(feature, registries))
				.filter(requirement -> !requirement.isEmpty())
				.toList();
		if (requirements.isEmpty()) return;
		if (distribution == AgeTraits.BiomeDistribution.SINGLE) {
			// A single-biome Age keeps an authored biome; otherwise it picks one
			// biome compatible with every required structure, if any exists.
			if (!authored.isEmpty()) return;
			// Only a biome found in every requirement set qualifies. If none exists, the pool is
			// left unchanged and filler decides; otherwise the chosen biome replaces the pool,
			// which holds no authored biomes at this point.
			List<ResourceLocation> candidates = available.stream()
					.filter(candidate -> requirements.stream().allMatch(requirement -> requirement.contains(candidate)))
					.toList();
			if (candidates.isEmpty()) return;
			ResourceLocation selectedBiome = deterministicChoice(candidates, seed, 6004514729347007049L);
			selected.clear();
			distinct.clear();
			selected.add(selectedBiome);
			distinct.add(selectedBiome);
			return;
		}
		// Requirements are met in order, and a biome added for an earlier one also counts for
		// later ones. Each index shifts the salt so that the choices are drawn independently.
		for (int index = 0; index < requirements.size(); index++) {
			Set<ResourceLocation> requirement = requirements.get(index);
			if (selected.stream().anyMatch(requirement::contains)) continue;
			List<ResourceLocation> candidates = available.stream()
					.filter(requirement::contains).filter(candidate -> !distinct.contains(candidate))
					.toList();
			// Because selected and distinct always hold the same ids, no candidates means no
			// eligible biome fits, and the requirement is left unmet instead of failing.
			if (candidates.isEmpty()) continue;
			ResourceLocation selectedBiome = deterministicChoice(candidates, seed, 6004514729347007049L + index);
			selected.add(selectedBiome);
			distinct.add(selectedBiome);
		}
	}

	/**
	 * Shuffles a copy with seed xor salt and takes its head, leaving the caller's list untouched.
	 * Callers pass only non-empty lists, since getFirst throws on an empty one.
	 */
	private static ResourceLocation deterministicChoice(List<ResourceLocation> choices, long seed,
			long salt) {
		List<ResourceLocation> shuffled = new ArrayList<>(choices);
		Collections.shuffle(shuffled, new Random(seed ^ salt));
		return shuffled.getFirst();
	}

	/**
	 * Cave terrain pools the tagged cave biomes with Nether-tagged and TerraBlender Nether biomes.
	 * Void terrain has only the_void. Other terrain takes its preset's biomes plus the
	 * TerraBlender biomes for the Nether or the overworld, depending on the preset.
	 */
	public static List<ResourceLocation> eligible(RegistryAccess registries, AgeRuntimeProfile profile) {
		HolderLookup.RegistryLookup<Biome> registry = registries.lookupOrThrow(Registries.BIOME);
		if (isCave(profile)) {
			List<ResourceLocation> tagged = registry.listElements()
					.filter(holder -> holder.is(CAVE_BIOMES))
					.map(holder -> holder.key().location())
					.sorted()
					.toList();
			if (!tagged.isEmpty()) return merge(merge(tagged, registry.listElements()
					.filter(holder -> holder.is(BiomeTags.IS_NETHER))
					.map(holder -> holder.key().location()).toList()), TerraBlenderBiomes.nether(registries));
			// Fall back to the vanilla cave biomes when nothing carries the cave tag.
			List<ResourceLocation> vanilla = List.of("minecraft:deep_dark",
					"minecraft:dripstone_caves", "minecraft:lush_caves").stream()
					.map(ResourceLocation::parse)
					.filter(id -> registry.get(ResourceKey.create(Registries.BIOME, id)).isPresent())
					.toList();
			List<ResourceLocation> nether = registry.listElements()
					.filter(holder -> holder.is(BiomeTags.IS_NETHER))
					.map(holder -> holder.key().location()).toList();
			return merge(merge(vanilla, nether), TerraBlenderBiomes.nether(registries));
		}
		if (profile.terrain() == AgeRuntimeProfile.Terrain.VOID) {
			return List.of(ResourceLocation.withDefaultNamespace("the_void"));
		}
		ResourceLocation preset = profile.terrain() == AgeRuntimeProfile.Terrain.FLAT
				? ResourceLocation.withDefaultNamespace("overworld") : profile.biomePreset();
		List<ResourceLocation> nativeBiomes = presetBiomes(registries, profile);
		return merge(nativeBiomes, preset.equals(ResourceLocation.withDefaultNamespace("nether"))
				? TerraBlenderBiomes.nether(registries)
				: TerraBlenderBiomes.overworld(registries));
	}

	private static List<ResourceLocation> presetBiomes(RegistryAccess registries,
			AgeRuntimeProfile profile) {
		if (profile.terrain() == AgeRuntimeProfile.Terrain.VOID)
			return List.of(ResourceLocation.withDefaultNamespace("the_void"));
		ResourceLocation preset = profile.terrain() == AgeRuntimeProfile.Terrain.FLAT
				? ResourceLocation.withDefaultNamespace("overworld") : profile.biomePreset();
		// getOrThrow fails when the preset has no registered multi-noise parameter list, so a
		// noise profile has to name one.
		Holder.Reference<MultiNoiseBiomeSourceParameterList> parameters = registries
				.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST).getOrThrow(
						ResourceKey.create(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST, preset));
		// Sorting gives a fixed order that doesn't depend on how the preset lists its biomes.
		return MultiNoiseBiomeSource.createFromPreset(parameters).possibleBiomes().stream()
				.map(holder -> holder.unwrapKey().orElseThrow().location())
				.sorted(Comparator.naturalOrder())
				.toList();
	}

	public static boolean isCaveBiome(RegistryAccess registries, Holder.Reference<Biome> holder) {
		return holder.is(CAVE_BIOMES) || holder.is(BiomeTags.IS_NETHER)
				|| TerraBlenderBiomes.nether(registries).contains(holder.key().location());
	}

	private static List<ResourceLocation> merge(List<ResourceLocation> vanilla,
			List<ResourceLocation> additions) {
		// Concatenating, removing duplicates and sorting make the result independent of argument
		// order and of overlaps between the lists.
		return Stream.concat(vanilla.stream(), additions.stream()).distinct().sorted().toList();
	}

	public static boolean isCave(AgeRuntimeProfile profile) {
		// Only noise terrain that uses the caves noise settings counts as a cave Age.
		return profile.terrain() == AgeRuntimeProfile.Terrain.NOISE
				&& profile.noiseSettings().equals(ResourceLocation.withDefaultNamespace("caves"));
	}

	public static int minimum(AgeTraits.BiomeDistribution distribution) {
		return switch (distribution) {
			case NATIVE, SINGLE -> 1;
			case TILED, GRID, TINY, SMALL, MEDIUM, LARGE, HUGE -> 2;
		};
	}
}
