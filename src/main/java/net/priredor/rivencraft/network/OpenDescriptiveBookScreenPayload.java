/*
 * Serializes a packet that carries two flags, a global position, an item stack, optional age
 * traits and a list of at most 256 symbol display entries. The hand-written encoder and decoder
 * must handle the fields in the same order. A presence boolean comes before the traits, and a
 * VarInt count comes before the symbol list. Both sides enforce the 256 cap on that count.
 */
package net.priredor.rivencraft.network;

import java.util.ArrayList;
import java.util.List;

import net.priredor.rivencraft.book.AgeTraits;
import net.priredor.rivencraft.writing.SymbolDisplayMetadata;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public record OpenDescriptiveBookScreenPayload(
        boolean fromStand,
        boolean offhand,
        GlobalPos source,
        ItemStack book,
        @Nullable AgeTraits traits,
        List<SymbolDisplayMetadata> writingSymbols
) implements CustomPacketPayload {
    /**
     * Channel id in the rivencraft namespace. Both sides must register the payload under this same
     * id.
     */
    public static final Type<OpenDescriptiveBookScreenPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("rivencraft", "open_descriptive_book_screen")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenDescriptiveBookScreenPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> encode(buffer, payload),
                    OpenDescriptiveBookScreenPayload::decode
            );

    private static void encode(RegistryFriendlyByteBuf buffer, OpenDescriptiveBookScreenPayload payload) {
        buffer.writeBoolean(payload.fromStand());
        buffer.writeBoolean(payload.offhand());
        GlobalPos.STREAM_CODEC.encode(buffer, payload.source());
        ItemStack.STREAM_CODEC.encode(buffer, payload.book());
        // One boolean marks whether the six trait fields follow. Null traits write only false, and
        // decode turns false back into null.
        boolean hasTraits = payload.traits() != null;
        buffer.writeBoolean(hasTraits);
        if (hasTraits) {
            AgeTraits traits = payload.traits();
            // writeEnum sends each constant's ordinal as a VarInt. Reordering the constants of any
            // of these enums therefore changes what a received number means.
            buffer.writeEnum(traits.biomeDistribution());
            buffer.writeEnum(traits.lighting());
            buffer.writeEnum(traits.weather());
            buffer.writeDouble(traits.celestialPeriod());
            buffer.writeFloat(traits.celestialAngle());
            buffer.writeFloat(traits.celestialPhase());
        }
        // The size is checked before the count is written. A list of 257 entries fails here
        // instead of reaching the receiver's range check.
        if (payload.writingSymbols().size() > 256) {
            throw new IllegalArgumentException("Too many book symbol displays");
        }
        buffer.writeVarInt(payload.writingSymbols().size());
        payload.writingSymbols().forEach(symbol -> SymbolDisplayMetadata.STREAM_CODEC.encode(buffer, symbol));
    }

    private static OpenDescriptiveBookScreenPayload decode(RegistryFriendlyByteBuf buffer) {
        boolean fromStand = buffer.readBoolean();
        boolean offhand = buffer.readBoolean();
        GlobalPos source = GlobalPos.STREAM_CODEC.decode(buffer);
        ItemStack book = ItemStack.STREAM_CODEC.decode(buffer);
        // Java evaluates constructor arguments left to right, so the reads run in the write order:
        // biome, lighting, weather, period, angle, phase.
        AgeTraits traits = buffer.readBoolean()
                ? new AgeTraits(
                        buffer.readEnum(AgeTraits.BiomeDistribution.class),
                        buffer.readEnum(AgeTraits.Lighting.class),
                        buffer.readEnum(AgeTraits.Weather.class),
                        buffer.readDouble(),
                        buffer.readFloat(),
                        buffer.readFloat()
                )
                : null;
        int count = buffer.readVarInt();
        // The range is validated before the ArrayList is allocated, so a corrupt or negative
        // VarInt cannot size the list.
        if (count < 0 || count > 256) {
            throw new IllegalArgumentException("Invalid book symbol display count " + count);
        }
        List<SymbolDisplayMetadata> writingSymbols = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            writingSymbols.add(SymbolDisplayMetadata.STREAM_CODEC.decode(buffer));
        }
        // List.copyOf gives the record an unmodifiable list and throws if any decoded element is
        // null.
        return new OpenDescriptiveBookScreenPayload(fromStand, offhand, source, book, traits, List.copyOf(writingSymbols));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

}
