// Stand-in for DataFixerUpper's JsonOps: DynamicOps over gson JsonElements, so codecs read and write JSON.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Only the plain instance exists; DataFixerUpper's JsonOps also has a COMPRESSED instance.
 */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    public JsonElement empty() { return JsonNull.INSTANCE; }
    public JsonElement createNumeric(Number value) { return new JsonPrimitive(value); }
    public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }
    public JsonElement createString(String value) { return new JsonPrimitive(value); }

    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isNumber()) return DataResult.success(p.getAsNumber());
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean());
            if (p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }
    public DataResult<String> getStringValue(JsonElement input) {
        // A JSON number is refused here, whereas DataFixerUpper's JsonOps also reads a number
        // primitive as its string form.
        return input instanceof JsonPrimitive p && p.isString() ? DataResult.success(p.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    public JsonElement createList(Stream<JsonElement> input) {
        JsonArray array = new JsonArray();
        input.forEach(array::add);
        return array;
    }
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        return input instanceof JsonArray a ? DataResult.success(a.asList().stream().toList().stream()) : DataResult.error(() -> "Not a json array: " + input);
    }
    public DataResult<JsonElement> mergeToList(JsonElement list, JsonElement value) { return mergeToList(list, List.of(value)); }
    public DataResult<JsonElement> mergeToList(JsonElement list, List<JsonElement> values) {
        if (!(list instanceof JsonArray) && !(list instanceof JsonNull)) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        JsonArray result = new JsonArray();
        if (list instanceof JsonArray a) result.addAll(a);
        values.forEach(result::add);
        return DataResult.success(result);
    }

    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> map) {
        JsonObject object = new JsonObject();
        map.forEach(p -> object.add(p.getFirst().getAsString(), p.getSecond()));
        return object;
    }
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        return input instanceof JsonObject o
                ? DataResult.success(o.entrySet().stream().map(e -> Pair.of((JsonElement) new JsonPrimitive(e.getKey()), e.getValue())).toList().stream())
                : DataResult.error(() -> "Not a JSON object: " + input);
    }
    public DataResult<JsonElement> mergeToMap(JsonElement map, JsonElement key, JsonElement value) {
        return mergeToMap(map, MapLike.forMap(Map.of(key, value), this));
    }
    public DataResult<JsonElement> mergeToMap(JsonElement map, MapLike<JsonElement> values) {
        if (!(map instanceof JsonObject) && !(map instanceof JsonNull)) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        JsonObject result = new JsonObject();
        if (map instanceof JsonObject o) o.entrySet().forEach(e -> result.add(e.getKey(), e.getValue()));
        for (Pair<JsonElement, JsonElement> e : values.entries().toList()) {
            if (!(e.getFirst() instanceof JsonPrimitive k && k.isString())) return DataResult.error(() -> "key is not a string: " + e.getFirst(), map);
            result.add(k.getAsString(), e.getSecond());
        }
        return DataResult.success(result);
    }
    @Override public <U> U convertTo(DynamicOps<U> out, JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isBoolean()) return out.createBoolean(p.getAsBoolean());
        // Numbers go through out.createNumeric unchanged, while DataFixerUpper's JsonOps first
        // picks the smallest fitting type: byte, short, int, long, float or double.
        return DynamicOps.super.convertTo(out, input);
    }
    @Override public String toString() { return "JSON"; }
}
