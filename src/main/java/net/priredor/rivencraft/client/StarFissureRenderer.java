/*
 * Draws a star fissure block entity with the end-portal effect on its top and bottom faces only.
 * The UP face is shifted down one block and the DOWN face is shifted up one block.
 */
package net.priredor.rivencraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.priredor.rivencraft.block.entity.StarFissureBlockEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.AbstractEndPortalRenderer;
import net.minecraft.client.renderer.blockentity.state.EndPortalRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;

public final class StarFissureRenderer extends AbstractEndPortalRenderer<StarFissureBlockEntity, EndPortalRenderState> {
	@Override
	public EndPortalRenderState createRenderState() {
		return new EndPortalRenderState();
	}

	@Override
	public void submit(EndPortalRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
		// Other faces in facesToShow are ignored. Each face gets its own push and pop, so one
		// translation never carries over to the other face.
		if (state.facesToShow.contains(Direction.UP)) {
			pose.pushPose();
			pose.translate(0.0F, -1.0F, 0.0F);
			this.submitCube(List.of(Direction.UP), RenderTypes.endPortal(), pose, collector);
			pose.popPose();
		}
		if (state.facesToShow.contains(Direction.DOWN)) {
			pose.pushPose();
			pose.translate(0.0F, 1.0F, 0.0F);
			this.submitCube(List.of(Direction.DOWN), RenderTypes.endPortal(), pose, collector);
			pose.popPose();
		}
	}
}
