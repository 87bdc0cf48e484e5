/*
 * Holds an immutable, size-capped sequence of writing entries tagged with a schema version, and
 * serialises it both as data and over the network. Every decode path ends in the compact
 * constructor. That constructor accepts only version 1 and at most 256 entries, and copies the
 * list so later changes to the caller's list have no effect. The data codec reads either a
 * versioned object or a bare entry list.
 */
package net.priredor.rivencraft.writing;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Reusable, versioned sequence of writing entries.
 */
public record OrderedWriting(int schemaVersion, List<WritingEntry> entries) {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int MAX_ENTRIES = 256;
    public static final OrderedWriting EMPTY = new OrderedWriting(List.of());

    /**
     * The cap is also checked while decoding, so oversized data yields a DataResult error instead
     * of a constructor exception.
     */
    private static final Codec<List<WritingEntry>> ENTRIES_CODEC = WritingEntry.CODEC.listOf().validate(entries ->
        entries.size() <= MAX_ENTRIES
            ? DataResult.success(entries)
            : DataResult.error(() -> "Writing exceeds " + MAX_ENTRIES + " entries")
    );

    /**
     * The range from 1 to 1 makes any other schema_version a decode error.
     */
    private static final Codec<OrderedWriting> VERSIONED_CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
            .fieldOf("schema_version")
            .forGetter(OrderedWriting::schemaVersion),
        ENTRIES_CODEC.fieldOf("entries").forGetter(OrderedWriting::entries)
    ).apply(instance, OrderedWriting::new));

    /**
     * The versioned form is tried first and the bare list second, so legacy bare lists load as
     * version 1. Encoding always writes the versioned object form.
     */
    public static final Codec<OrderedWriting> CODEC = Codec.withAlternative(
        VERSIONED_CODEC,
        ENTRIES_CODEC.xmap(OrderedWriting::new, OrderedWriting::entries)
    );

    public static final StreamCodec<ByteBuf, OrderedWriting> STREAM_CODEC = StreamCodec.of(
        OrderedWriting::encode,
        OrderedWriting::decode
    );

    /**
     * List.copyOf also throws on null elements, so no entry can be null.
     */
    public OrderedWriting {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported writing schema version " + schemaVersion);
        }
        entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
        if (entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Writing exceeds " + MAX_ENTRIES + " entries");
        }
    }

    public OrderedWriting(final List<WritingEntry> entries) {
        this(CURRENT_SCHEMA_VERSION, entries);
    }

    /**
     * The wire layout is a VarInt version, then a VarInt count, then each entry in order. decode
     * reads the same sequence.
     */
    private static void encode(final ByteBuf buffer, final OrderedWriting writing) {
        ByteBufCodecs.VAR_INT.encode(buffer, writing.schemaVersion);
        ByteBufCodecs.VAR_INT.encode(buffer, writing.entries.size());
        writing.entries.forEach(entry -> WritingEntry.STREAM_CODEC.encode(buffer, entry));
    }

    private static OrderedWriting decode(final ByteBuf buffer) {
        final int schemaVersion = ByteBufCodecs.VAR_INT.decode(buffer);
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported writing schema version " + schemaVersion);
        }
        final int size = ByteBufCodecs.VAR_INT.decode(buffer);
        // The count is checked before allocating, so a negative or huge VarInt cannot size the
        // ArrayList.
        if (size < 0 || size > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid writing entry count " + size);
        }

        final List<WritingEntry> entries = new ArrayList<>(size);
        for (int index = 0; index < size; ++index) {
            entries.add(WritingEntry.STREAM_CODEC.decode(buffer));
        }
        return new OrderedWriting(schemaVersion, entries);
    }
}
