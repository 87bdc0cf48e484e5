// Stand-in for Minecraft's PatchedDataComponentMap: an item's default components with a per-stack patch.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

/**
 * The patch stores null for a removed default where Minecraft stores an empty Optional, and
 * patch() hands out this live map rather than a DataComponentPatch.
 */
public final class PatchedDataComponentMap implements DataComponentMap {
    private final DataComponentMap prototype;
    /** Values set on this stack; a null value marks a default component removed. */
    private final Map<DataComponentType<?>, Object> patch;

    public PatchedDataComponentMap(DataComponentMap prototype) { this(prototype, new LinkedHashMap<>()); }
    private PatchedDataComponentMap(DataComponentMap prototype, Map<DataComponentType<?>, Object> patch) { this.prototype = prototype; this.patch = patch; }

    @SuppressWarnings("unchecked") @Override @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        if (patch.containsKey(type)) return (T) patch.get(type);
        return prototype.get(type);
    }
    @Nullable public <T> T set(DataComponentType<T> type, @Nullable T value) {
        T old = get(type);
        if (Objects.equals(prototype.get(type), value)) patch.remove(type); else patch.put(type, value);
        return old;
    }
    @Nullable public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (prototype.get(type) != null) patch.put(type, null); else patch.remove(type);
        return old;
    }
    @Override public Set<DataComponentType<?>> keySet() {
        Set<DataComponentType<?>> keys = new LinkedHashSet<>(prototype.keySet());
        patch.forEach((k, v) -> { if (v == null) keys.remove(k); else keys.add(k); });
        return keys;
    }
    /** The patch against the defaults: type to value, null for a removed default. */
    public Map<DataComponentType<?>, Object> patch() { return patch; }
    public PatchedDataComponentMap copy() { return new PatchedDataComponentMap(prototype, new LinkedHashMap<>(patch)); }
    @Override public boolean equals(Object o) { return o instanceof PatchedDataComponentMap p && prototype.equals(p.prototype) && patch.equals(p.patch); }
    @Override public int hashCode() { return patch.hashCode(); }
}
