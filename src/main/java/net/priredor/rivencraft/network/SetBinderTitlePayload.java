/*
 * Network payload that carries an open container's id and a new binder title. The composite codec
 * writes the id as a variable-length int and the title as UTF-8 text capped at 32 characters; the
 * string codec rejects a longer title rather than cutting it short.
 */
package net.priredor.rivencraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SetBinderTitlePayload(int containerId, String title) implements CustomPacketPayload {
    public static final Type<SetBinderTitlePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("rivencraft", "set_binder_title"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetBinderTitlePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SetBinderTitlePayload::containerId,
            ByteBufCodecs.stringUtf8(32), SetBinderTitlePayload::title,
            SetBinderTitlePayload::new);

    @Override
    public Type<SetBinderTitlePayload> type() {
        return TYPE;
    }
}
