/*
 * Shows a live view of the destination dimension by having Immersive Portals render that client
 * world into an off-screen framebuffer, then drawing the finished image into the GUI rectangle.
 * Outside exploration the camera orbits above the destination origin. Inside it, tick flies a free
 * camera from held movement keys and turns it by the player's rotation changes, and rotate turns
 * it from mouse deltas. accept switches destinations, clearing the old dimension's audio mute
 * before muting the new one, and close undoes the mute. The framebuffer is static, so every
 * instance shares it.
 */
package net.priredor.rivencraft.client.preview;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.priredor.rivencraft.network.LinkPreviewPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.render.GuiPortalRendering;
import qouteall.imm_ptl.core.render.MyRenderHelper;
import qouteall.imm_ptl.core.render.context_management.WorldRenderInfo;

public final class ImmersivePortalsDestinationPreviewRenderer implements DestinationPreviewRenderer {
    private static final double ORBIT_RADIUS = 11.0D;
    private static final double MOVE_SPEED = 0.5D;
    /**
     * Created once for the class, so every instance renders into and draws from this same target.
     */
    private static final RenderTarget FRAMEBUFFER =
            new TextureTarget(2, 2, true, true);
    private final Minecraft minecraft = Minecraft.getInstance();
    private LinkPreviewPayload destination;
    /**
     * Free camera used only while exploring; render ignores it while orbiting.
     */
    private Vec3 cameraPosition;
    /**
     * Player rotation seen at the last tick, so tick turns the camera only by later player
     * rotation.
     */
    private float explorationPlayerYaw;
    private float explorationPlayerPitch;
    private float yaw;
    private float pitch;
    private int ticks;
    private boolean exploring;
    /**
     * False until the first submission, since before that the framebuffer holds no rendered
     * destination.
     */
    private boolean hasCompletedFrame;
    private boolean movingForward;
    private boolean movingBackward;
    private boolean movingLeft;
    private boolean movingRight;
    private boolean movingUp;
    private boolean movingDown;

    @Override
    public void accept(LinkPreviewPayload payload) {
        if (destination != null) ImmersivePortalsPreviewAudioGuard.clear(destination.dimension());
        destination = payload;
        ImmersivePortalsPreviewAudioGuard.mute(payload.dimension());
        // Also ends any exploration and drops held movement.
        resetView();
    }

    @Override
    public void tick() {
        ticks++;
        // Only the exploring free camera moves here; the orbit is derived from ticks in render.
        if (!exploring || cameraPosition == null) return;
        if (minecraft.player != null) {
            // Applies the player's rotation since the last tick as a delta. wrapDegrees stops a
            // jump when the player's yaw crosses ±180.
            yaw += Mth.wrapDegrees(minecraft.player.getYRot() - explorationPlayerYaw);
            pitch = Mth.clamp(
                    pitch
                            + minecraft.player.getXRot() - explorationPlayerPitch,
                    -89.0F,
                    89.0F);
            explorationPlayerYaw = minecraft.player.getYRot();
            explorationPlayerPitch = minecraft.player.getXRot();
        }
        // Held movement keys fly the camera relative to its yaw, MOVE_SPEED blocks per tick.
        double forward = (movingForward ? 1 : 0) - (movingBackward ? 1 : 0);
        double strafe = (movingLeft ? 1 : 0) - (movingRight ? 1 : 0);
        // At yaw 0, forward moves +z by 0.5 and left strafe moves +x by 0.5; at yaw 90, forward
        // moves -x.
        double radians = Math.toRadians(yaw);
        cameraPosition = cameraPosition.add(
                (strafe * Math.cos(radians) - forward * Math.sin(radians)) * MOVE_SPEED,
                ((movingUp ? 1 : 0) - (movingDown ? 1 : 0)) * MOVE_SPEED,
                (forward * Math.cos(radians) + strafe * Math.sin(radians)) * MOVE_SPEED);
    }

    @Override
    public void render(
            GuiGraphics graphics,
            int left,
            int top,
            int width,
            int height,
            float partialTick) {
        // Fills the background before either early return, so the rectangle is covered even when
        // no world is ready.
        graphics.fill(left, top, left + width, top + height, 0xFF080C18);
        if (destination == null || !ClientWorldLoader.getIsInitialized()) return;
        var world = ClientWorldLoader.getWorld(destination.dimension());
        if (world == null) return;

        var position = cameraPosition;
        float renderYaw = yaw;
        float renderPitch = pitch;
        if (!exploring) {
            // 0.012 radians per tick gives a full orbit in about 524 ticks. The camera sits 11
            // blocks out and 5 above a point 2 above the origin block's centre, pitched 20 degrees
            // down.
            double angle = (ticks + partialTick) * 0.012D;
            Vec3 center = Vec3.atCenterOf(destination.origin()).add(0.0D, 2.0D, 0.0D);
            position = center.add(
                    Math.sin(angle) * ORBIT_RADIUS,
                    5.0D,
                    Math.cos(angle) * ORBIT_RADIUS);
            renderYaw = (float) Math.toDegrees(angle) + 180.0F;
            renderPitch = 20.0F;
        }

        Matrix4f cameraTransform = new Matrix4f()
                .rotateX((float) Math.toRadians(renderPitch))
                .rotateY((float) Math.toRadians(renderYaw + 180.0F));
        WorldRenderInfo info = new WorldRenderInfo.Builder()
                .setWorld(world)
                .setCameraPos(position)
                .setCameraTransformation(cameraTransform)
                .setOverwriteCameraTransformation(true)
                .setRenderDistance(Math.min(8, minecraft.options.getEffectiveRenderDistance()))
                .setDoRenderHand(false)
                .setEnableViewBobbing(false)
                .setDoRenderSky(true)
                .setHasFog(true)
                .build();

        // The portal render is submitted for the next frame, so draw the previous frame's result first.
        if (hasCompletedFrame) {
            // GUI coordinates are scaled to window pixels for the blit, e.g. left 100 at GUI scale
            // 2 becomes 200.
            double scale = minecraft.getWindow().getGuiScale();
            MyRenderHelper.drawFramebufferWithBounds(
                    FRAMEBUFFER,
                    false,
                    false,
                    (int) (left * scale),
                    (int) ((left + width) * scale),
                    (int) (top * scale),
                    (int) ((top + height) * scale));
            MyRenderHelper.restoreViewPort();
        }
        int sky = destination.skyColor();
        // Clears to the payload's 0xRRGGBB sky colour, e.g. 0x336699 becomes 0.2, 0.4, 0.6.
        FRAMEBUFFER.setClearColor(
                ((sky >> 16) & 255) / 255.0F,
                ((sky >> 8) & 255) / 255.0F,
                (sky & 255) / 255.0F,
                1.0F);
        FRAMEBUFFER.clear(true);
        // Rebinds the main target and its viewport so the GUI drawing after this goes to the
        // screen, not the preview framebuffer.
        minecraft.getMainRenderTarget().bindWrite(true);
        MyRenderHelper.restoreViewPort();
        ImmersivePortalsPreviewAudioGuard.markCameraRestorePending();
        GuiPortalRendering.submitNextFrameRendering(info, FRAMEBUFFER);
        hasCompletedFrame = true;
        // The outline colour tells exploring and orbiting apart.
        graphics.renderOutline(left, top, width, height,
                exploring ? 0xFFE0C36A : 0xFF7B6AA8);
    }

    @Override
    public boolean supportsExploration() {
        return true;
    }

    @Override
    public boolean isExploring() {
        return exploring;
    }

    @Override
    public void setExploring(boolean exploring) {
        this.exploring = exploring;
        // Entering starts the camera at eye height above the origin block's bottom centre with the
        // destination's yaw and pitch. It also stores the player's current rotation as the
        // baseline tick measures against.
        if (exploring && minecraft.player != null && destination != null) {
            cameraPosition = Vec3.atBottomCenterOf(destination.origin())
                    .add(0.0D, minecraft.player.getEyeHeight(), 0.0D);
            yaw = destination.yaw();
            pitch = destination.pitch();
            explorationPlayerYaw = minecraft.player.getYRot();
            explorationPlayerPitch = minecraft.player.getXRot();
        } else {
            // Leaving exploration drops all held movement.
            clearMovement();
        }
    }

    @Override
    public void rotate(double deltaX, double deltaY) {
        if (!exploring) return;
        // Turns 0.35 degrees per unit of mouse delta, so a 20-unit drag turns 7 degrees.
        yaw += (float) deltaX * 0.35F;
        pitch = Mth.clamp(pitch + (float) deltaY * 0.35F, -89.0F, 89.0F);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode) {
        // Outside exploration keys pass through; the return value says whether this renderer
        // consumed the key.
        if (!exploring) return false;
        if (minecraft.options.keyUp.matches(keyCode, scanCode)) {
            // Sets only the local flag and consumes the key, so the player stays still.
            movingForward = true;
        } else if (minecraft.options.keyDown.matches(keyCode, scanCode)) {
            movingBackward = true;
        } else if (minecraft.options.keyLeft.matches(keyCode, scanCode)) {
            movingLeft = true;
        } else if (minecraft.options.keyRight.matches(keyCode, scanCode)) {
            movingRight = true;
        } else if (minecraft.options.keyJump.matches(keyCode, scanCode)) {
            movingUp = true;
        } else if (minecraft.options.keyShift.matches(keyCode, scanCode)) {
            movingDown = true;
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode) {
        // Unlike keyPressed, this does not check exploring. It also forces the game's own key
        // mapping up, so a movement key whose press reached the game does not stay held.
        boolean handled = true;
        if (minecraft.options.keyUp.matches(keyCode, scanCode)) {
            movingForward = false;
            minecraft.options.keyUp.setDown(false);
        } else if (minecraft.options.keyDown.matches(keyCode, scanCode)) {
            movingBackward = false;
            minecraft.options.keyDown.setDown(false);
        } else if (minecraft.options.keyLeft.matches(keyCode, scanCode)) {
            movingLeft = false;
            minecraft.options.keyLeft.setDown(false);
        } else if (minecraft.options.keyRight.matches(keyCode, scanCode)) {
            movingRight = false;
            minecraft.options.keyRight.setDown(false);
        } else if (minecraft.options.keyJump.matches(keyCode, scanCode)) {
            movingUp = false;
            minecraft.options.keyJump.setDown(false);
        } else if (minecraft.options.keyShift.matches(keyCode, scanCode)) {
            movingDown = false;
            minecraft.options.keyShift.setDown(false);
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Used on leaving exploration, on reset and on close, so that neither the camera nor the
     * player keeps moving.
     */
    private void clearMovement() {
        movingForward = false;
        movingBackward = false;
        movingLeft = false;
        movingRight = false;
        movingUp = false;
        movingDown = false;
        minecraft.options.keyUp.setDown(false);
        minecraft.options.keyDown.setDown(false);
        minecraft.options.keyLeft.setDown(false);
        minecraft.options.keyRight.setDown(false);
        minecraft.options.keyJump.setDown(false);
        minecraft.options.keyShift.setDown(false);
    }

    @Override
    public void resetView() {
        // Returns to orbit mode and parks the free camera 11 blocks along +z and 2 above the
        // origin block's centre. With no destination, only exploration and movement are cleared.
        exploring = false;
        clearMovement();
        if (destination == null) return;
        cameraPosition = Vec3.atCenterOf(destination.origin()).add(0.0D, 2.0D, ORBIT_RADIUS);
        yaw = destination.yaw();
        pitch = destination.pitch();
    }

    @Override
    public void close() {
        clearMovement();
        // Keeps a reused instance from drawing the shared framebuffer's old image before it
        // renders again.
        hasCompletedFrame = false;
        if (destination != null) ImmersivePortalsPreviewAudioGuard.clear(destination.dimension());
    }
}
