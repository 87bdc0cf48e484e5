// Stand-in for Minecraft's WorldData: the save's top-level data (PrimaryLevelData implements it).
package net.minecraft.world.level.storage;

import net.minecraft.world.level.gamerules.GameRules;

public interface WorldData {
    ServerLevelData overworldData();
    boolean isDebugWorld();
    GameRules getGameRules();
}
