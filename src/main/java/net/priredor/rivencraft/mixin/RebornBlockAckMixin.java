/*
 * Intercepts the client's block-change acknowledgement packet before the normal handler runs. On
 * the client thread with reborn mode on, it passes the listener's level and the packet sequence to
 * RebornPredictionAcks. That helper acknowledges the sequence itself while the world loader is
 * uninitialized, and the normal handler is then cancelled.
 */
package net.priredor.rivencraft.mixin;

import net.priredor.rivencraft.client.RebornPredictionAcks;
import net.priredor.rivencraft.compat.ImmersiveBookPreviews;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockChangedAckPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClientPacketListener.class, priority = 2000)
public abstract class RebornBlockAckMixin {
    @Shadow
    private ClientLevel level;

    @Inject(method = "handleBlockChangedAck", at = @At("HEAD"), cancellable = true)
    private void rivencraft$ackDuringWorldReset(final ClientboundBlockChangedAckPacket packet, final CallbackInfo ci) {
        // Calls off the client thread, or with reborn off, fall through to the normal handler
        // unchanged.
        if (!Minecraft.getInstance().isSameThread() || !ImmersiveBookPreviews.reborn()) {
            return;
        }

        // True means the ack was handled here, even with a null level, so the normal body is
        // skipped.
        if (RebornPredictionAcks.handleDuringWorldReset(level, packet.sequence())) {
            ci.cancel();
        }
    }
}
