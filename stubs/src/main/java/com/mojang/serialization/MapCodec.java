// Stand-in for DataFixerUpper's MapCodec: encodes a value as some fields of a map (record fields, dispatch types).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Never uses compressed maps: codec() always starts from ops.mapBuilder() and its decode always
 * asks for a map, whereas DataFixerUpper's MapCodec writes and reads key-compressed lists when
 * ops.compressMaps() is true.
 */
public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);
    public abstract <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);

    /** This map codec as a codec of a whole map. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return self.encode(input, ops, ops.mapBuilder()).build(prefix); }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, map)).map(a -> Pair.of(a, input));
            }
            @Override public String toString() { return self.toString(); }
        };
    }
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }
    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) { return self.decode(ops, input).flatMap(a -> to.apply(a).<S>map(s -> s)); }
            public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<? extends A> a = from.apply(input);
                return a.result().<RecordBuilder<T>>map(v -> self.encode(v, ops, prefix)).orElseGet(() -> prefix.withErrorsFrom(a));
            }
            @Override public String toString() { return self + "[mapped]"; }
        };
    }

    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) { return DataResult.success(value.get()); }
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return prefix; }
            @Override public String toString() { return "UnitCodec[" + value.get() + "]"; }
        };
    }

    /** A required field: missing or undecodable is an error. */
    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                return value == null ? DataResult.error(() -> "No key " + name + " in " + input)
                        : codec.parse(ops, value);
            }
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return prefix.add(name, codec.encodeStart(ops, input)); }
            @Override public String toString() { return "Field[" + name + ": " + codec + "]"; }
        };
    }
    /** An optional field: missing decodes as empty; undecodable is an error unless lenient. */
    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec, boolean lenient) {
        return new MapCodec<>() {
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                DataResult<A> parsed = codec.parse(ops, value);
                if (parsed.isError() && lenient) return DataResult.success(Optional.empty());
                return parsed.map(Optional::of);
            }
            public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return input.isPresent() ? prefix.add(name, codec.encodeStart(ops, input.get())) : prefix;
            }
            @Override public String toString() { return "OptionalField[" + name + ": " + codec + "]"; }
        };
    }
    /** Missing decodes as the default; the default is not written. */
    static <A> MapCodec<A> withDefault(MapCodec<Optional<A>> optional, A fallback) {
        return optional.xmap(o -> o.orElse(fallback), a -> Objects.equals(a, fallback) ? Optional.empty() : Optional.of(a));
    }
    /** Reads the type under typeKey, then the rest of the same map with the codec for that type. */
    @SuppressWarnings("unchecked")
    static <K, E> MapCodec<E> dispatch(String typeKey, Codec<K> typeCodec, Function<? super E, ? extends K> type,
                                       Function<? super K, ? extends MapCodec<? extends E>> codec) {
        return new MapCodec<>() {
            public <T> DataResult<E> decode(DynamicOps<T> ops, MapLike<T> input) {
                T typeValue = input.get(typeKey);
                if (typeValue == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
                return typeCodec.parse(ops, typeValue).flatMap(k -> {
                    MapCodec<? extends E> c = codec.apply(k);
                    return c == null ? DataResult.error(() -> "No codec for type " + k) : ((MapCodec<E>) c).decode(ops, input);
                });
            }
            public <T> RecordBuilder<T> encode(E input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                K k = type.apply(input);
                MapCodec<E> c = (MapCodec<E>) codec.apply(k);
                if (c == null) return prefix.withErrorsFrom(DataResult.error(() -> "No codec for type " + k));
                return c.encode(input, ops, prefix.add(typeKey, typeCodec.encodeStart(ops, k)));
            }
            @Override public String toString() { return "KeyDispatchCodec[" + typeCodec + "]"; }
        };
    }
}
