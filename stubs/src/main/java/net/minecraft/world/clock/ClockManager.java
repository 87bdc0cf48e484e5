// Stand-in for Minecraft's ClockManager: looks up the running instance of a clock.
package net.minecraft.world.clock;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface ClockManager {
    ClockInstance getInstance(Holder<WorldClock> definition);
}
