// Stand-in for Minecraft's StructureManager: structure starts and references seen by generation (plain: vanilla structures start nowhere).
package net.minecraft.world.level;

import net.minecraft.server.level.WorldGenRegion;

public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) { this.level = level; }

    public StructureManager forWorldGenRegion(WorldGenRegion region) { return new StructureManager(region); }
    public LevelAccessor level() { return level; }
}
