/*
 * Loads Age runtime profiles from JSON resources under rivencraft/age_profiles on each resource
 * reload, checks their registry references, and keeps the result in one shared map. Other code
 * reads that map through resolve, profiles, select and selectForWriting. Before the first
 * successful reload the map is empty, so select falls back to AgeGenerationProfiles. A reload
 * replaces the map only after every built-in profile id listed by AgeGenerationProfiles.all() has
 * parsed.
 */
package net.priredor.rivencraft.book;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolSemantics;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

public final class AgeRuntimeProfiles {
    private static final Gson GSON = new GsonBuilder().create();
    private static final String DIRECTORY = "rivencraft/age_profiles";
    /**
     * Shared by every static method and filled only by Loader.apply, which clears it and then
     * refills it.
     */
    private static final Map<ResourceLocation, AgeRuntimeProfile> PROFILES = new ConcurrentHashMap<>();

    private AgeRuntimeProfiles() {}

    /**
     * Each Loader keeps the registry access of its own reload event, so profiles are checked
     * against the registries of that reload.
     */
    public static void register(AddReloadListenerEvent event) {
        event.addListener(new Loader(event.getRegistryAccess()));
    }

    /**
     * Looks up the id first, then the id from AgeGenerationProfiles.migrationFallback; only when
     * both are absent does it throw. A successful fallback logs a warning and still returns the
     * fallback's profile.
     */
    public static AgeRuntimeProfile resolve(ResourceLocation id) {
        var profile = PROFILES.get(id);
        if (profile != null) return profile;
        var fallback = AgeGenerationProfiles.migrationFallback(id);
        profile = PROFILES.get(fallback);
        if (profile == null) throw new IllegalStateException("Missing built-in Age runtime profile " + fallback);
        Rivencraft.LOGGER.warn("Age runtime profile {} is unavailable; using deterministic fallback {}", id, fallback);
        return profile;
    }

    /**
     * Returns an unmodifiable snapshot, so callers never see or change the live map.
     */
    public static Map<ResourceLocation, AgeRuntimeProfile> profiles() { return Map.copyOf(PROFILES); }

    /**
     * Ids are sorted first, so the option order does not depend on hash-map iteration order and a
     * given seed picks the same id from the same set of profiles. The seed is XORed with a fixed
     * constant before seeding Random.
     */
    public static ResourceLocation select(long seed) {
        if (PROFILES.isEmpty()) return AgeGenerationProfiles.select(seed);
        var profiles = PROFILES.keySet().stream().sorted()
            .map(id -> new LegacyRankChoice.Option<>(id, AgeGenerationProfiles.randomRank(id))).toList();
        return LegacyRankChoice.choose(new Random(seed ^ 0x5445525241494e4cL), profiles);
    }

    /**
     * Keeps the seed-based choice unless the writing asks for features or block materials that it
     * cannot honour. A terrain symbol always keeps it. Otherwise every profile that accepts all
     * requested features and the unpaired materials is a candidate, and one is picked by seed. For
     * example, Long.hashCode(seed) of -7 with 3 candidates gives floorMod 2, the third sorted id.
     * If there are no candidates, the original choice stays.
     */
    public static ResourceLocation selectForWriting(long seed, OrderedWriting writing, RegistryAccess registries) {
        var selected = select(seed);
        var parsed = WritingGrammar.parse(writing);
        if (parsed.activeSymbols().stream().anyMatch(s -> s.semantics().role() == SymbolSemantics.Role.TERRAIN))
            return selected;
        var features = parsed.activeSymbols().stream()
            .filter(s -> s.semantics().role() == SymbolSemantics.Role.FEATURE)
            .map(s -> ((SymbolSemantics.ResourceValue) s.semantics().value()).id()).toList();
        boolean hasMaterial = parsed.activeSymbols().stream()
            .anyMatch(s -> s.semantics().role() == SymbolSemantics.Role.BLOCK);
        // && binds tighter than ||, so this is (no features and no material) or no profiles
        // loaded.
        if (features.isEmpty() && !hasMaterial || PROFILES.isEmpty()) return selected;
        var initial = PROFILES.get(selected);
        if (initial != null && features.stream().allMatch(id -> AgeFeatureSelection.error(id, initial, registries) == null)
            && AgeFeatureSelection.supportsUnpairedMaterials(new WritingGrammar.Result(parsed.activeSymbols(), parsed.diagnostics()), initial)) return selected;
        var compatible = PROFILES.entrySet().stream()
            .filter(entry -> features.stream().allMatch(id -> AgeFeatureSelection.error(id, entry.getValue(), registries) == null)
                && AgeFeatureSelection.supportsUnpairedMaterials(new WritingGrammar.Result(parsed.activeSymbols(), parsed.diagnostics()), entry.getValue()))
            .map(Map.Entry::getKey).sorted().toList();
        return compatible.isEmpty() ? selected : compatible.get(Math.floorMod(Long.hashCode(seed), compatible.size()));
    }

    /**
     * Any failure surfaces as a RuntimeException, which Loader.apply catches per file.
     * schema_version defaults to 1 and no other value is accepted. terrain is upper-cased so that,
     * for example, "noise" matches NOISE, and an unknown name throws from valueOf.
     */
    static AgeRuntimeProfile parse(ResourceLocation id, JsonElement json, RegistryAccess registries) {
        var object = json.getAsJsonObject();
        int schemaVersion = object.has("schema_version") ? object.get("schema_version").getAsInt() : 1;
        if (schemaVersion != 1) throw new IllegalArgumentException("unsupported schema_version " + schemaVersion);
        var terrain = AgeRuntimeProfile.Terrain.valueOf(requiredString(object, "terrain").toUpperCase(Locale.ROOT));
        var noise = location(object, "noise_settings", "minecraft:overworld");
        var biome = location(object, "biome_preset", "minecraft:overworld");
        var dimension = location(object, "dimension_type", "minecraft:overworld");
        var profile = new AgeRuntimeProfile(schemaVersion, terrain, noise, biome, dimension);
        validateReferences(registries, id, profile);
        return profile;
    }

    /**
     * Noise settings and the biome preset are only checked for NOISE terrain. The dimension type
     * is checked for every terrain.
     */
    public static void validateReferences(RegistryAccess registries, ResourceLocation id, AgeRuntimeProfile profile) {
        if (profile.terrain() == AgeRuntimeProfile.Terrain.NOISE) {
            requireRegistryEntry(registries, Registries.NOISE_SETTINGS, profile.noiseSettings(), id, "noise_settings");
            requireRegistryEntry(registries, Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST, profile.biomePreset(), id, "biome_preset");
        }
        requireRegistryEntry(registries, Registries.DIMENSION_TYPE, profile.dimensionType(), id, "dimension_type");
    }

    private static String requiredString(JsonObject object, String name) {
        if (!object.has(name)) throw new IllegalArgumentException("missing " + name);
        return object.get(name).getAsString();
    }

    private static ResourceLocation location(JsonObject object, String name, String fallback) {
        // tryParse returns null for a malformed id, which is turned into an
        // IllegalArgumentException.
        var id = ResourceLocation.tryParse(object.has(name) ? object.get(name).getAsString() : fallback);
        if (id == null) throw new IllegalArgumentException("invalid " + name);
        return id;
    }

    private static <T> void requireRegistryEntry(RegistryAccess registries, ResourceKey<? extends Registry<T>> registry,
                                                  ResourceLocation entry, ResourceLocation profile, String field) {
        // lookupOrThrow fails if the whole registry is absent, while an absent entry gives an
        // empty result and the error below.
        if (registries.lookupOrThrow(registry).get(ResourceKey.create(registry, entry)).isEmpty())
            throw new IllegalArgumentException(profile + " references missing " + field + " " + entry);
    }

    private static final class Loader extends SimpleJsonResourceReloadListener {
        private final RegistryAccess registries;

        private Loader(RegistryAccess registries) {
            super(GSON, DIRECTORY);
            this.registries = registries;
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager resourceManager, ProfilerFiller profiler) {
            var loaded = new HashMap<ResourceLocation, AgeRuntimeProfile>();
            resources.forEach((id, json) -> {
                try {
                    loaded.put(id, parse(id, json, registries));
                } catch (RuntimeException exception) {
                    Rivencraft.LOGGER.error("Ignoring invalid Age runtime profile {}: {}", id, exception.getMessage());
                }
            });
            for (var required : AgeGenerationProfiles.all()) {
                if (!loaded.containsKey(required)) {
                    throw new IllegalStateException("Required built-in Age runtime profile is missing: " + required);
                }
            }
            PROFILES.clear();
            PROFILES.putAll(loaded);
            Rivencraft.LOGGER.info("Loaded {} Age runtime profiles", loaded.size());
        }
    }
}
