// Stand-in for Minecraft's StructureManager: structure starts and references seen by generation (plain: vanilla structures start nowhere).
package net.minecraft.world.level;

public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) { this.level = level; }
}
