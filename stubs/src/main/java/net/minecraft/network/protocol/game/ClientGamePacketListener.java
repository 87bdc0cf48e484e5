// Stand-in for Minecraft's ClientGamePacketListener: client side of the play phase (only the packets the mod touches).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;

public interface ClientGamePacketListener extends ClientCommonPacketListener {
}
