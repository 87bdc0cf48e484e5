/*
 * Runs an Age as a server level whose weather state and weather mode live in its own saved data,
 * and whose colors and day cycle are set after creation. Cave terrain always reports weather as
 * off. Each configure call invalidates the environment attribute tick cache so the new values are
 * read again.
 */
package net.priredor.rivencraft.age;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.DerivedLevelData;

final class PortAgeLevel extends ServerLevel {
    private final WeatherData ageWeather;
    private final PortWeatherSettings weatherSettings;
    private final boolean cave;
    private PortAgeColors colors = PortAgeColors.NATIVE;

    private PortDayCycle dayCycle = PortDayCycle.NATIVE;

    PortDayCycle dayCycle() {
        // Field initializers run after the ServerLevel constructor, so a call made during it sees
        // null and gets NATIVE.
        return dayCycle == null ? PortDayCycle.NATIVE : dayCycle;
    }

    void configureDayCycle(PortDayCycle cycle) {
        this.dayCycle = cycle;
        environmentAttributes().invalidateTickCache();
        updateSkyBrightness();
    }

    PortAgeColors colors() {
        return colors == null ? PortAgeColors.NATIVE : colors;
    }

    void configureColors(PortAgeColors colors) {
        this.colors = colors;
        environmentAttributes().invalidateTickCache();
    }

    PortAgeLevel(MinecraftServer server, ResourceKey<Level> key, LevelStem stem, long biomeZoomSeed, PortAgeTerrain terrain) {
        super(server, server.executor, server.storageSource, new DerivedLevelData(server.getWorldData(), server.getWorldData().overworldData()),
                key, stem, server.getWorldData().isDebugWorld(), biomeZoomSeed, List.of(), false);
        // Both data records and the cave flag are set before PortAgeWeather.apply receives this
        // level. Rain and thunder are then set straight to full or none from the stored flags.
        this.ageWeather = getDataStorage().computeIfAbsent(WeatherData.TYPE);
        this.weatherSettings = getDataStorage().computeIfAbsent(PortWeatherSettings.TYPE);
        this.cave = terrain == PortAgeTerrain.CAVE;
        PortAgeWeather.apply(this);
        setRainLevel(ageWeather.isRaining() ? 1f : 0f);
        setThunderLevel(ageWeather.isThundering() ? 1f : 0f);
    }

    @Override
    public WeatherData getWeatherData() {
        // ageWeather is still null while the superclass constructor runs, so calls from there use
        // the inherited weather data.
        return ageWeather == null ? super.getWeatherData() : ageWeather;
    }

    boolean caveTerrain() {
        return cave;
    }

    PortWeatherMode weatherMode() {
        return cave ? PortWeatherMode.OFF : weatherSettings.mode();
    }

    void configureWeather(PortWeatherMode mode) {
        weatherSettings.setMode(mode);
        PortAgeWeather.apply(this);
        setRainLevel(ageWeather.isRaining() ? 1f : 0f);
        setThunderLevel(ageWeather.isThundering() ? 1f : 0f);
        // Writes the changed mode to storage at once rather than at the next routine save.
        getDataStorage().saveAndJoin();
    }
}
