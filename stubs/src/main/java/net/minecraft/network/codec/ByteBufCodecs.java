// Stand-in for Minecraft's ByteBufCodecs: stream codecs for primitives, strings and collections on netty buffers.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

public interface ByteBufCodecs {
    int MAX_INITIAL_COLLECTION_SIZE = 65536;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, v) -> FriendlyByteBuf.writeUtf(b, v, maxLength), b -> FriendlyByteBuf.readUtf(b, maxLength));
    }

    private static int readCount(ByteBuf b, int max) {
        int n = FriendlyByteBuf.readVarInt(b);
        // Throws IllegalArgumentException and also rejects negative counts; Minecraft throws
        // netty's DecoderException and checks only the upper bound.
        if (n < 0 || n > max) throw new IllegalArgumentException(n + " elements exceeded max size of: " + max);
        return n;
    }

    private static void writeCount(ByteBuf b, int n, int max) {
        // Throws IllegalArgumentException where Minecraft throws netty's EncoderException.
        if (n > max) throw new IllegalArgumentException(n + " elements exceeded max size of: " + max);
        FriendlyByteBuf.writeVarInt(b, n);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec, int max) {
        return StreamCodec.of((b, c) -> { writeCount(b, c.size(), max); for (V v : c) codec.encode(b, v); }, b -> {
            int n = readCount(b, max);
            C c = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < n; i++) c.add(codec.decode(b));
            return c;
        });
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() { return codec -> collection(ArrayList::new, codec); }
    /** A bounded list operation; its apply is generic so that list(n).apply(codec) infers the element type. */
    static <B extends ByteBuf> SizedList<B> list(int max) { return new SizedList<>(max); }

    /**
     * SizedList is not a CodecOperation, so it cannot be handed to StreamCodec.apply; Minecraft's
     * list(int) returns a CodecOperation.
     */
    record SizedList<B extends ByteBuf>(int max) {
        public <V> StreamCodec<B, List<V>> apply(StreamCodec<? super B, V> codec) { return collection(ArrayList::new, codec, max); }
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory, StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values, int max) {
        return StreamCodec.of((b, m) -> { writeCount(b, m.size(), max); m.forEach((k, v) -> { keys.encode(b, k); values.encode(b, v); }); }, b -> {
            int n = readCount(b, max);
            M m = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < n; i++) { K k = keys.decode(b); m.put(k, values.decode(b)); }
            return m;
        });
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory, StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values) {
        return map(factory, keys, values, Integer.MAX_VALUE);
    }
}
