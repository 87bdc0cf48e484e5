/*
 * Before the level renderer compiles its sections, hands the renderer's view area and level render
 * state to ImmersiveSectionRebuilds.discardUnavailable, but only when book previews are available.
 */
package net.priredor.rivencraft.mixin;

import net.priredor.rivencraft.client.ImmersiveSectionRebuilds;
import net.priredor.rivencraft.compat.ImmersiveBookPreviews;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LevelRenderer.class, priority = 2000)
public abstract class ImmersiveSectionRebuildMixin {
    @Shadow private ViewArea viewArea;
    @Shadow @Final private LevelRenderState levelRenderState;

    /**
     * Running at HEAD means compileSections sees whatever state discardUnavailable leaves behind
     * in this call.
     */
    @Inject(method = "compileSections", at = @At("HEAD"))
    private void rivencraft$discardUnavailableSections(
            CameraRenderState cameraRenderState,
            CallbackInfo callback) {
        if (ImmersiveBookPreviews.available()) {
            // Both shadowed fields are read at call time, so the handler receives the renderer's
            // current view area and render state.
            ImmersiveSectionRebuilds.discardUnavailable(viewArea, levelRenderState);
        }
    }
}
