/*
 * Has the same wire shape as the descriptive-book bind payload, a boolean then a title of at most
 * 32 characters, but its own bind_linking_book identifier is what tells the two requests apart.
 */
package net.priredor.rivencraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BindLinkingBookPayload(boolean offhand, String title) implements CustomPacketPayload {
    public static final Type<BindLinkingBookPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("rivencraft", "bind_linking_book")
    );

    /**
     * Each getter is paired with its codec and encoded or decoded in the listed order, and the
     * last argument rebuilds the record from the decoded values.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BindLinkingBookPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL,
            BindLinkingBookPayload::offhand,
            ByteBufCodecs.stringUtf8(32),
            BindLinkingBookPayload::title,
            BindLinkingBookPayload::new
    );

    @Override
    public Type<BindLinkingBookPayload> type() {
        return TYPE;
    }
}
