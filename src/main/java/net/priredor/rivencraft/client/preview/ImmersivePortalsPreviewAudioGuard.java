/*
 * Tracks one previewed dimension whose sounds should be muted and a one-shot flag for restoring
 * the main camera after a preview render. Both are static fields, so every caller shares a single
 * muted dimension and a single pending flag. shouldMute tests a level against the stored key.
 * markCameraRestorePending arms the flag, and the next restorePlayerCamera call clears it and
 * rebuilds the main camera from the current camera entity.
 */
package net.priredor.rivencraft.client.preview;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Mutes sounds from a previewed dimension that is not the local player's level
 * and restores the player's main camera after preview rendering.
 */
public final class ImmersivePortalsPreviewAudioGuard {
    /**
     * Only one dimension can be muted at a time, so a second mute call replaces the first.
     */
    private static ResourceKey<Level> mutedDimension;
    private static boolean cameraRestorePending;

    private ImmersivePortalsPreviewAudioGuard() {
    }

    public static void mute(ResourceKey<Level> dimension) {
        mutedDimension = dimension;
    }

    public static void clear(ResourceKey<Level> dimension) {
        // Clearing a key other than the stored one leaves the mute in place. The argument must be
        // non-null because equals is called on it.
        if (dimension.equals(mutedDimension)) {
            mutedDimension = null;
        }
    }

    public static boolean shouldMute(ClientLevel level) {
        final Minecraft minecraft = Minecraft.getInstance();

        return mutedDimension != null
                && level.dimension().equals(mutedDimension)
                && (minecraft.player == null || level != minecraft.player.level());
    }

    public static void markCameraRestorePending() {
        cameraRestorePending = true;
    }

    public static void restorePlayerCamera() {
        final Minecraft minecraft = Minecraft.getInstance();
        if (!cameraRestorePending) {
            return;
        }
        // The flag drops before the null checks, so a restore that cannot run now is not retried
        // on a later call.
        cameraRestorePending = false;

        if (minecraft.level == null || minecraft.getCameraEntity() == null) {
            return;
        }

        final Camera camera = minecraft.gameRenderer.getMainCamera();
        // The third-person flag is the inverse of first person, and the camera's own partial tick
        // is reused.
        camera.setup(minecraft.level,
                     minecraft.getCameraEntity(),
                     !minecraft.options.getCameraType().isFirstPerson(),
                     minecraft.options.getCameraType().isMirrored(),
                     camera.getPartialTickTime());
    }
}
