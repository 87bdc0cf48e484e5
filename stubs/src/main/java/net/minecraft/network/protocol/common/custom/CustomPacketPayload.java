// Stand-in for Minecraft's CustomPacketPayload: a mod payload with a typed id and a stream codec.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    static <T extends CustomPacketPayload> Type<T> createType(String id) { return new Type<>(Identifier.withDefaultNamespace(id)); }

    record Type<T extends CustomPacketPayload>(Identifier id) {}

    record TypeAndCodec<B, T extends CustomPacketPayload>(Type<T> type, StreamCodec<B, T> codec) {}
}
