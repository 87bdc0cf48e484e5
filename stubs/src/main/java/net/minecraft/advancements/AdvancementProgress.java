// Stand-in for Minecraft's AdvancementProgress: which criteria of one advancement a player has.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private AdvancementRequirements requirements = new AdvancementRequirements(java.util.List.of());
    private final Set<String> done = new LinkedHashSet<>();

    public void update(AdvancementRequirements requirements) { this.requirements = requirements; }
    public boolean isDone() { return requirements.test(done::contains); }
    /**
     * Any name is recorded, unlike Minecraft, which returns false for a criterion its requirements
     * do not track.
     */
    public boolean grantProgress(String criterion) { return done.add(criterion); }
    public boolean revokeProgress(String criterion) { return done.remove(criterion); }
    public Iterable<String> getCompletedCriteria() { return done; }
}
