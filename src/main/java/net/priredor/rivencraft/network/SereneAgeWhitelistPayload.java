/*
 * Network payload that pairs a dimension identifier with an on/off flag. The codec writes the
 * identifier and then the boolean, and the decoder reads them back in that same order, so
 * reordering either side alone breaks decoding.
 */
package net.priredor.rivencraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SereneAgeWhitelistPayload(Identifier dimensionId, boolean enabled) implements CustomPacketPayload {
    public static final Type<SereneAgeWhitelistPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("rivencraft", "serene_age_whitelist"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SereneAgeWhitelistPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeIdentifier(payload.dimensionId());
                buffer.writeBoolean(payload.enabled());
            },
            buffer -> new SereneAgeWhitelistPayload(buffer.readIdentifier(), buffer.readBoolean())
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
