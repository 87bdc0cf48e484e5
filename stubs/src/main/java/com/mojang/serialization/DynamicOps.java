// Stand-in for DataFixerUpper's DynamicOps: reads and writes one serialized form (JSON, NBT, ...).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number value);
    T createString(String value);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    T createList(Stream<T> input);
    DataResult<Stream<T>> getStream(T input);
    T createMap(Stream<Pair<T, T>> map);
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);
    DataResult<T> mergeToList(T list, T value);
    DataResult<T> mergeToMap(T map, T key, T value);

    default T emptyMap() { return createMap(Stream.empty()); }
    default T createByte(byte value) { return createNumeric(value); }
    default T createShort(short value) { return createNumeric(value); }
    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }
    default T createBoolean(boolean value) { return createByte((byte) (value ? 1 : 0)); }
    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
    default T createMap(Map<T, T> map) { return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()))); }
    /** The entries of a map; JSON nulls count as absent. */
    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(s -> {
            // A repeated key keeps its last value here, while DataFixerUpper's default getMap
            // fails with an error on duplicate keys.
            Map<T, T> map = new LinkedHashMap<>();
            s.forEach(p -> { if (p.getSecond() != null && !p.getSecond().equals(empty())) map.put(p.getFirst(), p.getSecond()); });
            return MapLike.forMap(map, this);
        });
    }
    default DataResult<T> mergeToList(T list, List<T> values) {
        DataResult<T> result = DataResult.success(list);
        for (T value : values) result = result.flatMap(l -> mergeToList(l, value));
        return result;
    }
    /** Adds the entries to a map; an empty prefix becomes a new map. */
    default DataResult<T> mergeToMap(T map, MapLike<T> values) {
        DataResult<T> result = DataResult.success(map == null || map.equals(empty()) ? emptyMap() : map);
        for (Pair<T, T> e : values.entries().toList()) result = result.flatMap(m -> mergeToMap(m, e.getFirst(), e.getSecond()));
        return result;
    }
    default DataResult<T> mergeToPrimitive(T prefix, T value) {
        return prefix == null || prefix.equals(empty()) ? DataResult.success(value) : DataResult.error(() -> "Do not know how to append a primitive value " + value + " to " + prefix, value);
    }
    default RecordBuilder<T> mapBuilder() { return new RecordBuilder<>(this); }

    /** Converts a value of this form to another form (maps, lists, strings, numbers). */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        // DataFixerUpper leaves convertTo abstract for each form to define; this default tries
        // map, list, string and then number, and a value that is none of these becomes
        // out.empty().
        if (input == null || input.equals(empty())) return out.empty();
        DataResult<Stream<Pair<T, T>>> map = getMapValues(input);
        if (map.isSuccess()) return out.createMap(map.getOrThrow().map(p -> Pair.of(convertTo(out, p.getFirst()), convertTo(out, p.getSecond()))));
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) return out.createList(list.getOrThrow().map(e -> convertTo(out, e)));
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) return out.createString(string.getOrThrow());
        return getNumberValue(input).map(out::createNumeric).result().orElseGet(out::empty);
    }
}
