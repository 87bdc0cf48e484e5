/*
 * Holds an Age's UUID together with a display name. The persistent codec reads either an object
 * with an id and an optional name or a bare UUID string, and the network codec writes the ID
 * followed by the name.
 */
package net.priredor.rivencraft.book;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record AgeReference(UUID id, String name) {
    private static final String UNNAMED_AGE = "Unnamed Age";
    private static final Codec<AgeReference> RECORD_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(AgeReference::id),
            Codec.STRING.optionalFieldOf("name", UNNAMED_AGE).forGetter(AgeReference::name)
    ).apply(instance, AgeReference::new));

    /**
     * Input is tried as the record object first and then as a bare UUID string, which gets the
     * placeholder name; encoding goes through the record form.
     */
    public static final Codec<AgeReference> CODEC = Codec.withAlternative(
            RECORD_CODEC,
            UUIDUtil.STRING_CODEC.xmap(id -> new AgeReference(id, UNNAMED_AGE), AgeReference::id)
    );

    public static final StreamCodec<ByteBuf, AgeReference> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, AgeReference::id,
            ByteBufCodecs.STRING_UTF8, AgeReference::name,
            AgeReference::new
    );

    /**
     * Returns the first hex group of the standard UUID string, for example "123e4567" from
     * "123e4567-e89b-…".
     */
    public String shortId() {
        return id.toString().substring(0, 8);
    }
}
