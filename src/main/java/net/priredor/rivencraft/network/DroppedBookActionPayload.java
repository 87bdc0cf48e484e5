/*
 * Describes an action on a book tied to an entity, which is named by both its numeric id and its
 * UUID, together with the book stack, the chosen Action, a title and an immersive flag. The codec
 * writes the six values in record order, and action() derives a payload for the same entity and
 * book.
 */
package net.priredor.rivencraft.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public record DroppedBookActionPayload(
        int entityId,
        UUID entityUuid,
        ItemStack book,
        Action action,
        String title,
        boolean immersive
) implements CustomPacketPayload {
    public static final Type<DroppedBookActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("rivencraft", "dropped_book_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DroppedBookActionPayload> STREAM_CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeVarInt(value.entityId());
                buf.writeUUID(value.entityUuid());
                ItemStack.STREAM_CODEC.encode(buf, value.book());
                // writeEnum sends the constant's ordinal, so reordering or inserting Action
                // constants changes what every existing value means on the wire.
                buf.writeEnum(value.action());
                // A title over 32 characters fails here, and readUtf(32) below rejects one on
                // decode.
                buf.writeUtf(value.title(), 32);
                buf.writeBoolean(value.immersive());
            }, buf -> new DroppedBookActionPayload(
                    buf.readVarInt(),
                    buf.readUUID(),
                    ItemStack.STREAM_CODEC.decode(buf),
                    buf.readEnum(Action.class),
                    buf.readUtf(32),
                    buf.readBoolean()
            ));

    /**
     * Keeps the entity id, UUID and book but replaces the other three fields. The book is copied
     * so the new payload does not share a mutable ItemStack with this one.
     */
    public DroppedBookActionPayload action(Action action, String title, boolean immersive) {
        return new DroppedBookActionPayload(entityId, entityUuid, book.copy(), action, title, immersive);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public enum Action {
        USE,
        BIND,
        PREVIEW
    }
}
