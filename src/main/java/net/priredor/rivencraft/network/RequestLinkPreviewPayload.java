/*
 * Packs four flags and a block position into a fixed-layout packet for the request_link_preview
 * channel.
 */
package net.priredor.rivencraft.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestLinkPreviewPayload(
        boolean descriptiveBook,
        boolean fromStand,
        boolean offhand,
        BlockPos standPos,
        boolean immersivePortal
) implements CustomPacketPayload {
    public static final Type<RequestLinkPreviewPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("rivencraft", "request_link_preview"));
    /**
     * Wire order is descriptiveBook, fromStand, offhand, standPos, immersivePortal, matching the
     * constructor's parameters. The position is sent even when no stand is involved. Adding a
     * component means adding a codec and getter pair in the matching slot.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestLinkPreviewPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL,
                    RequestLinkPreviewPayload::descriptiveBook,
                    ByteBufCodecs.BOOL,
                    RequestLinkPreviewPayload::fromStand,
                    ByteBufCodecs.BOOL,
                    RequestLinkPreviewPayload::offhand,
                    BlockPos.STREAM_CODEC,
                    RequestLinkPreviewPayload::standPos,
                    ByteBufCodecs.BOOL,
                    RequestLinkPreviewPayload::immersivePortal,
                    RequestLinkPreviewPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
