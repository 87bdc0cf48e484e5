// Stand-in for Minecraft's WorldGenLevel: the level view features and generators write through.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface WorldGenLevel extends LevelAccessor {
    long getSeed();
    ServerLevel getLevel();
}
