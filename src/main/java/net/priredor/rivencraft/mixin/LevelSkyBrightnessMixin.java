/*
 * Overrides the server's sky darkness for age dimensions after vanilla recomputes it, so light
 * levels follow the age's own celestial bodies. The tail injection on updateSkyBrightness exits
 * early for non-server levels, skyless dimensions and dimensions outside the rivencraft age/ path.
 * It then finds the matching age definition and writes the shadowed skyDarken field.
 */
package net.priredor.rivencraft.mixin;

import net.priredor.rivencraft.book.AgeDimensionService;
import net.priredor.rivencraft.book.AgeRegistrySavedData;
import net.priredor.rivencraft.book.AgeSkyProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Level.class)
public abstract class LevelSkyBrightnessMixin {
    @Shadow
    private int skyDarken;

    @Inject(method = "updateSkyBrightness", at = @At("TAIL"))
    private void rivencraft$stackCelestialLight(CallbackInfo callback) {
        // Client levels are skipped here; their darkness is adjusted by the client sky mixin
        // instead.
        if (!((Object) this instanceof ServerLevel level) || !level.dimensionType().hasSkyLight()) {
            return;
        }
        if (!level.dimension().location().getNamespace().equals("rivencraft")
                || !level.dimension().location().getPath().startsWith("age/")
                || level.getServer().overworld() == null) {
            return;
        }
        AgeRegistrySavedData.get(level).definitions().stream()
                .filter(age -> AgeDimensionService.dimensionKey(age).equals(level.dimension()))
                .findFirst()
                .ifPresent(age -> {
                    AgeSkyProfile sky = AgeSkyProfile.forAge(age);
                    // Ages without bodies keep the darkness vanilla just computed.
                    if (sky.bodies().isEmpty()) return;
                    float celestial = sky.lightAt(level.getDayTime());
                    // Rain and thunder each scale light by a factor between 1 and 11/16, as in
                    // vanilla.
                    float weather = (1.0F - level.getRainLevel(1.0F) * 5.0F / 16.0F)
                            * (1.0F - level.getThunderLevel(1.0F) * 5.0F / 16.0F);
                    // Worked values: full celestial light in clear weather gives 0; full light in
                    // full rain gives (1 - 0.6875) * 11 = 3.44, stored as 3; zero light gives 11.
                    skyDarken = (int) ((1.0F - celestial * weather) * 11.0F);
                });
    }
}
