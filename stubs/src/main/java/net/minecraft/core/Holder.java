// Stand-in for Minecraft's Holder: a registry entry (reference with key and tags) or a direct value.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import org.jetbrains.annotations.Nullable;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/**
 * Only the lookup and binding members are kept here; Minecraft's Holder also has tags(), kind()
 * and canSerializeIn, which this stub does not define.
 */
public interface Holder<T> {
    T value();
    boolean isBound();
    boolean is(ResourceKey<T> key);
    boolean is(TagKey<T> tag);
    Optional<ResourceKey<T>> unwrapKey();

    default String getRegisteredName() { return unwrapKey().map(k -> k.identifier().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        public boolean isBound() { return true; }
        public boolean is(ResourceKey<T> key) { return false; }
        public boolean is(TagKey<T> tag) { return false; }
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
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

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry " + owner);
            return key;
        }

        @Override public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            return value;
        }

        public boolean isBound() { return key != null && value != null; }
        public boolean is(ResourceKey<T> k) { return key() == k; }
        public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key()); }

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
