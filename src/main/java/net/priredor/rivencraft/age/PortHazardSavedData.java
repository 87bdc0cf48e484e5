/*
 * Keeps per-level pacing for hazards: an attempt counter and the game times at which lightning, an
 * explosion and a meteor last fired. ready and meteorReady compare a time against these.
 * nextAttempt, record and recordMeteor update them and mark the data dirty so it is saved.
 * Long.MIN_VALUE means never fired.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/// Persistent hazard cadence state.
public final class PortHazardSavedData extends SavedData {
    /**
     * Every field is optional, so missing keys load as 0 attempts and never-fired times; attempts
     * must be non-negative.
     */
    private static final Codec<PortHazardSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("attempts", 0L).forGetter(data -> data.attempts),
        Codec.LONG.optionalFieldOf("last_lightning", Long.MIN_VALUE).forGetter(data -> data.lastLightning),
        Codec.LONG.optionalFieldOf("last_explosion", Long.MIN_VALUE).forGetter(data -> data.lastExplosion),
        Codec.LONG.optionalFieldOf("last_meteor", Long.MIN_VALUE).forGetter(data -> data.lastMeteor)
    ).apply(instance, PortHazardSavedData::new));
    private static final SavedDataType<PortHazardSavedData> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("rivencraft", "hazards"),
        () -> new PortHazardSavedData(0L, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE),
        CODEC);
    private long attempts;
    private long lastLightning;
    private long lastExplosion;
    private long lastMeteor;
    private PortHazardSavedData(long attempts, long lightning, long explosion, long meteor) {
        this.attempts = attempts;
        this.lastLightning = lightning;
        this.lastExplosion = explosion;
        this.lastMeteor = meteor;
    }
    /**
     * Loads this level's data, or creates a fresh instance with nothing fired yet.
     */
    public static PortHazardSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }
    /**
     * Returns the count before incrementing, so the first call gives 0.
     */
    public long nextAttempt() {
        this.setDirty();
        return this.attempts++;
    }
    public boolean ready(boolean lightning, long time, int interval) {
        long last = lightning ? this.lastLightning : this.lastExplosion;
        // Ready when never fired, when time is earlier than the stored time, or once interval
        // ticks have passed. With last 1000 and interval 200, time 1150 is not ready and 1200 is.
        return last == Long.MIN_VALUE || time < last || time - last >= interval;
    }
    public void record(boolean lightning, long time) {
        if (lightning) this.lastLightning = time;
        else this.lastExplosion = time;
        this.setDirty();
    }
    /**
     * Applies the same rule as ready, using the meteor time.
     */
    public boolean meteorReady(long time, int interval) {
        return this.lastMeteor == Long.MIN_VALUE || time < this.lastMeteor
            || time - this.lastMeteor >= interval;
    }
    public void recordMeteor(long time) {
        this.lastMeteor = time;
        this.setDirty();
    }
}
