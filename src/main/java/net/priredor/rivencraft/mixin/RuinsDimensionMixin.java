/*
 * Overrides two decisions in the Ruins mod's per-dimension file handler for dimensions that
 * RuinsCompatibility knows as ages: whether ruins may spawn there, and which template is chosen
 * for a biome. For any other dimension both methods run as the Ruins mod wrote them.
 */
package net.priredor.rivencraft.mixin;

import java.util.HashMap;
import java.util.HashSet;

import net.priredor.rivencraft.compat.RuinsCompatibility;
import net.priredor.rivencraft.compat.RuinsEventAdapter;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "atomicstryker.ruins.common.FileHandler", remap = false)
public abstract class RuinsDimensionMixin {
    @Shadow @Final private Identifier dimension;
    /**
     * Templates are keyed by biome name, with the element type left open because the Ruins
     * template class is only named by string.
     */
    @Shadow @Final private HashMap<String, HashSet<?>> templates;

    @Inject(method = "allowsDimension", at = @At("HEAD"), cancellable = true, remap = false)
    private void rivencraft$allowAuthoredAge(String dimension, CallbackInfoReturnable<Boolean> callback) {
        // The String argument is ignored; the handler's own stored dimension decides.
        if (RuinsCompatibility.isKnownAge(this.dimension)) {
            // For a known age, the original method body never runs; the answer comes only from
            // RuinsCompatibility.allowsAge.
            callback.setReturnValue(RuinsCompatibility.allowsAge(this.dimension));
        }
    }

    @Inject(method = "getTemplate", at = @At("HEAD"), cancellable = true, remap = false)
    private void rivencraft$selectAuthoredTemplate(
            RandomSource random,
            String biome,
            CallbackInfoReturnable<Object> callback) {
        if (RuinsCompatibility.isKnownAge(this.dimension)) {
            // A biome with no entry makes templates.get return null, and that null is passed on to
            // chooseTemplate as is.
            callback.setReturnValue(RuinsEventAdapter.chooseTemplate(this.dimension, this.templates.get(biome), random));
        }
    }
}
