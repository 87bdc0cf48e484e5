/*
 * Builds the optional feature part of a random Age from its seed. A seed-only pass picks up to two
 * feature pages, each with a material. It also rolls chance-based skylands, crystal formations and
 * star fissures, then hands the ordered page list to the authored-writing plan builders. The
 * server-aware overload runs that pass, asks PortRandomStructureSelection for structures and
 * dungeons, and folds them into the terrain plan. Every draw comes from the Age seed with fixed
 * salts, so the same seed, terrain, policy and registries give the same pages.
 */
package net.priredor.rivencraft.age;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.priredor.rivencraft.writing.PortAuthoredWriting;
import net.priredor.rivencraft.writing.PortRegistryPages;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/**
 * Selects optional authored features, materials and structures for a randomly generated Age.
 */
public final class PortRandomFeatureSelection {
	private PortRandomFeatureSelection() {
	}

	public record Selection(
		PortRockPlan rocks,
		PortLakePlan lakes,
		PortTerrainFeaturePlan terrain,
		int dungeons
	) {
	}

	/**
	 * Uses the unrestricted policy, so only authored-writing support and the registries limit the
	 * choices.
	 */
	public static Selection select(MinecraftServer server, long seed, PortAgeTerrain terrain, PortBiomePlan biomes) {
		return select(server, seed, terrain, biomes, PortRandomPagePolicy.UNRESTRICTED);
	}

	public static Selection select(
		MinecraftServer server,
		long seed,
		PortAgeTerrain terrain,
		PortBiomePlan biomes,
		PortRandomPagePolicy policy
	) {
		// The seed-only pass returns a dungeon count of 0, so dungeons come only from the
		// structure pass.
		Selection base = select(seed, terrain, policy);
		PortRandomStructureSelection.Selection structures =
			PortRandomStructureSelection.select(server, seed, terrain, biomes, policy);
		PortTerrainFeaturePlan terrainPlan = base.terrain();
		// Keeps every field of the base terrain plan except the structure list, which is replaced
		// by the structure pass's picks; with no base plan, a plan holding only those structures
		// is built.
		terrainPlan = terrainPlan == null
			? new PortTerrainFeaturePlan(List.of(), false, 0, false, structures.structures(), List.of(), true)
			: new PortTerrainFeaturePlan(
			terrainPlan.choices(),
			terrainPlan.skylands(),
			terrainPlan.denseOres(),
			terrainPlan.starFissures(),
			structures.structures(),
			terrainPlan.carvers(),
			true,
			terrainPlan.ruins()
		);
		return new Selection(base.rocks(), base.lakes(), terrainPlan, structures.dungeons());
	}

	public static Selection select(long seed, PortAgeTerrain terrain) {
		return select(seed, terrain, PortRandomPagePolicy.UNRESTRICTED);
	}

	public static Selection select(long seed, PortAgeTerrain terrain, PortRandomPagePolicy policy) {
		// Salted differently from the structure pass, so the two selections draw separate streams
		// from one seed.
		Random random = new Random(seed ^ 0x4d4154455249414cL);
		// Yields 0, 1 or 2 features; with 0, the list holds only the terrain page and any
		// chance-based extras.
		int count = random.nextInt(3);
		Identifier terrainPage = id("terrain/" + terrain.name().toLowerCase(Locale.ROOT));
		List<PortRankedChoice.Option<Identifier>> choices = new ArrayList<>();
		for (String feature : List.of(
			"rocks", "floating_islands", "tendrils", "spheres", "spikes", "obelisks",
			"surface_lakes", "deep_lakes", "lava_lakes"
		)) {
			Identifier page = id("feature/" + feature);
			// A feature is offered only when the policy allows it and authored writing supports it
			// together with this terrain's page.
			if (policy.allows(page) && PortAuthoredWriting.supports(List.of(terrainPage, page))) {
				choices.add(new PortRankedChoice.Option<>(page, rank(feature)));
			}
		}
		List<Identifier> disambiguators = new ArrayList<>();
		disambiguators.add(terrainPage);
		List<Identifier> solids = policy.eligible(
			PortRegistryPages.solidMaterialIds(),
			PortRegistryPages::blockPageId
		);
		List<Identifier> fluids = policy.eligible(
			PortRegistryPages.fluidMaterialIds(),
			PortRegistryPages::blockPageId
		);
		int selected = 0;
		// A feature without eligible materials is dropped without using up a selection.
		while (selected < count && !choices.isEmpty()) {
			Identifier feature = PortRankedChoice.choose(random, choices);
			// Removing the picked page keeps features distinct, and the loop ends early once
			// candidates run out.
			choices.removeIf(choice -> choice.value().equals(feature));
			List<Identifier> materials = PortLakePlan.isLake(feature) ? fluids : solids;
			if (materials.isEmpty()) {
				continue;
			}
			// The list reads: terrain page first, then a material page and its feature page for
			// each kept pick, in pick order.
			disambiguators.add(PortRegistryPages.blockPageId(materials.get(random.nextInt(materials.size()))));
			disambiguators.add(feature);
			selected++;
		}
		// Skylands hashes the seed instead of using the shared generator, so its 1-in-8 chance
		// does not depend on how many draws the loop above used.
		if (policy.allows(PortTerrainFeaturePlan.SKYLANDS)
			&& terrain != PortAgeTerrain.FLAT && terrain != PortAgeTerrain.VOID
			&& Math.floorMod(mix(seed ^ 0x534b594c414e4453L), 8) == 0
		) {
			disambiguators.add(PortTerrainFeaturePlan.SKYLANDS);
		}
		// Crystal formations draw from the shared generator after the loop, so changing the loop's
		// draws changes this 1-in-10 result for existing seeds.
		if (policy.allows(PortTerrainFeaturePlan.CRYSTAL_FORMATIONS)
			&& terrain != PortAgeTerrain.CAVE && terrain != PortAgeTerrain.VOID
			&& random.nextInt(10) == 0
		) {
			disambiguators.add(PortTerrainFeaturePlan.CRYSTAL_FORMATIONS);
		}
		if (policy.allows(PortTerrainFeaturePlan.STAR_FISSURES) && randomStarFissure(seed)) {
			disambiguators.add(PortTerrainFeaturePlan.STAR_FISSURES);
		}
		return new Selection(
			PortAuthoredWriting.rockPlan(disambiguators, seed),
			PortAuthoredWriting.lakePlan(disambiguators, seed),
			PortAuthoredWriting.terrainFeaturePlan(disambiguators, seed),
			0
		);
	}

	/**
	 * Lower ranks are favoured by PortRankedChoice. With all nine features offered, each lake page
	 * weighs 8, lava lakes 7, each rank-3 page 2 and each rank-4 page 1, so a surface lake wins
	 * the first pick 8 times in 32.
	 */
	private static int rank(String feature) {
		return switch (feature) {
			case "surface_lakes", "deep_lakes" -> 1;
			case "lava_lakes" -> 2;
			case "spheres", "spikes", "obelisks" -> 3;
			default -> 4;
		};
	}

	/**
	 * Each round returns false on a 1-in-5 event, then true on a 1-in-9 draw, then false if the
	 * event was 1; otherwise it repeats, up to 27 rounds. The first round gives true with chance
	 * 4/5 × 1/9 = 4/45, and a round continues with chance 8/15, so the overall chance is about
	 * 4/21.
	 */
	private static boolean randomStarFissure(long seed) {
		Random random = new Random(mix(seed ^ 0x535441524752414dL));
		for (int i = 0; i < 27; i++) {
			int event = random.nextInt(5);
			if (event == 0) {
				return false;
			}
			if (random.nextInt(9) == 0) {
				return true;
			}
			if (event == 1) {
				return false;
			}
		}
		return false;
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("rivencraft", path);
	}

	/**
	 * Scrambles a 64-bit value with xor-shifts and odd multipliers, so nearby seeds give unrelated
	 * outputs.
	 */
	private static long mix(long value) {
		value = (value ^ (value >>> 30)) * -4658895280553007687L;
		value = (value ^ (value >>> 27)) * -7723592293110705685L;
		return value ^ (value >>> 31);
	}
}
