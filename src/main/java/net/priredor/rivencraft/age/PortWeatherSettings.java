/*
 * Stores one world's weather mode as saved data, written as a single mode field and defaulting to
 * NORMAL when no data exists yet.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Persistent per-world weather mode. */
final class PortWeatherSettings extends SavedData {
    private static final Codec<PortWeatherSettings> CODEC = PortWeatherMode.CODEC
            .fieldOf("mode")
            .codec()
            .xmap(PortWeatherSettings::new, settings -> settings.mode);

    /**
     * Registered under rivencraft:weather_policy; the factory supplies the NORMAL default.
     */
    static final SavedDataType<PortWeatherSettings> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("rivencraft", "weather_policy"),
            () -> new PortWeatherSettings(PortWeatherMode.NORMAL),
            CODEC);

    private PortWeatherMode mode;

    private PortWeatherSettings(PortWeatherMode mode) {
        this.mode = mode;
    }

    PortWeatherMode mode() {
        return mode;
    }

    /**
     * setDirty marks the data so the new mode is written at the next save.
     */
    void setMode(PortWeatherMode mode) {
        this.mode = mode;
        setDirty();
    }
}
