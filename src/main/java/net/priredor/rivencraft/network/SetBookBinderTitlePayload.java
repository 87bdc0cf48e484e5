/*
 * Sends a container id together with a title string on the set_book_binder_title channel.
 */
package net.priredor.rivencraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetBookBinderTitlePayload(int containerId, String title) implements CustomPacketPayload {
    public static final Type<SetBookBinderTitlePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("rivencraft", "set_book_binder_title")
    );

    /**
     * The container id is sent as a VarInt, so small ids take one byte. The title uses
     * STRING_UTF8, whose default cap of 32767 characters makes longer titles fail to encode or
     * decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetBookBinderTitlePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    SetBookBinderTitlePayload::containerId,
                    ByteBufCodecs.STRING_UTF8,
                    SetBookBinderTitlePayload::title,
                    SetBookBinderTitlePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
