// Stand-in for Minecraft's ServerClockManager: the server's clocks, advanced once per server tick.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

public class ServerClockManager implements ClockManager {
    private final Map<ResourceKey<WorldClock>, ServerClockInstance> clocks = new HashMap<>();
    // Where a clock starts when first used (the server points this at the overworld's day time).
    public java.util.function.LongSupplier start = () -> 0L;

    @Override public ServerClockInstance getInstance(Holder<WorldClock> definition) {
        ResourceKey<WorldClock> key = definition.unwrapKey().orElseThrow();
        return getInstance(key);
    }

    public ServerClockInstance getInstance(ResourceKey<WorldClock> key) {
        return clocks.computeIfAbsent(key, k -> { ServerClockInstance clock = new ServerClockInstance(); clock.setTotalTicks(start.getAsLong()); return clock; });
    }

    public void tick() { clocks.values().forEach(ServerClockInstance::tick); }

    public static class ServerClockInstance implements ClockInstance {
        private long totalTicks;
        private float rate = 1;
        private boolean paused;

        public void tick() { if (!paused) totalTicks += Math.round(rate); }
        public void setTotalTicks(long ticks) { totalTicks = ticks; }
        @Override public long totalTicks() { return totalTicks; }
        @Override public float partialTick() { return 0; }
        @Override public float rate() { return rate; }
        @Override public boolean isPaused() { return paused; }
    }
}
