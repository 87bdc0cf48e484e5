/*
 * Carries a boolean and a title under the bind_descriptive_book identifier, and the composite
 * codec serializes the two record components in declaration order.
 */
package net.priredor.rivencraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BindDescriptiveBookPayload(boolean offhand, String title) implements CustomPacketPayload {
    public static final Type<BindDescriptiveBookPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("rivencraft", "bind_descriptive_book")
    );

    /**
     * The offhand flag goes first as one boolean, then the title capped at 32 characters. Both
     * sides read in this order, so reordering the pairs changes the wire format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BindDescriptiveBookPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL,
            BindDescriptiveBookPayload::offhand,
            ByteBufCodecs.stringUtf8(32),
            BindDescriptiveBookPayload::title,
            BindDescriptiveBookPayload::new
    );

    @Override
    public Type<BindDescriptiveBookPayload> type() {
        return TYPE;
    }
}
