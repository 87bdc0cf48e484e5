// Stand-in for Minecraft's DerivedLevelData: level data of a secondary level, reading through to the overworld's.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.gamerules.GameRules;

public class DerivedLevelData implements ServerLevelData {
    private final WorldData worldData;
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) { this.worldData = worldData; this.wrapped = wrapped; }

    @Override public RespawnData getRespawnData() { return wrapped.getRespawnData(); }
    @Override public long getGameTime() { return wrapped.getGameTime(); }
    @Override public long getDayTime() { return wrapped.getDayTime(); }
    @Override public GameRules getGameRules() { return wrapped.getGameRules(); }
    // The overworld advances the shared data; writes through a derived view are ignored.
    @Override public void setGameTime(long time) {}
    @Override public void setDayTime(long time) {}
}
