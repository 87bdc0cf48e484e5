// Stand-in for Minecraft's MappedRegistry: the real in-memory registry (ids, keys, holders, tags).
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import org.jetbrains.annotations.Nullable;
import java.util.*;
import java.util.stream.Stream;

/**
 * Unlike Minecraft's MappedRegistry, this one never freezes and takes no registration info, so
 * register keeps accepting new entries at any point.
 */
public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final @Nullable Identifier defaultKey;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<Identifier, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> intrusive = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    /** defaultKey: the entry getValue answers for unknown ids (like minecraft:air for blocks), once registered. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, @Nullable Identifier defaultKey) { this.key = key; this.defaultKey = defaultKey; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value) {
        Objects.requireNonNull(value);
        if (byKey.containsKey(k)) throw new IllegalStateException("Adding duplicate key '" + k + "' to registry " + key);
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key);
        Holder.Reference<T> ref = intrusive.remove(value);
        if (ref == null) ref = Holder.Reference.createStandAlone(this, k);
        ref.bindKey(k);
        ref.bindValue(value);
        toId.put(value, byId.size());
        byId.add(ref);
        byKey.put(k, ref);
        byLocation.put(k.identifier(), ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        Map<Holder.Reference<T>, List<TagKey<T>>> perHolder = new IdentityHashMap<>();
        byKey.values().forEach(ref -> perHolder.put(ref, new ArrayList<>()));
        tags.clear();
        newTags.forEach((tag, holders) -> {
            for (Holder<T> h : holders) if (h instanceof Holder.Reference<T> ref && perHolder.containsKey(ref)) perHolder.get(ref).add(tag);
            getOrCreateTag(tag).bind(holders);
        });
        perHolder.forEach(Holder.Reference::bindTags);
    }

    public synchronized HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) { return tags.computeIfAbsent(tag, t -> new HolderSet.Named<>(this, t)); }

    /**
     * With a default key, getValue falls back as Minecraft's DefaultedMappedRegistry does, but
     * getKey still gives null for an unregistered value, where that class returns the default key.
     */
    @Override public @Nullable Identifier getKey(T value) { var ref = byValue.get(value); return ref == null ? null : ref.key().identifier(); }
    @Override public @Nullable T getValue(@Nullable ResourceKey<T> k) { var ref = byKey.get(k); return ref != null ? ref.value() : defaultValue(); }
    @Override public @Nullable T getValue(@Nullable Identifier id) { var ref = byLocation.get(id); return ref != null ? ref.value() : defaultValue(); }
    private @Nullable T defaultValue() { var ref = defaultKey == null ? null : byLocation.get(defaultKey); return ref == null ? null : ref.value(); }
    @Override public Optional<T> getOptional(@Nullable Identifier id) { return Optional.ofNullable(byLocation.get(id)).map(Holder.Reference::value); }
    @Override public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byLocation.get(id)); }
    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return Optional.ofNullable(byKey.get(k)); }
    @Override public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }
    @Override public Set<Identifier> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }
    @Override public boolean containsKey(Identifier id) { return byLocation.containsKey(id); }
    @Override public boolean containsKey(ResourceKey<T> k) { return byKey.containsKey(k); }
    @Override public Holder<T> wrapAsHolder(T value) { var ref = byValue.get(value); return ref != null ? ref : Holder.direct(value); }
    @Override public Stream<Holder.Reference<T>> listElements() { return List.copyOf(byId).stream(); }
    @Override public Stream<HolderSet.Named<T>> listTags() { return List.copyOf(tags.values()).stream(); }
    @Override public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).toList().iterator(); }
    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
