/*
 * Adjusts a caller-owned biome selection so that structure pages in the list find a compatible
 * biome. Each structure page contributes the set of biomes it accepts. With a single-biome
 * distribution, one biome meeting every set replaces the selection. Otherwise, unmet sets each add
 * one unused biome. Both selected and distinct are changed in place, and seeded shuffles make the
 * result repeatable.
 */
package net.priredor.rivencraft.writing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.priredor.rivencraft.age.PortBiomePlan;
import net.priredor.rivencraft.age.PortStructurePages;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;

final class PortStructureBiomeCompletion {
    private PortStructureBiomeCompletion() {}

    static void complete(List<Identifier> pages, HolderLookup.Provider registries, List<Identifier> available,
                         boolean authored, PortBiomePlan.Distribution distribution, List<Identifier> selected,
                         Set<Identifier> distinct, long seed) {
        // Structures whose compatible set is empty impose no requirement, and repeated structure
        // pages count only once.
        var requirements = pages.stream().filter(PortStructurePages::supports).distinct()
                .map(page -> PortStructurePages.compatibleBiomes(page, registries))
                .filter(set -> !set.isEmpty()).toList();
        if (requirements.isEmpty()) return;
        if (distribution == PortBiomePlan.Distribution.SINGLE) {
            // An authored single biome is kept as it is. Otherwise the selection is replaced only
            // when some available biome satisfies every requirement at once.
            if (authored) return;
            var single = available.stream().filter(biome -> requirements.stream()
                    .allMatch(requirement -> requirement.contains(biome))).toList();
            if (single.isEmpty()) return;
            var biome = choose(single, seed, 6004514729347007049L);
            selected.clear();
            distinct.clear();
            selected.add(biome);
            distinct.add(biome);
            return;
        }
        for (int index = 0; index < requirements.size(); index++) {
            var requirement = requirements.get(index);
            // A requirement already met by a selected biome is skipped. One with no unused
            // candidate is left unmet without error. The salt grows with index, so each
            // requirement shuffles differently.
            if (selected.stream().anyMatch(requirement::contains)) continue;
            var distinctCandidates = available.stream().filter(requirement::contains)
                    .filter(biome -> !distinct.contains(biome)).toList();
            if (distinctCandidates.isEmpty()) continue;
            var biome = choose(distinctCandidates, seed, 6004514729347007049L + index);
            selected.add(biome);
            distinct.add(biome);
        }
    }

    private static Identifier choose(List<Identifier> candidates, long seed, long salt) {
        // Shuffles a copy, so the caller's list is untouched; the result depends only on seed ^
        // salt and the candidate order.
        var shuffled = new ArrayList<>(candidates);
        Collections.shuffle(shuffled, new Random(seed ^ salt));
        return shuffled.getFirst();
    }
}
