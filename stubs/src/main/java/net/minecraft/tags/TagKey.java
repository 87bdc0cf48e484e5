// Stand-in for Minecraft's TagKey: names a tag of one registry; its members are bound by that registry (MappedRegistry.bindTags).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import java.util.concurrent.ConcurrentHashMap;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final ConcurrentHashMap<TagKey<?>, TagKey<?>> VALUES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        TagKey<T> key = new TagKey<>(registry, location);
        return (TagKey<T>) VALUES.computeIfAbsent(key, k -> k);
    }

    @Override public String toString() { return "TagKey[" + registry.identifier() + " / " + location + "]"; }
}
