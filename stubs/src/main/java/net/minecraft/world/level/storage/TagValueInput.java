// Stand-in for Minecraft's TagValueInput: a ValueInput that reads a CompoundTag through codecs.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final HolderLookup.Provider registries;
    private final DynamicOps<Tag> ops;
    private final CompoundTag input;

    private TagValueInput(HolderLookup.Provider registries, DynamicOps<Tag> ops, CompoundTag input) { this.registries = registries; this.ops = ops; this.input = input; }
    /**
     * The reporter is ignored here; Minecraft reports each value that fails to decode to it.
     */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) {
        return new TagValueInput(registries, ops(registries), tag);
    }
    static DynamicOps<Tag> ops(HolderLookup.Provider registries) {
        return registries == null ? NbtOps.INSTANCE : registries.createSerializationContext(NbtOps.INSTANCE);
    }

    @Override public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        return tag == null ? Optional.empty() : codec.parse(ops, tag).result();
    }
    @Override public Optional<ValueInput> child(String key) {
        return input.get(key) instanceof CompoundTag c ? Optional.of(new TagValueInput(registries, ops, c)) : Optional.empty();
    }
    @Override public ValueInput childOrEmpty(String key) { return child(key).orElseGet(() -> new TagValueInput(registries, ops, new CompoundTag())); }
    @Override public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        if (!(input.get(key) instanceof ListTag list)) return Optional.empty();
        List<T> out = new ArrayList<>();
        // Elements that fail to parse are dropped with no report, where Minecraft would report
        // them.
        for (Tag t : list) codec.parse(ops, t).result().ifPresent(out::add);
        return Optional.of(typedList(out));
    }
    @Override public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) { return list(key, codec).orElse(typedList(List.of())); }
    @Override public boolean getBooleanOr(String key, boolean fallback) { return read(key, Codec.BOOL).orElse(fallback); }
    @Override public short getShortOr(String key, short fallback) { return read(key, Codec.SHORT).orElse(fallback); }
    @Override public int getIntOr(String key, int fallback) { return read(key, Codec.INT).orElse(fallback); }
    @Override public long getLongOr(String key, long fallback) { return read(key, Codec.LONG).orElse(fallback); }
    @Override public float getFloatOr(String key, float fallback) { return read(key, Codec.FLOAT).orElse(fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return read(key, Codec.DOUBLE).orElse(fallback); }
    @Override public Optional<String> getString(String key) { return read(key, Codec.STRING); }
    @Override public String getStringOr(String key, String fallback) { return read(key, Codec.STRING).orElse(fallback); }

    private static <T> TypedInputList<T> typedList(List<T> items) {
        return new TypedInputList<>() {
            public boolean isEmpty() { return items.isEmpty(); }
            public Stream<T> stream() { return items.stream(); }
            public Iterator<T> iterator() { return items.iterator(); }
        };
    }
}
