// Stand-in for Minecraft's LevelData: per-level spawn, time, rules and weather flags.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;

public interface LevelData {
    record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {}

    RespawnData getRespawnData();
    long getGameTime();
    long getDayTime();
    GameRules getGameRules();
}
