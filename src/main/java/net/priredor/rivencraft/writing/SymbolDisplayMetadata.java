/*
 * Carries what a client needs to show one symbol: its id, translation keys for name and
 * description, a category, whether it resolved, and an optional poem, with one codec for saved
 * data and one for the network.
 */
package net.priredor.rivencraft.writing;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record SymbolDisplayMetadata(Identifier id, String nameTranslationKey,
        String descriptionTranslationKey, Identifier category, boolean resolved, String poem) {
    /**
     * In saved data a missing poem reads as an empty string, so entries written without one still
     * load.
     */
    public static final Codec<SymbolDisplayMetadata> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(Identifier.CODEC.fieldOf("id").forGetter(SymbolDisplayMetadata::id),
                    Codec.STRING.fieldOf("name").forGetter(SymbolDisplayMetadata::nameTranslationKey),
                    Codec.STRING.fieldOf("description").forGetter(SymbolDisplayMetadata::descriptionTranslationKey),
                    Identifier.CODEC.fieldOf("category").forGetter(SymbolDisplayMetadata::category),
                    Codec.BOOL.fieldOf("resolved").forGetter(SymbolDisplayMetadata::resolved),
                    Codec.STRING.optionalFieldOf("poem", "").forGetter(SymbolDisplayMetadata::poem))
            .apply(instance, SymbolDisplayMetadata::new));
    /**
     * On the wire every field is sent in declaration order, poem included; changing the order
     * changes the packet format for both encoding and decoding.
     */
    public static final StreamCodec<ByteBuf, SymbolDisplayMetadata> STREAM_CODEC =
            StreamCodec.composite(Identifier.STREAM_CODEC, SymbolDisplayMetadata::id,
                    ByteBufCodecs.STRING_UTF8, SymbolDisplayMetadata::nameTranslationKey,
                    ByteBufCodecs.STRING_UTF8, SymbolDisplayMetadata::descriptionTranslationKey,
                    Identifier.STREAM_CODEC, SymbolDisplayMetadata::category, ByteBufCodecs.BOOL,
                    SymbolDisplayMetadata::resolved,
                    ByteBufCodecs.STRING_UTF8, SymbolDisplayMetadata::poem,
                    SymbolDisplayMetadata::new);

    /**
     * Placeholder for a reference with no known symbol: it keeps the reference's id but uses fixed
     * unresolved keys and category, resolved false and an empty poem.
     */
    public static SymbolDisplayMetadata unresolved(SymbolReference reference) {
        return new SymbolDisplayMetadata(reference.id(), "symbol.rivencraft.unresolved",
                "symbol.rivencraft.unresolved.description",
                Identifier.fromNamespaceAndPath("rivencraft", "unresolved"), false, "");
    }
}
