/*
 * Wraps the result of LevelLightEngine.getRawBrightness and uses the engine's height accessor to
 * find which level the engine belongs to.
 */
package net.priredor.rivencraft.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.priredor.rivencraft.age.PortLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

// In levels that PortLighting marks bright, raw brightness never drops below
// full light.
@Mixin(LevelLightEngine.class)
public abstract class AgeAmbientLightMixin {
    /**
     * The height accessor is the only link from the engine to its level. When it is not a Level,
     * the value passes through unchanged.
     */
    @Shadow
    @Final
    protected LevelHeightAccessor levelHeightAccessor;

    @ModifyReturnValue(method = "getRawBrightness", at = @At("RETURN"))
    private int rivencraft$ambientBrightness(int brightness) {
        // Example: a raw value of 4 in a bright level becomes max(4, 15) = 15, and a value of 15
        // stays 15.
        return levelHeightAccessor instanceof Level level && PortLighting.isBright(level)
                ? Math.max(brightness, 15)
                : brightness;
    }
}
