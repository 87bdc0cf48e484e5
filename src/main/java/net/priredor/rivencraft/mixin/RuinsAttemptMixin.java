/*
 * Replaces the Ruins mod's configured per-chunk attempt counts for normal and nether generation.
 * The new value is what RuinsCompatibility.attemptsPerChunk returns for the level's dimension,
 * given the configured count.
 */
package net.priredor.rivencraft.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.priredor.rivencraft.compat.RuinsCompatibility;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "atomicstryker.ruins.common.RuinGenerator", remap = false)
public abstract class RuinsAttemptMixin {
    /**
     * Only the read of triesPerChunkNormal inside generateNormal is replaced, so the configured
     * field itself stays unchanged. The Level parameter is the target method's own argument,
     * captured to know the dimension.
     */
    @ModifyExpressionValue(
            method = "generateNormal",
            at = @At(value = "FIELD", target = "Latomicstryker/ruins/common/FileHandler;triesPerChunkNormal:I"),
            remap = false)
    private int rivencraft$normalAttempts(int configured, Level level) {
        return RuinsCompatibility.attemptsPerChunk(level.dimension().identifier(), configured);
    }

    /**
     * Nether generation goes through the same lookup, so one dimension rule covers both paths.
     */
    @ModifyExpressionValue(
            method = "generateNether",
            at = @At(value = "FIELD", target = "Latomicstryker/ruins/common/FileHandler;triesPerChunkNether:I"),
            remap = false)
    private int rivencraft$netherAttempts(int configured, Level level) {
        return RuinsCompatibility.attemptsPerChunk(level.dimension().identifier(), configured);
    }
}
