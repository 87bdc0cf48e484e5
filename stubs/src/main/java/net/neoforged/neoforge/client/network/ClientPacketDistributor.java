// Stand-in for NeoForge's ClientPacketDistributor: sends C->S payloads through the sink the host installs.
package net.neoforged.neoforge.client.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
    private static Consumer<CustomPacketPayload> sink = payload -> {};
    private ClientPacketDistributor() {}

    /** Installed by the host: encodes the payload and hands it to the server side. */
    public static void setSink(Consumer<CustomPacketPayload> target) { sink = target; }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        sink.accept(payload);
        for (CustomPacketPayload next : more) sink.accept(next);
    }
}
