/*
 * Renders the item a book receptacle holds, using the two-phase block entity renderer pattern.
 * extractRenderState copies the block's FACING and resolves the held stack into a fixed-display
 * item model inside a State object. submit then reads only that State: it centres the item, turns
 * it by facing and draws it at half size with the block's light. The resolver taken from the
 * provider context is the only state the renderer keeps itself.
 */
package net.priredor.rivencraft.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.priredor.rivencraft.block.BookReceptacleBlock;
import net.priredor.rivencraft.block.entity.BookReceptacleBlockEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the receptacle's book at the block centre, its cover turned toward FACING.
 */
public final class BookReceptacleRenderer implements BlockEntityRenderer<BookReceptacleBlockEntity, BookReceptacleRenderer.State> {
    private final ItemModelResolver resolver;

    public BookReceptacleRenderer(BlockEntityRendererProvider.Context context) {
        this.resolver = context.itemModelResolver();
    }

    public static final class State extends BlockEntityRenderState {
        /**
         * Kept across frames and refilled by updateForTopItem on each extraction.
         */
        final ItemStackRenderState book = new ItemStackRenderState();
        /**
         * Holds NORTH only until the first extraction overwrites it.
         */
        Direction facing = Direction.NORTH;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(BookReceptacleBlockEntity receptacle, State state, float partialTick, Vec3 camera,
            ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        // The super call fills the shared fields, including the lightCoords that submit passes to
        // the item.
        BlockEntityRenderer.super.extractRenderState(receptacle, state, partialTick, camera, breakProgress);
        state.facing = receptacle.getBlockState().getValue(BookReceptacleBlock.FACING);
        this.resolver.updateForTopItem(state.book, receptacle.getBook(), ItemDisplayContext.FIXED, receptacle.getLevel(), null, 0);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Returning before the push means nothing is drawn for an empty slot and the pose stack
        // stays balanced.
        if (state.book.isEmpty()) return;
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        // Horizontal facings turn about Y; UP and DOWN tip the item flat.
        if (state.facing.getAxis() == Direction.Axis.Y) pose.rotateDegrees(Axis.XP, state.facing == Direction.UP ? -90.0F : 90.0F);
        else pose.rotateDegrees(Axis.YP, 180.0F - state.facing.toYRot());
        // Scaling comes after the rotations, so the item is halved about the block centre.
        pose.scale(0.5F, 0.5F, 0.5F);
        state.book.submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        // Restores the pose pushed before the translate, so later renders are unaffected.
        pose.popPose();
    }
}
