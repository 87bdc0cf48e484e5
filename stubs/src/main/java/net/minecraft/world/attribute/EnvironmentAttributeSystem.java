// Stand-in for Minecraft's EnvironmentAttributeSystem: evaluates attribute layers on top of their defaults.
package net.minecraft.world.attribute;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.Level;
import net.minecraft.world.timeline.Timeline;

public class EnvironmentAttributeSystem {
    @FunctionalInterface
    public interface TimeBased<T> { T apply(T base, int time); }

    private record Layer<T>(EnvironmentAttribute<T> attribute, TimeBased<T> function) {}

    private final List<Layer<?>> layers;
    private final IntSupplier time;

    private EnvironmentAttributeSystem(List<Layer<?>> layers, IntSupplier time) { this.layers = List.copyOf(layers); this.time = time; }

    public static Builder builder() { return new Builder(); }

    @SuppressWarnings("unchecked")
    public <T> T getDimensionValue(EnvironmentAttribute<T> attribute) {
        T value = attribute.defaultValue();
        int now = time.getAsInt();
        for (Layer<?> layer : layers)
            if (layer.attribute() == attribute) value = ((Layer<T>) layer).function().apply(value, now);
        return value;
    }

    /**
     * The position is ignored in this stub, so every position gets the dimension-wide value;
     * Minecraft also applies layers that depend on where the position is.
     */
    public <T> T getValue(EnvironmentAttribute<T> attribute, BlockPos pos) { return getDimensionValue(attribute); }

    // Values are computed on each read; nothing is cached.
    public void invalidateTickCache() {}

    public static class Builder {
        private final List<Layer<?>> layers = new ArrayList<>();
        private IntSupplier time = () -> 0;

        // The default layers end with the dynamic ones (timelines, weather), so layers added after them see their values.
        public Builder addDefaultLayers(Level level) {
            time = () -> (int) (level.getDayTime() % 24000L);
            return addDynamicLayers(level);
        }

        public Builder addDynamicLayers(Level level) {
            for (Holder<Timeline> timeline : level.dimensionType().timelines()) addTimelineLayer(timeline, level.clockManager());
            if (level.canHaveWeather()) WeatherAttributes.addBuiltinLayers(this, WeatherAttributes.WeatherAccess.from(level));
            return this;
        }

        public <T> Builder addTimeBasedLayer(EnvironmentAttribute<T> attribute, TimeBased<T> function) {
            layers.add(new Layer<>(attribute, function));
            return this;
        }

        // The timeline's angles follow its clock as the given clock manager runs it.
        public Builder addTimelineLayer(Holder<Timeline> timeline, ClockManager clocks) {
            Holder<WorldClock> clock = timeline.value().clock();
            addTimeBasedLayer(EnvironmentAttributes.SUN_ANGLE, (base, time) -> Timeline.sunAngle(clocks.getInstance(clock).totalTicks()));
            return addTimeBasedLayer(EnvironmentAttributes.MOON_ANGLE, (base, time) -> (Timeline.sunAngle(clocks.getInstance(clock).totalTicks()) + 180) % 360);
        }

        public EnvironmentAttributeSystem build() { return new EnvironmentAttributeSystem(layers, time); }
    }
}
