// Stand-in for the Ruins mod's EventRuinTemplateSpawn: posted before (pre phase) and after a ruin is built; cancellable.
package atomicstryker.ruins.common;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public class EventRuinTemplateSpawn extends Event {
    private final Level level;
    public final RuinTemplate template;
    public final int x, y, z, rotation;
    public final boolean testingRuin, isPrePhase;
    private boolean cancelled;

    public EventRuinTemplateSpawn(Level level, RuinTemplate template, int x, int y, int z, int rotation,
                                  boolean testingRuin, boolean isPrePhase) {
        this.level = level; this.template = template; this.x = x; this.y = y; this.z = z; this.rotation = rotation;
        this.testingRuin = testingRuin; this.isPrePhase = isPrePhase;
    }

    public Level getLevel() { return level; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
