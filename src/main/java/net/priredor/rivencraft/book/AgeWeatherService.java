/*
 * Overrides weather on each server tick for Age dimensions in the rivencraft namespace, following
 * the Age's weather trait; Cave terrain is always treated as OFF. NORMAL leaves vanilla weather
 * alone. FAST and SLOW let vanilla flip the rain but replace the length of each new spell, and
 * every other trait forces a fixed rain and thunder state. Only the variable path uses the
 * per-level state map, and the other paths clear it, so switching back to variable weather starts
 * fresh.
 */
package net.priredor.rivencraft.book;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class AgeWeatherService {
    /** Weather duration reapplied for fixed-weather Ages. */
    private static final int FIXED_WEATHER_DURATION = 6000;

    /**
     * Weak keys let unloaded levels be collected. Each value is the rain and thunder pair seen on
     * the previous variable-weather tick.
     */
    private static final Map<ServerLevel, WeatherState> STATES = new WeakHashMap<>();

    private AgeWeatherService() {}

    public static void onLevelTickPost(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().location().getNamespace().equals("rivencraft")) return;

        AgeDefinition age = AgeRegistrySavedData.get(level)
                .findByDimension(level.dimension().location()).orElse(null);
        if (age == null) return;
        AgeTraits.Weather weather = age.caveTerrain() ? AgeTraits.Weather.OFF : age.traits().weather();
        if (weather == AgeTraits.Weather.NORMAL) {
            STATES.remove(level);
        } else if (weather == AgeTraits.Weather.FAST || weather == AgeTraits.Weather.SLOW) {
            applyVariableWeather(level, weather);
        } else {
            STATES.remove(level);
            applyFixedWeather(level, weather);
        }
    }

    /**
     * Whenever the weather flips, picks the next duration; FAST Ages use the base span and SLOW Ages four times it.
     */
    private static void applyVariableWeather(ServerLevel level, AgeTraits.Weather weather) {
        WeatherState current = new WeatherState(level.isRaining(), level.isThundering());
        WeatherState previous = STATES.put(level, current);
        // On the first tick, previous is null, which counts as a change, so a duration is set
        // immediately. The call below keeps the same flags, so later ticks match and skip until
        // vanilla flips the weather.
        if (current.equals(previous)) return;

        int scale = weather == AgeTraits.Weather.FAST ? 1 : 4;
        int rainBase = 6000 * scale;
        int rainRange = (current.raining() ? 6000 : 84000) * scale;
        // For example, SLOW while raining gives 24000 + [0, 24000) ticks, and FAST while clear
        // gives 6000 + [0, 84000).
        int duration = rainBase + level.getRandom().nextInt(rainRange);
        level.setWeatherParameters(0, duration, current.raining(), current.thundering());
    }

    /**
     * Forces the fixed weather when it differs and refreshes its duration every 200 ticks.
     */
    private static void applyFixedWeather(ServerLevel level, AgeTraits.Weather weather) {
        boolean raining = weather != AgeTraits.Weather.OFF;
        // Only STORM thunders. ALWAYS, CLOUDY, RAIN and SNOW all map to plain rain, and OFF maps
        // to clear.
        boolean thundering = weather == AgeTraits.Weather.STORM;
        if (level.isRaining() != raining || level.isThundering() != thundering
                || level.getGameTime() % 200L == 0L) {
            level.setWeatherParameters(0, FIXED_WEATHER_DURATION, raining, thundering);
        }
    }

    private record WeatherState(boolean raining, boolean thundering) {
    }
}
