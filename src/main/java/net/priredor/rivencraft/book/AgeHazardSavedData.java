/*
 * Stores per-level hazard state under "rivencraft_hazards": an attempt counter that seeds hazard
 * rolls, and the last game time of lightning, explosion and meteor events for interval checks.
 * Long.MIN_VALUE means the event has never fired.
 */
package net.priredor.rivencraft.book;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class AgeHazardSavedData extends SavedData {
    private static final Factory<AgeHazardSavedData> FACTORY = new Factory<>(
            AgeHazardSavedData::new, AgeHazardSavedData::load, null);

    private long attempts;
    private long lastLightning = Long.MIN_VALUE;
    private long lastExplosion = Long.MIN_VALUE;

    private long lastMeteor = Long.MIN_VALUE;

    public static AgeHazardSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, "rivencraft_hazards");
    }

    /**
     * Returns the current count and then increments it. Marking the data dirty keeps the counter
     * across restarts.
     */
    public long nextAttempt() { setDirty(); return attempts++; }

    /**
     * Ready when the event never fired, when the game time is earlier than the recorded time, or
     * when the interval has elapsed. For example, with last 1000 and interval 200, time 1150 is
     * not ready and 1200 is.
     */
    public boolean ready(boolean lightning, long gameTime, int interval) {
        long last = lightning ? lastLightning : lastExplosion;
        return last == Long.MIN_VALUE || gameTime < last || gameTime - last >= interval;
    }

    public void record(boolean lightning, long gameTime) {
        if (lightning) lastLightning = gameTime; else lastExplosion = gameTime;
        setDirty();
    }

    public boolean meteorReady(long gameTime, int interval) {
        return lastMeteor == Long.MIN_VALUE || gameTime < lastMeteor || gameTime - lastMeteor >= interval;
    }

    public void recordMeteor(long gameTime) { lastMeteor = gameTime; setDirty(); }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("Attempts", attempts);
        tag.putLong("LastLightning", lastLightning);
        tag.putLong("LastExplosion", lastExplosion);
        tag.putLong("LastMeteor", lastMeteor);
        return tag;
    }

    /**
     * A missing key keeps Long.MIN_VALUE, meaning never fired, and a negative count is clamped to
     * 0.
     */
    static AgeHazardSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        AgeHazardSavedData data = new AgeHazardSavedData();
        data.attempts = Math.max(0L, tag.getLong("Attempts"));
        if (tag.contains("LastLightning")) data.lastLightning = tag.getLong("LastLightning");
        if (tag.contains("LastExplosion")) data.lastExplosion = tag.getLong("LastExplosion");
        if (tag.contains("LastMeteor")) data.lastMeteor = tag.getLong("LastMeteor");
        return data;
    }
}
