// Stand-in for NeoForge's DeferredHolder: a holder for a registry entry that is filled when the registry is.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import org.jetbrains.annotations.Nullable;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private @Nullable Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) { return new DeferredHolder<>(key); }

    /** Binds to the registered entry; looks it up in the built-in registries if not bound yet. */
    @SuppressWarnings("unchecked")
    private @Nullable Holder<R> bind() {
        if (holder == null) {
            Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.getValue(key.registry());
            if (registry != null) holder = registry.get(key.identifier()).orElse(null);
        }
        return holder;
    }

    void bind(Holder<R> holder) { this.holder = holder; }

    private Holder<R> bound() {
        Holder<R> h = bind();
        if (h == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return h;
    }

    @SuppressWarnings("unchecked")
    @Override public T get() { return (T) bound().value(); }
    @Override public R value() { return bound().value(); }
    public Identifier getId() { return key.identifier(); }

    @Override public boolean isBound() { return bind() != null && holder.isBound(); }
    @Override public boolean is(ResourceKey<R> key) { return key.equals(this.key); }
    @Override public boolean is(TagKey<R> tag) { return isBound() && holder.is(tag); }
    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    @Override public boolean equals(Object o) { return o instanceof DeferredHolder<?, ?> h && h.key.equals(key); }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
