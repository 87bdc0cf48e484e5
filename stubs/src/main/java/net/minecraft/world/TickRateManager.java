// Stand-in for Minecraft's TickRateManager: the tick rate and freeze state (/tick); always normal here.
package net.minecraft.world;

public class TickRateManager {
    private boolean frozen;

    public boolean runsNormally() { return !frozen; }
    public boolean isFrozen() { return frozen; }
}
