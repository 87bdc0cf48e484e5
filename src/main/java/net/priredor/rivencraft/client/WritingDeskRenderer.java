/*
 * Renders a writing desk block entity. extractRenderState copies the paper count, the facing
 * rotation and the display page's item state into State. submit then rotates about the block
 * centre, draws the paper stack as custom geometry from WritingDeskDisplayModel and lays the page
 * flat on top.
 */
package net.priredor.rivencraft.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.priredor.rivencraft.block.WritingDeskBlock;
import net.priredor.rivencraft.block.entity.WritingDeskBlockEntity;
import net.priredor.rivencraft.shared.WritingDeskDisplayModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

public final class WritingDeskRenderer implements BlockEntityRenderer<WritingDeskBlockEntity, WritingDeskRenderer.State> {
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("rivencraft", "textures/block/writing_desk.png");
	private final ItemModelResolver resolver;

	public WritingDeskRenderer(BlockEntityRendererProvider.Context context) {
		this.resolver = context.itemModelResolver();
	}

	/**
	 * Filled by extractRenderState and read only by submit; the page render state is reused
	 * between frames.
	 */
	public static final class State extends BlockEntityRenderState {
		final ItemStackRenderState page = new ItemStackRenderState();
		int paperCount;
		float rotation;
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(WritingDeskBlockEntity desk, State state, float partialTick, Vec3 camera,
			ModelFeatureRenderer.CrumblingOverlay breakProgress) {
		BlockEntityRenderer.super.extractRenderState(desk, state, partialTick, camera, breakProgress);
		// Slot 90 holds the paper, and its count alone decides which stack faces are drawn.
		int count = desk.getItem(90).getCount();
		state.paperCount = count;
		// Direction yaw is mirrored: a desk facing south (0°) turns 180°, and one facing north
		// (180°) turns 0°.
		state.rotation = 180.0F - desk.getBlockState().getValue(WritingDeskBlock.FACING).toYRot();
		this.resolver.updateForTopItem(state.page, desk.displayPage(), ItemDisplayContext.FIXED, desk.getLevel(), null, 0);
	}

	@Override
	public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
		pose.pushPose();
		// Moving to the block centre first makes the rotation pivot there rather than at the block
		// corner.
		pose.translate(0.5, 0.0, 0.5);
		pose.rotateDegrees(Axis.YP, state.rotation);
		List<WritingDeskDisplayModel.Face> faces = WritingDeskDisplayModel.paper(state.paperCount);
		// When the model returns no faces for this count, no geometry is submitted.
		if (!faces.isEmpty()) {
			// Copied into a local so the geometry callback captures a plain int.
			int light = state.lightCoords;
			collector.submitCustomGeometry(pose, RenderTypes.entitySolid(TEXTURE), (last, vertices) -> {
				for (WritingDeskDisplayModel.Face face : faces)
					for (WritingDeskDisplayModel.Vertex vertex : face.vertices())
						vertices.addVertex(last, vertex.x(), vertex.y(), vertex.z())
							.setColor(face.color()).setUv(vertex.u(), vertex.v())
							.setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
							.setNormal(last, face.nx(), face.ny(), face.nz());
			});
		}
		if (!state.page.isEmpty())
			draw(state.page, pose, collector, state.lightCoords, 0.5, 0.752, 0.0, 0.7F);
		pose.popPose();
	}

	private static void draw(ItemStackRenderState item, PoseStack pose, SubmitNodeCollector collector, int light,
			double x, double y, double z, float scale) {
		pose.pushPose();
		pose.translate(x, y, z);
		// Turning 90° about X lays the fixed-context item flat.
		pose.rotateDegrees(Axis.XP, 90.0F);
		pose.scale(scale, scale, scale);
		item.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, 0);
		pose.popPose();
	}

	/**
	 * Returning true keeps the desk drawn while its block origin is outside the view.
	 */
	public boolean shouldRenderOffScreen() {
		return true;
	}
}
