// Stand-in for Minecraft's AdvancementRequirements: all groups must hold, one criterion per group.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

public record AdvancementRequirements(List<List<String>> requirements) {
    public static AdvancementRequirements allOf(Collection<String> criteria) { return new AdvancementRequirements(criteria.stream().map(List::of).toList()); }
    public boolean test(Predicate<String> done) {
        if (requirements.isEmpty()) return false;
        for (List<String> group : requirements) if (group.stream().noneMatch(done)) return false;
        return true;
    }
}
