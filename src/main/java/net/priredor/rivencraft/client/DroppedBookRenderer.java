/*
 * Draws a dropped book entity as the vanilla book model lying on the ground, textured as either a
 * descriptive or a linking book. extractRenderState copies the per-frame values from the entity
 * into State, and submit reads only that state to place and queue the model.
 */
package net.priredor.rivencraft.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.entity.DroppedBookEntity;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.object.book.BookModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

public final class DroppedBookRenderer extends EntityRenderer<DroppedBookEntity, DroppedBookRenderer.State> {
    private static final Identifier LINKING = Identifier.fromNamespaceAndPath("rivencraft", "textures/entity/linking_book.png");
    private static final Identifier DESCRIPTIVE = Identifier.fromNamespaceAndPath("rivencraft", "textures/entity/descriptive_book.png");
    private final BookModel model;

    public static final class State extends EntityRenderState {
        /**
         * Copied from the entity's Y rotation each frame so submit can turn the book to match it.
         */
        float yaw;
        /**
         * True only for descriptive books; every other item falls back to the linking texture.
         */
        boolean descriptive;
    }

    public DroppedBookRenderer(final EntityRendererProvider.Context context) {
        super(context);
        this.model = new BookModel(context.bakeLayer(ModelLayers.BOOK));
        this.shadowRadius = 0.25F;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(final DroppedBookEntity entity, final State state, final float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.yaw = entity.getYRot();
        state.descriptive = entity.getItem().is(Rivencraft.DESCRIPTIVE_BOOK.get());
    }

    @Override
    public void submit(final State state, final PoseStack pose, final SubmitNodeCollector collector, final CameraRenderState camera) {
        pose.pushPose();
        // Raises the model by one sixteenth of a block, aligns it with the entity's yaw plus 90
        // degrees, gives it a quarter turn about Z, and shrinks it to 80 percent.
        pose.translate(0.0F, 0.0625F, 0.0F);
        pose.rotateDegrees(Axis.YP, state.yaw + 90.0F);
        pose.rotateDegrees(Axis.ZP, 90.0F);
        pose.scale(0.8F, 0.8F, 0.8F);
        // The fixed animation values give every dropped book the same pose, while the texture
        // follows the descriptive flag and the light and outline colour come from the render
        // state.
        collector.submitModel(model, BookModel.State.forAnimation(0.0F, 0.0F, 0.0F, 1.2F), pose,
            state.descriptive ? DESCRIPTIVE : LINKING, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        // Popping before the base submit keeps these transforms away from whatever the base
        // renderer adds.
        pose.popPose();
        super.submit(state, pose, collector, camera);
    }
}
