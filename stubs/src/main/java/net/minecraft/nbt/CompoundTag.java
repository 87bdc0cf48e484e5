// Stand-in for Minecraft's CompoundTag: an NBT map from names to tags, with typed getters and setters.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class CompoundTag implements Tag {
    /** Any map in any form, converted to and from NBT. */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        public <T> DataResult<T> encode(CompoundTag input, DynamicOps<T> ops, T prefix) {
            T value = NbtOps.INSTANCE.convertTo(ops, input.copy());
            return prefix == null || prefix.equals(ops.empty()) ? DataResult.success(value) : ops.getMap(value).flatMap(m -> ops.mergeToMap(prefix, m));
        }
        public <T> DataResult<Pair<CompoundTag, T>> decode(DynamicOps<T> ops, T input) {
            return ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag c ? DataResult.success(Pair.of(c.copy(), ops.empty()))
                    : DataResult.error(() -> "Not a compound tag: " + input);
        }
        @Override public String toString() { return "CompoundTag"; }
    };
    private final Map<String, Tag> tags;

    /**
     * Entries keep insertion order here, so write, toString and iteration follow the order of the
     * puts. Minecraft backs CompoundTag with a HashMap, whose order is not fixed.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }
    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    public byte getId() { return TAG_COMPOUND; }
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }
    /** A copy sharing the child tags. */
    CompoundTag shallowCopy() { return new CompoundTag(new LinkedHashMap<>(tags)); }
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }
    public void putString(String key, String value) { put(key, StringTag.valueOf(value)); }
    public void putBoolean(String key, boolean value) { put(key, ByteTag.valueOf(value)); }
    public void putInt(String key, int value) { put(key, IntTag.valueOf(value)); }
    public void putIntArray(String key, int[] value) { put(key, new IntArrayTag(value)); }

    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Set<String> getAllKeys() { return tags.keySet(); }
    public Set<Map.Entry<String, Tag>> entrySet() { return tags.entrySet(); }
    public int size() { return tags.size(); }
    public void remove(String key) { tags.remove(key); }

    // Getters in the form the mod calls: a missing or mistyped entry gives 0, "", false or an empty tag.
    private NumericTag number(String key) { return tags.get(key) instanceof NumericTag n ? n : ByteTag.ZERO; }
    public int getInt(String key) { return number(key).getAsInt(); }
    public String getString(String key) { return tags.get(key) instanceof StringTag s ? s.value() : ""; }
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    public int[] getIntArray(String key) { return tags.get(key) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0]; }
    public String getStringOr(String key, String fallback) { return tags.get(key) instanceof StringTag s ? s.value() : fallback; }
    public int getIntOr(String key, int fallback) { return tags.get(key) instanceof NumericTag n ? n.getAsInt() : fallback; }
    public boolean getBooleanOr(String key, boolean fallback) { return tags.get(key) instanceof NumericTag n ? n.getAsByte() != 0 : fallback; }
    public ListTag getListOrEmpty(String key) { return tags.get(key) instanceof ListTag l ? l : new ListTag(); }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() {
        return tags.entrySet().stream().map(e -> (e.getKey().matches("[A-Za-z0-9._+-]+") ? e.getKey() : StringTag.quote(e.getKey())) + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
