// Stand-in for Minecraft's PrimaryLevelData: the overworld's level data and the save's world data in one.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;

public class PrimaryLevelData implements WorldData, ServerLevelData {
    private final String levelName;
    private final GameRules gameRules = new GameRules();
    private RespawnData spawn = new RespawnData(Level.OVERWORLD, BlockPos.ZERO, 0, 0);
    private long gameTime, dayTime;

    public PrimaryLevelData(String levelName) { this.levelName = levelName; }

    @Override public ServerLevelData overworldData() { return this; }
    /**
     * Always false here; Minecraft takes this from the world's generation options.
     */
    @Override public boolean isDebugWorld() { return false; }
    @Override public GameRules getGameRules() { return gameRules; }
    @Override public RespawnData getRespawnData() { return spawn; }
    @Override public long getGameTime() { return gameTime; }
    @Override public long getDayTime() { return dayTime; }
    @Override public void setGameTime(long time) { gameTime = time; }
    @Override public void setDayTime(long time) { dayTime = time; }
}
