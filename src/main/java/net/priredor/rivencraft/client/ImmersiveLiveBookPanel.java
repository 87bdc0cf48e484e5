/*
 * Shows a live view of a link book's destination inside a GUI by rendering that dimension
 * off-screen through Immersive Portals into one shared texture, then drawing it as a panel. The
 * book preview sets the destination with accept. render then either orbits a camera above the
 * destination or, while exploring, places a camera at the destination that tick steers from the
 * player's head movement. The static queued field lets only one panel submit a world render per
 * frame. beginRender clears the shared texture for that render, and endRender frees the slot and
 * rebinds the main camera.
 */
package net.priredor.rivencraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.FilterMode;

import net.priredor.rivencraft.item.LinkBookTarget;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.render.GuiPortalRendering;
import qouteall.imm_ptl.core.render.context_management.WorldRenderInfo;

public final class ImmersiveLiveBookPanel implements PortBookPreview.LivePanel {
    /**
     * Shared off-screen target for every panel, created on first render at the main target's size
     * at that moment.
     */
    private static RenderTarget target;
    /**
     * The panel whose world render is pending this frame, or null when the slot is free.
     */
    private static ImmersiveLiveBookPanel queued;

    private LinkBookTarget destination;
    private boolean closed, exploring;
    private Vec3 explorePosition;
    private float yaw, pitch, playerYaw, playerPitch;

    @Override public void exploring(final boolean value) {
        this.exploring = value;
        if (!value || destination == null) return;
        // A fixed 1.62 eye offset is used when there is no player; otherwise the player's eye
        // height replaces it, and the player's current rotation becomes the baseline that tick
        // measures turning from.
        explorePosition = new Vec3(destination.x(), destination.y() + 1.62, destination.z());
        yaw = destination.yaw(); pitch = destination.pitch();
        final LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            explorePosition = new Vec3(destination.x(), destination.y() + player.getEyeHeight(),
                destination.z());
            playerYaw = player.getYRot(); playerPitch = player.getXRot();
        }
    }

    @Override public void tick() {
        final LocalPlayer player = Minecraft.getInstance().player;
        if (!exploring || destination == null || player == null) return;
        // Angles start from the destination's and add how far the player has turned since
        // exploring began: destination yaw 90, with the player turned from 10 to 40, gives 120.
        // Pitch is held within plus or minus 89 degrees.
        yaw = destination.yaw() + Mth.wrapDegrees(player.getYRot() - playerYaw);
        pitch = Math.clamp(destination.pitch() + player.getXRot() - playerPitch, -89.0F, 89.0F);
    }

    @Override public void accept(final LinkBookTarget value) { destination = value; }

    @Override
    public boolean render(
        final GuiGraphicsExtractor graphics,
        final int x,
        final int y,
        final int w,
        final int h,
        final float time
    ) {
        // Returns false, meaning nothing was drawn, after close, without a destination, or before
        // the portal library's client worlds are initialized.
        if (closed || destination == null || !ClientWorldLoader.getIsInitialized()) return false;
        final ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, destination.dimension());
        final ClientLevel world = ClientWorldLoader.getWorld(key);
        // The destination world or its chunk may not be loaded on the client.
        if (world == null || !world.hasChunkAt(BlockPos.containing(
            destination.x(), destination.y(), destination.z()))) {
            return false;
        }
        final Minecraft mc = Minecraft.getInstance();
        final RenderTarget main = mc.gameRenderer.mainRenderTarget();
        if (target == null) {
            target = new TextureTarget("Rivencraft live book", main.width, main.height,
                GpuFormat.RGBA8_UNORM, main.getDepthTexture().getFormat());
        }
        final Vec3 end = new Vec3(destination.x(), destination.y() + 2.5, destination.z());
        // In orbit mode the angle grows with time, and the camera circles 11 blocks out and 5
        // blocks above a point 2.5 over the destination; at time 0 it sits at the destination's x,
        // y + 7.5, z + 11.
        final double angle = time * 0.012;
        Vec3 cameraPosition = end.add(Math.sin(angle) * 11, 5, Math.cos(angle) * 11);
        final Matrix4f transform;
        if (exploring && explorePosition != null) {
            transform = new Matrix4f()
                .rotateX((float) Math.toRadians(pitch))
                .rotateY((float) Math.toRadians(yaw + 180));
            cameraPosition = explorePosition;
        } else {
            // The orbit view tilts 20 degrees down and turns by -angle to follow the camera around
            // the circle.
            transform = new Matrix4f().rotateX((float) Math.toRadians(20)).rotateY((float) -angle);
        }
        // Only one panel is queued for rendering per frame.
        final WorldRenderInfo info = new WorldRenderInfo.Builder()
            .setWorld(world).setCameraPos(cameraPosition)
            .setCameraTransformation(transform)
            .setOverwriteCameraTransformation(true).setRenderDistance(Math.min(8, mc.options.getEffectiveRenderDistance()))
            .setDoRenderHand(false).setEnableViewBobbing(false).setDoRenderSky(true).setHasFog(true).build();
        // The first panel to render in a frame claims the slot; later panels skip submission but
        // still draw the shared target.
        if (queued == null) {
            GuiPortalRendering.submitNextFrameRendering(info, target);
            queued = this;
        }
        // The v coordinate runs from 1 to 0, flipping the texture vertically.
        graphics.blit(target.getColorTextureView(),
            RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR),
            x, y, x + w, y + h, 0, 1, 1, 0);
        graphics.outline(x, y, w, h, 0xFF7B6AA8);
        return true;
    }

    public static void beginRender() {
        // Clears the shared target to opaque black and its depth to 0.0, but only when a panel has
        // queued a render.
        if (queued == null || target == null) return;
        RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
            target.getColorTexture(), new Vector4f(0, 0, 0, 1), target.getDepthTexture(), 0.0);
    }

    public static void endRender() {
        if (queued == null) return;
        // The slot is freed before the camera checks, so the next frame's first panel can queue
        // again even when the camera is not rebound.
        queued = null;
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.getCameraEntity() == null) return;
        final Camera camera = mc.gameRenderer.mainCamera();
        // Points the main camera back at the client's own level and camera entity, so the main
        // view is set from the local world again.
        camera.setLevel(mc.level);
        camera.setEntity(mc.getCameraEntity());
        camera.update(mc.getDeltaTracker());
    }

    /**
     * closed is never reset, so render keeps returning false after this even if accept sets a new
     * destination.
     */
    @Override public void close() { exploring(false); closed = true; destination = null; }
}
