// Stand-in for Minecraft's QuartPos: 4-block (biome) coordinate helpers.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {}
    public static int fromBlock(int block) { return block >> 2; }
}
