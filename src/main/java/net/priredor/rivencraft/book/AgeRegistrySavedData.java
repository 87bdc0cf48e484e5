/*
 * Keeps one registry of Ages per server as saved data in the overworld's data storage: definitions
 * keyed by UUID, plus a set of Age ids marked dead. Every static entry point goes through the
 * overworld, so all levels share the same instance. New Ages are built in getOrCreate, which takes
 * a free dimension id from the normalized name and a seed from the world seed and that id, then
 * derives the runtime profile, traits, plan, instability and season mode from that seed and the
 * writing. Each mutator calls setDirty so the change is written; load rebuilds entries from NBT
 * and fills in defaults for missing fields, while save writes them in a fixed order.
 */
package net.priredor.rivencraft.book;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.priredor.rivencraft.writing.OrderedWriting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.fml.ModList;

public final class AgeRegistrySavedData extends SavedData {
    private static final String DATA_NAME = "rivencraft_ages";
    private static final String AGES_TAG = "Ages";
    private static final String DEAD_AGES_TAG = "DeadAges";
    private static final String ID_TAG = "Id";
    private static final String NAME_TAG = "Name";
    private static final String SEED_TAG = "Seed";
    private static final String PROFILE_TAG = "GenerationProfile";
    private static final String VERSION_TAG = "GenerationVersion";
    private static final String CREATED_TIME_TAG = "CreatedGameTime";
    private static final String DIMENSION_TAG = "Dimension";
    private static final String SPAWN_X_TAG = "SpawnX";
    private static final String SPAWN_Y_TAG = "SpawnY";
    private static final String SPAWN_Z_TAG = "SpawnZ";
    private static final String TRAITS_TAG = "Traits";
    private static final String PLAN_TAG = "GenerationPlan";
    private static final String RANDOM_FEATURES_TAG = "RandomFeatures";
    private static final String SEASON_MODE_TAG = "SeasonMode";
    private static final String INSTABILITY_TAG = "Instability";
    private static final String INSTABILITY_PLAN_TAG = "InstabilityPlan";
    private static final String BIOME_DISTRIBUTION_TAG = "BiomeDistribution";
    private static final String LIGHTING_TAG = "Lighting";
    private static final String WEATHER_TAG = "Weather";
    private static final String CELESTIAL_PERIOD_TAG = "CelestialPeriod";
    private static final String CELESTIAL_ANGLE_TAG = "CelestialAngle";
    private static final String CELESTIAL_PHASE_TAG = "CelestialPhase";

    /**
     * The constructor gives an empty registry when nothing is stored yet; load rebuilds one from
     * the stored tag.
     */
    private static final SavedData.Factory<AgeRegistrySavedData> FACTORY = new SavedData.Factory<>(
            AgeRegistrySavedData::new,
            AgeRegistrySavedData::load,
            null
    );

    /**
     * Definitions are never changed in place: updates put a new definition under the same id.
     */
    private final Map<UUID, AgeDefinition> ages = new HashMap<>();
    /**
     * markDead only adds ids present in ages, but load accepts any well-formed UUID from disk.
     */
    private final Set<UUID> deadAges = new HashSet<>();

    /**
     * Always reads the overworld's storage whatever level is passed, and creates an empty registry
     * there on first use.
     */
    public static AgeRegistrySavedData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public static AgeDefinition resolveOrCreate(ServerLevel level, AgeReference reference) {
        return resolveOrCreate(level, reference, OrderedWriting.EMPTY);
    }

    /**
     * An id that is already registered returns its stored definition unchanged, even if the
     * writing differs; only a new id uses the overworld seed and the overworld's current game
     * time.
     */
    public static AgeDefinition resolveOrCreate(ServerLevel level, AgeReference reference, OrderedWriting writing) {
        ServerLevel overworld = level.getServer().overworld();
        return get(overworld).getOrCreate(reference, writing, overworld.getSeed(), overworld.getGameTime(), overworld.registryAccess());
    }

    /**
     * Repeats the seed derivation and plan compilation that getOrCreate would run for this name,
     * then discards the result and stores nothing, so any exception from those steps is its only
     * effect.
     */
    public static void validateNewWriting(ServerLevel level, String name, OrderedWriting writing) {
        ServerLevel overworld = level.getServer().overworld();
        AgeRegistrySavedData data = get(overworld);
        // The seed depends on the next free dimension id, so it matches the seed of a later
        // creation only if no other Age claims that id first.
        long seed = ageSeed(overworld.getSeed(), data.availableDimensionId(normalizedName(name)));
        AgeGenerationPlan.compile(
                writing,
                seed,
                AgeRuntimeProfiles.selectForWriting(seed, writing, overworld.registryAccess()),
                AgeTraits.select(seed),
                overworld.registryAccess()
        );
    }

    public static ResourceLocation previewGenerationProfile(ServerLevel level, String name) {
        return previewGenerationProfile(level, name, OrderedWriting.EMPTY);
    }

    /**
     * Uses the same seed derivation as getOrCreate, so with no Ages created in between it predicts
     * the profile that creation would choose.
     */
    public static ResourceLocation previewGenerationProfile(ServerLevel level, String name, OrderedWriting writing) {
        ServerLevel overworld = level.getServer().overworld();
        AgeRegistrySavedData data = get(overworld);
        long seed = ageSeed(overworld.getSeed(), data.availableDimensionId(normalizedName(name)));
        return AgeRuntimeProfiles.selectForWriting(seed, writing, overworld.registryAccess());
    }

    public Optional<AgeDefinition> find(UUID ageId) {
        return Optional.ofNullable(ages.get(ageId));
    }

    public Optional<AgeInstability> instability(UUID ageId) {
        return find(ageId).map(AgeDefinition::instability);
    }

    public Optional<AgeInstabilityPlan> instabilityPlan(UUID ageId) {
        return find(ageId).map(AgeDefinition::instabilityPlan);
    }

    /**
     * Scans every definition and returns the first match in the map's iteration order.
     */
    public Optional<AgeDefinition> findByDimension(ResourceLocation dimensionId) {
        return ages.values().stream().filter(age -> age.dimensionId().equals(dimensionId)).findFirst();
    }

    /**
     * Returns a snapshot, so later registry changes do not show in the returned list.
     */
    public List<AgeDefinition> definitions() {
        return List.copyOf(ages.values());
    }

    public boolean isDead(UUID ageId) {
        return deadAges.contains(ageId);
    }

    /**
     * Unknown ids are rejected; the result is true only the first time an id is marked, and only
     * that case marks the data dirty.
     */
    public boolean markDead(UUID ageId) {
        if (!ages.containsKey(ageId)) {
            return false;
        }

        boolean changed = deadAges.add(ageId);
        if (changed) {
            setDirty();
        }
        return changed;
    }

    /**
     * Unknown ids throw; known ones get a copy with the new spawn, and the data is marked dirty
     * even if the spawn did not change.
     */
    public AgeDefinition setSpawn(UUID ageId, BlockPos spawn) {
        AgeDefinition existing = ages.get(ageId);
        if (existing == null) {
            throw new IllegalArgumentException("Unknown Age " + ageId);
        }

        AgeDefinition updated = existing.withSpawn(spawn);
        ages.put(ageId, updated);
        setDirty();
        return updated;
    }

    /**
     * Returns false for unknown or dead Ages, while the Age's loaded dimension has players, or if
     * unloading fails. Returns true without changes when the seed is already the same. Only the
     * seed and the plan's seed are replaced; the profile, traits, random features and instability
     * derived from the old seed are kept as they are.
     */
    public boolean reseed(MinecraftServer server, UUID ageId, long seed) {
        AgeDefinition previous = ages.get(ageId);
        if (previous == null || isDead(ageId)) return false;
        if (previous.seed() == seed) return true;
        ServerLevel loaded = server.getLevel(AgeDimensionService.dimensionKey(previous));
        if (loaded != null && !loaded.players().isEmpty()) return false;
        AgeGenerationPlan oldPlan = previous.plan();
        AgeGenerationPlan plan = oldPlan == null ? null : new AgeGenerationPlan(oldPlan.version(), seed,
                oldPlan.writing(), oldPlan.symbols(), oldPlan.runtimeProfile(), oldPlan.biomeSelection(),
                oldPlan.activeSymbolIndices(), oldPlan.writingInstability());
        AgeDefinition changed = new AgeDefinition(previous.id(), previous.name(), seed, previous.generationProfile(),
                previous.generationVersion(), previous.createdGameTime(), previous.dimensionId(), previous.spawn(),
                previous.traits(), plan, previous.seasonMode(), previous.randomFeatures(),
                previous.instability(), previous.instabilityPlan());
        // Unloading runs before the map is updated, so a failed unload leaves the stored
        // definition untouched.
        if (AgeDimensionService.unload(server, previous) == AgeDimensionService.UnloadResult.FAILED) return false;
        ages.put(ageId, changed);
        setDirty();
        return true;
    }

    /**
     * Each derived value comes from the seed, so for the same world seed, name, writing and
     * registries, creation on an empty registry yields the same definition.
     */
    private AgeDefinition getOrCreate(
            AgeReference reference,
            OrderedWriting writing,
            long worldSeed,
            long createdGameTime,
            RegistryAccess registries
    ) {
        AgeDefinition existing = ages.get(reference.id());
        if (existing != null) {
            return existing;
        }

        String name = normalizedName(reference.name());
        // The dimension id comes before the seed because the seed is derived from it.
        ResourceLocation dimensionId = availableDimensionId(name);
        long seed = ageSeed(worldSeed, dimensionId);
        ResourceLocation seedProfile = AgeRuntimeProfiles.selectForWriting(seed, writing, registries);
        AgeTraits traits = AgeTraits.select(seed);
        AgeGenerationPlan plan = AgeGenerationPlan.compile(writing, seed, seedProfile, traits, registries);
        // Without a compiled plan the terrain profile shapes the traits; with a plan, the plan is
        // applied over the traits chosen from the seed.
        AgeTraits effectiveTraits = plan == null
                ? AgeEnvironmentCompiler.forTerrain(traits, AgeRuntimeProfiles.resolve(seedProfile))
                : AgeEnvironmentCompiler.apply(plan, traits);
        AgeInstability instability = AgeInstability.compute(plan, effectiveTraits, registries, seed);
        AgeInstabilityPlan instabilityPlan = AgeInstabilityPlan.select(instability, seed);
        // The stored generation profile is the plan's authored terrain when there is one,
        // otherwise the profile chosen from the seed. Spawn starts null until setSpawn is called.
        // Season mode takes into account whether the sereneseasons mod is loaded. Random features
        // are only chosen when there is no plan, otherwise the list is empty.
        AgeDefinition created = new AgeDefinition(
                reference.id(),
                name,
                seed,
                plan != null && plan.authoredTerrain() != null ? plan.authoredTerrain() : seedProfile,
                17,
                createdGameTime,
                dimensionId,
                null,
                effectiveTraits,
                plan,
                AgeSeasonMode.select(
                        plan,
                        seed,
                        ModList.get().isLoaded("sereneseasons"),
                        plan == null ? AgeRuntimeProfiles.resolve(seedProfile) : plan.runtimeProfile()
                ),
                plan == null ? AgeFeatureSelection.randomChoices(
                        seed,
                        AgeRuntimeProfiles.resolve(seedProfile),
                        registries
                ) : List.of(),
                instability,
                instabilityPlan
        );
        ages.put(created.id(), created);
        setDirty();
        return created;
    }

    static AgeRegistrySavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        AgeRegistrySavedData data = new AgeRegistrySavedData();

        // Malformed dead-Age ids are dropped one by one, so the rest of the list still loads.
        ListTag deadTags = tag.getList(DEAD_AGES_TAG, Tag.TAG_STRING);
        for (int index = 0; index < deadTags.size(); index++) {
            try {
                data.deadAges.add(UUID.fromString(deadTags.getString(index)));
            } catch (IllegalArgumentException ignored) {
                // Skip malformed entries.
            }
        }

        ListTag agesTag = tag.getList(AGES_TAG, Tag.TAG_COMPOUND);
        for (int index = 0; index < agesTag.size(); index++) {
            CompoundTag entry = agesTag.getCompound(index);
            // An entry without a UUID id cannot be keyed and is dropped.
            if (!entry.hasUUID(ID_TAG)) {
                continue;
            }

            // A missing, blank or unparsable profile falls back to RANDOM_VANILLA_PROFILE.
            ResourceLocation configuredProfile = entry.contains(PROFILE_TAG, Tag.TAG_STRING) && !entry.getString(PROFILE_TAG).isBlank()
                    ? ResourceLocation.tryParse(entry.getString(PROFILE_TAG))
                    : null;
            if (configuredProfile == null) {
                configuredProfile = AgeDefinition.RANDOM_VANILLA_PROFILE;
            }
            UUID ageId = entry.getUUID(ID_TAG);
            // A missing or unparsable dimension id is derived from the Age's UUID rather than its
            // name.
            ResourceLocation dimensionId = entry.contains(DIMENSION_TAG, Tag.TAG_STRING) && !entry.getString(DIMENSION_TAG).isBlank()
                    ? ResourceLocation.tryParse(entry.getString(DIMENSION_TAG))
                    : null;
            if (dimensionId == null) {
                dimensionId = AgeDefinition.dimensionId(ageId);
            }
            // Only the Y key decides whether a spawn exists; if X or Z were absent, getInt would
            // read them as 0.
            BlockPos spawn = entry.contains(SPAWN_Y_TAG)
                    ? new BlockPos(entry.getInt(SPAWN_X_TAG), entry.getInt(SPAWN_Y_TAG), entry.getInt(SPAWN_Z_TAG))
                    : null;
            // Entries without stored instability get the legacy neutral value.
            AgeInstability instability = entry.contains(INSTABILITY_TAG, Tag.TAG_COMPOUND)
                    ? AgeInstability.load(entry.getCompound(INSTABILITY_TAG))
                    : AgeInstability.legacyNeutral();
            AgeInstabilityPlan instabilityPlan;
            // When no instability plan is stored, one is chosen from the stored instability and
            // seed, or an empty plan is used, and the data is marked dirty so the next save writes
            // it.
            if (entry.contains(INSTABILITY_PLAN_TAG, Tag.TAG_COMPOUND)) {
                instabilityPlan = AgeInstabilityPlan.load(entry.getCompound(INSTABILITY_PLAN_TAG));
            } else {
                instabilityPlan = entry.contains(INSTABILITY_TAG, Tag.TAG_COMPOUND)
                        ? AgeInstabilityPlan.select(instability, entry.getLong(SEED_TAG))
                        : AgeInstabilityPlan.empty();
                data.setDirty();
            }
            // Names are normalized again, so a blank stored name loads as "Unnamed Age"; a missing
            // version reads as 1.
            data.ages.put(ageId, new AgeDefinition(
                    ageId,
                    normalizedName(entry.getString(NAME_TAG)),
                    entry.getLong(SEED_TAG),
                    configuredProfile,
                    entry.contains(VERSION_TAG) ? entry.getInt(VERSION_TAG) : 1,
                    entry.getLong(CREATED_TIME_TAG),
                    dimensionId,
                    spawn,
                    readTraits(entry),
                    entry.contains(PLAN_TAG, Tag.TAG_COMPOUND)
                            ? AgeGenerationPlan.load(entry.getCompound(PLAN_TAG))
                            : null,
                    entry.contains(SEASON_MODE_TAG, Tag.TAG_STRING)
                            ? AgeSeasonMode.parseOrNull(entry.getString(SEASON_MODE_TAG)) : null,
                    readRandomFeatures(entry),
                    instability,
                    instabilityPlan
            ));
        }
        return data;
    }

    /**
     * Entries are sorted by UUID so the same registry always produces the same tag order.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag agesTag = new ListTag();
        ages.values().stream()
                .sorted((left, right) -> left.id().compareTo(right.id()))
                .forEach(age -> {
                    CompoundTag entry = new CompoundTag();
                    entry.putUUID(ID_TAG, age.id());
                    entry.putString(NAME_TAG, age.name());
                    entry.putLong(SEED_TAG, age.seed());
                    entry.putString(PROFILE_TAG, age.generationProfile().toString());
                    entry.putInt(VERSION_TAG, age.generationVersion());
                    entry.putLong(CREATED_TIME_TAG, age.createdGameTime());
                    entry.putString(DIMENSION_TAG, age.dimensionId().toString());
                    // Spawn keys are written only for a set spawn, matching the Y-key check in
                    // load.
                    if (age.spawn() != null) {
                        entry.putInt(SPAWN_X_TAG, age.spawn().getX());
                        entry.putInt(SPAWN_Y_TAG, age.spawn().getY());
                        entry.putInt(SPAWN_Z_TAG, age.spawn().getZ());
                    }
                    CompoundTag traits = new CompoundTag();
                    traits.putString(BIOME_DISTRIBUTION_TAG, age.traits().biomeDistribution().name());
                    traits.putString(LIGHTING_TAG, age.traits().lighting().name());
                    traits.putString(WEATHER_TAG, age.traits().weather().name());
                    traits.putDouble(CELESTIAL_PERIOD_TAG, age.traits().celestialPeriod());
                    traits.putFloat(CELESTIAL_ANGLE_TAG, age.traits().celestialAngle());
                    traits.putFloat(CELESTIAL_PHASE_TAG, age.traits().celestialPhase());
                    entry.put(TRAITS_TAG, traits);
                    // Plan and random features are optional on disk; load treats a missing plan as
                    // null and a missing feature list as empty.
                    if (age.plan() != null) {
                        entry.put(PLAN_TAG, age.plan().save());
                    }
                    if (!age.randomFeatures().isEmpty()) {
                        ListTag features = new ListTag();
                        for (AgeFeatureSelection.Choice selected : age.randomFeatures()) {
                            CompoundTag feature = new CompoundTag();
                            feature.putString("Id", selected.id().toString());
                            selected.material().ifPresent(id -> feature.putString("Material", id.toString()));
                            features.add(feature);
                        }
                        entry.put(RANDOM_FEATURES_TAG, features);
                    }
                    if (age.seasonMode() != null) {
                        entry.putString(SEASON_MODE_TAG, age.seasonMode().name());
                    }
                    // Instability and its plan are always written, so a later load never has to
                    // rebuild them.
                    entry.put(INSTABILITY_TAG, age.instability().save());
                    entry.put(INSTABILITY_PLAN_TAG, age.instabilityPlan().save());
                    agesTag.add(entry);
                });
        tag.put(AGES_TAG, agesTag);

        ListTag deadTags = new ListTag();
        // Dead ids are sorted as well, for stable output.
        deadAges.stream()
                .sorted()
                .forEach(ageId -> deadTags.add(StringTag.valueOf(ageId.toString())));
        tag.put(DEAD_AGES_TAG, deadTags);
        return tag;
    }

    /**
     * Each stored compound becomes a feature id plus an optional material; an absent list gives an
     * empty immutable list.
     */
    private static List<AgeFeatureSelection.Choice> readRandomFeatures(CompoundTag age) {
        ListTag features = age.getList(RANDOM_FEATURES_TAG, Tag.TAG_COMPOUND);
        List<AgeFeatureSelection.Choice> loaded = new ArrayList<>();
        for (int index = 0; index < features.size(); index++) {
            CompoundTag tag = features.getCompound(index);
            loaded.add(new AgeFeatureSelection.Choice(
                    ResourceLocation.parse(tag.getString("Id")),
                    tag.contains("Material", Tag.TAG_STRING)
                            ? Optional.of(ResourceLocation.parse(tag.getString("Material")))
                            : Optional.empty()
            ));
        }
        return List.copyOf(loaded);
    }

    /**
     * A missing traits compound gives LEGACY_DEFAULTS. Missing numeric fields fall back one at a
     * time, and an IllegalArgumentException while reading makes the whole set fall back.
     */
    private static AgeTraits readTraits(CompoundTag age) {
        if (!age.contains(TRAITS_TAG, Tag.TAG_COMPOUND)) {
            return AgeTraits.LEGACY_DEFAULTS;
        }

        CompoundTag traits = age.getCompound(TRAITS_TAG);
        AgeTraits defaults = AgeTraits.LEGACY_DEFAULTS;
        try {
            return new AgeTraits(
                    AgeTraits.parseOrDefault(
                            traits.getString(BIOME_DISTRIBUTION_TAG),
                            defaults.biomeDistribution()
                    ),
                    AgeTraits.parseOrDefault(
                            traits.getString(LIGHTING_TAG),
                            defaults.lighting()
                    ),
                    AgeTraits.parseOrDefault(
                            traits.getString(WEATHER_TAG),
                            defaults.weather()
                    ),
                    traits.contains(CELESTIAL_PERIOD_TAG)
                            ? traits.getDouble(CELESTIAL_PERIOD_TAG)
                            : defaults.celestialPeriod(),
                    traits.contains(CELESTIAL_ANGLE_TAG)
                            ? traits.getFloat(CELESTIAL_ANGLE_TAG)
                            : defaults.celestialAngle(),
                    traits.contains(CELESTIAL_PHASE_TAG)
                            ? traits.getFloat(CELESTIAL_PHASE_TAG)
                            : defaults.celestialPhase()
            );
        } catch (IllegalArgumentException ignored) {
            // Fall back to the defaults if a stored trait cannot be read.
            return defaults;
        }
    }

    /**
     * Trims surrounding whitespace, so " Riven " becomes "Riven" and an all-blank name becomes
     * "Unnamed Age"; a null name throws NullPointerException.
     */
    private static String normalizedName(String name) {
        String normalized = name.strip();
        return normalized.isEmpty() ? "Unnamed Age" : normalized;
    }

    /**
     * Appends an increasing suffix to the base path until no registered Age uses it: if path riven
     * and riven_2 are taken, the result is riven_3.
     */
    private ResourceLocation availableDimensionId(String ageName) {
        ResourceLocation base = AgeDefinition.namedDimensionId(ageName);
        ResourceLocation candidate = base;
        int suffix = 2;
        while (dimensionIdInUse(candidate)) {
            candidate = ResourceLocation.fromNamespaceAndPath(
                    base.getNamespace(), base.getPath() + "_" + suffix++
            );
        }
        return candidate;
    }

    /**
     * Linear scan over all Ages, so each probe in availableDimensionId costs one pass over the
     * registry.
     */
    private boolean dimensionIdInUse(ResourceLocation candidate) {
        return ages.values().stream().anyMatch(age -> age.dimensionId().equals(candidate));
    }

    /**
     * The same world seed and dimension id always give the same seed; the int hash is widened and
     * added, so a seed of 100 and a hash of -5 give 95, and the sum wraps on overflow.
     */
    private static long ageSeed(long worldSeed, ResourceLocation dimensionId) {
        return worldSeed + dimensionId.hashCode();
    }
}
