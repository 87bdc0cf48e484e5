// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; packets go to the host's client hook.
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    // Receives every packet or payload sent to this player (set by the host's headless client).
    public Consumer<Object> sink = packet -> {};

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Packet<?> packet) { sink.accept(packet); }
}
