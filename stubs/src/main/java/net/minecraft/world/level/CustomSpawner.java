// Stand-in for Minecraft's CustomSpawner: a level's extra mob spawner (phantoms, patrols...).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface CustomSpawner {
    void tick(ServerLevel level, boolean spawnEnemies);
}
