package net.priredor.rivencraft.age;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.world.level.saveddata.WeatherData;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Applies each Age level's weather mode before that level ticks.
 */
public final class PortAgeWeather {
	// Last seen weather state per level: bit 0 = rain, bit 1 = thunder.
	private static final Map<PortAgeLevel, Integer> STATES =
			new WeakHashMap<>();

	private PortAgeWeather() { }

	public static void onLevelTickPre(LevelTickEvent.Pre event) {
		if (event.getLevel() instanceof PortAgeLevel level) apply(level);
	}

	static void apply(PortAgeLevel level) {
		PortWeatherMode mode = level.weatherMode();
		if (mode == PortWeatherMode.NORMAL) {
			// Dropping the entry makes a later timed mode start fresh.
			STATES.remove(level);
			return;
		}
		WeatherData weather = level.getWeatherData();
		if (mode == PortWeatherMode.FAST || mode == PortWeatherMode.SLOW) {
			// Reschedule only when the precipitation state changes; otherwise
			// vanilla advances the timers.
			int state = (weather.isRaining() ? 1 : 0) | (weather.isThundering() ? 2 : 0);
			Integer previous = STATES.put(level, state);
			if (!Objects.equals(previous, state)) {
				// On first sight with rain already scheduled, only the state is recorded and the
				// current timer is kept.
				if (previous == null && weather.getRainTime() > 0) return;
				// Slow mode stretches the durations fourfold.
				int scale = mode == PortWeatherMode.FAST ? 1 : 4;
				// Fast while raining gives 6,000 plus up to 5,999 ticks; slow while clear gives
				// 24,000 plus up to 335,999.
				int duration = 6_000 * scale
						+ level.getRandom().nextInt((weather.isRaining() ? 6_000 : 84_000) * scale);
				set(weather, duration, weather.isRaining(), weather.isThundering());
			}
			return;
		}
		STATES.remove(level);
		// Off is clear, storm is rain with thunder, and any other fixed mode is rain alone.
		boolean rain = mode != PortWeatherMode.OFF, thunder = mode == PortWeatherMode.STORM;
		// Reset the fixed weather when it differs or its timers are close to expiring.
		if (weather.isRaining() != rain || weather.isThundering() != thunder
				|| weather.getRainTime() < 200 || weather.getThunderTime() < 200
				|| weather.getClearWeatherTime() != 0)
			set(weather, 6_000, rain, thunder);
	}

	/**
	 * Clear time is zeroed, and rain and thunder share one timer.
	 */
	private static void set(WeatherData data, int duration, boolean rain, boolean thunder) {
		data.setClearWeatherTime(0);
		data.setRainTime(duration);
		data.setThunderTime(duration);
		data.setRaining(rain);
		data.setThundering(thunder);
	}
}
