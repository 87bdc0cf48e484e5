package net.priredor.rivencraft.mixin;

import net.priredor.rivencraft.age.PortDayCycle;
import net.minecraft.resources.Identifier;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.attribute.WeatherAttributes;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnvironmentAttributeSystem.Builder.class)
public class AgeDayTimelineMixin {
    // For a single-body day cycle, sun and moon angle are both set to the
    // same body angle. With custom light, the sky light level follows the
    // body light, dimmed by rain and thunder.
    @Inject(method = "addDefaultLayers", at = @At("RETURN"))
    private void rivencraft$singleBody(Level level, CallbackInfoReturnable<EnvironmentAttributeSystem.Builder> callback) {
        Identifier dimension = level.dimension().identifier();
        if (!dimension.getNamespace().equals("rivencraft") || !dimension.getPath().startsWith("age/")) {
            return;
        }

        EnvironmentAttributeSystem.Builder builder = callback.getReturnValue();
        // The sun and moon angles both come from bodyAngle at the same native tick, so they always
        // match. A cycle that is not single-body keeps the default angle.
        builder.addTimeBasedLayer(EnvironmentAttributes.SUN_ANGLE, (defaults, time) -> {
            PortDayCycle cycle = PortDayCycle.forLevel(level);
            return cycle.singleBody()
                    ? cycle.bodyAngle(PortDayCycle.nativeTicks(level))
                    : (Float) defaults;
        });
        builder.addTimeBasedLayer(EnvironmentAttributes.MOON_ANGLE, (defaults, time) -> {
            PortDayCycle cycle = PortDayCycle.forLevel(level);
            return cycle.singleBody()
                    ? cycle.bodyAngle(PortDayCycle.nativeTicks(level))
                    : (Float) defaults;
        });
        builder.addTimeBasedLayer(EnvironmentAttributes.SKY_LIGHT_LEVEL, (defaults, time) -> {
            PortDayCycle cycle = PortDayCycle.forLevel(level);
            if (!cycle.customLight()) {
                return (Float) defaults;
            }

            // Rain and thunder each dim the body light by up to 5/16.
            float weather = (1.0F - level.getRainLevel(1.0F) * 5.0F / 16.0F)
                    * (1.0F - level.getThunderLevel(1.0F) * 5.0F / 16.0F);
            // The cast truncates toward zero. With body light 1 and clear weather this gives 15 -
            // 0 = 15, and with body light 0 it gives 15 - 11 = 4. With full rain and thunder,
            // weather is (11/16)^2 ≈ 0.473. Body light 1 then gives 15 - (int) 5.8 = 10.
            return 15.0F - (int) ((1.0F - cycle.bodyLight(PortDayCycle.nativeTicks(level)) * weather) * 11.0F);
        });
    }

    // Age dimensions replace the dynamic layers: their timelines run on the
    // day cycle's clocks, and weather layers are added only where the level
    // can have weather.
    @Inject(method = "addDynamicLayers", at = @At("HEAD"), cancellable = true)
    private void rivencraft$dayCycle(Level level, CallbackInfoReturnable<EnvironmentAttributeSystem.Builder> callback) {
        // For age dimensions the whole method is cancelled at its head, so none of the default
        // dynamic layers are added. The builder itself is still returned so chained calls keep
        // working.
        Identifier dimension = level.dimension().identifier();
        if (dimension.getNamespace().equals("rivencraft") && dimension.getPath().startsWith("age/")) {
            var self = (EnvironmentAttributeSystem.Builder) (Object) this;
            // Every timeline of the dimension type is driven by the clocks PortDayCycle derives,
            // not by the level's own clocks.
            var clocks = PortDayCycle.timelines(level, level.clockManager());
            for (var timeline : level.dimensionType().timelines()) {
                self.addTimelineLayer(timeline, clocks);
            }
            // Weather layers are added only for levels that can have weather.
            if (level.canHaveWeather()) {
                WeatherAttributes.addBuiltinLayers(self, WeatherAttributes.WeatherAccess.from(level));
            }
            callback.setReturnValue(self);
        }
    }
}
