/*
 * Client-side counterpart that recolors the sky and rescales sky darkness in age dimensions, using
 * sky data held by ClientAgeCelestialAngles. Both injections run after vanilla returns and replace
 * its result only when that data applies.
 */
package net.priredor.rivencraft.mixin.client;

import net.priredor.rivencraft.book.AgeSkyProfile;
import net.priredor.rivencraft.client.ClientAgeCelestialAngles;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public abstract class ClientLevelSkyColorMixin {
    @Inject(method = "getSkyColor", at = @At("RETURN"), cancellable = true)
    private void rivencraft$colorAuthoredSky(Vec3 position, float partialTick, CallbackInfoReturnable<Vec3> ci) {
        ClientLevel level = (ClientLevel) (Object) this;
        int color = ClientAgeCelestialAngles.skyColor(level.dimension());
        // A color of -1 means no authored color for this dimension, and static skies also keep the
        // vanilla color.
        if (color == -1 || ClientAgeCelestialAngles.staticSky(level.dimension())) return;
        Vec3 natural = ci.getReturnValue();
        AgeSkyProfile sky = ClientAgeCelestialAngles.sky(level.dimension());
        // With no bodies, the brightest channel of vanilla's color serves as brightness, e.g.
        // (0.2, 0.5, 0.7) gives 0.7. Otherwise profile light is floored at 0.08 so the sky never
        // goes fully black.
        double brightness = sky.bodies().isEmpty() ? Math.max(natural.x, Math.max(natural.y, natural.z))
                : Math.max(0.08, sky.lightAt(level.getDayTime() + partialTick));
        ci.setReturnValue(Vec3.fromRGB24(color).scale(brightness));
    }

    @Inject(method = "getSkyDarken", at = @At("RETURN"), cancellable = true)
    private void rivencraft$stackClientCelestialLight(float partialTick, CallbackInfoReturnable<Float> ci) {
        ClientLevel level = (ClientLevel) (Object) this;
        AgeSkyProfile sky = ClientAgeCelestialAngles.sky(level.dimension());
        if (sky.bodies().isEmpty() || !level.dimensionType().hasSkyLight()) return;
        float weather = (1.0F - level.getRainLevel(partialTick) * 5.0F / 16.0F)
                * (1.0F - level.getThunderLevel(partialTick) * 5.0F / 16.0F);
        // Maps light 0..1 onto 0.2..1.0; for example, light 0.5 in clear weather returns 0.6.
        ci.setReturnValue(0.2F + 0.8F * sky.lightAt(level.getDayTime() + partialTick) * weather);
    }
}
