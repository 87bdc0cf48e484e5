/*
 * Models one writing entry as a kind plus an optional symbol reference and keeps the two
 * consistent: SYMBOL entries carry a reference and LINK_PANEL entries never do. The compact
 * constructor enforces this, and both serial forms route through it. The JSON codec decodes a
 * (kind, symbol) pair and turns constructor failures into DataResult errors. The network codec
 * writes the kind's ordinal, followed by the reference only for SYMBOL.
 */
package net.priredor.rivencraft.writing;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A single piece of writing content: either a symbol reference or a link panel.
 */
public record WritingEntry(Kind kind, Optional<SymbolReference> symbol) {
    /** The serialisable kind of a writing entry. */
    public enum Kind {
        SYMBOL,
        LINK_PANEL
    }

    /**
     * Kind names are matched case-insensitively and written lowercase, so 'Link_Panel' decodes to
     * LINK_PANEL and encodes back as 'link_panel'; an unknown name yields an error result instead
     * of an exception.
     */
    private static final Codec<Kind> KIND_CODEC = Codec.STRING.comapFlatMap(value -> {
        try {
            return DataResult.success(Kind.valueOf(value.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException exception) {
            return DataResult.error(() -> "Unknown writing entry kind: " + value);
        }
    }, value -> value.name().toLowerCase(Locale.ROOT));

    /**
     * Fields are gathered into a Pair first, so an invalid combination such as kind 'symbol' with
     * no symbol field surfaces through create as a decode error rather than an exception thrown
     * inside the builder.
     */
    private static final Codec<WritingEntry> RECORD_CODEC = RecordCodecBuilder.<Pair<Kind, Optional<SymbolReference>>>create(instance -> instance.group(
            KIND_CODEC.fieldOf("kind").forGetter(Pair::getFirst),
            SymbolReference.CODEC.optionalFieldOf("symbol").forGetter(Pair::getSecond)
    ).apply(instance, Pair::of)).flatXmap(pair -> create(pair.getFirst(), pair.getSecond()),
            value -> DataResult.success(Pair.of(value.kind(), value.symbol())));

    private static DataResult<WritingEntry> create(Kind kind, Optional<SymbolReference> symbol) {
        try {
            return DataResult.success(new WritingEntry(kind, symbol));
        } catch (IllegalArgumentException exception) {
            // The constructor's message is passed as a supplier, since DataResult builds error
            // text lazily.
            return DataResult.error(exception::getMessage);
        }
    }

    /**
     * validate runs in both directions, so encoding gets the same kind-versus-contents check as
     * decoding.
     */
    public static final Codec<WritingEntry> CODEC = RECORD_CODEC.flatXmap(WritingEntry::validate, WritingEntry::validate);

    public static final StreamCodec<ByteBuf, WritingEntry> STREAM_CODEC = StreamCodec.of(WritingEntry::encode, WritingEntry::decode);

    public WritingEntry {
        Objects.requireNonNull(kind, "kind");
        // Reassigning the parameter stores the checked Optional; a null Optional is rejected
        // outright, while an empty one is allowed only for LINK_PANEL.
        symbol = Objects.requireNonNull(symbol, "symbol");
        if (kind == Kind.SYMBOL && symbol.isEmpty()) {
            throw new IllegalArgumentException("Symbol writing entries require a symbol reference");
        }
        if (kind == Kind.LINK_PANEL && symbol.isPresent()) {
            throw new IllegalArgumentException("Link-panel writing entries cannot contain a symbol reference");
        }
    }

    public static WritingEntry symbol(SymbolReference symbol) {
        return new WritingEntry(Kind.SYMBOL, Optional.of(symbol));
    }

    public static WritingEntry linkPanel() {
        return new WritingEntry(Kind.LINK_PANEL, Optional.empty());
    }

    private static DataResult<WritingEntry> validate(WritingEntry value) {
        if ((value.kind == Kind.SYMBOL && value.symbol.isEmpty())
                || (value.kind == Kind.LINK_PANEL && value.symbol.isPresent())) {
            return DataResult.error(() -> "Writing entry contents do not match kind " + value.kind);
        }
        return DataResult.success(value);
    }

    /**
     * The wire format is a VarInt of the Kind ordinal, then the reference only for SYMBOL;
     * reordering the Kind constants changes what each number means on both ends.
     */
    private static void encode(final ByteBuf buffer, final WritingEntry value) {
        ByteBufCodecs.VAR_INT.encode(buffer, value.kind.ordinal());
        if (value.kind == Kind.SYMBOL) {
            SymbolReference.STREAM_CODEC.encode(buffer, value.symbol.orElseThrow());
        }
    }

    private static WritingEntry decode(final ByteBuf buffer) {
        int ordinal = ByteBufCodecs.VAR_INT.decode(buffer);
        // With two kinds only 0 and 1 are valid; any other ordinal, including a negative one,
        // throws before the array is indexed.
        if (ordinal < 0 || ordinal >= Kind.values().length) {
            throw new IllegalArgumentException("Unknown writing entry kind ordinal " + ordinal);
        }
        Kind kind = Kind.values()[ordinal];
        // Decoding goes through the factory methods, so the constructor's consistency check also
        // covers network input.
        return kind == Kind.SYMBOL
                ? symbol(SymbolReference.STREAM_CODEC.decode(buffer))
                : linkPanel();
    }
}
