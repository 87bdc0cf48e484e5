/*
 * Loads, creates and unloads the dynamic dimensions that back Ages, and builds each one's chunk
 * generator, biome source and dimension type from its saved definition and runtime profile. A
 * resolve call first finds or creates the definition in AgeRegistrySavedData and then loads the
 * level through ensureLoaded. On first arrival it picks a spawn, may lay a cloud platform and
 * carve star fissures, and writes the spawn back to saved data. Both the restore callback and
 * ensureLoaded skip dead Ages and validate profile references before loading, then apply the
 * celestial clock and register the Age with the seasons and ruins hooks. Definitions with
 * generationVersion below 16 get vanilla generators and a legacy biome source, while later ones
 * get the mod's feature-aware generators.
 */
package net.priredor.rivencraft.book;

import dev.galacticraft.dynamicdimensions.api.DynamicDimensionRegistry;
import dev.galacticraft.dynamicdimensions.api.PlayerRemover;
import dev.galacticraft.dynamicdimensions.api.event.DimensionRemovedCallback;
import dev.galacticraft.dynamicdimensions.api.event.DynamicDimensionLoadCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.compat.ImmersivePortalsChunkLoaders;
import net.priredor.rivencraft.compat.RuinsCompatibility;
import net.priredor.rivencraft.compat.SereneSeasonsCompatibility;
import net.priredor.rivencraft.compat.TerraBlenderBiomes;
import net.priredor.rivencraft.registry.ModBlocks;
import net.priredor.rivencraft.world.AgeFeatureChunkGenerator;
import net.priredor.rivencraft.world.AgeFlatChunkGenerator;
import net.priredor.rivencraft.world.ScaledBiomeSource;
import net.priredor.rivencraft.world.StarFissureFeature;
import net.priredor.rivencraft.writing.BiomeSymbolPages;
import net.priredor.rivencraft.writing.BlockSymbolPages;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolCatalog;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.SurfaceRuleData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.CheckerboardColumnBiomeSource;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

public final class AgeDimensionService {
    /**
     * Half-width of the square cloud platform, so a radius of 2 lays a 5 by 5 floor centred on the
     * spawn column.
     */
    private static final int PLATFORM_RADIUS = 2;
    /**
     * The footing search covers columns -16 through 16 on both axes around the origin, which is 33
     * by 33, or 1089 columns.
     */
    private static final int SURFACE_SEARCH_RADIUS = 16;
    /**
     * Floor height used when no footing is found but a platform may be built; it is clamped into
     * the level's build range before use.
     */
    private static final int FALLBACK_PLATFORM_Y = 63;
    /**
     * Cave and nether-style searches start one block below this, at 63, so a floor under the
     * ceiling is found rather than the top of the roof.
     */
    private static final int CAVE_SPAWN_SEARCH_Y = 64;
    private static final int GRID_BIOME_SCALE = 0;
    /**
     * Checkerboard scale for TILED distributions; GRID passes 0 instead, so its squares come out
     * smaller than TILED ones.
     */
    private static final int TILED_BIOME_SCALE = 4;

    private AgeDimensionService() {
    }

    /// Loads every saved, living Age whose profile can be loaded when dynamic dimensions are restored.
    public static void register() {
        // Any removal of a dynamic dimension resynchronizes Immersive Portals, so the portal
        // compat sees the new set of levels.
        DimensionRemovedCallback.register((dimension, level) -> synchronizeImmersivePortals(level.getServer()));
        // Runs while saved dynamic dimensions are restored; each Age is read from the saved data
        // kept on the overworld.
        DynamicDimensionLoadCallback.register((server, loader) -> {
            ServerLevel overworld = server.overworld();
            for (AgeDefinition age : AgeRegistrySavedData.get(overworld).definitions()) {
                // Dead Ages and Ages whose profile references fail validation are skipped, but
                // their saved definitions are not removed.
                if (AgeRegistrySavedData.get(overworld).isDead(age.id())
                        || !canLoadProfile(server, age)) continue;
                // The loader may return null; only a level that actually loaded gets its clock and
                // compat registration.
                ServerLevel level = loader.loadDynamicDimension(
                        age.dimensionId(), createGenerator(server, age), createDimensionType(server, age));
                if (level != null) {
                    applyCelestialClock(level, age);
                    SereneSeasonsCompatibility.registerAge(server, age);
                    RuinsCompatibility.registerAge(age);
                }
            }
            // A single resync after the whole loop covers every Age loaded in this pass.
            synchronizeImmersivePortals(server);
        });
    }

    /// Returns an existing or newly created age, generating its platform spawn on first arrival.
    public static Optional<LinkTarget> resolve(ServerPlayer player, AgeReference reference) {
        // Empty writing plus the platform flag set to true, so a first arrival always gets a built
        // floor.
        return resolve(player, reference, OrderedWriting.EMPTY);
    }

    /// Resolves with the given writing, generating a platform spawn on first arrival.
    public static Optional<LinkTarget> resolve(ServerPlayer player, AgeReference reference, OrderedWriting writing) {
        return resolve(player, reference, writing, true);
    }

    /// Resolves from the player's current level.
    public static Optional<LinkTarget> resolve(
            ServerPlayer player,
            AgeReference reference,
            OrderedWriting writing,
            boolean generatePlatform
    ) {
        // The player's current level supplies the saved data and the server used for lookup and
        // loading.
        return resolve(player.serverLevel(), reference, writing, generatePlatform);
    }

    /// Resolves or creates the Age and creates its spawn on first arrival. Empty if the Age is dead,
    /// cannot be loaded or has no safe spawn.
    public static Optional<LinkTarget> resolve(
            ServerLevel source,
            AgeReference reference,
            OrderedWriting writing,
            boolean generatePlatform
    ) {
        // This may add a new definition to saved data, so the dead check comes after it and a dead
        // Age still resolves its definition before returning empty.
        AgeDefinition definition = AgeRegistrySavedData.resolveOrCreate(source, reference, writing);
        if (AgeRegistrySavedData.get(source).isDead(definition.id())) return Optional.empty();
        // ensureLoaded repeats the dead check and also returns null when profile references cannot
        // be validated.
        ServerLevel level = ensureLoaded(source.getServer(), definition);
        if (level == null) return Optional.empty();
        // A null spawn marks the first arrival; later calls reuse the stored spawn and touch
        // neither terrain nor time of day.
        BlockPos spawn = definition.spawn();
        if (spawn == null) {
            // The starting time is set only on first arrival, so later visits never reset the day.
            applyInitialCelestialPhase(level, definition);
            // On failure nothing is saved, so the spawn stays null and a later resolve tries
            // again.
            spawn = createSafeSpawn(level, definition, generatePlatform);
            if (spawn == null) return Optional.empty();
            // Star fissures are generated when either the plan's resolved features or the random
            // features contain STAR_FISSURES; they are placed around the new spawn after any
            // platform, with the cave flag taken from the runtime profile.
            if (AgeFeatureSelection.resolved(definition.plan()).stream().anyMatch(choice ->
                    choice.id().equals(AgeFeatureSelection.STAR_FISSURES))
                    || definition.randomFeatures().stream().anyMatch(choice ->
                    choice.id().equals(AgeFeatureSelection.STAR_FISSURES))) {
                StarFissureFeature.generate(level, definition.seed(), spawn,
                        AgeBiomeSelection.isCave(runtimeProfile(definition)));
            }
            // setSpawn returns the updated definition, and it is reassigned so the link below is
            // built from the saved copy.
            definition = AgeRegistrySavedData.get(level).setSpawn(definition.id(), spawn);
        }
        // The target points at the spawn block in the Age's dimension and uses the level's shared
        // spawn angle.
        return Optional.of(new LinkTarget(
                GlobalPos.of(dimensionKey(definition), spawn),
                level.getSharedSpawnAngle(),
                0.0F));
    }

    /// Returns the Age's level, loading it if needed; null if the Age is dead or cannot be loaded.
    public static ServerLevel ensureLoaded(MinecraftServer server, AgeDefinition definition) {
        // The dead flag is read from the overworld's saved data, the same store that resolve and
        // the restore callback use.
        if (AgeRegistrySavedData.get(server.overworld()).isDead(definition.id())) return null;
        ResourceKey<Level> key = dimensionKey(definition);
        ServerLevel existing = server.getLevel(key);
        // For a level that is already loaded, the clock and compat registration are applied again
        // on every call, not only when it was first loaded.
        if (existing != null) {
            applyCelestialClock(existing, definition);
            SereneSeasonsCompatibility.registerAge(server, definition);
            RuinsCompatibility.registerAge(definition);
            return existing;
        }
        // Missing registry references stop the load here; canLoadProfile has already logged the
        // reason.
        if (!canLoadProfile(server, definition)) return null;
        server.overworld();
        // A fresh generator and dimension type are built from the definition for each load.
        ServerLevel loaded = DynamicDimensionRegistry.from(server).loadDynamicDimension(
                definition.dimensionId(), createGenerator(server, definition),
                createDimensionType(server, definition));
        // A failed load is logged and the null is passed back to the caller.
        if (loaded == null) {
            Rivencraft.LOGGER.error("Failed to load Age {} as {}", definition.id(), definition.dimensionId());
        } else {
            applyCelestialClock(loaded, definition);
            SereneSeasonsCompatibility.registerAge(server, definition);
            RuinsCompatibility.registerAge(definition);
            // Resync happens only on a fresh load, because an existing level leaves the set of
            // dimensions unchanged.
            synchronizeImmersivePortals(server);
        }
        return loaded;
    }

    /// Unloads the Age's dynamic dimension.
    public static UnloadResult unload(MinecraftServer server, AgeDefinition definition) {
        ResourceKey<Level> key = dimensionKey(definition);
        // No loaded level under the key is reported as already unloaded, without calling the
        // registry.
        if (server.getLevel(key) == null) return UnloadResult.ALREADY_UNLOADED;
        if (ModList.get().isLoaded("immersive_portals_core")) {
            // Immersive Portals chunk loaders for this key are closed before the dimension is
            // removed, and only when that mod is present.
            ImmersivePortalsChunkLoaders.closeForDimension(key);
        }
        boolean unloaded = DynamicDimensionRegistry.from(server)
                .unloadDynamicDimension(definition.dimensionId(), PlayerRemover.DEFAULT);
        if (!unloaded) return UnloadResult.FAILED;
        return UnloadResult.UNLOADED;
    }

    /**
     * Sets how far day time advances per tick. Cave Ages always run at 1.0, whatever their traits
     * say.
     */
    private static void applyCelestialClock(ServerLevel level, AgeDefinition age) {
        if (age.caveTerrain()) {
            level.setDayTimePerTick(1.0F);
            return;
        }
        // A stopped cycle uses the smallest positive rate.
        if (age.traits().hasStoppedCelestialCycle()) {
            level.setDayTimePerTick(Float.MIN_VALUE);
        } else {
            // The rate is the reciprocal of the period; a period of 4 gives 0.25 per tick, and a
            // period of 1 gives the normal 1.0.
            level.setDayTimePerTick((float) (1.0 / age.traits().celestialPeriod()));
        }
    }

    /**
     * True only when validateReferences throws no IllegalArgumentException; any other exception
     * type is not caught here and reaches the caller.
     */
    private static boolean canLoadProfile(MinecraftServer server, AgeDefinition age) {
        try {
            // Both the stored generation profile and the resolved runtime profile are checked
            // against the server's current registries.
            AgeRuntimeProfiles.validateReferences(server.registryAccess(), age.generationProfile(), runtimeProfile(age));
            return true;
        } catch (IllegalArgumentException exception) {
            // Saved data is left untouched so the Age can load once its data pack is back.
            Rivencraft.LOGGER.error(
                    "Cannot load Age {} ({}): {}. Restore its data pack; saved Age data is unchanged.",
                    age.id(), age.dimensionId(), exception.getMessage());
            return false;
        }
    }

    /**
     * A plan carries its own runtime profile; a definition without a plan has its profile resolved
     * from the generation profile id.
     */
    private static AgeRuntimeProfile runtimeProfile(AgeDefinition age) {
        return age.plan() == null
                ? AgeRuntimeProfiles.resolve(age.generationProfile())
                : age.plan().runtimeProfile();
    }

    /**
     * Cave Ages keep whatever time they have. Otherwise the phase is a fraction of a 24000-tick
     * day: a phase of 0.5 gives 12000, and with a written phase that becomes (12000 + 18000) %
     * 24000 = 6000.
     */
    private static void applyInitialCelestialPhase(ServerLevel level, AgeDefinition age) {
        if (age.caveTerrain()) return;
        long phaseTime = (long) (age.traits().celestialPhase() * 24_000.0F);
        if (AgeEnvironmentCompiler.hasWrittenPhase(age.plan())) {
            // Written phases are shifted by three quarters of a day.
            phaseTime = (phaseTime + 18_000L) % 24_000L;
        }
        level.setDayTime(phaseTime);
    }

    /**
     * The guard keeps the Immersive Portals compat class from being called when that mod is
     * absent.
     */
    private static void synchronizeImmersivePortals(MinecraftServer server) {
        if (ModList.get().isLoaded("immersive_portals_core")) {
            ImmersivePortalsChunkLoaders.dimensionsChanged(server);
        }
    }

    /**
     * The key is rebuilt from the stored dimension id each time, so loading, lookup and unloading
     * all address the same level.
     */
    public static ResourceKey<Level> dimensionKey(AgeDefinition definition) {
        return ResourceKey.create(Registries.DIMENSION, definition.dimensionId());
    }

    /**
     * Chooses the floor in one of three ways. Cave Ages search downward from 63. Nether-style
     * levels with a platform take the surface at 0,0, and without one they search downward from
     * 63. All other levels search from near the build top. Only the cave and normal searches fall
     * back to a floor at 63, and only when a platform is allowed; otherwise no floor means null.
     */
    private static BlockPos createSafeSpawn(
            ServerLevel level, AgeDefinition age, boolean generatePlatform) {
        BlockPos floorCenter;
        if (age.caveTerrain()) {
            floorCenter = highestFootedSurface(level, CAVE_SPAWN_SEARCH_Y - 1)
                    .orElseGet(() -> generatePlatform ? fallbackSpawnFloor(level) : null);
        } else if (isNetherStyle(level)) {
            floorCenter = generatePlatform
                    ? netherSpawnFloor(level)
                    : highestFootedSurface(level, CAVE_SPAWN_SEARCH_Y - 1).orElse(null);
        } else {
            floorCenter = highestFootedSurface(level)
                    .orElseGet(() -> generatePlatform ? fallbackSpawnFloor(level) : null);
        }
        // No footing and no platform allowed gives null, and resolve turns that into an empty
        // result.
        if (floorCenter == null) return null;
        if (generatePlatform) {
            // Lays the 5 by 5 cloud floor and clears four air blocks above each tile for headroom;
            // UPDATE_CLIENTS sends the changes to clients without the neighbour-update flag.
            for (int x = -PLATFORM_RADIUS; x <= PLATFORM_RADIUS; x++) {
                for (int z = -PLATFORM_RADIUS; z <= PLATFORM_RADIUS; z++) {
                    BlockPos floor = floorCenter.offset(x, 0, z);
                    level.setBlock(floor, ModBlocks.CLOUD_PLATFORM.get().defaultBlockState(), Block.UPDATE_CLIENTS);
                    for (int y = 1; y <= 4; y++) {
                        level.setBlock(floor.above(y), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }

        // The standing block sits directly above the floor block.
        BlockPos spawn = floorCenter.above();
        if (!generatePlatform) {
            // Without a platform, look for a safe standing position near the found floor.
            Optional<Vec3> safe = LinkingService.resolveDestination(level, spawn, true);
            if (safe.isEmpty()) return null;
            // BlockPos.containing floors each coordinate of the found position.
            spawn = BlockPos.containing(safe.get());
        }
        // The chosen position also becomes the level's default spawn, with angle 0.
        level.setDefaultSpawnPos(spawn, 0.0F);
        return spawn;
    }

    /**
     * A level counts as nether-style if its type is ultra-warm or uses the vanilla Nether sky
     * effects.
     */
    private static boolean isNetherStyle(ServerLevel level) {
        DimensionType type = level.dimensionType();
        return type.ultraWarm() || type.effectsLocation().equals(BuiltinDimensionTypes.NETHER_EFFECTS);
    }

    /**
     * WORLD_SURFACE gives the first air above the highest non-air block at 0,0, so one below that
     * is the top block; under a ceiling that block can be the roof itself.
     */
    private static BlockPos netherSpawnFloor(ServerLevel level) {
        int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE,
                0, 0);
        // The upper bound is max build height minus 5, so the floor plus four air blocks end at
        // the highest buildable block, since the max build height is exclusive.
        int floorY = Math.clamp(surfaceY - 1, level.getMinBuildHeight(), level.getMaxBuildHeight() - 5);
        return new BlockPos(0, floorY, 0);
    }

    /**
     * Normal terrain searches from the highest floor that still leaves four air blocks above it.
     */
    private static Optional<BlockPos> highestFootedSurface(ServerLevel level) {
        return highestFootedSurface(level, level.getMaxBuildHeight() - 5);
    }

    /**
     * Picks the highest footing among all 1089 columns. Because && binds tighter than ||, distance
     * to the origin only breaks ties at equal height. At equal distance the first column found
     * wins, scanning x then z upward; for example, footings at 1,70,0 and 5,70,5 pick the first,
     * whose squared distance is smaller.
     */
    private static Optional<BlockPos> highestFootedSurface(ServerLevel level, int requestedMaximumFloorY) {
        BlockPos best = null;
        // Clamping keeps a too-high or too-low request inside the range where a floor and its
        // headroom fit.
        int maximumFloorY = Math.clamp(requestedMaximumFloorY,
                level.getMinBuildHeight(), level.getMaxBuildHeight() - 5);
        for (int x = -SURFACE_SEARCH_RADIUS; x <= SURFACE_SEARCH_RADIUS; x++) {
            for (int z = -SURFACE_SEARCH_RADIUS; z <= SURFACE_SEARCH_RADIUS; z++) {
                Optional<BlockPos> columnFooting = highestFootingInColumn(level, x, z, maximumFloorY);
                if (columnFooting.isEmpty()) continue;
                BlockPos candidate = columnFooting.get();
                if (best == null
                        || candidate.getY() > best.getY()
                        || candidate.getY() == best.getY()
                        && candidate.distSqr(BlockPos.ZERO) < best.distSqr(BlockPos.ZERO)) {
                    best = candidate;
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Walks down from maximumFloorY and skips air. The first fluid met ends the search with no
     * footing, including fluid in a waterlogged block. Non-air blocks that are neither leaves nor
     * sturdy on top, such as flowers, are passed over and the walk continues below them.
     */
    private static Optional<BlockPos> highestFootingInColumn(
            ServerLevel level, int x, int z, int maximumFloorY
    ) {
        BlockPos.MutableBlockPos candidate = new BlockPos.MutableBlockPos(x, maximumFloorY, z);
        for (int y = maximumFloorY; y >= level.getMinBuildHeight(); y--) {
            candidate.setY(y);
            // A column whose first non-air content is fluid offers no footing.
            if (!level.getFluidState(candidate).isEmpty()) return Optional.empty();
            BlockState state = level.getBlockState(candidate);
            // Leaves count as footing so that tree canopies can serve as floors, even though their
            // top face may not be sturdy.
            if (!state.isAir() && (state.is(BlockTags.LEAVES)
                    || state.isFaceSturdy(level, candidate, Direction.UP))) {
                // immutable() copies the position, because the mutable candidate is reused for
                // every y step.
                return Optional.of(candidate.immutable());
            }
        }
        return Optional.empty();
    }

    /**
     * Always at the origin column; the y is 63 unless the build range forces it into bounds.
     */
    private static BlockPos fallbackSpawnFloor(ServerLevel level) {
        int floorY = Math.clamp(FALLBACK_PLATFORM_Y,
                level.getMinBuildHeight(),
                level.getMaxBuildHeight() - 5);
        return new BlockPos(0, floorY, 0);
    }

    /**
     * Features come from the plan when there is one, otherwise from the random features. FLAT and
     * VOID terrain use flat settings and everything else uses noise settings. Versions below 16
     * get plain vanilla generators that receive neither features nor symbols.
     */
    private static ChunkGenerator createGenerator(MinecraftServer server, AgeDefinition age) {
        AgeRuntimeProfile profile = runtimeProfile(age);
        BiomeSource biomeSource = createBiomeSource(server, age, profile);
        // Symbols are built from the biome source just created, so the biomes they list match the
        // generator's own.
        List<ResourceLocation> symbols = libraryAgeSymbols(age, profile, biomeSource);
        List<AgeFeatureSelection.Choice> features = age.plan() == null
                ? age.randomFeatures() : AgeFeatureSelection.resolved(age.plan());
        if (profile.terrain() == AgeRuntimeProfile.Terrain.FLAT) {
            FlatLevelGeneratorSettings settings = FlatLevelGeneratorSettings.getDefault(
                    server.registryAccess().lookupOrThrow(Registries.BIOME),
                    server.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET),
                    server.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE));
            // The vanilla FlatLevelSource takes its biome from the flat settings, so biomeSource
            // is used only by the version 16 and later generator.
            return age.generationVersion() < 16 ? new FlatLevelSource(settings) : new AgeFlatChunkGenerator(
                    biomeSource, settings, features, age.seed(), symbols);
        }
        if (profile.terrain() == AgeRuntimeProfile.Terrain.VOID) {
            FlatLevelGeneratorSettings settings = new FlatLevelGeneratorSettings(
                    Optional.empty(),
                    server.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.THE_VOID),
                    List.of());
            // updateLayers must run after construction to fill the settings' layer data; with no
            // layers, every column generates as air.
            settings.updateLayers();
            return age.generationVersion() < 16 ? new FlatLevelSource(settings) : new AgeFlatChunkGenerator(
                    biomeSource, settings, features, age.seed(), symbols);
        }
        HolderLookup.RegistryLookup<NoiseGeneratorSettings> noiseSettings =
                server.registryAccess().lookupOrThrow(Registries.NOISE_SETTINGS);
        ResourceKey<NoiseGeneratorSettings> settingsKey = ResourceKey.create(
                Registries.NOISE_SETTINGS, profile.noiseSettings());
        NoiseGeneratorSettings baseSettings = noiseSettings.getOrThrow(settingsKey).value();
        // End and Nether biomes get their own surface rules ahead of the base rules.
        Holder<NoiseGeneratorSettings> settings = Holder.direct(withBiomeMaterialRules(baseSettings));
        // Cave terrain passes the Nether biome list from the TerraBlender compat to the generator;
        // other terrain passes an empty list.
        boolean caveTerrain = AgeBiomeSelection.isCave(profile);
        return age.generationVersion() < 16 ? new NoiseBasedChunkGenerator(biomeSource, settings)
                : new AgeFeatureChunkGenerator(biomeSource, settings, features, age.seed(),
                caveTerrain, caveTerrain ? TerraBlenderBiomes.nether(server.registryAccess()) : List.of(), symbols);
    }

    /// Collects the known symbol ids describing the Age's terrain, traits, features and biomes.
    public static List<ResourceLocation> libraryAgeSymbols(
            AgeDefinition age, AgeRuntimeProfile profile, BiomeSource biomes
    ) {
        // The LinkedHashSet drops duplicate ids and keeps the order: terrain first, then plan
        // symbols, or traits, features and biomes.
        LinkedHashSet<ResourceLocation> ids = new LinkedHashSet<>();
        // Looks up the id of any registered profile equal to this one; sorting makes the smallest
        // id win when several match. With no match, the generation profile's migration fallback is
        // used.
        ResourceLocation effectiveTerrain = AgeRuntimeProfiles.profiles().entrySet().stream()
                .filter(entry -> entry.getValue().equals(profile)).map(Map.Entry::getKey)
                .sorted().findFirst().orElse(AgeGenerationProfiles.migrationFallback(age.generationProfile()));
        // Only the path of the terrain id is kept, placed under the rivencraft namespace.
        ids.add(ResourceLocation.fromNamespaceAndPath("rivencraft",
                "terrain/" + effectiveTerrain.getPath()));
        if (age.plan() != null) {
            // With a plan, its active symbols stand for everything, and no trait, feature or biome
            // ids are added separately.
            age.plan().activeSymbols().forEach(symbol -> ids.add(symbol.reference().id()));
        } else {
            ids.add(ResourceLocation.fromNamespaceAndPath("rivencraft",
                    "biome/" + age.traits().biomeDistribution().name().toLowerCase(Locale.ROOT)));
            ids.add(ResourceLocation.fromNamespaceAndPath("rivencraft",
                    "lighting/" + age.traits().lighting().name().toLowerCase(Locale.ROOT)));
            ids.add(ResourceLocation.fromNamespaceAndPath("rivencraft",
                    "weather/" + age.traits().weather().name().toLowerCase(Locale.ROOT)));
            age.randomFeatures().forEach(choice -> {
                ids.add(ResourceLocation.fromNamespaceAndPath("rivencraft",
                        "feature/" + choice.id().getPath()));
                // A feature with a material also adds the symbol for that block.
                choice.material().ifPresent(material ->
                        ids.add(BlockSymbolPages.symbolId(material)));
            });
            // Biomes without a registry key, or without a public page, add nothing.
            biomes.possibleBiomes().forEach(holder -> holder.unwrapKey().ifPresent(key -> {
                if (BiomeSymbolPages.isPublicPageBiome(key.location())) {
                    ids.add(BiomeSymbolPages.symbolId(key.location()));
                }
            }));
        }
        // Only ids the SymbolCatalog knows survive, still in insertion order.
        return ids.stream().filter(id -> SymbolCatalog.isKnown(new SymbolReference(id))).toList();
    }

    /**
     * Copies the base settings and changes only the surface rule. The sequence applies the first
     * rule that matches, so End biomes get the End surface, the five listed Nether biomes get the
     * Nether surface, and all other biomes fall through to the base rule.
     */
    private static NoiseGeneratorSettings withBiomeMaterialRules(NoiseGeneratorSettings base) {
        SurfaceRules.RuleSource biomeMaterials = SurfaceRules.sequence(
                SurfaceRules.ifTrue(SurfaceRules.isBiome(
                        Biomes.THE_END, Biomes.END_HIGHLANDS, Biomes.END_MIDLANDS,
                        Biomes.SMALL_END_ISLANDS, Biomes.END_BARRENS),
                        SurfaceRuleData.end()),
                SurfaceRules.ifTrue(SurfaceRules.isBiome(
                        Biomes.NETHER_WASTES, Biomes.SOUL_SAND_VALLEY, Biomes.CRIMSON_FOREST,
                        Biomes.WARPED_FOREST, Biomes.BASALT_DELTAS),
                        SurfaceRuleData.nether()),
                base.surfaceRule());
        return new NoiseGeneratorSettings(base.noiseSettings(), base.defaultBlock(),
                base.defaultFluid(), base.noiseRouter(), biomeMaterials, base.spawnTarget(),
                base.seaLevel(), base.disableMobGeneration(), base.isAquifersEnabled(),
                base.oreVeinsEnabled(), base.useLegacyRandomSource());
    }

    private static BiomeSource createBiomeSource(
            MinecraftServer server, AgeDefinition age, AgeRuntimeProfile profile
    ) {
        if (age.generationVersion() < 16) return legacyBiomeSource(server, age, profile);
        // Without a plan or its selection, one is compiled from empty writing using the Age's
        // traits, profile, seed and registries.
        AgeBiomeSelection selection = age.plan() != null && age.plan().biomeSelection() != null
                ? age.plan().biomeSelection()
                : AgeBiomeSelection.compile(WritingGrammar.parse(OrderedWriting.EMPTY), age.traits(),
                        profile, age.seed(), server.registryAccess());
        HolderLookup.RegistryLookup<Biome> registry = server.registryAccess().lookupOrThrow(Registries.BIOME);
        List<Holder<Biome>> biomes = new ArrayList<>();
        // The eligible biomes for this profile serve both to replace missing ids and to pad short
        // lists.
        List<ResourceLocation> fallbacks = AgeBiomeSelection.eligible(server.registryAccess(), profile);
        Set<ResourceLocation> present = new LinkedHashSet<>();
        for (ResourceLocation id : selection.biomes()) {
            Optional<Holder.Reference<Biome>> holder = registry.get(ResourceKey.create(Registries.BIOME, id));
            // A missing biome is replaced by the first eligible biome not used yet, or by the
            // first one if all are used; List.getFirst throws when the eligible list is empty.
            if (holder.isEmpty()) {
                ResourceLocation fallback = fallbacks.stream().filter(candidate -> !present.contains(candidate)).findFirst()
                        .orElse(fallbacks.getFirst());
                Rivencraft.LOGGER.warn(
                        "Age {} biome {} is unavailable; using {} for this load. Restore its data pack to recover the authored biome.",
                        age.id(), id, fallback);
                holder = registry.get(ResourceKey.create(Registries.BIOME, fallback));
            }
            // orElseThrow throws when the replacement is also absent from the registry.
            Holder.Reference<Biome> resolved = holder.orElseThrow();
            biomes.add(resolved);
            // The set records the key actually used, so padding below never adds a biome that is
            // already present.
            present.add(resolved.key().location());
        }
        for (ResourceLocation fallback : fallbacks) {
            // Pads with unused eligible biomes until the distribution's minimum is reached; with a
            // minimum of 3 and one selected biome, the next two unused eligible biomes are added.
            if (present.size() >= AgeBiomeSelection.minimum(selection.distribution())) break;
            if (present.add(fallback)) {
                biomes.add(registry.getOrThrow(ResourceKey.create(Registries.BIOME, fallback)));
            }
        }
        AgeTraits.BiomeDistribution distribution = selection.distribution();
        // NATIVE on non-cave noise terrain ignores the collected list and uses the profile's
        // vanilla multi-noise preset.
        if (distribution == AgeTraits.BiomeDistribution.NATIVE && !AgeBiomeSelection.isCave(profile)
                && profile.terrain() == AgeRuntimeProfile.Terrain.NOISE) {
            HolderLookup.RegistryLookup<MultiNoiseBiomeSourceParameterList> parameters =
                    server.registryAccess().lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);
            ResourceKey<MultiNoiseBiomeSourceParameterList> preset = ResourceKey.create(
                    Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST, profile.biomePreset());
            return MultiNoiseBiomeSource.createFromPreset(parameters.getOrThrow(preset));
        }
        // SINGLE, or a list that ended up with one biome, pins the whole dimension to the first
        // biome.
        if (distribution == AgeTraits.BiomeDistribution.SINGLE || biomes.size() == 1) {
            return new FixedBiomeSource(biomes.getFirst());
        }
        if (distribution == AgeTraits.BiomeDistribution.TILED || distribution == AgeTraits.BiomeDistribution.GRID) {
            return new CheckerboardColumnBiomeSource(HolderSet.direct(biomes),
                    distribution == AgeTraits.BiomeDistribution.GRID ? 0 : TILED_BIOME_SCALE);
        }
        // NATIVE reaches this point only for cave or non-noise terrain and is scaled like TINY;
        // any other value gets -1, which is passed on unchanged.
        int scale = switch (distribution) {
            case TINY, NATIVE -> 0;
            case SMALL -> 1;
            case MEDIUM -> 2;
            case LARGE -> 3;
            case HUGE -> 4;
            default -> -1;
        };
        return biomes.size() >= 2
                ? new ScaledBiomeSource(HolderSet.direct(biomes), age.seed(), scale)
                : new CheckerboardColumnBiomeSource(HolderSet.direct(biomes), 0);
    }

    /// Biome sources for Ages generated before version 16.
    private static BiomeSource legacyBiomeSource(
            MinecraftServer server, AgeDefinition age, AgeRuntimeProfile profile) {
        // Sorting every registered biome by its id string makes the picks below depend only on the
        // seed and the registry contents, not on registry order.
        HolderLookup.RegistryLookup<Biome> registry = server.registryAccess().lookupOrThrow(Registries.BIOME);
        List<Holder.Reference<Biome>> all = registry.listElements()
                .sorted(Comparator.comparing(holder -> holder.key().location().toString())).toList();
        AgeTraits.BiomeDistribution distribution = age.traits().biomeDistribution();
        if (distribution == AgeTraits.BiomeDistribution.SINGLE && !all.isEmpty()) {
            // The seed is mixed with a fixed salt and hashed; floorMod keeps the index within 0 to
            // size minus 1 even when the hash is negative.
            int index = Math.floorMod(Long.hashCode(age.seed() ^ 0x53494E474C454249L), all.size());
            return new FixedBiomeSource(all.get(index));
        }
        if ((distribution == AgeTraits.BiomeDistribution.TILED
                || distribution == AgeTraits.BiomeDistribution.GRID) && all.size() >= 2) {
            // The shuffle works on a copy with a seeded Random and keeps the first two biomes;
            // GRID and TILED use different salts, so one seed picks different pairs for each.
            List<Holder.Reference<Biome>> selected = new ArrayList<>(all);
            long salt = distribution == AgeTraits.BiomeDistribution.GRID
                    ? 5139250682301861709L : 6073469432867473743L;
            Collections.shuffle(selected, new Random(age.seed() ^ salt));
            return new CheckerboardColumnBiomeSource(
                    HolderSet.direct(List.of(selected.get(0), selected.get(1))),
                    distribution == AgeTraits.BiomeDistribution.GRID ? 0 : TILED_BIOME_SCALE);
        }
        // NATIVE and any other unlisted distribution get -1 and fall through to the multi-noise
        // preset.
        int scale = switch (distribution) {
            case TINY -> 0;
            case SMALL -> 1;
            case MEDIUM -> 2;
            case LARGE -> 3;
            case HUGE -> 4;
            default -> -1;
        };
        // Needs at least three biomes and keeps the first three after a seeded shuffle; TINY has
        // its own salt and the other sizes share one.
        if (scale >= 0 && all.size() >= 3) {
            List<Holder.Reference<Biome>> selected = new ArrayList<>(all);
            long salt = distribution == AgeTraits.BiomeDistribution.TINY
                    ? 6073471717756981069L : 5999710924423053897L;
            Collections.shuffle(selected, new Random(age.seed() ^ salt));
            return new ScaledBiomeSource(HolderSet.direct(List.of(
                    selected.get(0), selected.get(1), selected.get(2))), age.seed(), scale);
        }

        // The last fallback uses the profile's multi-noise preset. It covers NATIVE, SINGLE with
        // an empty registry, and registries too small for the branches above.
        HolderLookup.RegistryLookup<MultiNoiseBiomeSourceParameterList> parameters =
                server.registryAccess().lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);
        return MultiNoiseBiomeSource.createFromPreset(parameters.getOrThrow(ResourceKey.create(
                Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST, profile.biomePreset())));
    }

    /**
     * Copies the profile's base dimension type and overrides only the sky light, the sky effects
     * and the ambient light.
     */
    private static DimensionType createDimensionType(MinecraftServer server, AgeDefinition age) {
        AgeRuntimeProfile profile = runtimeProfile(age);
        DimensionType base = server.registryAccess().lookupOrThrow(Registries.DIMENSION_TYPE)
                .getOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE, profile.dimensionType())).value();
        AgeTraits.Lighting lighting = age.traits().lighting();
        AgeSkyProfile sky = AgeSkyProfile.forAge(age);
        // Sky light comes on if the base has it or the sky has any bodies, but DARK lighting or
        // cave terrain always turns it off.
        boolean hasSkyLight = (base.hasSkyLight() || !sky.bodies().isEmpty()) && lighting
                != AgeTraits.Lighting.DARK && !age.caveTerrain();
        // BRIGHT lighting gives an ambient light of 0.25; every other lighting gives 0.
        float ambientLight = lighting == AgeTraits.Lighting.BRIGHT ? 0.25F : 0.0F;
        return new DimensionType(
                base.fixedTime(), hasSkyLight, base.hasCeiling(), base.ultraWarm(), base.natural(),
                base.coordinateScale(), base.bedWorks(), base.respawnAnchorWorks(),
                base.minY(), base.height(), base.logicalHeight(), base.infiniburn(),
                age.plan() == null && sky.custom() ? AgeEnvironmentCompiler.CUSTOM_SKY_EFFECTS
                        : AgeEnvironmentCompiler.skyEffects(age.plan(), base.effectsLocation()),
                ambientLight, base.monsterSettings());
    }

    /**
     * Result of unload. ALREADY_UNLOADED means no level was loaded under the key, and FAILED means
     * the dynamic dimension registry refused the unload.
     */
    public enum UnloadResult {
        UNLOADED,
        ALREADY_UNLOADED,
        FAILED
    }
}
