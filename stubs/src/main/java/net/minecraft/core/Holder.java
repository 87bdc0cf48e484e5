// Stand-in for Minecraft's Holder: a registry entry (reference with key and tags) or a direct value.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import org.jetbrains.annotations.Nullable;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface Holder<T> {
    T value();
    boolean isBound();
    boolean is(Identifier id);
    boolean is(ResourceKey<T> key);
    boolean is(Predicate<ResourceKey<T>> predicate);
    boolean is(TagKey<T> tag);
    Stream<TagKey<T>> tags();
    Optional<ResourceKey<T>> unwrapKey();
    Kind kind();
    boolean canSerializeIn(HolderOwner<T> owner);

    @Deprecated
    default boolean is(Holder<T> other) { return this == other || other != null && other.isBound() && isBound() && value() == other.value(); }

    default String getRegisteredName() { return unwrapKey().map(k -> k.identifier().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    enum Kind { REFERENCE, DIRECT }

    record Direct<T>(T value) implements Holder<T> {
        public boolean isBound() { return true; }
        public boolean is(Identifier id) { return false; }
        public boolean is(ResourceKey<T> key) { return false; }
        public boolean is(Predicate<ResourceKey<T>> predicate) { return false; }
        public boolean is(TagKey<T> tag) { return false; }
        public Stream<TagKey<T>> tags() { return Stream.of(); }
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        public Kind kind() { return Kind.DIRECT; }
        public boolean canSerializeIn(HolderOwner<T> owner) { return true; }
        @Override public String toString() { return "Direct{" + value + "}"; }
    }

    class Reference<T> implements Holder<T> {
        private final Type type;
        private final HolderOwner<T> owner;
        private @Nullable ResourceKey<T> key;
        private @Nullable T value;
        private Set<TagKey<T>> tags = Set.of();

        protected Reference(Type type, HolderOwner<T> owner, @Nullable ResourceKey<T> key, @Nullable T value) {
            this.type = type; this.owner = owner; this.key = key; this.value = value;
        }

        public static <T> Reference<T> createStandAlone(HolderOwner<T> owner, ResourceKey<T> key) { return new Reference<>(Type.STAND_ALONE, owner, key, null); }
        public static <T> Reference<T> createIntrusive(HolderOwner<T> owner, @Nullable T value) { return new Reference<>(Type.INTRUSIVE, owner, null, value); }

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry " + owner);
            return key;
        }

        @Override public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            return value;
        }

        public HolderOwner<T> owner() { return owner; }
        public boolean isBound() { return key != null && value != null; }
        public boolean is(Identifier id) { return key().identifier().equals(id); }
        public boolean is(ResourceKey<T> k) { return key() == k; }
        public boolean is(Predicate<ResourceKey<T>> predicate) { return predicate.test(key()); }
        public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        public Stream<TagKey<T>> tags() { return tags.stream(); }
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key()); }
        public Kind kind() { return Kind.REFERENCE; }
        public boolean canSerializeIn(HolderOwner<T> o) { return owner.canSerializeIn(o); }

        // Filled by the registry that owns this reference.
        public void bindKey(ResourceKey<T> key) {
            if (this.key != null && this.key != key) throw new IllegalStateException("Can't change holder key: existing=" + this.key + ", new=" + key);
            this.key = key;
        }
        public void bindValue(T value) {
            if (type == Type.INTRUSIVE && this.value != value) throw new IllegalStateException("Can't change holder " + key + " value");
            this.value = value;
        }
        public void bindTags(Collection<TagKey<T>> tags) { this.tags = Set.copyOf(tags); }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }

        protected enum Type { STAND_ALONE, INTRUSIVE }
    }
}
