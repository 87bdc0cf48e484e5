// Stand-in for Minecraft's WorldOptions: the world seed and whether structures and the bonus chest are generated.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
    public WorldOptions(long seed) { this(seed, true, false); }
}
