// Host start: decodes the worldgen data files the mod ships (placed features, structure sets) into the stand-in worldgen
// objects. Only the vanilla feature, state-provider and modifier types these files use are known.
package host.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.placement.PlacementUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.MonsterRoomFeature;
import net.minecraft.world.level.levelgen.feature.SimpleBlockFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.RarityFilter;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

final class Worldgen {
    private Worldgen() {}

    /** {"feature": {"type", "config"}, "placement": [modifiers]} with an inline configured feature. */
    static PlacedFeature placedFeature(JsonObject json) {
        List<PlacementModifier> modifiers = new ArrayList<>();
        if (json.has("placement")) for (JsonElement m : json.getAsJsonArray("placement")) modifiers.add(modifier(m.getAsJsonObject()));
        return new PlacedFeature(Holder.direct(feature(json.getAsJsonObject("feature"))), modifiers);
    }

    private static Feature feature(JsonObject json) {
        JsonObject config = json.has("config") ? json.getAsJsonObject("config") : new JsonObject();
        return switch (json.get("type").getAsString()) {
            case "minecraft:monster_room" -> new MonsterRoomFeature();
            // Only base_height of the trunk placer is read. Vanilla's height_rand_a and
            // height_rand_b, foliage placer, dirt provider and decorators are ignored.
            case "minecraft:tree" -> new TreeFeature(stateProvider(config.getAsJsonObject("trunk_provider")),
                    stateProvider(config.getAsJsonObject("foliage_provider")), config.getAsJsonObject("trunk_placer").get("base_height").getAsInt());
            case "minecraft:simple_block" -> new SimpleBlockFeature(BlockStateProvider.holderOf(stateProvider(config.getAsJsonObject("to_place"))));
            // A fallen tree is plain here: one trunk block on the ground.
            case "minecraft:fallen_tree" -> new SimpleBlockFeature(BlockStateProvider.holderOf(stateProvider(config.getAsJsonObject("trunk_provider"))));
            // Vanilla's no-op feature reports success; this one returns false.
            case "minecraft:no_op" -> new Feature() {
                @Override public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) { return false; }
            };
            default -> throw new IllegalArgumentException("unknown feature type " + json.get("type"));
        };
    }

    /**
     * Vanilla also has weighted, rotated and noise state providers; any of these throws here.
     */
    private static BlockState stateProvider(JsonObject json) {
        if (!json.get("type").getAsString().equals("minecraft:simple_state_provider"))
            throw new IllegalArgumentException("unknown state provider " + json.get("type"));
        return blockState(json.getAsJsonObject("state"));
    }

    /** {"Name": block id, "Properties": {name: value}}. */
    static BlockState blockState(JsonObject json) {
        Identifier id = Identifier.parse(json.get("Name").getAsString());
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElseThrow(() -> new IllegalArgumentException("unknown block " + id));
        BlockState state = block.defaultBlockState();
        if (json.has("Properties")) for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("Properties").entrySet())
            state = with(state, block.getStateDefinition().getProperty(e.getKey()), e.getValue().getAsString());
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        if (property == null) throw new IllegalArgumentException("unknown property in " + state);
        return state.setValue(property, property.getValue(value).orElseThrow(() -> new IllegalArgumentException("bad value " + value)));
    }

    private static PlacementModifier modifier(JsonObject json) {
        return switch (json.get("type").getAsString()) {
            // Vanilla accepts an int provider such as uniform for count. Only a plain integer is
            // read here.
            case "minecraft:count" -> PlacementUtils.count(json.get("count").getAsInt());
            case "minecraft:in_square" -> PlacementUtils.inSquare();
            case "minecraft:heightmap" -> PlacementUtils.heightmap(Heightmap.Types.valueOf(json.get("heightmap").getAsString()));
            case "minecraft:rarity_filter" -> RarityFilter.onAverageOnceEvery(json.get("chance").getAsInt());
            case "minecraft:biome" -> BiomeFilter.biome();
            case "minecraft:height_range" -> {
                JsonObject height = json.getAsJsonObject("height");
                if (!height.get("type").getAsString().equals("minecraft:uniform")) throw new IllegalArgumentException("unknown height " + height);
                // Vanilla vertical anchors may also be above_bottom or below_top, and other height
                // provider types exist. Only absolute anchors of a uniform range are read.
                yield PlacementUtils.uniformHeight(height.getAsJsonObject("min_inclusive").get("absolute").getAsInt(),
                        height.getAsJsonObject("max_inclusive").get("absolute").getAsInt());
            }
            default -> throw new IllegalArgumentException("unknown placement modifier " + json.get("type"));
        };
    }

    /** {"structures": [{"structure", "weight"}], "placement": {"type": "minecraft:random_spread", spacing, separation, salt}}. */
    static StructureSet structureSet(JsonObject json, RegistryAccess access) {
        var structures = access.lookupOrThrow(Registries.STRUCTURE);
        List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>();
        for (JsonElement e : json.getAsJsonArray("structures")) {
            JsonObject entry = e.getAsJsonObject();
            entries.add(new StructureSet.StructureSelectionEntry(structures.getOrThrow(ResourceKey.create(Registries.STRUCTURE,
                    Identifier.parse(entry.get("structure").getAsString()))), entry.get("weight").getAsInt()));
        }
        JsonObject placement = json.getAsJsonObject("placement");
        if (!placement.get("type").getAsString().equals("minecraft:random_spread"))
            throw new IllegalArgumentException("unknown structure placement " + placement.get("type"));
        var spread = placement.has("spread_type") && placement.get("spread_type").getAsString().equals("triangular")
                ? RandomSpreadStructurePlacement.RandomSpreadType.TRIANGULAR : RandomSpreadStructurePlacement.RandomSpreadType.LINEAR;
        // Vanilla random_spread also takes locate_offset, frequency, frequency_reduction_method
        // and exclusion_zone. None of these is read here.
        return new StructureSet(entries, new RandomSpreadStructurePlacement(placement.get("spacing").getAsInt(),
                placement.get("separation").getAsInt(), spread, placement.get("salt").getAsInt()));
    }
}
