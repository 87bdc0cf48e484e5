/*
 * Packs two flags and a block position into a fixed-layout packet for the
 * request_descriptive_book_screen channel.
 */
package net.priredor.rivencraft.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestDescriptiveBookScreenPayload(
        boolean fromStand,
        boolean offhand,
        BlockPos standPos
) implements CustomPacketPayload {
    public static final Type<RequestDescriptiveBookScreenPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("rivencraft", "request_descriptive_book_screen")
    );

    /**
     * composite writes the fields in the listed order and reads them back in that order into the
     * canonical constructor, so the pairs must follow the record's component order. standPos is
     * always sent, even when fromStand is false.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestDescriptiveBookScreenPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL,
                    RequestDescriptiveBookScreenPayload::fromStand,
                    ByteBufCodecs.BOOL,
                    RequestDescriptiveBookScreenPayload::offhand,
                    BlockPos.STREAM_CODEC,
                    RequestDescriptiveBookScreenPayload::standPos,
                    RequestDescriptiveBookScreenPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
