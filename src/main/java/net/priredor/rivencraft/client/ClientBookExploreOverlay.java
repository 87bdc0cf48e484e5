/*
 * Runs a book screen's explore overlay while no screen is open. open stores the screen and the
 * player's current position. The tick, render and mouse listeners, attached in ClientEvents, then
 * drive the overlay until a right-click or the loss of player or level ends it. While it is
 * active, pre-tick releases movement keys and zeroes input, and post-tick puts the player back at
 * the stored position with zero velocity. Link preview payloads go to the stored screen while one
 * is set.
 */
package net.priredor.rivencraft.client;

import net.priredor.rivencraft.client.screen.ExplorableBookScreen;
import net.priredor.rivencraft.network.LinkPreviewPayload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

public final class ClientBookExploreOverlay {
    private static ExplorableBookScreen bookScreen;
    /**
     * Position captured at open. It is null if no player existed then, and in that case the player
     * is not pinned in place.
     */
    private static Vec3 playerPosition;

    private ClientBookExploreOverlay() {
    }

    public static void open(ExplorableBookScreen screen) {
        bookScreen = screen;
        Minecraft minecraft = Minecraft.getInstance();
        playerPosition = minecraft.player == null ? null : minecraft.player.position();
    }

    public static boolean acceptPreview(LinkPreviewPayload payload) {
        if (bookScreen == null) {
            return false;
        }
        bookScreen.acceptExplorePreview(payload);
        return true;
    }

    public static void onClientTickPre(ClientTickEvent.Pre event) {
        if (bookScreen == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        // Forcing these keys up and zeroing the input before the tick stops held keys from moving
        // the player while exploring.
        minecraft.options.keyUp.setDown(false);
        minecraft.options.keyDown.setDown(false);
        minecraft.options.keyLeft.setDown(false);
        minecraft.options.keyRight.setDown(false);
        minecraft.options.keyJump.setDown(false);
        minecraft.options.keyShift.setDown(false);
        minecraft.options.keySprint.setDown(false);
        minecraft.player.input.forwardImpulse = 0.0f;
        minecraft.player.input.leftImpulse = 0.0f;
        minecraft.player.input.jumping = false;
        minecraft.player.input.shiftKeyDown = false;
    }

    public static void onClientTickPost(ClientTickEvent.Post event) {
        if (bookScreen == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // If the player or level is gone, the screen is told the overlay was abandoned and both
        // fields are reset.
        if (minecraft.player == null || minecraft.level == null) {
            bookScreen.abandonExploreOverlay();
            bookScreen = null;
            playerPosition = null;
            return;
        }
        if (playerPosition != null) {
            minecraft.player.setPos(playerPosition);
            minecraft.player.setDeltaMovement(Vec3.ZERO);
        }
        bookScreen.tickExploreOverlay();
    }

    public static void onRenderGui(RenderGuiEvent.Post event) {
        // The overlay is drawn only while no other screen is open.
        if (bookScreen == null || Minecraft.getInstance().screen != null) {
            return;
        }
        bookScreen.renderExploreOverlay(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        // In GLFW codes, button 1 with action 1 is a right-button press. Any other input passes
        // through untouched.
        if (bookScreen == null || Minecraft.getInstance().screen != null || event.getButton() != 1 || event.getAction() != 1) {
            return;
        }
        event.setCanceled(true);
        // The fields are cleared before the screen is called back, so the tick handlers stop
        // pinning the player. KeyMapping.setAll then resyncs key states with the keyboard after
        // the forced releases.
        ExplorableBookScreen screen = bookScreen;
        bookScreen = null;
        playerPosition = null;
        KeyMapping.setAll();
        screen.returnFromExploreOverlay();
    }
}
