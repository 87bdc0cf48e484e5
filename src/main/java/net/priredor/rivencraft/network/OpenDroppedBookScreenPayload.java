/*
 * Wraps a DroppedBookActionPayload under the open_dropped_book identifier. Its bytes are exactly
 * the wrapped payload's encoding with nothing added, so only the type identifier tells it apart
 * from a dropped_book_action packet.
 */
package net.priredor.rivencraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record OpenDroppedBookScreenPayload(DroppedBookActionPayload source) implements CustomPacketPayload {
    public static final Type<OpenDroppedBookScreenPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("rivencraft", "open_dropped_book"));

    /**
     * Encoding and decoding both delegate to DroppedBookActionPayload.STREAM_CODEC, so any change
     * to that format changes this one too.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenDroppedBookScreenPayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> DroppedBookActionPayload.STREAM_CODEC.encode(buf, payload.source()),
                    buf -> new OpenDroppedBookScreenPayload(DroppedBookActionPayload.STREAM_CODEC.decode(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
