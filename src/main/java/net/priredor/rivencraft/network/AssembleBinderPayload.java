/*
 * Carries one player-entered title as a custom packet payload under the assemble_binder
 * identifier, and its codec writes and reads only that string.
 */
package net.priredor.rivencraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AssembleBinderPayload(String title) implements CustomPacketPayload {
    public static final Type<AssembleBinderPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("rivencraft", "assemble_binder")
    );

    /**
     * The title is the only field on the wire. stringUtf8(32) caps it at 32 characters, so a
     * longer title fails to encode or decode instead of being cut.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AssembleBinderPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(32),
            AssembleBinderPayload::title,
            AssembleBinderPayload::new
    );

    @Override
    public Type<AssembleBinderPayload> type() {
        return TYPE;
    }
}
