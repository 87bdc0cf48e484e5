/*
 * Brackets the portal mod's end-of-game-render step with ImmersiveLiveBookPanel.beginRender at its
 * start and endRender at its return, each only while book previews are available.
 */
package net.priredor.rivencraft.mixin;

import net.priredor.rivencraft.client.ImmersiveLiveBookPanel;
import net.priredor.rivencraft.compat.ImmersiveBookPreviews;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.render.GuiPortalRendering", remap = false)
public abstract class ImmersiveGuiRenderingMixin {
    @Inject(method = "_onGameRenderEnd", at = @At("HEAD"), remap = false)
    private static void rivencraft$clearLiveTarget(CallbackInfo callback) {
        if (ImmersiveBookPreviews.available()) {
            ImmersiveLiveBookPanel.beginRender();
        }
    }

    /**
     * A RETURN injection runs only when the method returns normally. An exception inside it skips
     * endRender.
     */
    @Inject(method = "_onGameRenderEnd", at = @At("RETURN"), remap = false)
    private static void rivencraft$restoreCamera(CallbackInfo callback) {
        if (ImmersiveBookPreviews.available()) {
            ImmersiveLiveBookPanel.endRender();
        }
    }
}
