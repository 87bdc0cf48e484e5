/*
 * Picks a terrain for an Age from its written pages and a seed, then compiles the pages for that
 * terrain into a Selection. select first rejects books that fail the day-cycle check, name biomes
 * missing from the server's biome registry, or contain unimplemented pages. It then works only on
 * the pages recovery keeps active. An explicit terrain wins; otherwise the seeded terrain is
 * tried, then every other terrain, with compile throwing to reject a terrain.
 */
package net.priredor.rivencraft.writing;

import java.util.ArrayList;
import java.util.List;

import net.priredor.rivencraft.age.PortAgeTerrain;
import net.priredor.rivencraft.age.PortBiomePlan;
import net.priredor.rivencraft.age.PortDayCycle;
import net.priredor.rivencraft.age.PortRandomAgeSelection;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;

/** Resolves terrain and biome plan from a book's pages. */
public final class PortAuthoredTerrainSelection {
	public record Selection(PortAgeTerrain terrain, List<Identifier> generationPages, PortBiomePlan biomes) {
		public Selection {
			generationPages = List.copyOf(generationPages);
		}
	}

	private PortAuthoredTerrainSelection() {
	}

	public static Selection select(MinecraftServer server, List<Identifier> pages, long seed) {
		if (!PortDayCycle.validWriting(pages)) {
			throw new IllegalArgumentException("An Age may have at most ten suns and ten moons");
		}
		for (Identifier page : pages) {
			PortSymbolPages.Entry entry = PortSymbolPages.find(page);
			// Only pages whose entry has the role "biome" are checked here. Pages with no entry
			// pass on to the recovery step.
			if (entry != null && entry.role().equals("biome")) {
				Identifier biome = PortRegistryPages.biomeId(page);
				if (biome == null || server.registryAccess()
						.lookupOrThrow(Registries.BIOME).get(ResourceKey.create(Registries.BIOME, biome)).isEmpty()) {
					throw new IllegalArgumentException("Unknown biome page: " + page);
				}
			}
		}
		PortWritingRecovery.Result recovered = PortWritingRecovery.recover(pages);
		if (!recovered.implemented()) {
			throw new IllegalArgumentException("Unimplemented symbol page in this book");
		}
		// From here on only the active pages are used, while the checks above saw the full list.
		pages = recovered.activePages();

		PortAgeTerrain explicit = PortAuthoredWriting.explicitTerrain(pages);
		if (explicit != null) {
			return compile(server, pages, seed, explicit);
		}

		PortAgeTerrain preferred = PortRandomAgeSelection.terrain(seed);
		try {
			return compile(server, pages, seed, preferred);
		} catch (IllegalArgumentException ignored) {
		}

		// The seeded terrain can't host these pages; pick among the ones that can.
		ArrayList<Selection> compatible = new ArrayList<>();
		for (PortAgeTerrain terrain : PortRandomAgeSelection.terrains()) {
			if (terrain != preferred) {
				try {
					compatible.add(compile(server, pages, seed, terrain));
				} catch (IllegalArgumentException ignored) {
				}
			}
		}
		if (compatible.isEmpty()) {
			throw new IllegalArgumentException("No supported terrain can host this book's pages");
		}
		// floorMod keeps the index non-negative for negative hashes. For example, three compatible
		// terrains and a hash of -4 give index 2.
		return compatible.get(Math.floorMod(Long.hashCode(seed), compatible.size()));
	}

	private static Selection compile(
			MinecraftServer server, List<Identifier> pages, long seed, PortAgeTerrain terrain) {
		if (!PortAuthoredWriting.supportsOnTerrain(pages, terrain, seed)) {
			throw new IllegalArgumentException("Unsupported pages for " + terrain + " terrain");
		}
		List<Identifier> resolved = PortAuthoredWriting.withTerrain(pages, terrain);
		PortBiomePlan biomes = PortAuthoredWriting.biomePlan(resolved, server, seed);
		return new Selection(terrain, resolved, biomes);
	}
}
