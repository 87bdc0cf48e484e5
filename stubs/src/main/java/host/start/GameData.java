// Host start: the game's own data: the vanilla bootstrap (built-in registries), the world's registries (vanilla worldgen,
// dimension types, clocks, data-pack entries) with the overworld, nether and end level stems, and the server's data packs.
package host.start;

import host.data.DataPacks;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.data.worldgen.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.timeline.Timeline;
import net.neoforged.fml.ModList;

final class GameData {
    private GameData() {}

    /** Vanilla's bootstrap, before any mod loads: the built-in registries' vanilla entries and the generator codecs. */
    static void bootstrapVanilla(ClassLoader loader) throws ClassNotFoundException {
        // The game's Bootstrap.bootStrap sets up every built-in registry; here only these eight
        // classes are initialized, each through Class.forName with initialization on, which runs
        // its static initializer in the given loader.
        for (String name : List.of("net.minecraft.core.component.DataComponents", "net.minecraft.sounds.SoundEvents",
                "net.minecraft.world.level.material.Fluids", "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.effect.MobEffects", "net.minecraft.world.entity.EntityTypes",
                "net.minecraft.world.level.block.entity.BlockEntityType"))
            Class.forName(name, true, loader);
        BootstrapContext.bootstrapCodecs();
    }

    /** A new world's registries: the built-in ones plus a fresh writable registry for each data-driven one, filled. */
    static RegistryAccess.Frozen registries() {
        // The game fills the data-driven registries by loading them from the vanilla and enabled
        // data packs; here each starts as an empty MappedRegistry that the code below, the
        // worldgen bootstrap and DataPacks.loadRegistries fill by hand.
        Map<Object, Registry<?>> all = new LinkedHashMap<>();
        BuiltInRegistries.REGISTRY.forEach(r -> all.put(r.key().identifier(), r));
        for (Field field : Registries.class.getFields())
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ResourceKey.class) {
                try {
                    ResourceKey<? extends Registry<Object>> key = cast(field.get(null));
                    all.computeIfAbsent(key.identifier(), id -> new MappedRegistry<>(key));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        RegistryAccess.Frozen access = new RegistryAccess.ImmutableRegistryAccess(new ArrayList<>(all.values()));

        WritableRegistry<WorldClock> clocks = writable(access, Registries.WORLD_CLOCK);
        var overworldClock = clocks.register(WorldClocks.OVERWORLD, new WorldClock());
        clocks.register(WorldClocks.THE_END, new WorldClock());
        // the overworld's day: sun and moon angles on the overworld clock
        List<Holder<Timeline>> day = List.of(writable(access, Registries.TIMELINE).register(Timeline.DAY, new Timeline(overworldClock)));
        WritableRegistry<DimensionType> types = writable(access, Registries.DIMENSION_TYPE);
        types.register(BuiltinDimensionTypes.OVERWORLD, new DimensionType(true, false, 1.0, -64, 384, 384, 0F, DimensionType.Skybox.OVERWORLD, day));
        types.register(BuiltinDimensionTypes.OVERWORLD_CAVES, new DimensionType(true, true, 1.0, -64, 384, 384, 0F, DimensionType.Skybox.OVERWORLD, day));
        types.register(BuiltinDimensionTypes.NETHER, new DimensionType(false, true, 8.0, 0, 256, 128, 0.1F, DimensionType.Skybox.NONE, List.of()));
        types.register(BuiltinDimensionTypes.END, new DimensionType(false, false, 1.0, 0, 256, 256, 0F, DimensionType.Skybox.END, List.of()));
        BootstrapContext.bootstrapWorldgen(access);
        DataPacks.loadRegistries(access); // the data packs' dimension types, structure sets and placed features

        // the vanilla levels the mod names: overworld, nether, end (the default world preset)
        HolderGetter<DimensionType> typeLookup = access.lookupOrThrow(Registries.DIMENSION_TYPE);
        HolderGetter<NoiseGeneratorSettings> noise = access.lookupOrThrow(Registries.NOISE_SETTINGS);
        var presets = access.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);
        WritableRegistry<LevelStem> stems = writable(access, Registries.LEVEL_STEM);
        stems.register(LevelStem.OVERWORLD, new LevelStem(typeLookup.getOrThrow(BuiltinDimensionTypes.OVERWORLD), new NoiseBasedChunkGenerator(
                MultiNoiseBiomeSource.createFromPreset(presets.getOrThrow(MultiNoiseBiomeSourceParameterLists.OVERWORLD)), noise.getOrThrow(NoiseGeneratorSettings.OVERWORLD))));
        stems.register(LevelStem.NETHER, new LevelStem(typeLookup.getOrThrow(BuiltinDimensionTypes.NETHER), new NoiseBasedChunkGenerator(
                MultiNoiseBiomeSource.createFromPreset(presets.getOrThrow(MultiNoiseBiomeSourceParameterLists.NETHER)), noise.getOrThrow(NoiseGeneratorSettings.NETHER))));
        stems.register(LevelStem.END, new LevelStem(typeLookup.getOrThrow(BuiltinDimensionTypes.END), new NoiseBasedChunkGenerator(
                new FixedBiomeSource(access.lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.THE_END)), noise.getOrThrow(NoiseGeneratorSettings.END))));
        return access;
    }

    /** The server's data packs (tags, recipes, advancements, loot tables), before its levels are created. */
    static void serverData(MinecraftServer server) {
        DataPacks.load(server);
        server.structureTemplateManager = new StructureTemplateManager();
    }

    /** The en_us translations (assets/<mod id>/lang/en_us.json) of the loaded mods, for the messages the client shows. */
    static void loadLanguage(ClassLoader loader) throws IOException {
        Map<String, String> table = new HashMap<>();
        for (String modId : ModList.get().getModIds())
            for (URL url : Collections.list(loader.getResources("assets/" + modId + "/lang/en_us.json")))
                try (InputStream in = url.openStream()) {
                    // The game's client language loading reads every language file and lets a
                    // later resource replace an earlier one for the same key; here only en_us
                    // files are read, and putIfAbsent keeps the first value found.
                    JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                            .entrySet().forEach(e -> table.putIfAbsent(e.getKey(), e.getValue().getAsString()));
                }
        Language.inject(new Language(table));
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) { return (T) o; }

    private static <T> WritableRegistry<T> writable(RegistryAccess access, ResourceKey<? extends Registry<T>> key) {
        return (WritableRegistry<T>) access.lookupOrThrow(key);
    }
}
