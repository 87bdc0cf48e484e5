/*
 * Carries one preview session UUID from client to server; the handler registered in
 * PortBookNetworking passes it to ImmersiveBookPreviews.release.
 */
package net.priredor.rivencraft.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ReleaseBookPreviewPayload(UUID session) implements CustomPacketPayload {
    public static final Type<ReleaseBookPreviewPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("rivencraft", "release_book_preview"));
    /**
     * Writes the session UUID and reads it back in the same order, so the record's single field
     * round-trips.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ReleaseBookPreviewPayload> STREAM_CODEC =
            StreamCodec.of((buf, value) -> buf.writeUUID(value.session()), buf -> new ReleaseBookPreviewPayload(buf.readUUID()));

    @Override
    public Type<ReleaseBookPreviewPayload> type() {
        return TYPE;
    }
}
