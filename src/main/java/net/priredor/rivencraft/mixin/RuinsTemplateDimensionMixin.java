/*
 * Lets each Ruins template be allowed or refused per age. For known ages,
 * RuinsCompatibility.permits is asked with the age id and the feature id that RuinsTemplatePages
 * derives from the template's name.
 */
package net.priredor.rivencraft.mixin;

import net.priredor.rivencraft.compat.RuinsCompatibility;
import net.priredor.rivencraft.compat.RuinsTemplatePages;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "atomicstryker.ruins.common.RuinTemplate", remap = false)
public abstract class RuinsTemplateDimensionMixin {
    @Shadow @Final private String name;

    @Inject(method = "acceptsDimension", at = @At("HEAD"), cancellable = true, remap = false)
    private void rivencraft$allowAuthoredAge(String dimensionPath, CallbackInfoReturnable<Boolean> callback) {
        // The path is always placed in the rivencraft namespace. Example: age/foo becomes
        // rivencraft:age/foo, and a path that is not a known age falls through to the Ruins mod's
        // own check.
        Identifier dimensionId = Identifier.fromNamespaceAndPath("rivencraft", dimensionPath);
        if (RuinsCompatibility.isKnownAge(dimensionId)) {
            // The template's stored name, not the dimension, selects the feature id checked
            // against the age.
            callback.setReturnValue(RuinsCompatibility.permits(dimensionId, RuinsTemplatePages.featureId(name)));
        }
    }
}
