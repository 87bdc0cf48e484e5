// Stand-in for Minecraft's ItemStack: an item, a count and data components, with codecs for saving and the network.
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;
import org.jetbrains.annotations.Nullable;

public final class ItemStack implements DataComponentHolder {
    public static final ItemStack EMPTY = new ItemStack();

    /** The component patch of a stack as a codec: id -> value, "!id" -> {} for a removed default. */
    private static final Codec<Map<DataComponentType<?>, Object>> PATCH_CODEC = new Codec<>() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override public <T> DataResult<T> encode(Map<DataComponentType<?>, Object> patch, DynamicOps<T> ops, T prefix) {
            Map<T, T> out = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Object> e : patch.entrySet()) {
                DataComponentType type = e.getKey();
                if (type.codec() == null) continue;
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (e.getValue() == null) { out.put(ops.createString("!" + id), ops.emptyMap()); continue; }
                DataResult<T> value = type.codec().encodeStart(ops, e.getValue());
                if (value.result().isEmpty()) return DataResult.error(() -> "Cannot encode component " + id);
                out.put(ops.createString(id.toString()), value.result().get());
            }
            return DataResult.success(ops.createMap(out));
        }
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override public <T> DataResult<Pair<Map<DataComponentType<?>, Object>, T>> decode(DynamicOps<T> ops, T input) {
            var entries = ops.getMapValues(input);
            if (entries.result().isEmpty()) return DataResult.error(() -> "Not a component map: " + input);
            Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();
            for (Pair<T, T> e : (Iterable<Pair<T, T>>) entries.result().get()::iterator) {
                String key = ops.getStringValue(e.getFirst()).result().orElse("");
                boolean removed = key.startsWith("!");
                DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(removed ? key.substring(1) : key));
                if (type == null || type.codec() == null) continue;
                if (removed) { patch.put(type, null); continue; }
                var value = type.codec().parse(ops, e.getSecond()).result();
                // Unknown types and values that fail to parse are dropped silently in this stub,
                // where Minecraft's component patch codec reports an error.
                if (value.isPresent()) patch.put(type, value.get());
            }
            return DataResult.success(Pair.of(patch, input));
        }
    };
    private static final Codec<Item> ITEM_CODEC = Identifier.CODEC.xmap(id -> BuiltInRegistries.ITEM.getValue(id), item -> BuiltInRegistries.ITEM.getKey(item));

    /**
     * Count is read as any int in this stub, unlike Minecraft's codec, which limits it to 1
     * through 99.
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            ITEM_CODEC.fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            PATCH_CODEC.optionalFieldOf("components", Map.of()).forGetter(s -> s.components.patch())
    ).apply(i, ItemStack::fromParts));
    /** Like CODEC, but the empty stack is written as an empty map and read back from one. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            return stack.isEmpty() ? DataResult.success(ops.emptyMap()) : CODEC.encode(stack, ops, prefix);
        }
        @Override public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            var entries = ops.getMapValues(input).result();
            if (entries.isPresent() && entries.get().findAny().isEmpty()) return DataResult.success(Pair.of(EMPTY, input));
            return CODEC.decode(ops, input);
        }
    };

    /**
     * The wire layout differs from Minecraft's: here items and component types go as identifier
     * strings, each component followed by a present flag, whereas Minecraft writes numeric
     * registry ids and separate added and removed counts.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            if (count <= 0) return EMPTY;
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(buf.readUtf()));
            ItemStack stack = new ItemStack(item, count);
            int n = buf.readVarInt();
            for (int k = 0; k < n; k++) {
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(buf.readUtf()));
                if (buf.readBoolean()) readInto(stack, type, buf); else stack.components.remove(type);
            }
            return stack;
        }
        @SuppressWarnings({"unchecked", "rawtypes"})
        private static void readInto(ItemStack stack, DataComponentType type, RegistryFriendlyByteBuf buf) {
            stack.components.set(type, type.streamCodec().decode(buf));
        }
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) { buf.writeVarInt(0); return; }
            buf.writeVarInt(stack.count);
            buf.writeUtf(BuiltInRegistries.ITEM.getKey(stack.item).toString());
            Map<DataComponentType<?>, Object> synced = new LinkedHashMap<>();
            stack.components.patch().forEach((t, v) -> { if (t.streamCodec() != null) synced.put(t, v); });
            buf.writeVarInt(synced.size());
            for (Map.Entry<DataComponentType<?>, Object> e : synced.entrySet()) {
                buf.writeUtf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()).toString());
                buf.writeBoolean(e.getValue() != null);
                if (e.getValue() != null) ((StreamCodec) e.getKey().streamCodec()).encode(buf, e.getValue());
            }
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = new StreamCodec<>() {
        @Override public ItemStack decode(RegistryFriendlyByteBuf buf) {
            ItemStack s = OPTIONAL_STREAM_CODEC.decode(buf);
            // Throws IllegalStateException in this stub, unlike Minecraft, which throws
            // DecoderException here and EncoderException when encoding.
            if (s.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
            return s;
        }
        @Override public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
            OPTIONAL_STREAM_CODEC.encode(buf, stack);
        }
    };

    @Nullable private final Item item;
    private int count;
    private final PatchedDataComponentMap components;

    private ItemStack() { item = null; components = new PatchedDataComponentMap(DataComponentMap.EMPTY); }
    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this(item.asItem(), count, new PatchedDataComponentMap(item.asItem().components())); }
    private ItemStack(Item item, int count, PatchedDataComponentMap components) { this.item = item; this.count = count; this.components = components; }

    private static ItemStack fromParts(Item item, int count, Map<DataComponentType<?>, Object> patch) {
        ItemStack s = new ItemStack(item, count);
        s.components.patch().putAll(patch);
        return s;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public void consume(int n, @Nullable net.minecraft.world.entity.LivingEntity user) {
        if (user == null || !user.hasInfiniteMaterials()) shrink(n);
    }
    public ItemStack consumeAndReturn(int n, @Nullable net.minecraft.world.entity.LivingEntity user) {
        ItemStack taken = copyWithCount(n);
        consume(n, user);
        return taken;
    }
    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy()); }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }
    public ItemStack copyAndClear() { ItemStack c = copy(); setCount(0); return c; }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(net.minecraft.tags.TagKey<Item> tag) { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag); }

    @Override public DataComponentMap getComponents() { return isEmpty() ? DataComponentMap.EMPTY : components; }
    @Nullable public <T> T set(DataComponentType<T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        return value == null ? components.remove(type) : components.set(type, value);
    }
    @Nullable public <T> T remove(DataComponentType<? extends T> type) { return this == EMPTY ? null : components.remove(type); }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    /**
     * Any damageable item is unstackable in this stub, unlike Minecraft, which still stacks
     * damageable items that are not yet damaged.
     */
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    /**
     * Ignores the unbreakable component, unlike Minecraft, which treats an unbreakable stack as
     * not damageable.
     */
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage())); }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        // Does not fall back to a written book's title, unlike Minecraft, which uses a non-blank
        // title when no custom name is set.
        return custom != null ? custom : getItemName();
    }
    public Component getItemName() { return getItem().getName(this); }

    public static boolean matches(ItemStack a, ItemStack b) { return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }
    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.item == b.item && componentsEqual(a, b);
    }
    private static boolean componentsEqual(ItemStack a, ItemStack b) {
        var keys = a.components.keySet();
        if (!keys.equals(b.components.keySet())) return false;
        for (DataComponentType<?> t : keys) if (!Objects.equals(a.components.get(t), b.components.get(t))) return false;
        return true;
    }
    @Override public String toString() { return getCount() + " " + (isEmpty() ? "air" : BuiltInRegistries.ITEM.getKey(item)); }
}
