// Stand-in for Minecraft's TickRateManager: the tick rate and freeze state (/tick); always normal here.
package net.minecraft.world;

public class TickRateManager {
    private boolean frozen;
    private float tickrate = 20.0F;

    public boolean runsNormally() { return !frozen; }
    public boolean isFrozen() { return frozen; }
    public void setFrozen(boolean frozen) { this.frozen = frozen; }
    public float tickrate() { return tickrate; }
    public void setTickRate(float rate) { this.tickrate = rate; }
}
