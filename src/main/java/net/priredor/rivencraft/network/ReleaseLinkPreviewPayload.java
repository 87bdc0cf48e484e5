/*
 * Defines a packet with no fields: it carries only its id, so its arrival is the whole message.
 */
package net.priredor.rivencraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ReleaseLinkPreviewPayload() implements CustomPacketPayload {
    public static final Type<ReleaseLinkPreviewPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("rivencraft", "release_link_preview"));
    /**
     * A unit codec writes no bytes, and every decode returns this one shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ReleaseLinkPreviewPayload> STREAM_CODEC =
            StreamCodec.unit(new ReleaseLinkPreviewPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
