// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags, so codecs read and write NBT.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.math.BigDecimal;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    public Tag empty() { return EndTag.INSTANCE; }
    public Tag emptyMap() { return new CompoundTag(); }
    /** Keeps the Java type of the number; an untyped number (e.g. from JSON) becomes int, long or double. */
    public Tag createNumeric(Number n) {
        // Minecraft's NbtOps turns every Number into a DoubleTag. Here an Integer, for example,
        // stays an IntTag.
        return switch (n) {
            case Byte b -> ByteTag.valueOf(b);
            case Short s -> ShortTag.valueOf(s);
            case Integer i -> IntTag.valueOf(i);
            case Long l -> LongTag.valueOf(l);
            case Float f -> FloatTag.valueOf(f);
            case Double d -> DoubleTag.valueOf(d);
            default -> {
                BigDecimal d = new BigDecimal(n.toString());
                if (d.stripTrailingZeros().scale() > 0) yield DoubleTag.valueOf(n.doubleValue());
                long l = d.longValue();
                yield l == (int) l ? IntTag.valueOf((int) l) : LongTag.valueOf(l);
            }
        };
    }
    public Tag createByte(byte value) { return ByteTag.valueOf(value); }
    public Tag createShort(short value) { return ShortTag.valueOf(value); }
    public Tag createInt(int value) { return IntTag.valueOf(value); }
    public Tag createLong(long value) { return LongTag.valueOf(value); }
    public Tag createFloat(float value) { return FloatTag.valueOf(value); }
    public Tag createDouble(double value) { return DoubleTag.valueOf(value); }
    public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }
    public Tag createString(String value) { return StringTag.valueOf(value); }

    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    public Tag createList(Stream<Tag> input) { return new ListTag(input.toList()); }
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return switch (input) {
            case ListTag l -> DataResult.success(List.copyOf(l).stream());
            case IntArrayTag a -> DataResult.success(IntStream.of(a.getAsIntArray()).mapToObj(IntTag::valueOf));
            case LongArrayTag a -> DataResult.success(LongStream.of(a.getAsLongArray()).mapToObj(LongTag::valueOf));
            default -> DataResult.error(() -> "Not a list: " + input);
        };
    }
    public DataResult<Tag> mergeToList(Tag list, Tag value) { return mergeToList(list, List.of(value)); }
    public DataResult<Tag> mergeToList(Tag list, List<Tag> values) {
        // Only an empty value or a ListTag can be extended here. Minecraft's NbtOps also accepts
        // byte, int and long array tags.
        if (list != EndTag.INSTANCE && !(list instanceof ListTag)) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        ListTag result = list instanceof ListTag l ? new ListTag(l) : new ListTag();
        result.addAll(values);
        return DataResult.success(result);
    }

    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(p -> tag.put(key(p.getFirst()), p.getSecond()));
        return tag;
    }
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        return input instanceof CompoundTag c
                ? DataResult.success(c.entrySet().stream().map(e -> Pair.of((Tag) StringTag.valueOf(e.getKey()), e.getValue())).toList().stream())
                : DataResult.error(() -> "Not a map: " + input);
    }
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        return mergeToMap(map, MapLike.forMap(java.util.Map.of(key, value), this));
    }
    public DataResult<Tag> mergeToMap(Tag map, MapLike<Tag> values) {
        if (map != EndTag.INSTANCE && !(map instanceof CompoundTag)) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        CompoundTag result = map instanceof CompoundTag c ? c.shallowCopy() : new CompoundTag();
        for (Pair<Tag, Tag> e : values.entries().toList()) {
            if (!(e.getFirst() instanceof StringTag k)) return DataResult.error(() -> "key is not a string: " + e.getFirst(), map);
            result.put(k.value(), e.getSecond());
        }
        return DataResult.success(result);
    }
    private static String key(Tag key) {
        if (key instanceof StringTag s) return s.value();
        throw new IllegalArgumentException("NBT map key is not a string: " + key);
    }
    /** To NBT itself (also wrapped in RegistryOps: empty() is EndTag) the tag is handed over as it is. */
    @SuppressWarnings("unchecked")
    @Override public <U> U convertTo(DynamicOps<U> out, Tag input) {
        if (out.empty() == EndTag.INSTANCE) return (U) input;
        return DynamicOps.super.convertTo(out, input);
    }
    @Override public String toString() { return "NBT"; }
}
