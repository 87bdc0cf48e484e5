/*
 * Chooses up to two distinct structure pages for an Age once its biomes are known. Candidates pass
 * biome-aware eligibility, a registry check for dungeons and the page policy. They are then drawn
 * through PortRankedChoice from a generator seeded by the Age seed with a fixed salt. A chosen
 * dungeons page raises the dungeon count instead of entering the structure list.
 */
package net.priredor.rivencraft.age;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import net.priredor.rivencraft.writing.PortAuthoredWriting;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.dimension.LevelStem;

/**
 * Selects structure/dungeon pages after biomes are actual. Up to two distinct pages
 * are chosen; choosing the dungeons page counts one dungeon.
 */
public final class PortRandomStructureSelection {
	private static final Identifier DUNGEONS = page("dungeons");

	private PortRandomStructureSelection() {
	}

	public record Selection(int dungeons, List<Identifier> structures) {
		public Selection {
			structures = List.copyOf(structures);
		}
	}

	public static Selection select(MinecraftServer server, long seed, PortAgeTerrain terrain, PortBiomePlan plan) {
		return select(server, seed, terrain, plan, PortRandomPagePolicy.UNRESTRICTED);
	}

	public static Selection select(
		MinecraftServer server,
		long seed,
		PortAgeTerrain terrain,
		PortBiomePlan plan,
		PortRandomPagePolicy policy
	) {
		Set<Identifier> actual = actualBiomes(server, terrain, plan);
		List<PortRankedChoice.Option<Identifier>> candidates = new ArrayList<>();
		for (String feature : List.of(
			"dungeons", "mineshafts", "nether_fortresses", "strongholds", "villages",
			"trial_chambers", "bastions", "buried_treasure", "shipwrecks", "ocean_ruins",
			"pillager_outposts", "ruined_portals", "nether_fossils", "ancient_cities",
			"trail_ruins", "abandoned_camps"
		)) {
			Identifier id = page(feature);
			// The dungeons page needs authored-writing support for this terrain and a registered
			// rivencraft:dungeons placed feature; every other page defers to PortStructurePages.
			boolean eligible = id.equals(DUNGEONS)
				? PortAuthoredWriting.supports(List.of(
				Identifier.fromNamespaceAndPath("rivencraft", "terrain/" + terrain.name().toLowerCase(Locale.ROOT)),
				id
			)) && server.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE).get(
				ResourceKey.create(Registries.PLACED_FEATURE, Identifier.fromNamespaceAndPath("rivencraft", "dungeons"))
			).isPresent()
				: PortStructurePages.randomEligible(id, terrain, actual, server.registryAccess());
			if (eligible && policy.allows(id)) {
				candidates.add(new PortRankedChoice.Option<>(id, rank(feature)));
			}
		}
		Random random = new Random(seed ^ 0x5354525543545552L);
		// Makes 0, 1 or 2 draws, and fewer if candidates run out.
		int selections = random.nextInt(3);
		int dungeons = 0;
		List<Identifier> selected = new ArrayList<>();
		for (int i = 0; i < selections && !candidates.isEmpty(); i++) {
			Identifier id = PortRankedChoice.choose(random, candidates);
			if (id.equals(DUNGEONS)) {
				dungeons++;
			} else {
				selected.add(id);
			}
			// Removing the drawn page keeps picks distinct, so the dungeon count is at most 1.
			candidates.removeIf(option -> option.value().equals(id));
		}
		return new Selection(dungeons, selected);
	}

	private static Set<Identifier> actualBiomes(MinecraftServer server, PortAgeTerrain terrain, PortBiomePlan plan) {
		// A non-empty plan decides the biomes. Otherwise FLAT, VOID and CAVE each map to one
		// vanilla biome, and other terrains use every biome the overworld generator can produce.
		if (plan != null && !plan.biomes().isEmpty()) {
			return Set.copyOf(plan.biomes());
		}
		if (terrain == PortAgeTerrain.FLAT) {
			return Set.of(Identifier.withDefaultNamespace("plains"));
		}
		if (terrain == PortAgeTerrain.VOID) {
			return Set.of(Identifier.withDefaultNamespace("the_void"));
		}
		if (terrain == PortAgeTerrain.CAVE) {
			return Set.of(Identifier.withDefaultNamespace("lush_caves"));
		}
		// Throws if the level stem registry or the overworld stem is missing; biome holders
		// without a registry key are skipped.
		return server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM)
			.getOrThrow(LevelStem.OVERWORLD).value().generator().getBiomeSource()
			.possibleBiomes().stream().flatMap(biome -> biome.unwrapKey().stream()).map(key -> key.identifier())
			.collect(Collectors.toUnmodifiableSet());
	}

	/**
	 * With all sixteen pages eligible, each rank-1 page weighs 7, each rank-2 page 6 and each
	 * rank-3 page 1, for 44 in total, so villages, strongholds and mineshafts each have 7 in 44 on
	 * the first draw.
	 */
	private static int rank(String feature) {
		return switch (feature) {
			case "villages", "strongholds", "mineshafts" -> 1;
			case "dungeons", "nether_fortresses" -> 2;
			default -> 3;
		};
	}

	private static Identifier page(String feature) {
		return Identifier.fromNamespaceAndPath("rivencraft", "feature/" + feature);
	}
}
