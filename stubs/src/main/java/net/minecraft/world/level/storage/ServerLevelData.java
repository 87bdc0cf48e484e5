// Stand-in for Minecraft's ServerLevelData: writable level data of a server level (the server advances its time).
package net.minecraft.world.level.storage;

public interface ServerLevelData extends WritableLevelData {
    void setGameTime(long time);
    void setDayTime(long time);
}
