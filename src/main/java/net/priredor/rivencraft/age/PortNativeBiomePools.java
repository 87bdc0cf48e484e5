/*
 * Builds the sorted, duplicate-free list of biome ids used for a native cave, End or Nether pool.
 * Registry biomes are matched by tag, and the vanilla names for that kind are added when they are
 * present in the registry. When nothing qualifies, caves fall back to the first non-Nether biome
 * and the other kinds throw.
 */
package net.priredor.rivencraft.age;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.priredor.rivencraft.compat.TerraBlenderBiomes;
import net.priredor.rivencraft.shared.NativeBiomeKind;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

public final class PortNativeBiomePools {
	private PortNativeBiomePools() {
	}

	public static final TagKey<Biome> CAVES = TagKey.create(Registries.BIOME,
		Identifier.fromNamespaceAndPath("rivencraft", "cave_biomes"));

	public static List<Identifier> pool(HolderLookup.Provider registries, NativeBiomeKind kind) {
		HolderLookup.RegistryLookup<Biome> biomes = registries.lookupOrThrow(Registries.BIOME);
		Set<Identifier> nether = Set.copyOf(TerraBlenderBiomes.nether(registries));
		// A biome counts as Nether if it carries the Nether tag or appears in TerraBlender's
		// Nether list, so caves exclude both.
		Predicate<Holder.Reference<Biome>> isNether = biome -> biome.is(BiomeTags.IS_NETHER) ||
			nether.contains(biome.key().identifier());
		List<Identifier> selected = biomes.listElements()
			.filter(biome -> !biome.key().identifier().equals(Identifier.parse("terrablender:deferred_placeholder")))
			.filter(biome -> switch (kind) {
				// TERRAIN is rejected: the filter throws as soon as any biome reaches it.
				case TERRAIN -> throw new IllegalArgumentException("Terrain Native uses its own preset");
				case CAVES -> biome.is(CAVES) && !isNether.test(biome);
				case END -> biome.is(BiomeTags.IS_END);
				case NETHER -> isNether.test(biome);
			}).map(biome -> biome.key().identifier()).toList();

		List<String> vanilla = switch (kind) {
			case TERRAIN -> List.of();
			case CAVES -> List.of("lush_caves", "dripstone_caves", "deep_dark", "sulfur_caves");
			case END -> List.of("the_end", "end_highlands", "end_midlands", "small_end_islands", "end_barrens");
			case NETHER -> List.of("nether_wastes", "soul_sand_valley", "crimson_forest", "warped_forest",
				"basalt_deltas");
		};
		// Vanilla names are kept only if the registry holds them, and cave names are dropped if
		// they are classed as Nether.
		Stream<Identifier> fallback = vanilla.stream().map(Identifier::withDefaultNamespace)
			.filter(id -> biomes.get(ResourceKey.create(Registries.BIOME, id)).filter(biome ->
				kind != NativeBiomeKind.CAVES || !isNether.test(biome)).isPresent());
		List<Identifier> result = Stream.concat(selected.stream(), fallback).distinct().sorted().toList();
		if (!result.isEmpty())
			return result;

		// For caves, the last resort is the alphabetically first non-Nether, non-placeholder biome
		// in the whole registry.
		Optional<Identifier> safe = kind == NativeBiomeKind.CAVES ? biomes.listElements()
			.filter(biome -> !isNether.test(biome) &&
				!biome.key().identifier().equals(Identifier.parse("terrablender:deferred_placeholder")))
			.map(biome -> biome.key().identifier()).sorted().findFirst() : Optional.empty();
		return safe.map(List::of).orElseThrow(() ->
			new IllegalArgumentException("No usable " + kind + " biomes"));
	}
}
