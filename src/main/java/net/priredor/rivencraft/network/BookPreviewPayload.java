/*
 * Pairs a session UUID with a LinkBookTarget destination under the book_preview identifier, and
 * its hand-written codec hands the destination to LinkBookTarget's own stream codec.
 */
package net.priredor.rivencraft.network;

import java.util.UUID;

import net.priredor.rivencraft.item.LinkBookTarget;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BookPreviewPayload(UUID session, LinkBookTarget destination) implements CustomPacketPayload {
    public static final Type<BookPreviewPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("rivencraft", "book_preview"));
    /**
     * The UUID is written before the destination. The decoder's constructor arguments are
     * evaluated left to right, so the reads happen in that same order, and both lambdas must
     * change together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BookPreviewPayload> STREAM_CODEC = StreamCodec.of((buf, value) -> {
        buf.writeUUID(value.session());
        LinkBookTarget.STREAM_CODEC.encode(buf, value.destination());
    }, buf -> new BookPreviewPayload(buf.readUUID(), LinkBookTarget.STREAM_CODEC.decode(buf)));

    @Override
    public Type<BookPreviewPayload> type() {
        return TYPE;
    }
}
