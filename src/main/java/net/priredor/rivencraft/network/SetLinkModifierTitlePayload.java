/*
 * Network payload that carries an open container's id and a new link modifier title. The composite
 * codec writes the id as a variable-length int and the title as UTF-8 text capped at 32
 * characters; the string codec rejects a longer title rather than shortening it.
 */
package net.priredor.rivencraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SetLinkModifierTitlePayload(int containerId, String title) implements CustomPacketPayload {
    public static final Type<SetLinkModifierTitlePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("rivencraft", "set_link_modifier_title"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetLinkModifierTitlePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SetLinkModifierTitlePayload::containerId,
            ByteBufCodecs.stringUtf8(32), SetLinkModifierTitlePayload::title,
            SetLinkModifierTitlePayload::new);

    @Override
    public Type<SetLinkModifierTitlePayload> type() {
        return TYPE;
    }
}
