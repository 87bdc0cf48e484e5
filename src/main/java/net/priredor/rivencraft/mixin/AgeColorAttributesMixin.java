/*
 * Adds three time-based layers to the environment attribute builder once addDefaultLayers has
 * finished, for dimensions under rivencraft:age/. Each layer looks up PortAgeColors for the level
 * every time it is evaluated, not once at setup. A negative stored color makes the layer return
 * the incoming default.
 */
package net.priredor.rivencraft.mixin;

import net.priredor.rivencraft.age.PortAgeColors;
import net.priredor.rivencraft.age.PortSkyStyle;
import net.minecraft.resources.Identifier;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnvironmentAttributeSystem.Builder.class)
public class AgeColorAttributesMixin {
    // Age dimensions take their sky, fog and ambient light colors from
    // PortAgeColors; a negative color keeps the attribute's given value.
    @Inject(method = "addDefaultLayers", at = @At("RETURN"))
    private void rivencraft$colors(Level level, CallbackInfoReturnable<EnvironmentAttributeSystem.Builder> callback) {
        Identifier dimension = level.dimension().identifier();
        // Example: rivencraft:age/foo gets the layers, while minecraft:overworld returns here with
        // the builder untouched.
        if (!dimension.getNamespace().equals("rivencraft") || !dimension.getPath().startsWith("age/")) {
            return;
        }

        // At RETURN the builder that addDefaultLayers produced is read from the callback, so these
        // layers sit after the default ones.
        EnvironmentAttributeSystem.Builder builder = callback.getReturnValue();
        builder.addTimeBasedLayer(EnvironmentAttributes.SKY_COLOR, (defaults, time) -> {
            // defaults is the value from the layers beneath, cast to the vector type these color
            // attributes carry.
            Vector3fc fallback = (Vector3fc) defaults;
            int sky = PortAgeColors.forLevel(level).sky();
            return sky < 0 ? fallback : PortAgeColors.vector(sky);
        });
        // The fog is the sky color, dimmed by the age's fog shade.
        builder.addTimeBasedLayer(EnvironmentAttributes.FOG_COLOR, (defaults, time) -> {
            Vector3fc fallback = (Vector3fc) defaults;
            int sky = PortAgeColors.forLevel(level).sky();
            Vector3fc color = sky < 0 ? fallback : PortAgeColors.vector(sky);
            float shade = PortSkyStyle.fogShade(level);
            // Example: a shade of 0.5 on a sky vector of (0.4, 0.6, 1.0) gives fog (0.2, 0.3,
            // 0.5). The copy keeps the source vector from being scaled in place, and a shade of
            // exactly 1 returns the color as is.
            return shade == 1.0F ? color : new Vector3f(color).mul(shade);
        });
        builder.addTimeBasedLayer(EnvironmentAttributes.AMBIENT_LIGHT_COLOR, (defaults, time) -> {
            Vector3fc fallback = (Vector3fc) defaults;
            int ambient = PortAgeColors.forLevel(level).ambient();
            // Ambient light uses its own ambient color, separate from the sky color, with the same
            // negative-means-default rule.
            return ambient < 0 ? fallback : PortAgeColors.vector(ambient);
        });
    }
}
