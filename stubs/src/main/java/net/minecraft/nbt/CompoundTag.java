// Stand-in for Minecraft's CompoundTag: an NBT map from names to tags, with typed getters and setters.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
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
    public void putByte(String key, byte value) { put(key, ByteTag.valueOf(value)); }
    public void putShort(String key, short value) { put(key, ShortTag.valueOf(value)); }
    public void putInt(String key, int value) { put(key, IntTag.valueOf(value)); }
    public void putLong(String key, long value) { put(key, LongTag.valueOf(value)); }
    public void putFloat(String key, float value) { put(key, FloatTag.valueOf(value)); }
    public void putDouble(String key, double value) { put(key, DoubleTag.valueOf(value)); }
    public void putIntArray(String key, int[] value) { put(key, new IntArrayTag(value)); }
    public void putLongArray(String key, long[] value) { put(key, new LongArrayTag(value)); }
    /** A UUID is stored as an int array of four. */
    public void putUUID(String key, UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        putIntArray(key, new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public boolean contains(String key, int type) {
        byte id = getTagType(key);
        return id == type || type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }
    public byte getTagType(String key) { Tag t = tags.get(key); return t == null ? TAG_END : t.getId(); }
    public Set<String> getAllKeys() { return tags.keySet(); }
    public Set<String> keySet() { return tags.keySet(); }
    public Set<Map.Entry<String, Tag>> entrySet() { return tags.entrySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public void remove(String key) { tags.remove(key); }
    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((k, v) -> {
            if (v instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine) mine.merge(c);
            else put(k, v.copy());
        });
        return this;
    }

    // Getters in the form the mod calls: a missing or mistyped entry gives 0, "", false or an empty tag.
    private NumericTag number(String key) { return tags.get(key) instanceof NumericTag n ? n : ByteTag.ZERO; }
    public byte getByte(String key) { return number(key).getAsByte(); }
    public short getShort(String key) { return number(key).getAsShort(); }
    public int getInt(String key) { return number(key).getAsInt(); }
    public long getLong(String key) { return number(key).getAsLong(); }
    public float getFloat(String key) { return number(key).getAsFloat(); }
    public double getDouble(String key) { return number(key).getAsDouble(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public String getString(String key) { return tags.get(key) instanceof StringTag s ? s.value() : ""; }
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(String key, int elementType) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType) ? l : new ListTag();
    }
    public int[] getIntArray(String key) { return tags.get(key) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0]; }
    public long[] getLongArray(String key) { return tags.get(key) instanceof LongArrayTag t ? t.getAsLongArray() : new long[0]; }
    public boolean hasUUID(String key) { return tags.get(key) instanceof IntArrayTag t && t.size() == 4; }
    public UUID getUUID(String key) {
        int[] a = getIntArray(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
    public String getStringOr(String key, String fallback) { return tags.get(key) instanceof StringTag s ? s.value() : fallback; }
    public int getIntOr(String key, int fallback) { return tags.get(key) instanceof NumericTag n ? n.getAsInt() : fallback; }
    public long getLongOr(String key, long fallback) { return tags.get(key) instanceof NumericTag n ? n.getAsLong() : fallback; }
    public boolean getBooleanOr(String key, boolean fallback) { return tags.get(key) instanceof NumericTag n ? n.getAsByte() != 0 : fallback; }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key); }
    public ListTag getListOrEmpty(String key) { return tags.get(key) instanceof ListTag l ? l : new ListTag(); }

    // Codec access, as Minecraft 26.x has it.
    public <T> Optional<T> read(String key, Codec<T> codec) { return read(key, codec, NbtOps.INSTANCE); }
    public <T> Optional<T> read(String key, Codec<T> codec, DynamicOps<Tag> ops) {
        Tag tag = tags.get(key);
        return tag == null ? Optional.empty() : codec.parse(ops, tag).result();
    }
    public <T> Optional<T> read(MapCodec<T> codec) { return read(codec, NbtOps.INSTANCE); }
    public <T> Optional<T> read(MapCodec<T> codec, DynamicOps<Tag> ops) { return codec.codec().parse(ops, this).result(); }
    public <T> void store(String key, Codec<T> codec, T value) { store(key, codec, NbtOps.INSTANCE, value); }
    public <T> void store(String key, Codec<T> codec, DynamicOps<Tag> ops, T value) { codec.encodeStart(ops, value).result().ifPresent(t -> put(key, t)); }
    public <T> void store(MapCodec<T> codec, T value) { store(codec, NbtOps.INSTANCE, value); }
    public <T> void store(MapCodec<T> codec, DynamicOps<Tag> ops, T value) {
        codec.codec().encode(value, ops, this).result().ifPresent(t -> { if (t instanceof CompoundTag c && c != this) tags.putAll(c.tags); });
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() {
        return tags.entrySet().stream().map(e -> (e.getKey().matches("[A-Za-z0-9._+-]+") ? e.getKey() : StringTag.quote(e.getKey())) + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
