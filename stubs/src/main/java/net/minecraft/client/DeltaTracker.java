// Stand-in for Minecraft's DeltaTracker: the partial tick of the current frame (always 1 here).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
        public float getGameTimeDeltaTicks() { return 1F; }
        public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 1F; }
    };
    float getGameTimeDeltaTicks();
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
