// Stand-in helper (vanilla uses RegistryFileCodec / RegistryCodecs): codecs for worldgen holders, written as the registry id when the
// holder is registered and inline otherwise; ids are read back through the registry lookups of a RegistryOps.
package net.minecraft.data.worldgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

public final class HolderCodecs {
    private HolderCodecs() {}

    public static <E> Codec<Holder<E>> holder(ResourceKey<? extends Registry<E>> registry, Codec<E> direct) {
        return new Codec<>() {
            // Unlike vanilla's RegistryFileCodec, a keyed holder becomes its id under any ops, not
            // just RegistryOps that own this registry.
            @Override public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
                Optional<ResourceKey<E>> key = input.unwrapKey();
                return key.isPresent() ? Identifier.CODEC.encode(key.get().identifier(), ops, prefix) : direct.encode(input.value(), ops, prefix);
            }

            // Vanilla decodes inline without RegistryOps; here any id-shaped input is looked up
            // and fails outside RegistryOps.
            @Override public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<Identifier, T>> id = Identifier.CODEC.decode(ops, input);
                if (id.isError()) return direct.decode(ops, input).map(pair -> pair.mapFirst(Holder::direct));
                Pair<Identifier, T> found = id.getOrThrow();
                return lookup(registry, ops, found.getFirst()).map(holder -> Pair.of(holder, found.getSecond()));
            }
        };
    }

    /** A list of registered holders written as their ids. */
    public static <E> Codec<HolderSet<E>> list(ResourceKey<? extends Registry<E>> registry) {
        Codec<Holder<E>> element = holder(registry, Codec.unit(() -> {
            throw new IllegalStateException("Inline " + registry.identifier() + " entries are not readable");
        }));
        return element.listOf().xmap(holders -> HolderSet.direct(holders), set -> set.stream().toList());
    }

    private static <E, T> DataResult<Holder<E>> lookup(ResourceKey<? extends Registry<E>> registry, DynamicOps<T> ops, Identifier id) {
        if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "Cannot look up " + id + " without registries");
        Optional<HolderGetter<E>> getter = registryOps.getter(registry);
        if (getter.isEmpty()) return DataResult.error(() -> "Unknown registry " + registry.identifier());
        return getter.get().get(ResourceKey.create(registry, id)).<DataResult<Holder<E>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown " + registry.identifier() + " entry " + id));
    }

}
