/*
 * Derives a random age's terrain family and biome plan from one seed. Each weighted decision uses
 * its own java.util.Random, seeded with the seed XORed with a distinct constant. select picks the
 * terrain, then the distribution, then the biomes. Void goes straight to the_void, and native
 * plans defer to native pools. Other plans narrow the terrain's eligible biomes to pages the
 * policy allows and top them up to the minimum they need.
 */
package net.priredor.rivencraft.age;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Stream;

import net.priredor.rivencraft.compat.TerraBlenderBiomes;
import net.priredor.rivencraft.shared.NativeBiomeKind;
import net.priredor.rivencraft.writing.PortRegistryPages;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side weighted Random Age factors backed by the biome registries.
 *
 * Effect: restrict selection to pages allowed by the page policy while
 * preserving one coherent terrain and biome plan.
 */
public final class PortRandomAgeSelection {
	private PortRandomAgeSelection() {
	}

	/**
	 * Selected terrain plus matching biome plan.
	 */
	public record Selection(PortAgeTerrain terrain, PortBiomePlan biomes) {
	}

	/**
	 * Select a coherent terrain/biome plan without page restrictions.
	 */
	public static Selection select(MinecraftServer server, long seed) {
		return select(server, seed, PortRandomPagePolicy.UNRESTRICTED);
	}

	/**
	 * Select only terrain/biome plans whose pages the policy allows.
	 */
	public static Selection select(MinecraftServer server, long seed, PortRandomPagePolicy pages) {
		var terrain = terrain(seed, pages);
		// Void terrain skips the distribution and biome steps and always pairs with the single
		// biome the_void.
		if (terrain == PortAgeTerrain.VOID) {
			return new Selection(terrain,
					new PortBiomePlan(PortBiomePlan.Distribution.SINGLE, List.of(Identifier.withDefaultNamespace("the_void"))));
		}
		var distribution = distribution(seed, pages);
		var available = eligibleBiomes(server, terrain);
		// The allowed biomes are topped up to one for SINGLE or two otherwise, first with plains
		// (deep_dark for caves) if available, then with other biomes in sorted order; for example,
		// no allowed pages with TILED over [a, plains, z] gives [plains, a].
		if (distribution != PortBiomePlan.Distribution.NATIVE) {
			var exactPage = new ArrayList<>(pages.eligible(available, PortRegistryPages::biomePageId));
			var minimum = distribution == PortBiomePlan.Distribution.SINGLE ? 1 : 2;
			var fallback = Identifier.withDefaultNamespace(terrain == PortAgeTerrain.CAVE ? "deep_dark" : "plains");
			if (exactPage.size() < minimum && available.contains(fallback) && !exactPage.contains(fallback)) {
				exactPage.add(fallback);
			}
			for (var biome : available) {
				if (exactPage.size() >= minimum) {
					break;
				}
				if (!exactPage.contains(biome)) {
					exactPage.add(biome);
				}
			}
			available = List.copyOf(exactPage);
			// If the topped-up list still holds fewer than two biomes, the plan drops to SINGLE.
			if (available.size() < 2) {
				distribution = PortBiomePlan.Distribution.SINGLE;
			}
		}
		// Native plans carry an explicit pool only for cave terrain; surface terrain passes an
		// empty list.
		if (distribution == PortBiomePlan.Distribution.NATIVE) {
			return new Selection(terrain, new PortBiomePlan(distribution,
					terrain == PortAgeTerrain.CAVE ? PortNativeBiomePools.pool(server.registryAccess(), NativeBiomeKind.CAVES) : List.of(),
					terrain == PortAgeTerrain.CAVE ? NativeBiomeKind.CAVES : NativeBiomeKind.TERRAIN));
		}
		// Multi-biome plans start at two and grow by one on each roll that is not 0, up to the
		// list size; for example, rolls 1, 2, 0 over five biomes give four.
		var count = distribution == PortBiomePlan.Distribution.SINGLE ? 1 : 2;
		if (count > 1) {
			var countRandom = new Random(seed ^ 0x42494f4d45434f55L);
			while (count < available.size() && countRandom.nextInt(3) != 0) {
				count++;
			}
		}
		var selected = new ArrayList<>(available);
		Collections.shuffle(selected, new Random(seed ^ 0x42494f4d45504f4fL));
		return new Selection(terrain, new PortBiomePlan(distribution, selected.subList(0, count)));
	}

	/**
	 * Enumerate server-supported terrain families.
	 */
	public static List<PortAgeTerrain> terrains() {
		return List.of(PortAgeTerrain.AMPLIFIED, PortAgeTerrain.CAVE, PortAgeTerrain.FLAT, PortAgeTerrain.ISLAND,
				PortAgeTerrain.STANDARD, PortAgeTerrain.VOID);
	}

	/**
	 * Select a standard, flat, island, cave, amplified or void terrain family.
	 */
	public static PortAgeTerrain terrain(long seed) {
		return terrain(seed, PortRandomPagePolicy.UNRESTRICTED);
	}

	/**
	 * Select a server-supported terrain family from the pages the policy allows.
	 */
	public static PortAgeTerrain terrain(long seed, PortRandomPagePolicy pages) {
		// Weights pair with terrains() by index: amplified, cave, island and void get 3, flat gets
		// 2 and standard gets 1. STANDARD is returned when the policy allows no terrain page.
		return ranked(new Random(seed ^ 0x5445525241494e4cL), terrains(), new int[] { 3, 3, 2, 3, 1, 3 },
				pages, terrain -> PortRandomPagePolicy.page("terrain", terrain), PortAgeTerrain.STANDARD);
	}

	/**
	 * Select a native, single, medium, tiled, grid, tiny, small, large or huge biome distribution.
	 */
	public static PortBiomePlan.Distribution distribution(long seed) {
		return distribution(seed, PortRandomPagePolicy.UNRESTRICTED);
	}

	/**
	 * Select a biome distribution whose page the policy allows.
	 */
	public static PortBiomePlan.Distribution distribution(long seed, PortRandomPagePolicy pages) {
		// Native, single and medium weigh 1 each and the other six weigh 2. NATIVE is the fallback
		// when no distribution page is allowed.
		return ranked(new Random(seed ^ 0x524956454e435241L), List.of(PortBiomePlan.Distribution.NATIVE,
				PortBiomePlan.Distribution.SINGLE, PortBiomePlan.Distribution.MEDIUM,
				PortBiomePlan.Distribution.TILED, PortBiomePlan.Distribution.GRID,
				PortBiomePlan.Distribution.TINY, PortBiomePlan.Distribution.SMALL,
				PortBiomePlan.Distribution.LARGE, PortBiomePlan.Distribution.HUGE),
				new int[] { 1, 1, 1, 2, 2, 2, 2, 2, 2 }, pages,
				distribution -> PortRandomPagePolicy.page("biome", distribution),
				PortBiomePlan.Distribution.NATIVE);
	}

	/**
	 * List the biomes eligible for a terrain family, with a vanilla fallback when none are found.
	 */
	public static List<Identifier> eligibleBiomes(MinecraftServer server, PortAgeTerrain terrain) {
		if (terrain == PortAgeTerrain.VOID) {
			return List.of(Identifier.withDefaultNamespace("the_void"));
		}
		if (terrain == PortAgeTerrain.CAVE) {
			return caveBiomes(server.registryAccess());
		}
		// Uses the overworld generator's possible biomes without the deferred placeholder, merged
		// with the TerraBlender overworld biomes. The list is deduplicated and sorted, so the
		// topping-up in select follows a fixed order.
		var overworld = server.overworld().getChunkSource().getGenerator().getBiomeSource()
				.possibleBiomes().stream()
				.flatMap(biome -> biome.unwrapKey().stream())
				.map(key -> key.identifier())
				.filter(id -> !id.equals(PortRegistryPages.DEFERRED_PLACEHOLDER))
				.distinct()
				.sorted(Comparator.naturalOrder()).toList();
		var surface = Stream.concat(overworld.stream(), TerraBlenderBiomes.overworld(server.registryAccess()).stream())
				.distinct().sorted().toList();
		return surface.isEmpty() ? List.of(Identifier.withDefaultNamespace("plains")) : surface;
	}

	/**
	 * List cave biomes directly from the active biome registry.
	 */
	public static List<Identifier> caveBiomes(HolderLookup.Provider registries) {
		TerraBlenderBiomes.nether(registries);
		// Keeps the registry biomes that PortRegistryPages.isCaveBiome accepts, sorted by id, and
		// falls back to lush_caves when none match.
		var biomes = registries.lookupOrThrow(Registries.BIOME)
				.listElements()
				.filter(PortRegistryPages::isCaveBiome)
				.map(holder -> holder.key().identifier())
				.sorted().toList();
		return biomes.isEmpty() ? List.of(Identifier.withDefaultNamespace("lush_caves")) : biomes;
	}

	/**
	 * Pairs each value with the weight at the same index, so weights must be at least as long as
	 * values. The policy filters options by page id, and an empty result returns the fallback
	 * without using the Random.
	 */
	private static <T> T ranked(Random random, List<T> values, int[] weights, PortRandomPagePolicy pages,
			Function<T, Identifier> page, T fallback) {
		var options = new ArrayList<PortRankedChoice.Option<T>>();
		for (var i = 0; i < values.size(); i++) {
			options.add(new PortRankedChoice.Option<>(values.get(i), weights[i]));
		}
		var eligible = pages.eligible(options, option -> page.apply(option.value()));
		return eligible.isEmpty() ? fallback : PortRankedChoice.choose(random, eligible);
	}
}
