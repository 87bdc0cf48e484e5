// Host start: the loot tables of the data files, in a small form (pools of weighted item entries; set_count; the conditions
// survives_explosion and block_state_property), rolled for broken blocks (Block.DROPS) and for unpacked chests (LOOT_FILLER).
package host.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import org.jetbrains.annotations.Nullable;

public final class Loot {
    private static BiFunction<BlockState, ServerLevel, List<ItemStack>> standInDrops;

    private Loot() {}

    /** A number: a constant or {"type": "minecraft:uniform", "min", "max"}. */
    record Amount(int min, int max) {
        /**
         * Vanilla number providers are floats and come in more types, such as binomial. Only whole
         * constants and uniform ranges are read here, and roll draws an integer from min to max
         * inclusive: min 1, max 3 gives 1, 2 or 3.
         */
        static Amount parse(JsonElement json) {
            if (json.isJsonPrimitive()) return new Amount(json.getAsInt(), json.getAsInt());
            JsonObject o = json.getAsJsonObject();
            if (!o.get("type").getAsString().equals("minecraft:uniform")) throw new IllegalArgumentException("unknown number " + o);
            return new Amount(o.get("min").getAsInt(), o.get("max").getAsInt());
        }
        int roll(RandomSource random) { return min + random.nextInt(max - min + 1); }
    }

    /** A condition on the state being broken (null for a chest); explosions never reach this host's loot. */
    record Condition(@Nullable Identifier block, Map<String, String> properties) {
        static Condition parse(JsonObject json) {
            return switch (json.get("condition").getAsString()) {
                case "minecraft:survives_explosion" -> new Condition(null, Map.of());
                case "minecraft:block_state_property" -> new Condition(Identifier.parse(json.get("block").getAsString()),
                        json.getAsJsonObject("properties").entrySet().stream().collect(java.util.stream.Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getAsString())));
                default -> throw new IllegalArgumentException("unknown condition " + json.get("condition"));
            };
        }
        boolean test(@Nullable BlockState state) {
            if (block == null) return true;
            if (state == null || !BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(block)) return false;
            for (var e : properties.entrySet()) {
                Property<?> p = state.getBlock().getStateDefinition().getProperty(e.getKey());
                if (p == null || !value(state, p).equals(e.getValue())) return false;
            }
            return true;
        }
        private static <T extends Comparable<T>> String value(BlockState state, Property<T> p) { return p.getName(state.getValue(p)); }
    }

    record Entry(Item item, int weight, @Nullable Amount count, List<Condition> conditions) {}

    record Pool(Amount rolls, List<Entry> entries, List<Condition> conditions) {}

    public record Table(List<Pool> pools) {
        static Table parse(JsonObject json) {
            List<Pool> pools = new ArrayList<>();
            if (json.has("pools")) for (JsonElement p : json.getAsJsonArray("pools")) {
                JsonObject pool = p.getAsJsonObject();
                List<Entry> entries = new ArrayList<>();
                for (JsonElement e : pool.getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    // Only item entries are read; vanilla also has tag, alternatives and other
                    // entry types. An entry's quality is ignored, so luck has no effect.
                    if (!entry.get("type").getAsString().equals("minecraft:item")) throw new IllegalArgumentException("unknown entry " + entry.get("type"));
                    Identifier id = Identifier.parse(entry.get("name").getAsString());
                    Item item = BuiltInRegistries.ITEM.getOptional(id).orElseThrow(() -> new IllegalArgumentException("unknown item " + id));
                    Amount count = null;
                    if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions")) {
                        if (!f.getAsJsonObject().get("function").getAsString().equals("minecraft:set_count"))
                            throw new IllegalArgumentException("unknown function " + f);
                        // The add flag and any conditions of vanilla's set_count are not read.
                        // With several set_count functions the last one wins.
                        count = Amount.parse(f.getAsJsonObject().get("count"));
                    }
                    entries.add(new Entry(item, entry.has("weight") ? entry.get("weight").getAsInt() : 1, count, conditions(entry)));
                }
                // A pool's bonus_rolls and functions are not read.
                pools.add(new Pool(Amount.parse(pool.get("rolls")), entries, conditions(pool)));
            }
            return new Table(pools);
        }

        private static List<Condition> conditions(JsonObject json) {
            List<Condition> out = new ArrayList<>();
            if (json.has("conditions")) for (JsonElement c : json.getAsJsonArray("conditions")) out.add(Condition.parse(c.getAsJsonObject()));
            return out;
        }

        /** The stacks this table gives for a broken state (or null for a container). */
        public List<ItemStack> roll(@Nullable BlockState state, RandomSource random) {
            List<ItemStack> out = new ArrayList<>();
            for (Pool pool : pools) {
                if (!pool.conditions().stream().allMatch(c -> c.test(state))) continue;
                for (int r = pool.rolls().roll(random); r > 0; r--) {
                    List<Entry> open = pool.entries().stream().filter(e -> e.conditions().stream().allMatch(c -> c.test(state))).toList();
                    int total = open.stream().mapToInt(Entry::weight).sum();
                    if (total <= 0) break;
                    int pick = random.nextInt(total);
                    for (Entry e : open) {
                        if ((pick -= e.weight()) >= 0) continue;
                        int count = e.count() == null ? 1 : e.count().roll(random);
                        if (count > 0) out.add(new ItemStack(e.item(), count));
                        break;
                    }
                }
            }
            return out;
        }
    }

    /** Points block drops and chest loot at the tables. Vanilla blocks whose tables are not shipped keep the stand-in's drops. */
    static void install(Map<Identifier, Table> tables) {
        if (standInDrops == null) standInDrops = Block.DROPS;
        BiFunction<BlockState, ServerLevel, List<ItemStack>> fallback = standInDrops;
        Block.DROPS = (state, level) -> {
            if (!state.getBlock().properties().hasLootTable()) return List.of();
            Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            Table table = tables.get(Identifier.fromNamespaceAndPath(id.getNamespace(), "blocks/" + id.getPath()));
            if (table != null) return table.roll(state, level.getRandom());
            return id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) ? fallback.apply(state, level) : List.of();
        };
        RandomizableContainerBlockEntity.LOOT_FILLER = (container, key, seed, player) -> {
            Table table = tables.get(key.identifier());
            if (table == null) { DataPacks.LOG.warn("Unknown loot table {}", key.identifier()); return; }
            RandomSource random = seed == 0L ? RandomSource.create() : RandomSource.create(seed);
            List<Integer> empty = new ArrayList<>();
            for (int i = 0; i < container.getContainerSize(); i++) if (container.getItem(i).isEmpty()) empty.add(i);
            for (ItemStack stack : table.roll(null, random)) {
                if (empty.isEmpty()) break;
                // Vanilla shuffles the loot and splits stacks across empty slots. Here each whole
                // stack goes into one random empty slot.
                container.setItem(empty.remove(random.nextInt(empty.size())), stack);
            }
        };
    }
}
