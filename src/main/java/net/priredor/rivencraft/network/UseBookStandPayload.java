/*
 * Network payload that identifies a book stand by dimension and block position, together with a
 * book stack. The composite codec handles the three fields in order (identifier, position, then
 * item stack), each through its type's own stream codec; the item stack codec relies on the
 * registry access that RegistryFriendlyByteBuf supplies.
 */
package net.priredor.rivencraft.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public record UseBookStandPayload(Identifier dimension, BlockPos pos, ItemStack book) implements CustomPacketPayload {
    public static final Type<UseBookStandPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("rivencraft", "use_book_stand"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UseBookStandPayload> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC,
            UseBookStandPayload::dimension,
            BlockPos.STREAM_CODEC,
            UseBookStandPayload::pos,
            ItemStack.STREAM_CODEC,
            UseBookStandPayload::book,
            UseBookStandPayload::new);

    @Override public Type<UseBookStandPayload> type() { return TYPE; }
}
