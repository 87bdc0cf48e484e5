/*
 * Inserts a terrain feature page after each solid or fluid material page that is not already
 * followed by a feature. complete walks the list once and looks each page up through
 * PortSymbolPages. For each material needing a feature, candidates lists the features allowed by
 * the terrain pages found anywhere in the list. The pick comes from the seed, the material id and
 * the page's position, so the same input always gives the same output.
 */
package net.priredor.rivencraft.writing;

import java.util.ArrayList;
import java.util.List;

import net.priredor.rivencraft.age.PortCarverPages;
import net.priredor.rivencraft.age.PortLakePlan;
import net.priredor.rivencraft.age.PortStructurePages;
import net.priredor.rivencraft.age.PortTerrainFeaturePlan;
import net.priredor.rivencraft.age.PortVegetationPlan;
import net.priredor.rivencraft.compat.RuinsTemplatePages;
import net.minecraft.resources.Identifier;

public final class PortMaterialCompletion {
    private PortMaterialCompletion() {
    }

    /**
     * Returns an immutable list in which pages that are not materials pass through unchanged and
     * in their original order.
     */
    public static List<Identifier> complete(List<Identifier> pages, long seed) {
        var result = new ArrayList<Identifier>();
        for (int i = 0; i < pages.size(); i++) {
            var page = pages.get(i);
            result.add(page);

            var entry = PortSymbolPages.find(page);
            // A material already followed by a feature keeps that pairing, and nothing is inserted
            // after it.
            if (entry == null || (!entry.category().equals("rivencraft:block") && !entry.category().equals("rivencraft:fluid")) ||
                    i + 1 < pages.size() && isFeature(pages.get(i + 1))) {
                continue;
            }

            var source = PortRegistryPages.blockId(page);
            var candidates = candidates(pages, entry.category().equals("rivencraft:fluid"));
            // Fluids have no candidates on cave, void or flat terrain, so a fluid page there
            // aborts the whole completion rather than being skipped.
            if (candidates.isEmpty()) {
                throw new IllegalArgumentException("No compatible feature for material " + source + " on this terrain");
            }

            // Multiplication binds tighter than XOR, so this is seed ^ (hash * constant) ^ i.
            // Mixing in i lets the same material at two positions draw different features.
            long hash = seed ^ source.hashCode() * -7046029254386353131L ^ i;
            result.add(candidates.get(Math.floorMod(mix(hash), candidates.size())));
        }
        return List.copyOf(result);
    }

    /**
     * For example, a solid material with terrain/flat gets five candidates: floating islands,
     * tendrils, spheres, spikes and obelisks, with no rocks. With terrain/cave it gets only
     * tendrils and spheres. The list order fixes which feature a given index picks.
     */
    private static List<Identifier> candidates(List<Identifier> pages, boolean fluid) {
        boolean cave = pages.contains(id("terrain/cave"));
        boolean horizontal = cave || pages.contains(id("terrain/void")) || pages.contains(id("terrain/flat"));

        if (fluid) {
            return horizontal
                    ? List.of()
                    : List.of(id("feature/surface_lakes"), id("feature/deep_lakes"), id("feature/lava_lakes"));
        }

        var result = new ArrayList<Identifier>();
        if (!horizontal) {
            result.add(id("feature/rocks"));
        }
        if (!cave) {
            result.add(PortTerrainFeaturePlan.FLOATING_ISLANDS);
        }
        result.add(PortTerrainFeaturePlan.TENDRILS);
        result.add(PortTerrainFeaturePlan.SPHERES);
        if (!cave && !pages.contains(id("terrain/void"))) {
            result.add(PortTerrainFeaturePlan.SPIKES);
            result.add(PortTerrainFeaturePlan.OBELISKS);
        }
        return result;
    }

    private static boolean isFeature(Identifier page) {
        return RuinsTemplatePages.contains(page)
                || PortTerrainFeaturePlan.isSupported(page) ||
                PortLakePlan.isLake(page) ||
                PortVegetationPlan.isVegetation(page) ||
                PortStructurePages.supports(page) ||
                PortCarverPages.supports(page) ||
                page.equals(id("feature/rocks")) ||
                page.equals(id("feature/dungeons")) ||
                page.equals(PortTerrainFeaturePlan.SKYLANDS) ||
                page.equals(PortTerrainFeaturePlan.DENSE_ORES) ||
                page.equals(PortTerrainFeaturePlan.STAR_FISSURES);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("rivencraft", path);
    }

    // SplitMix64 finalizer
    private static long mix(long x) {
        x = (x ^ x >>> 30) * -4658895280553007687L;
        x = (x ^ x >>> 27) * -7723592293110705685L;
        return x ^ x >>> 31;
    }
}
