// Stand-in for Minecraft's ClockInstance: the running state of one clock.
package net.minecraft.world.clock;

public interface ClockInstance {
    long totalTicks();
    float partialTick();
    float rate();
    boolean isPaused();
}
