// Stand-in for Minecraft's ClientCommonPacketListener: client side of packets shared by all phases.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

public interface ClientCommonPacketListener extends PacketListener {
}
