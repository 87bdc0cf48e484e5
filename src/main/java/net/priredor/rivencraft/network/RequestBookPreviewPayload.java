/*
 * Network payload for a book preview request: it names a session, flags for the offhand and for a
 * book stand, the stand's dimension and position, the book stack, and an optional UUID of a
 * dropped book. The hand-written codec writes the fields in declaration order and the decoder
 * reads them back in that same order, so the two lambdas must always be changed together.
 */
package net.priredor.rivencraft.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public record RequestBookPreviewPayload(UUID session, boolean offhand, boolean fromStand, Identifier sourceDimension, BlockPos standPos, ItemStack book, UUID droppedBook) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestBookPreviewPayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("rivencraft", "request_book_preview"));

    // droppedBook is optional and written behind a presence flag
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestBookPreviewPayload> STREAM_CODEC = StreamCodec.of((buf, value) -> {
        // Field order here must match the argument order of the decoder's constructor call below;
        // Java evaluates those arguments left to right, which keeps each read aligned with its
        // write.
        buf.writeUUID(value.session());
        buf.writeBoolean(value.offhand());
        buf.writeBoolean(value.fromStand());
        Identifier.STREAM_CODEC.encode(buf, value.sourceDimension());
        BlockPos.STREAM_CODEC.encode(buf, value.standPos());
        ItemStack.STREAM_CODEC.encode(buf, value.book());
        buf.writeBoolean(value.droppedBook() != null);
        if (value.droppedBook() != null) {
            buf.writeUUID(value.droppedBook());
        }
    }, buf -> new RequestBookPreviewPayload(buf.readUUID(), buf.readBoolean(), buf.readBoolean(), Identifier.STREAM_CODEC.decode(buf), BlockPos.STREAM_CODEC.decode(buf), ItemStack.STREAM_CODEC.decode(buf), buf.readBoolean() ? buf.readUUID() : null));

    /**
     * Shorthand for requests with no dropped book: droppedBook is set to null and is encoded as a
     * single false flag with no UUID after it.
     */
    public RequestBookPreviewPayload(UUID session, boolean offhand, boolean fromStand, Identifier dimension, BlockPos pos, ItemStack book) {
        this(session, offhand, fromStand, dimension, pos, book, null);
    }

    @Override
    public CustomPacketPayload.Type<RequestBookPreviewPayload> type() { return TYPE; }
}
