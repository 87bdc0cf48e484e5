/*
 * Network payload that names an open container by id, an age identifier and a seed string. The
 * composite codec handles the three fields in record order: a variable-length int, the identifier
 * through its own stream codec, and then UTF-8 text.
 */
package net.priredor.rivencraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SetLinkModifierSeedPayload(int containerId, Identifier age, String seed) implements CustomPacketPayload {
    public static final Type<SetLinkModifierSeedPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("rivencraft", "set_link_modifier_seed"));
    /**
     * The string codec rejects a seed longer than 21 characters instead of truncating it, so the
     * text sent must already fit that limit.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetLinkModifierSeedPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SetLinkModifierSeedPayload::containerId,
            Identifier.STREAM_CODEC, SetLinkModifierSeedPayload::age,
            ByteBufCodecs.stringUtf8(21), SetLinkModifierSeedPayload::seed,
            SetLinkModifierSeedPayload::new);

    @Override
    public Type<SetLinkModifierSeedPayload> type() {
        return TYPE;
    }
}
