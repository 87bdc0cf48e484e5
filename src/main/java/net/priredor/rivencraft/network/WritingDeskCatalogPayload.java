/*
 * Network payload that sends an open container's id together with a list of symbol display
 * entries. Encoding writes the id as a variable-length int and passes the list to
 * WritingDeskCatalog.write. Decoding reads the id first and then calls WritingDeskCatalog.read, so
 * those two methods alone define the list's wire format and must stay symmetric with each other.
 */
package net.priredor.rivencraft.network;

import java.util.List;

import net.priredor.rivencraft.writing.SymbolDisplayMetadata;
import net.priredor.rivencraft.writing.WritingDeskCatalog;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record WritingDeskCatalogPayload(int containerId, List<SymbolDisplayMetadata> symbols) implements CustomPacketPayload {
    public static final Type<WritingDeskCatalogPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("rivencraft", "writing_desk_catalog"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WritingDeskCatalogPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeVarInt(payload.containerId());
                WritingDeskCatalog.write(buffer, payload.symbols());
            },
            buffer -> new WritingDeskCatalogPayload(buffer.readVarInt(), WritingDeskCatalog.read(buffer))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
