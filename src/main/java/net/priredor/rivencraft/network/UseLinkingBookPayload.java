/*
 * Network payload with one boolean for using a linking book, where true means the offhand rather
 * than the main hand. The composite codec reads and writes just that flag and passes it straight
 * to the record constructor.
 */
package net.priredor.rivencraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record UseLinkingBookPayload(boolean offhand) implements CustomPacketPayload {
    public static final Type<UseLinkingBookPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("rivencraft", "use_linking_book"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UseLinkingBookPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL,
            UseLinkingBookPayload::offhand,
            UseLinkingBookPayload::new
    );

    @Override
    public Type<UseLinkingBookPayload> type() { return TYPE; }
}
