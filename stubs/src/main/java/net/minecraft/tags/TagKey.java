// Stand-in for Minecraft's TagKey: names a tag of one registry; its members are bound by that registry (MappedRegistry.bindTags).
package net.minecraft.tags;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final ConcurrentHashMap<TagKey<?>, TagKey<?>> VALUES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        TagKey<T> key = new TagKey<>(registry, location);
        return (TagKey<T>) VALUES.computeIfAbsent(key, k -> k);
    }

    public static <T> Codec<TagKey<T>> codec(ResourceKey<? extends Registry<T>> registry) {
        return Identifier.CODEC.xmap(id -> create(registry, id), TagKey::location);
    }

    /** "#namespace:path" form used in data files. */
    public static <T> Codec<TagKey<T>> hashedCodec(ResourceKey<? extends Registry<T>> registry) {
        return Codec.STRING.comapFlatMap(s -> s.startsWith("#") ? Identifier.read(s.substring(1)).map(id -> create(registry, id))
                : DataResult.error(() -> "Not a tag id: " + s), t -> "#" + t.location);
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> other) { return registry == other; }

    @SuppressWarnings("unchecked")
    public <E> Optional<TagKey<E>> cast(ResourceKey<? extends Registry<E>> other) { return isFor(other) ? Optional.of((TagKey<E>) this) : Optional.empty(); }

    @Override public String toString() { return "TagKey[" + registry.identifier() + " / " + location + "]"; }
}
