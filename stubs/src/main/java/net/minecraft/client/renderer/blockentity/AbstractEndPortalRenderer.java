// Stand-in for Minecraft's AbstractEndPortalRenderer: renders end-portal faces of a block entity (drawing does nothing).
package net.minecraft.client.renderer.blockentity;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.EndPortalRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractEndPortalRenderer<T extends BlockEntity, S extends EndPortalRenderState> implements BlockEntityRenderer<T, S> {
    @Override
    public void extractRenderState(T blockEntity, S state, float partialTick, Vec3 cameraPosition,
                                   ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, cameraPosition, breakProgress);
        state.facesToShow.clear();
        // All six faces are always shown here, while the game keeps only the faces the block
        // entity says to render.
        for (Direction direction : Direction.values()) state.facesToShow.add(direction);
    }

    @Override
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        submitCube(List.copyOf(state.facesToShow), endPortalType(), pose, collector);
    }

    protected RenderType endPortalType() { return net.minecraft.client.renderer.rendertype.RenderTypes.endPortal(); }

    protected void submitCube(List<Direction> faces, RenderType type, PoseStack pose, SubmitNodeCollector collector) {
        collector.submitCustomGeometry(pose, type, (last, vertices) -> {
            for (Direction face : faces) for (int corner = 0; corner < 4; corner++) vertices.addVertex(last, 0F, 0F, 0F);
        });
    }
}
