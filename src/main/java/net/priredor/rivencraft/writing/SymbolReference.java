/*
 * Wraps a non-null symbol identifier and serializes it as the bare identifier, both in saved data
 * and over the network.
 */
package net.priredor.rivencraft.writing;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record SymbolReference(Identifier id) {
    public static final Codec<SymbolReference> CODEC = Identifier.CODEC.xmap(
            SymbolReference::new,
            SymbolReference::id);
    public static final StreamCodec<ByteBuf, SymbolReference> STREAM_CODEC =
            Identifier.STREAM_CODEC.map(SymbolReference::new, SymbolReference::id);

    public SymbolReference {
        Objects.requireNonNull(id, "id");
    }

    /**
     * Returns the identifier as its namespace:path text.
     */
    public String unresolvedName() {
        return id.toString();
    }
}
