// Stand-in for Minecraft's ModelFeatureRenderer: draws submitted models (plain); holds the crumbling overlay type.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

public class ModelFeatureRenderer {
    /** Block-breaking progress drawn over a block entity. */
    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {}
}
