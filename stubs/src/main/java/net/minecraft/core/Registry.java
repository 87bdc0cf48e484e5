// Stand-in for Minecraft's Registry: id/key/value maps with holders and tags (see MappedRegistry).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import org.jetbrains.annotations.Nullable;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    Identifier ROOT_REGISTRY_NAME = Identifier.withDefaultNamespace("root");

    @Override ResourceKey<? extends Registry<T>> key();
    @Nullable Identifier getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    int getId(@Nullable T value);
    @Nullable T byId(int id);
    int size();
    @Nullable T getValue(@Nullable ResourceKey<T> key);
    @Nullable T getValue(@Nullable Identifier id);
    Optional<Holder.Reference<T>> get(Identifier id);
    Set<Identifier> keySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    Set<ResourceKey<T>> registryKeySet();
    boolean containsKey(Identifier id);
    boolean containsKey(ResourceKey<T> key);
    Holder<T> wrapAsHolder(T value);
    Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);

    default Optional<T> getOptional(@Nullable Identifier id) { return Optional.ofNullable(getValue(id)); }
    default Optional<T> getOptional(@Nullable ResourceKey<T> key) { return Optional.ofNullable(getValue(key)); }
    default T getValueOrThrow(ResourceKey<T> key) {
        T value = getValue(key);
        if (value == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return value;
    }
    default Stream<T> stream() { return StreamSupport.stream(spliterator(), false); }
    default Optional<Holder.Reference<T>> getRandom(RandomSource random) {
        var all = listElements().toList();
        return all.isEmpty() ? Optional.empty() : Optional.of(all.get(random.nextInt(all.size())));
    }
    default Optional<Holder.Reference<T>> getAny() { return listElements().findFirst(); }

    default Codec<T> byNameCodec() {
        return Identifier.CODEC.flatXmap(
                id -> getOptional(id).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                value -> { Identifier id = getKey(value); return id != null ? DataResult.success(id) : DataResult.error(() -> "Unknown registry element in " + key() + ": " + value); });
    }

    default Codec<Holder<T>> holderByNameCodec() {
        return Identifier.CODEC.flatXmap(
                id -> get(id).<DataResult<Holder<T>>>map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                holder -> holder.unwrapKey().map(k -> DataResult.success(k.identifier())).orElseGet(() -> DataResult.error(() -> "Unregistered holder in " + key() + ": " + holder)));
    }

    static <T> T register(Registry<? super T> registry, String name, T value) { return register(registry, Identifier.parse(name), value); }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create((ResourceKey<? extends Registry<V>>) registry.key(), id), value);
    }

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
