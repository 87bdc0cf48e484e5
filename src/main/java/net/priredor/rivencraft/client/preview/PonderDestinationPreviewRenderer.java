/*
 * Shows a destination preview by replaying received blocks into a private Ponder level and drawing
 * them as a slowly rotating model. The level, a fixed 32-block cubic selection and a world-section
 * element over it are created once and reused for every payload. accept wipes the selection to
 * air, writes the new blocks, queues a redraw and marks the snapshot loaded; an empty block list
 * marks it unloaded instead. render always draws the sky-coloured background and border, then
 * either the snapshot or an orbiting-dot spinner while nothing is loaded. renderSnapshot changes
 * scissor, projection, lighting and pose state, renders the section layer by layer, then restores
 * the projection and scissor.
 */
package net.priredor.rivencraft.client.preview;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import net.createmod.catnip.gui.UIRenderHelper;
import net.createmod.catnip.render.DefaultSuperRenderTypeBuffer;
import net.createmod.ponder.api.element.PonderSceneElement;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.SelectionImpl;
import net.createmod.ponder.foundation.element.WorldSectionElementImpl;
import net.priredor.rivencraft.network.LinkPreviewPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Replays the captured destination blocks in a Ponder level and renders them
 * as a rotating snapshot; shows a spinner until blocks have been received.
 */
public final class PonderDestinationPreviewRenderer implements DestinationPreviewRenderer {
    private static final Vector3f DIFFUSE_LIGHT_0 = new Vector3f(0.4F, -1.0F, 0.7F).normalize();
    private static final Vector3f DIFFUSE_LIGHT_1 = new Vector3f(-0.4F, -0.5F, 0.7F).normalize();
    private static final int BORDER_COLOR = 0xFF7B6AA8;

    private final PonderLevel previewLevel;
    private final Selection snapshotSelection;
    private final PonderSceneElement section;
    private int ticks;
    private boolean loaded;
    private int backgroundColor = 0xFF080C18;

    public PonderDestinationPreviewRenderer() {
        final Minecraft minecraft = Minecraft.getInstance();
        // The Ponder level is built from the client level present when this renderer is
        // constructed.
        this.previewLevel = new PonderLevel(BlockPos.ZERO, minecraft.level);
        // The corners are inclusive, so the box spans 32 blocks per axis. Only positions inside it
        // are wiped before each snapshot and covered by the rendered section.
        this.snapshotSelection = SelectionImpl.of(new BoundingBox(0, 0, 0, 31, 31, 31));
        this.section = new WorldSectionElementImpl(this.snapshotSelection);
    }

    @Override
    public void accept(final LinkPreviewPayload payload) {
        this.backgroundColor = 0xFF000000 | (payload.skyColor() & 0x00FFFFFF);
        if (payload.blocks().isEmpty()) {
            // Blocks from the previous snapshot stay in the level, but the spinner is shown. The
            // background colour is still updated from this payload.
            this.loaded = false;
            return;
        }

        // Wiping to air before writing means blocks from an earlier snapshot that the new payload
        // omits do not linger.
        this.snapshotSelection.forEach(position -> this.previewLevel.setBlock(
            position,
            Blocks.AIR.defaultBlockState(),
            Block.UPDATE_CLIENTS));
        payload.blocks().forEach(block -> this.previewLevel.setBlock(
            block.pos(),
            block.state(),
            Block.UPDATE_CLIENTS));
        ((WorldSectionElement) this.section).queueRedraw();
        this.loaded = true;
    }

    @Override
    public void tick() {
        this.ticks++;
        // The Ponder level advances on the same ticks that drive the rotation and spinner.
        this.previewLevel.tick();
    }

    @Override
    public void render(final GuiGraphics graphics,
                       final int left,
                       final int top,
                       final int width,
                       final int height,
                       final float partialTick) {
        graphics.fill(left, top, left + width, top + height, this.backgroundColor);
        graphics.renderOutline(left, top, width, height, BORDER_COLOR);

        if (this.loaded) {
            this.renderSnapshot(graphics, left, top, width, height, partialTick);
            return;
        }

        final double angle = (this.ticks + partialTick) * 0.08D;
        final int centerX = left + width / 2;
        final int centerY = top + height / 2;
        // The radius is a third of the smaller side, never below 8. For a 90x60 box the three dots
        // orbit at 20, 15 and 10 pixels.
        final int radius = Math.max(8, Math.min(width, height) / 3);
        for (int ring = 0; ring < 3; ring++) {
            final int ringRadius = radius - ring * 5;
            final int x = centerX + (int) (Math.cos(angle + ring * 2.1D) * ringRadius);
            // Vertical motion is squashed to 0.55, giving an elliptical orbit. The dots are 2.1
            // radians apart, and at 0.08 rad per tick one turn takes about 78.5 ticks.
            final int y = centerY + (int) (Math.sin(angle + ring * 2.1D) * ringRadius * 0.55D);
            graphics.fill(x - 2, y - 2, x + 3, y + 3, ring == 0 ? 0xFFB9ECFF : 0xFF6B9DDC);
        }
        graphics.fill(centerX - 3, centerY - 3, centerX + 4, centerY + 4, 0xFFE5F5FF);
    }

    private void renderSnapshot(final GuiGraphics graphics,
                                final int left,
                                final int top,
                                final int width,
                                final int height,
                                final float partialTick) {
        // The 1-pixel inset keeps the model off the border outline.
        graphics.enableScissor(left + 1, top + 1, left + width - 1, top + height - 1);
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        // This backup is paired with restoreProjectionMatrix at the end, so the GUI projection is
        // unchanged after the snapshot.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setupLevelDiffuseLighting(DIFFUSE_LIGHT_0, DIFFUSE_LIGHT_1);

        // Push the projection back so the rotated model is not clipped by the GUI depth range.
        final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        projection.translate(0.0F, 0.0F, 800.0F);
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);

        final PoseStack poseStack = graphics.pose();
        poseStack.pushPose();
        // This pairs with the 800-unit projection shift above.
        poseStack.translate(0.0F, 0.0F, -800.0F);
        // The model is centred in the box, 8 pixels below the middle, and pushed 200 units
        // forward.
        poseStack.translate(left + width / 2.0F, top + height / 2.0F + 8.0F, 200.0F);
        poseStack.mulPose(Axis.XP.rotationDegrees(-28.0F));
        // The model is tilted 28 degrees and spins 0.6 degrees per tick, so a full turn takes 600
        // ticks.
        poseStack.mulPose(Axis.YP.rotationDegrees((this.ticks + partialTick) * 0.6F));
        UIRenderHelper.flipForGuiRender(poseStack);
        poseStack.scale(7.0F, 7.0F, 7.0F);
        // At 7 pixels per block, translating by about half of 32 puts the centre of the 32-block
        // box on the rotation origin. The box is then roughly 224 pixels wide before clipping.
        poseStack.translate(-16.0F, -15.5F, -16.0F);

        final DefaultSuperRenderTypeBuffer buffer = DefaultSuperRenderTypeBuffer.getInstance();
        this.section.renderFirst(this.previewLevel, buffer, graphics, partialTick);
        for (final RenderType type : RenderType.chunkBufferLayers()) {
            this.section.renderLayer(this.previewLevel, buffer, type, graphics, partialTick);
        }
        this.section.renderLast(this.previewLevel, buffer, graphics, partialTick);
        // Geometry from the first pass, each chunk layer and the last pass is flushed here, before
        // the pose is popped and the projection restored.
        buffer.draw();

        poseStack.popPose();
        RenderSystem.restoreProjectionMatrix();
        graphics.disableScissor();
    }
}
