// Stand-in for Minecraft's DataSlot: one int synced from a server menu to the client.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    private int prev;
    public abstract int get();
    public abstract void set(int value);
    public static DataSlot standalone() {
        return new DataSlot() { int v; public int get() { return v; } public void set(int value) { v = value; } };
    }
    public boolean checkAndClearUpdateFlag() {
        int now = get();
        boolean changed = now != prev;
        prev = now;
        return changed;
    }
}
