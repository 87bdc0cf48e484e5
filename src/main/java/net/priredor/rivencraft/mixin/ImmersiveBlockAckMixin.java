/*
 * Intercepts the client's block-change acknowledgement before vanilla handles it. During a world
 * reset it offers the packet's sequence number to ImmersivePredictionAcks. When that call reports
 * the ack handled, vanilla processing of the packet is skipped.
 */
package net.priredor.rivencraft.mixin;

import net.priredor.rivencraft.client.ImmersivePredictionAcks;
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
public abstract class ImmersiveBlockAckMixin {
    /**
     * The listener's current client level is passed to the handler together with the sequence
     * number.
     */
    @Shadow private ClientLevel level;

    @Inject(method = "handleBlockChangedAck", at = @At("HEAD"), cancellable = true)
    private void rivencraft$ackDuringWorldReset(ClientboundBlockChangedAckPacket packet, CallbackInfo callback) {
        // The checks short-circuit in order: the handler runs only on the client thread and only
        // with book previews available. Its boolean result alone decides the cancel.
        if (Minecraft.getInstance().isSameThread() && ImmersiveBookPreviews.available()
                && ImmersivePredictionAcks.handleDuringWorldReset(level, packet.sequence())) {
            callback.cancel();
        }
    }
}
