// Stand-in for Minecraft's HolderLookup: a holder getter that can also list its elements and tags.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();
    Stream<HolderSet.Named<T>> listTags();

    default Stream<ResourceKey<T>> listElementIds() { return listElements().map(Holder.Reference::key); }
    default Stream<TagKey<T>> listTagIds() { return listTags().map(HolderSet.Named::key); }

    interface RegistryLookup<T> extends HolderLookup<T>, HolderOwner<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    interface Provider {
        Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys();
        <T> Optional<? extends RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Registry " + key.identifier() + " not found"));
        }

        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) { return RegistryOps.create(ops, this); }

        static Provider create(Stream<? extends RegistryLookup<?>> lookups) {
            Map<ResourceKey<? extends Registry<?>>, RegistryLookup<?>> map =
                    lookups.collect(Collectors.toMap(l -> l.key(), Function.identity(), (a, b) -> b, java.util.LinkedHashMap::new));
            return new Provider() {
                public Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys() { return map.keySet().stream(); }
                @SuppressWarnings("unchecked")
                public <E> Optional<RegistryLookup<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                    return Optional.ofNullable((RegistryLookup<E>) map.get(key));
                }
            };
        }
    }
}
