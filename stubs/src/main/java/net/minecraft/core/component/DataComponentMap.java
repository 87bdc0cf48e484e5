// Stand-in for Minecraft's DataComponentMap: a read-only map of data components.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

public interface DataComponentMap {
    DataComponentMap EMPTY = new Simple(Map.of());

    @Nullable <T> T get(DataComponentType<? extends T> type);
    Set<DataComponentType<?>> keySet();
    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v != null ? v : fallback; }
    default boolean has(DataComponentType<?> type) { return get(type) != null; }

    static Builder builder() { return new Builder(); }

    record Simple(Map<DataComponentType<?>, Object> map) implements DataComponentMap {
        @SuppressWarnings("unchecked") @Override @Nullable public <T> T get(DataComponentType<? extends T> type) { return (T) map.get(type); }
        @Override public Set<DataComponentType<?>> keySet() { return map.keySet(); }
    }

    final class Builder {
        private final Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();
        public <T> Builder set(DataComponentType<T> type, @Nullable T value) { if (value == null) map.remove(type); else map.put(type, value); return this; }
        public DataComponentMap build() { return new Simple(Map.copyOf(map)); }
    }
}
