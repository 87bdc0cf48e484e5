// Stand-in for Minecraft's WeatherData: a level's rain/thunder state and timers, saved per level.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.Identifier;

public class WeatherData extends SavedData {
    public static final Codec<WeatherData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("clear_weather_time", 0).forGetter(WeatherData::getClearWeatherTime),
            Codec.INT.optionalFieldOf("rain_time", 0).forGetter(WeatherData::getRainTime),
            Codec.INT.optionalFieldOf("thunder_time", 0).forGetter(WeatherData::getThunderTime),
            Codec.BOOL.optionalFieldOf("raining", false).forGetter(WeatherData::isRaining),
            Codec.BOOL.optionalFieldOf("thundering", false).forGetter(WeatherData::isThundering)
    ).apply(i, WeatherData::new));
    public static final SavedDataType<WeatherData> TYPE = new SavedDataType<>(Identifier.withDefaultNamespace("weather"), WeatherData::new, CODEC);

    private int clearWeatherTime, rainTime, thunderTime;
    private boolean raining, thundering;

    public WeatherData() {}
    private WeatherData(int clear, int rain, int thunder, boolean raining, boolean thundering) {
        this.clearWeatherTime = clear; this.rainTime = rain; this.thunderTime = thunder; this.raining = raining; this.thundering = thundering;
    }
    public int getClearWeatherTime() { return clearWeatherTime; }
    public void setClearWeatherTime(int time) { clearWeatherTime = time; setDirty(); }
    public int getRainTime() { return rainTime; }
    public void setRainTime(int time) { rainTime = time; setDirty(); }
    public int getThunderTime() { return thunderTime; }
    public void setThunderTime(int time) { thunderTime = time; setDirty(); }
    public boolean isRaining() { return raining; }
    public void setRaining(boolean raining) { this.raining = raining; setDirty(); }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean thundering) { this.thundering = thundering; setDirty(); }
}
