// Stand-in for Minecraft's WeatherAttributes: dims sky light with rain and thunder.
package net.minecraft.world.attribute;

import net.minecraft.world.level.Level;

public final class WeatherAttributes {
    private WeatherAttributes() {}

    public interface WeatherAccess {
        float rainLevel();
        float thunderLevel();
        static WeatherAccess from(Level level) {
            return new WeatherAccess() {
                @Override public float rainLevel() { return level.getRainLevel(1.0F); }
                @Override public float thunderLevel() { return level.getThunderLevel(1.0F); }
            };
        }
    }

    public static void addBuiltinLayers(EnvironmentAttributeSystem.Builder builder, WeatherAccess weather) {
        builder.addTimeBasedLayer(EnvironmentAttributes.SKY_LIGHT_LEVEL,
                (base, time) -> base * (1 - weather.rainLevel() * 5 / 16F) * (1 - weather.thunderLevel() * 5 / 16F));
    }
}
