/*
 * Network payload with a single flag for using a descriptive book, where true selects the offhand.
 * The composite codec sends the flag as one boolean, and the constructor reference rebuilds the
 * record from that value.
 */
package net.priredor.rivencraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record UseDescriptiveBookPayload(boolean offhand) implements CustomPacketPayload {
    public static final Type<UseDescriptiveBookPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("rivencraft", "use_descriptive_book"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UseDescriptiveBookPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, UseDescriptiveBookPayload::offhand,
            UseDescriptiveBookPayload::new
    );

    @Override public Type<UseDescriptiveBookPayload> type() { return TYPE; }
}
