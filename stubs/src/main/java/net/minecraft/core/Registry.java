// Stand-in for Minecraft's Registry: id/key/value maps with holders and tags (see MappedRegistry).
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import org.jetbrains.annotations.Nullable;
import java.util.Optional;
import java.util.Set;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    Identifier ROOT_REGISTRY_NAME = Identifier.withDefaultNamespace("root");

    @Override ResourceKey<? extends Registry<T>> key();
    @Nullable Identifier getKey(T value);
    @Nullable T getValue(@Nullable ResourceKey<T> key);
    @Nullable T getValue(@Nullable Identifier id);
    Optional<Holder.Reference<T>> get(Identifier id);
    Set<Identifier> keySet();
    boolean containsKey(Identifier id);
    boolean containsKey(ResourceKey<T> key);
    Holder<T> wrapAsHolder(T value);

    default Optional<T> getOptional(@Nullable Identifier id) { return Optional.ofNullable(getValue(id)); }

    static <T> T register(Registry<? super T> registry, String name, T value) { return register(registry, Identifier.parse(name), value); }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create((ResourceKey<? extends Registry<V>>) registry.key(), id), value);
    }

    /**
     * Registers with no registration info, where Minecraft passes RegistrationInfo.BUILT_IN to the
     * writable registry.
     */
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((WritableRegistry<V>) registry).register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return ((WritableRegistry<T>) registry).register(key, value);
    }

    @SuppressWarnings("unchecked")
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registerForHolder(registry, ResourceKey.create((ResourceKey<? extends Registry<T>>) registry.key(), id), value);
    }
}
