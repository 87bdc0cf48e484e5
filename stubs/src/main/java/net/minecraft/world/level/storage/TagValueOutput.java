// Stand-in for Minecraft's TagValueOutput: a ValueOutput that writes into a CompoundTag through codecs.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;
import org.jetbrains.annotations.Nullable;

public class TagValueOutput implements ValueOutput {
    private final DynamicOps<Tag> ops;
    private final CompoundTag output;

    TagValueOutput(DynamicOps<Tag> ops, CompoundTag output) { this.ops = ops; this.output = output; }
    /**
     * The reporter is ignored here; Minecraft reports each value that fails to encode to it.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        return new TagValueOutput(TagValueInput.ops(registries), new CompoundTag());
    }
    public CompoundTag buildResult() { return output; }

    /**
     * A value that fails to encode is skipped with no report, where Minecraft would report it.
     */
    @Override public <T> void store(String key, Codec<T> codec, T value) { codec.encodeStart(ops, value).result().ifPresent(t -> output.put(key, t)); }
    @Override public <T> void storeNullable(String key, Codec<T> codec, @Nullable T value) { if (value != null) store(key, codec, value); }
    @Override public void putBoolean(String key, boolean value) { store(key, Codec.BOOL, value); }
    @Override public void putShort(String key, short value) { store(key, Codec.SHORT, value); }
    @Override public void putInt(String key, int value) { store(key, Codec.INT, value); }
    @Override public void putLong(String key, long value) { store(key, Codec.LONG, value); }
    @Override public void putFloat(String key, float value) { store(key, Codec.FLOAT, value); }
    @Override public void putDouble(String key, double value) { store(key, Codec.DOUBLE, value); }
    @Override public void putString(String key, String value) { store(key, Codec.STRING, value); }
    @Override public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        output.put(key, child);
        return new TagValueOutput(ops, child);
    }
    @Override public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        ListTag list = new ListTag();
        output.put(key, list);
        return new TypedOutputList<>() {
            public void add(T value) { codec.encodeStart(ops, value).result().ifPresent(list::add); }
            public boolean isEmpty() { return list.isEmpty(); }
        };
    }
    @Override public void discard(String key) { output.remove(key); }
}
