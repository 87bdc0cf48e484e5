// Stand-in for NeoForge's PacketDistributor: sends server-to-client payloads; each goes through its codec, then to the host's client.
package net.neoforged.neoforge.network;

import java.util.function.BiConsumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** Host hook: receives each decoded payload addressed to a player's client. */
    public static volatile BiConsumer<ServerPlayer, CustomPacketPayload> clientSink = (player, payload) -> {};

    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        for (CustomPacketPayload other : payloads) send(player, other);
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        clientSink.accept(player, PayloadRegistrar.roundTrip(payload, player.level().registryAccess()));
    }
}
