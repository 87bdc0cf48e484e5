// Stand-in for Minecraft's ClientClockManager: the client's world clocks, each with its total ticks.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.clock.ClockInstance;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.clock.WorldClock;

public class ClientClockManager implements ClockManager {
    private final Map<Holder<WorldClock>, ClientClockInstance> clocks = new HashMap<>();

    @Override public ClientClockInstance getInstance(Holder<WorldClock> clock) {
        return clocks.computeIfAbsent(clock, key -> new ClientClockInstance());
    }

    /** A clock as the client sees it; the host sets its ticks from the server's clock. */
    public static final class ClientClockInstance implements ClockInstance {
        private long totalTicks;
        private float partialTick, rate = 1F;
        private boolean paused;

        @Override public long totalTicks() { return totalTicks; }
        @Override public float partialTick() { return partialTick; }
        @Override public float rate() { return rate; }
        @Override public boolean isPaused() { return paused; }
    }
}
