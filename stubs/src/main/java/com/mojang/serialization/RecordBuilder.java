// Stand-in for DataFixerUpper's RecordBuilder: collects the fields a MapCodec encodes, then builds the map.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One concrete class that tracks no lifecycle, whereas DataFixerUpper's RecordBuilder is an
 * interface with several implementations and a lifecycle set through setLifecycle.
 */
public final class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<T, T> entries = new LinkedHashMap<>();
    private final List<String> errors = new ArrayList<>();

    public RecordBuilder(DynamicOps<T> ops) { this.ops = ops; }
    public RecordBuilder<T> add(T key, DataResult<T> value) {
        value.resultOrPartial(errors::add).ifPresent(v -> entries.put(key, v));
        return this;
    }
    public RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
        key.resultOrPartial(errors::add).ifPresent(k -> add(k, value));
        return this;
    }
    public RecordBuilder<T> add(String key, DataResult<T> value) { return add(ops.createString(key), value); }
    public RecordBuilder<T> withErrorsFrom(DataResult<?> result) { result.error().ifPresent(e -> errors.add(e.message())); return this; }

    public DataResult<T> build(T prefix) {
        DataResult<T> built = ops.mergeToMap(prefix, MapLike.forMap(entries, ops));
        if (errors.isEmpty()) return built;
        String message = String.join("; ", errors);
        return DataResult.error(() -> message, built.resultOrPartial().orElse(null));
    }
}
