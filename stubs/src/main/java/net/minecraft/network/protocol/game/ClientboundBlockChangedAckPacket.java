// Stand-in for Minecraft's ClientboundBlockChangedAckPacket: acknowledges a client's predicted block change.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundBlockChangedAckPacket(int sequence) implements Packet<ClientGamePacketListener> {
}
