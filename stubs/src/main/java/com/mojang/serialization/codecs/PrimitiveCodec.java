// Stand-in for DataFixerUpper's PrimitiveCodec: a codec for one plain value (number, string, boolean, ...).
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.function.BiFunction;

public interface PrimitiveCodec<A> extends Codec<A> {
    <T> DataResult<A> read(DynamicOps<T> ops, T input);
    <T> T write(DynamicOps<T> ops, A value);

    @Override default <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return read(ops, input).map(r -> Pair.of(r, ops.empty())); }
    @Override default <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return ops.mergeToPrimitive(prefix, write(ops, input)); }

    /** A primitive codec from two functions written against untyped ops. */
    @SuppressWarnings("unchecked")
    static <A> PrimitiveCodec<A> of(String name, BiFunction<DynamicOps<Object>, Object, DataResult<A>> reader,
                                    BiFunction<DynamicOps<Object>, A, Object> writer) {
        // DataFixerUpper's PrimitiveCodec has no such factory; this stub adds one, casting ops to
        // untyped ops and the writer's result to T unchecked.
        return new PrimitiveCodec<>() {
            public <T> DataResult<A> read(DynamicOps<T> ops, T input) { return reader.apply((DynamicOps<Object>) ops, input); }
            public <T> T write(DynamicOps<T> ops, A value) { return (T) writer.apply((DynamicOps<Object>) ops, value); }
            @Override public String toString() { return name; }
        };
    }
}
