// Stand-in for DataFixerUpper's Codec: encodes a value to any DynamicOps form and decodes it back.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.PrimitiveCodec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public interface Codec<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encode(input, ops, ops.empty()); }
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input).map(Pair::getFirst); }

    PrimitiveCodec<Boolean> BOOL = PrimitiveCodec.of("Bool", DynamicOps::getBooleanValue, (ops, v) -> ops.createBoolean(v));
    PrimitiveCodec<Short> SHORT = PrimitiveCodec.of("Short", (ops, t) -> ops.getNumberValue(t).map(Number::shortValue), (ops, v) -> ops.createShort(v));
    PrimitiveCodec<Integer> INT = PrimitiveCodec.of("Int", (ops, t) -> ops.getNumberValue(t).map(Number::intValue), (ops, v) -> ops.createInt(v));
    PrimitiveCodec<Long> LONG = PrimitiveCodec.of("Long", (ops, t) -> ops.getNumberValue(t).map(Number::longValue), (ops, v) -> ops.createLong(v));
    PrimitiveCodec<Float> FLOAT = PrimitiveCodec.of("Float", (ops, t) -> ops.getNumberValue(t).map(Number::floatValue), (ops, v) -> ops.createFloat(v));
    PrimitiveCodec<Double> DOUBLE = PrimitiveCodec.of("Double", (ops, t) -> ops.getNumberValue(t).map(Number::doubleValue), (ops, v) -> ops.createDouble(v));
    PrimitiveCodec<String> STRING = PrimitiveCodec.of("String", DynamicOps::getStringValue, DynamicOps::createString);


    // ---- value mapping ----
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).<A>map(a -> a).flatMap(a -> self.encode(a, ops, prefix));
            }
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).<S>map(s -> s).map(s -> Pair.of(s, p.getSecond())));
            }
            @Override public String toString() { return self + "[mapped]"; }
        };
    }
    default Codec<A> validate(Function<A, DataResult<A>> check) { return flatXmap(check, check); }

    // ---- fields ----
    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }
    default MapCodec<Optional<A>> optionalFieldOf(String name) { return MapCodec.optionalField(name, this, false); }
    default MapCodec<A> optionalFieldOf(String name, A fallback) { return MapCodec.withDefault(MapCodec.optionalField(name, this, false), fallback); }

    /** Both map codecs read from and write to the same map. */
    static <F, S> MapCodec<Pair<F, S>> mapPair(MapCodec<F> first, MapCodec<S> second) {
        return new MapCodec<>() {
            public <T> DataResult<Pair<F, S>> decode(DynamicOps<T> ops, MapLike<T> input) {
                return first.decode(ops, input).flatMap(f -> second.decode(ops, input).map(s -> Pair.of(f, s)));
            }
            public <T> RecordBuilder<T> encode(Pair<F, S> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return second.encode(input.getSecond(), ops, first.encode(input.getFirst(), ops, prefix));
            }
        };
    }

    // ---- collections ----
    default Codec<List<A>> listOf() { return list(this); }
    default Codec<List<A>> listOf(int min, int max) { return list(this, min, max); }
    static <E> Codec<List<E>> list(Codec<E> element) { return list(element, 0, Integer.MAX_VALUE); }
    static <E> Codec<List<E>> list(Codec<E> element, int min, int max) {
        return new Codec<>() {
            public <T> DataResult<T> encode(List<E> input, DynamicOps<T> ops, T prefix) {
                if (input.size() < min || input.size() > max) return DataResult.error(() -> sizeError(input.size(), min, max));
                List<T> out = new ArrayList<>(input.size());
                List<String> errors = new ArrayList<>();
                for (E e : input) element.encodeStart(ops, e).resultOrPartial(errors::add).ifPresent(out::add);
                T list = ops.createList(out.stream());
                DataResult<T> result = prefix == null || prefix.equals(ops.empty()) ? DataResult.success(list) : ops.mergeToList(prefix, out);
                return errors.isEmpty() ? result : DataResult.error(() -> String.join("; ", errors), result.resultOrPartial().orElse(list));
            }
            public <T> DataResult<Pair<List<E>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<T> in = stream.toList();
                    if (in.size() < min || in.size() > max) return DataResult.error(() -> sizeError(in.size(), min, max));
                    List<E> out = new ArrayList<>(in.size());
                    List<String> errors = new ArrayList<>();
                    for (T t : in) element.parse(ops, t).resultOrPartial(errors::add).ifPresent(out::add);
                    // The second value is always ops.empty() here, whereas DataFixerUpper's list
                    // codec puts the elements that failed to parse there, as a list.
                    Pair<List<E>, T> pair = Pair.of(Collections.unmodifiableList(out), ops.empty());
                    return errors.isEmpty() ? DataResult.success(pair) : DataResult.error(() -> String.join("; ", errors), pair);
                });
            }
            @Override public String toString() { return "ListCodec[" + element + "]"; }
        };
    }
    private static String sizeError(int size, int min, int max) {
        return "List size " + size + " is outside of range [" + min + ":" + max + "]";
    }
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                RecordBuilder<T> builder = ops.mapBuilder();
                input.forEach((k, v) -> builder.add(keyCodec.encodeStart(ops, k), valueCodec.encodeStart(ops, v)));
                return builder.build(prefix);
            }
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    map.entries().forEach(e -> {
                        Optional<K> k = keyCodec.parse(ops, e.getFirst()).resultOrPartial(errors::add);
                        Optional<V> v = valueCodec.parse(ops, e.getSecond()).resultOrPartial(errors::add);
                        if (k.isPresent() && v.isPresent() && out.putIfAbsent(k.get(), v.get()) != null) errors.add("Duplicate entry for key: '" + k.get() + "'");
                    });
                    Pair<Map<K, V>, T> pair = Pair.of(Collections.unmodifiableMap(out), input);
                    return errors.isEmpty() ? DataResult.success(pair) : DataResult.error(() -> String.join("; ", errors), pair);
                });
            }
            @Override public String toString() { return "UnboundedMapCodec[" + keyCodec + " -> " + valueCodec + "]"; }
        };
    }

    // ---- alternatives ----
    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(f -> first.encode(f, ops, prefix), s -> second.encode(s, ops, prefix));
            }
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<Either<F, S>, T>> a = first.decode(ops, input).map(p -> p.mapFirst(Either::left));
                if (a.isSuccess()) return a;
                DataResult<Pair<Either<F, S>, T>> b = second.decode(ops, input).map(p -> p.mapFirst(Either::right));
                if (b.isSuccess()) return b;
                // When both sides fail, any partial result is dropped here; DataFixerUpper's
                // either codec returns the first side that has a partial result before it falls
                // back to this combined error.
                return DataResult.error(() -> "Failed to parse either. First: " + a.error().orElseThrow().message()
                        + "; Second: " + b.error().orElseThrow().message());
            }
        };
    }
    static <E> Codec<E> withAlternative(Codec<E> primary, Codec<? extends E> alternative) {
        return either(primary, alternative).xmap(e -> e.map(Function.identity(), Function.identity()), Either::left);
    }

    // ---- dispatch on a type key ----
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatchMap(typeKey, type, codec).codec();
    }
    default <E> MapCodec<E> dispatchMap(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return MapCodec.dispatch(typeKey, this, type, codec);
    }

    // ---- ranges ----
    static Codec<Integer> intRange(int min, int max) { return INT.validate(range(min, max)); }
    static Codec<Float> floatRange(float min, float max) { return FLOAT.validate(range(min, max)); }
    static Codec<Double> doubleRange(double min, double max) { return DOUBLE.validate(range(min, max)); }
    private static <N extends Number & Comparable<N>> Function<N, DataResult<N>> range(N min, N max) {
        return value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0 ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value);
    }

    // ---- constants and laziness ----
    static <E> Codec<E> unit(Supplier<E> value) { return MapCodec.unit(value).codec(); }
    static <E> Codec<E> lazyInitialized(Supplier<Codec<E>> supplier) {
        return new Codec<>() {
            private Codec<E> codec;
            private Codec<E> get() { if (codec == null) codec = Objects.requireNonNull(supplier.get()); return codec; }
            public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) { return get().encode(input, ops, prefix); }
            public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) { return get().decode(ops, input); }
        };
    }
}
