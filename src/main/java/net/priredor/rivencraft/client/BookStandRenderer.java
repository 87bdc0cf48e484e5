/*
 * Renders the book or page held by a book stand so that it lies on the slanted top, using the
 * two-phase block entity renderer pattern. extractRenderState turns the block's FACING into a yaw
 * and resolves the held stack into a fixed-display model in the State. submit uses only that
 * State. It lifts the item near the top of the block, turns and tilts it, and draws it at 0.6
 * scale. A stand with an empty slot draws nothing.
 */
package net.priredor.rivencraft.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.priredor.rivencraft.block.BookStandBlock;
import net.priredor.rivencraft.block.entity.BookStandBlockEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the stand's book or page lying on the sloped lectern top.
 */
public final class BookStandRenderer implements BlockEntityRenderer<BookStandBlockEntity, BookStandRenderer.State> {
    private final ItemModelResolver resolver;

    public BookStandRenderer(BlockEntityRendererProvider.Context context) {
        this.resolver = context.itemModelResolver();
    }

    public static final class State extends BlockEntityRenderState {
        final ItemStackRenderState book = new ItemStackRenderState();
        /**
         * Yaw in degrees. EAST (toYRot 270) gives -90 and SOUTH (0) gives 180.
         */
        float rotation;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(BookStandBlockEntity stand, State state, float partialTick, Vec3 camera,
            ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        // The super call fills the shared fields, including the lightCoords that submit uses.
        BlockEntityRenderer.super.extractRenderState(stand, state, partialTick, camera, breakProgress);
        // Turns the item so it faces the reader standing in front of FACING.
        state.rotation = 180.0F - stand.getBlockState().getValue(BookStandBlock.FACING).toYRot();
        this.resolver.updateForTopItem(state.book, stand.getBook(), ItemDisplayContext.FIXED, stand.getLevel(), null, 0);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Returning before the push keeps the pose stack balanced.
        if (state.book.isEmpty()) return;
        pose.pushPose();
        // Centres the item on X and Z and places it 0.95 up, just under the block's top face.
        pose.translate(0.5, 0.95, 0.5);
        // The yaw comes first, so the tilt that follows turns about the item's already-turned X
        // axis.
        pose.rotateDegrees(Axis.YP, state.rotation);
        // The lectern top slopes 22.5 degrees, so the flat item is tilted 67.5 from upright.
        pose.rotateDegrees(Axis.XP, 67.5F);
        // The uniform scale keeps the item's proportions and shrinks it about the lifted point.
        pose.scale(0.6F, 0.6F, 0.6F);
        state.book.submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        // Restores the pose pushed before the translate.
        pose.popPose();
    }
}
