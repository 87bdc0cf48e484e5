/*
 * Hands the camera back to the player through the preview audio guard at the end of each Immersive
 * Portals frame. Because the mixin is @Pseudo, it is skipped when Immersive Portals and its target
 * class are absent.
 */
package net.priredor.rivencraft.mixin.client;

import net.priredor.rivencraft.client.preview.ImmersivePortalsPreviewAudioGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Restores the player camera once ImmPtl's GUI portal rendering has finished for the frame. */
@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.render.GuiPortalRendering", remap = false)
public abstract class ImmersivePortalsGuiRenderingMixin {
    /**
     * RETURN placement makes the restore follow the whole GUI portal pass.
     */
    @Inject(method = "_onGameRenderEnd", at = @At("RETURN"), remap = false)
    private static void rivencraft$restorePlayerCamera(CallbackInfo callbackInfo) {
        ImmersivePortalsPreviewAudioGuard.restorePlayerCamera();
    }
}
