/*
 * Creates, restores, reloads, reseeds, unloads and archives runtime dimensions called Ages, each
 * named by a rivencraft:age/<name> identifier. Their saved settings sit in an AgeLevelIndex kept
 * in the overworld's data storage, and onLevelLoad replays every indexed entry when the overworld
 * loads. The create overloads fill in defaults and end in one form that fills the index and three
 * other per-Age stores, builds the level through load, and rolls those stores back if any step
 * fails. load picks a chunk generator from the terrain and biome plan, wraps it for extra
 * features, builds a PortAgeLevel and registers it in server.levels. Every public operation except
 * onLevelLoad first checks that it runs on the server thread.
 */
package net.priredor.rivencraft.age;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.compat.RuinsCompatibility;
import net.priredor.rivencraft.compat.SereneSeasonsCompatibility;
import net.priredor.rivencraft.compat.TerraBlenderBiomes;
import net.priredor.rivencraft.shared.FlatBiomeMaterials;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.CheckerboardColumnBiomeSource;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.ForcedChunkManager;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Static entry points only; every method reads or writes shared server state (server.levels and
 * the overworld's saved data) rather than fields of its own.
 */
public final class RuntimeAgeBackend {

    private RuntimeAgeBackend() {}

    /**
     * Rebuilds every indexed Age when the overworld loads, through the ten-argument load, which
     * reads lighting, sky, colors and day cycle from the same index.
     */
    public static void onLevelLoad(LevelEvent.Load event) {
        // Ages are ServerLevels too, and load posts LevelEvent.Load for each one; comparing
        // against Level.OVERWORLD keeps those events from replaying the index again.
        if (!(event.getLevel() instanceof ServerLevel overworld)
                || overworld.dimension() != Level.OVERWORLD)
            return;
        MinecraftServer server = overworld.getServer();
        AgeLevelIndex index = index(server);
        for (Map.Entry<Identifier, Long> age : index.entries().entrySet()) {
            try {
                load(server, age.getKey(), age.getValue(),
                    index.biomePlan(age.getKey()),
                    index.terrain(age.getKey()),
                    index.rocks(age.getKey()),
                    index.vegetation(age.getKey()),
                    index.dungeons(age.getKey()),
                    index.lakes(age.getKey()),
                    index.terrainFeatures(age.getKey()));
            } catch (RuntimeException exception) {
                // Only this Age is skipped; the loop goes on with the remaining entries and
                // nothing is removed from the index, so a later reload can try again.
                Rivencraft.LOGGER.error(
                    "Could not restore Age {}. Its saved index remains intact.",
                    age.getKey(), exception);
            }
        }
    }

    /**
     * Each create overload below fills in one more parameter with its default and calls the next:
     * no biome plan, STANDARD terrain, no rock or vegetation plan, 0 dungeons, no lake or
     * terrain-feature plan, NORMAL weather, NORMAL lighting, a sky derived from the plan, NATIVE
     * colors, NATIVE day cycle, no library symbols, no display name and UNRESTRICTED page policy.
     */
    public static ServerLevel create(
        MinecraftServer server, Identifier id, long seed) {
        return create(server, id, seed, null);
    }

    public static ServerLevel create(MinecraftServer server,
        Identifier id, long seed, PortBiomePlan biomePlan) {
        return create(server, id, seed, biomePlan, PortAgeTerrain.STANDARD);
    }

    public static ServerLevel create(MinecraftServer server, Identifier id,
        long seed, PortBiomePlan biomePlan, PortAgeTerrain terrain) {
        return create(server, id, seed, biomePlan, terrain, null);
    }

    public static ServerLevel create(MinecraftServer server, Identifier id,
        long seed, PortBiomePlan biomePlan, PortAgeTerrain terrain,
        PortRockPlan rocks) {
        return create(server, id, seed, biomePlan, terrain, rocks, null);
    }

    public static ServerLevel create(MinecraftServer server, Identifier id,
        long seed, PortBiomePlan biomePlan, PortAgeTerrain terrain,
        PortRockPlan rocks, PortVegetationPlan vegetation) {
        return create(server, id, seed, biomePlan, terrain, rocks, vegetation, 0);
    }

    public static ServerLevel create(MinecraftServer server, Identifier id,
        long seed, PortBiomePlan biomePlan, PortAgeTerrain terrain,
        PortRockPlan rocks, PortVegetationPlan vegetation, int dungeons) {
        return create(server, id, seed, biomePlan, terrain, rocks, vegetation,
            dungeons, null);
    }

    public static ServerLevel create(MinecraftServer server, Identifier id,
        long seed, PortBiomePlan biomePlan, PortAgeTerrain terrain,
        PortRockPlan rocks, PortVegetationPlan vegetation, int dungeons,
        PortLakePlan lakes) {
        return create(server, id, seed, biomePlan, terrain, rocks, vegetation,
            dungeons, lakes, null);
    }

    public static ServerLevel create(MinecraftServer server, Identifier id,
        long seed, PortBiomePlan biomePlan, PortAgeTerrain terrain,
        PortRockPlan rocks, PortVegetationPlan vegetation, int dungeons,
        PortLakePlan lakes, PortTerrainFeaturePlan terrainFeatures) {
        return create(server, id, seed, biomePlan, terrain, rocks, vegetation,
            dungeons, lakes, terrainFeatures, PortWeatherMode.NORMAL);
    }

    public static ServerLevel create(MinecraftServer server, Identifier id,
        long seed, PortBiomePlan biomePlan, PortAgeTerrain terrain,
        PortRockPlan rocks, PortVegetationPlan vegetation, int dungeons,
        PortLakePlan lakes, PortTerrainFeaturePlan terrainFeatures,
        PortWeatherMode weather) {
        return create(server, id, seed, biomePlan, terrain, rocks, vegetation,
            dungeons, lakes, terrainFeatures, weather, PortLighting.NORMAL);
    }

    public static ServerLevel create(MinecraftServer server, Identifier id,
        long seed, PortBiomePlan biomePlan, PortAgeTerrain terrain,
        PortRockPlan rocks, PortVegetationPlan vegetation, int dungeons,
        PortLakePlan lakes, PortTerrainFeaturePlan terrainFeatures,
        PortWeatherMode weather, PortLighting lighting) {
        // With no biome plan the sky is looked up for the TERRAIN native kind;
        // PortSkyStyle.OVERWORLD is passed as the second argument to forNativeKind.
        return create(server, id, seed, biomePlan, terrain, rocks, vegetation,
            dungeons, lakes, terrainFeatures, weather, lighting,
            PortSkyStyle.forNativeKind(biomePlan == null
                ? net.priredor.rivencraft.shared.NativeBiomeKind.TERRAIN
                : biomePlan.nativeKind(), PortSkyStyle.OVERWORLD));
    }

    public static ServerLevel create(MinecraftServer server, Identifier id,
        long seed, PortBiomePlan biomePlan, PortAgeTerrain terrain,
        PortRockPlan rocks, PortVegetationPlan vegetation, int dungeons,
        PortLakePlan lakes, PortTerrainFeaturePlan terrainFeatures,
        PortWeatherMode weather, PortLighting lighting, PortSkyStyle sky) {
        return create(server, id, seed, biomePlan, terrain, rocks, vegetation,
            dungeons, lakes, terrainFeatures, weather, lighting, sky,
            PortAgeColors.NATIVE);
    }

    public static ServerLevel create(MinecraftServer server, Identifier id,
        long seed, PortBiomePlan biomePlan, PortAgeTerrain terrain,
        PortRockPlan rocks, PortVegetationPlan vegetation, int dungeons,
        PortLakePlan lakes, PortTerrainFeaturePlan terrainFeatures,
        PortWeatherMode weather, PortLighting lighting, PortSkyStyle sky,
        PortAgeColors colors) {
        return create(server, id, seed, biomePlan, terrain, rocks, vegetation,
            dungeons, lakes, terrainFeatures, weather, lighting, sky, colors,
            PortDayCycle.NATIVE);
    }

    public static ServerLevel create(MinecraftServer server, Identifier id,
        long seed, PortBiomePlan biomePlan, PortAgeTerrain terrain,
        PortRockPlan rocks, PortVegetationPlan vegetation, int dungeons,
        PortLakePlan lakes, PortTerrainFeaturePlan terrainFeatures,
        PortWeatherMode weather, PortLighting lighting, PortSkyStyle sky,
        PortAgeColors colors, PortDayCycle dayCycle) {
        return create(server, id, seed, biomePlan, terrain, rocks, vegetation,
            dungeons, lakes, terrainFeatures, weather, lighting, sky, colors,
            dayCycle, java.util.List.of());
    }

    public static ServerLevel create(MinecraftServer server, Identifier id,
        long seed, PortBiomePlan biomePlan, PortAgeTerrain terrain,
        PortRockPlan rocks, PortVegetationPlan vegetation, int dungeons,
        PortLakePlan lakes, PortTerrainFeaturePlan terrainFeatures,
        PortWeatherMode weather, PortLighting lighting, PortSkyStyle sky,
        PortAgeColors colors, PortDayCycle dayCycle,
        java.util.List<Identifier> librarySymbols) {
        return create(server, id, seed, biomePlan, terrain, rocks, vegetation,
            dungeons, lakes, terrainFeatures, weather, lighting, sky, colors,
            dayCycle, librarySymbols, null);
    }

    public static ServerLevel create(MinecraftServer server, Identifier id,
        long seed, PortBiomePlan biomePlan, PortAgeTerrain terrain,
        PortRockPlan rocks, PortVegetationPlan vegetation, int dungeons,
        PortLakePlan lakes, PortTerrainFeaturePlan terrainFeatures,
        PortWeatherMode weather, PortLighting lighting, PortSkyStyle sky,
        PortAgeColors colors, PortDayCycle dayCycle,
        java.util.List<Identifier> librarySymbols, String displayName) {
        return create(server, id, seed, biomePlan, terrain, rocks, vegetation,
            dungeons, lakes, terrainFeatures, weather, lighting, sky, colors,
            dayCycle, librarySymbols, displayName,
            PortRandomPagePolicy.UNRESTRICTED);
    }

    /**
     * Full creation: validates the ID and storage path, writes the season policy and library
     * symbols, builds the level, then records it in the index and instability data and flushes
     * storage. Any RuntimeException undoes the store writes and, where it can, deletes the new
     * directory before being rethrown.
     */
    public static ServerLevel create(MinecraftServer server, Identifier id,
        long seed, PortBiomePlan biomePlan, PortAgeTerrain terrain,
        PortRockPlan rocks, PortVegetationPlan vegetation, int dungeons,
        PortLakePlan lakes, PortTerrainFeaturePlan terrainFeatures,
        PortWeatherMode weather, PortLighting lighting, PortSkyStyle sky,
        PortAgeColors colors, PortDayCycle dayCycle,
        java.util.List<Identifier> librarySymbols, String displayName,
        PortRandomPagePolicy policy) {
        checkServerThread(server);
        // ageName throws for a malformed ID before any state is touched.
        String name = ageName(id);
        AgeLevelIndex index = index(server);
        // A name is refused if it is in the index or if a level with that dimension key is already
        // loaded, even one the index does not know.
        if (index.contains(id) || server.getLevel(dimensionKey(id)) != null)
            throw new IllegalArgumentException("Age already exists: " + id);
        // archivePaths also throws when a retired archive with this name already exists or a
        // folder on the path is a symbolic link, so such a name cannot be created again.
        Path directory = archivePaths(server, name).live();
        // Refusing an existing directory means the rollback below only deletes files written by
        // this attempt.
        if (Files.exists(directory, LinkOption.NOFOLLOW_LINKS))
            throw new IllegalArgumentException("Age storage already exists: " + id);

        // The prior values of the three side stores are captured first so the catch block can put
        // them back exactly, including an absent value.
        PortLibraryWriting writing = PortLibraryWriting.get(server);
        java.util.List<Identifier> priorWriting = writing.symbols(id);
        PortInstabilityData instability = PortInstabilityData.get(server);
        PortInstabilityData.Age priorInstability = instability.snapshot(id);
        PortSeasonPolicies seasons = PortSeasonPolicies.get(server);
        PortSeasonPolicies.Policy priorSeason = seasons.snapshot(id);
        // Stays null until load returns; the catch block closes the level only when it was built
        // here.
        ServerLevel level = null;
        try {
            seasons.put(id, PortSeasonPolicies.select(librarySymbols, seed,
                terrain, SereneSeasonsCompatibility.available(), policy));
            // The symbols must be stored before load, because load reads them back from
            // PortLibraryWriting to hand to PortFeatureChunkGenerator.
            writing.put(id, librarySymbols);
            // Lighting, sky, colors and day cycle are passed directly because the index has no
            // entry for this Age yet, so the ten-argument load would not find them.
            level = load(server, id, seed, biomePlan, terrain, rocks,
                vegetation, dungeons, lakes, terrainFeatures, lighting, sky,
                colors, dayCycle);
            ((PortAgeLevel) level).configureWeather(weather);
            // Accelerated ticking is set up only when the library symbols count at least one such
            // page; a count of 0 leaves the level's tick rate alone.
            int accelerated =
                PortAcceleratedTicks.pageCount(
                    librarySymbols);
            if (accelerated > 0)
                PortAcceleratedTicks.configure(
                    level, accelerated);
            // The index entry is written only after the level exists, so a failing load leaves
            // nothing to discard but the stores written above.
            index.add(id, seed, biomePlan, terrain, rocks, vegetation,
                dungeons, lakes, terrainFeatures, lighting, sky, colors,
                dayCycle);
            instability.create(level, librarySymbols, terrain, lighting,
                dayCycle);
            if (displayName != null)
                index.setDisplayName(id, displayName);
            // Both saves block until written: the new level's storage and the overworld's, which
            // holds the index.
            level.getDataStorage().saveAndJoin();
            server.overworld().getDataStorage().saveAndJoin();
        } catch (RuntimeException failure) {
            // A FailedAgeCleanupException comes from load when it could not close its own
            // half-built level; then the files may still be held open, so the directory is kept.
            boolean closed = !(failure instanceof FailedAgeCleanupException);
            if (level != null) {
                try {
                    // Reached when the failure happened after load returned; if closing fails too,
                    // the directory is kept and the close error is attached as suppressed.
                    closeFailedCreation(server, level);
                } catch (RuntimeException cleanup) {
                    closed = false;
                    failure.addSuppressed(cleanup);
                }
            }
            // The stores are reset in reverse order of writing, each back to the snapshot taken
            // before the try block.
            index.discardCreation(id);
            writing.put(id, priorWriting);
            instability.restore(id, priorInstability);
            seasons.put(id, priorSeason);
            // Flushes the restored state; a save failure is attached to the original exception
            // rather than replacing it.
            try {
                server.overworld().getDataStorage().saveAndJoin();
            } catch (RuntimeException cleanup) {
                failure.addSuppressed(cleanup);
            }
            // The directory is deleted only when no level built here may still hold files open in
            // it.
            if (closed) {
                try {
                    removeFailedCreationDirectory(server, name, directory);
                } catch (IOException | RuntimeException cleanup) {
                    failure.addSuppressed(cleanup);
                }
            }
            // The original failure is rethrown, carrying any cleanup errors as suppressed
            // exceptions.
            throw failure;
        }
        // These two steps run after the try block, so a failure in them does not undo the
        // creation.
        SereneSeasonsCompatibility.apply(level);
        AgeCatalogSync.onCatalogChanged(server);
        return level;
    }

    /**
     * Marks a load failure whose own cleanup also failed, telling create to keep the Age's files
     * on disk.
     */
    private static final class FailedAgeCleanupException
        extends IllegalStateException {
        FailedAgeCleanupException(RuntimeException cause) {
            super("Failed Age stores could not close; files retained", cause);
        }
    }

    /**
     * Tears down a level that never finished loading. Every step is attempted even if an earlier
     * one fails; the first error is kept and thrown at the end with later ones attached as
     * suppressed. Unlike unloadLoaded, it does not save the level.
     */
    private static void closeFailedCreation(
        MinecraftServer server, ServerLevel level) {
        // Refuses at once, before anything changes, if a player has entered the level.
        if (!level.players().isEmpty())
            throw new IllegalStateException("Failed Age contains players: "
                + level.dimension().identifier());
        RuntimeException error = null;
        try {
            level.getChunkSource().deactivateTicketsOnClosing();
        } catch (RuntimeException failure) {
            error = failure;
        }
        try {
            level.close();
        } catch (IOException | RuntimeException failure) {
            if (error == null)
                error = new IllegalStateException("Could not close failed Age",
                    failure);
            else error.addSuppressed(failure);
        } finally {
            // The two-argument remove drops the mapping only while it still points to this level
            // object, so a different level under the same key is left alone.
            server.levels.remove(level.dimension(), level);
            try {
                // The unload event is posted even if close failed, since the level was already
                // announced with a Load event.
                NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            } catch (RuntimeException failure) {
                if (error == null) error = failure;
                else error.addSuppressed(failure);
            }
        }
        if (error != null) throw error;
    }

    /**
     * Deletes the directory of a failed creation after checking that the path has not changed
     * since it was checked in create.
     */
    private static void removeFailedCreationDirectory(
        MinecraftServer server, String name, Path directory)
        throws IOException {
        // Recomputing archivePaths also checks the symbolic-link rules again; a change there
        // throws an IllegalStateException, which the caller attaches as suppressed.
        if (!archivePaths(server, name).live().equals(directory))
            throw new IOException("Age directory changed during rollback");
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS))
            return;
        // walkFileTree does not follow symbolic links by default, so a link inside is deleted as a
        // file and its target is left alone.
        Files.walkFileTree(directory, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file,
                BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(
                Path directory, IOException error) throws IOException {
                // A directory that could not be fully listed is not deleted; the listing error is
                // thrown instead.
                if (error != null) throw error;
                // Runs after all children are gone, so directories are deleted bottom-up and each
                // is empty when deleted.
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Unloads a loaded Age but keeps its index entry, so reload can bring it back; throws if the
     * Age is not indexed, not loaded, or still has players.
     */
    public static void unload(MinecraftServer server, Identifier id) {
        checkServerThread(server);
        requireSeed(server, id);
        unloadLoaded(server, id);
        AgeCatalogSync.onCatalogChanged(server);
    }

    /**
     * Builds the level again from the saved index values; load throws if it is already loaded.
     */
    public static ServerLevel reload(MinecraftServer server, Identifier id) {
        checkServerThread(server);
        long seed = requireSeed(server, id);
        ServerLevel level = load(server, id, seed,
            index(server).biomePlan(id), index(server).terrain(id),
            index(server).rocks(id), index(server).vegetation(id),
            index(server).dungeons(id), index(server).lakes(id),
            index(server).terrainFeatures(id));
        AgeCatalogSync.onCatalogChanged(server);
        return level;
    }

    /**
     * Changes an Age's seed. A loaded Age is unloaded and built again with the new seed before the
     * index changes; an unloaded one only gets its index entry changed.
     */
    public static void reseed(
        MinecraftServer server, Identifier id, long seed) {
        checkServerThread(server);
        AgeLevelIndex index = index(server);
        long previousSeed = requireSeed(server, id);
        // Settings are read before anything changes so the rollback can rebuild the level with
        // exactly these values.
        PortBiomePlan biomePlan = index.biomePlan(id);
        PortAgeTerrain terrain = index.terrain(id);
        PortRockPlan rocks = index.rocks(id);
        PortVegetationPlan vegetation = index.vegetation(id);
        int dungeons = index.dungeons(id);
        PortLakePlan lakes = index.lakes(id);
        PortTerrainFeaturePlan terrainFeatures = index.terrainFeatures(id);
        // The same seed returns before any unload, but only after requireSeed has checked that the
        // Age exists.
        if (previousSeed == seed) return;
        boolean loaded = server.getLevel(dimensionKey(id)) != null;
        // Sits outside the try block: if it throws, for example because players are inside,
        // nothing has changed yet and there is nothing to undo.
        if (loaded) unloadLoaded(server, id);
        try {
            if (loaded) load(server, id, seed, biomePlan, terrain, rocks,
                vegetation, dungeons, lakes, terrainFeatures);
            index.reseed(id, seed);
            server.overworld().getDataStorage().saveAndJoin();
            if (loaded) AgeCatalogSync.onCatalogChanged(server);
        } catch (RuntimeException exception) {
            // Rollback puts the previous seed back in the index. If the Age was loaded, any level
            // loaded with the new seed is unloaded and the Age is brought back with the previous
            // seed. A failure there is attached to the original exception as suppressed.
            try {
                index.reseed(id, previousSeed);
                server.overworld().getDataStorage().saveAndJoin();
            } catch (RuntimeException rollbackFailure) {
                exception.addSuppressed(rollbackFailure);
            }
            if (loaded) {
                try {
                    // Whether a new-seed level exists depends on where the failure happened, and
                    // unloadLoaded throws for an Age that is not loaded, so this check is needed.
                    if (server.getLevel(dimensionKey(id)) != null)
                        unloadLoaded(server, id);
                    load(server, id, previousSeed, biomePlan, terrain,
                        rocks, vegetation, dungeons, lakes,
                        terrainFeatures);
                    AgeCatalogSync.onCatalogChanged(server);
                } catch (RuntimeException rollbackFailure) {
                    exception.addSuppressed(rollbackFailure);
                }
            }
            throw exception;
        }
    }

    /**
     * Removes an Age from the index and moves its directory to a sibling archive folder. If saving
     * or moving fails, the index entry is restored and a previously loaded level is loaded again.
     */
    public static void retire(MinecraftServer server, Identifier id) {
        checkServerThread(server);
        String name = ageName(id);
        AgeLevelIndex index = index(server);
        long seed = requireSeed(server, id);
        // Every saved setting is captured before index.retire so that restoreAfterFailedRetirement
        // can write the full entry back.
        PortBiomePlan biomePlan = index.biomePlan(id);
        PortAgeTerrain terrain = index.terrain(id);
        PortRockPlan rocks = index.rocks(id);
        PortVegetationPlan vegetation = index.vegetation(id);
        int dungeons = index.dungeons(id);
        PortLakePlan lakes = index.lakes(id);
        PortTerrainFeaturePlan terrainFeatures = index.terrainFeatures(id);
        boolean loaded = server.getLevel(dimensionKey(id)) != null;
        // Computed before unloading, so an unsafe path or an existing archive throws while the Age
        // is still loaded and indexed.
        ArchivePaths paths = archivePaths(server, name);
        PortLighting lighting = index.lighting(id);
        PortSkyStyle sky = index.sky(id);
        PortAgeColors colors = index.colors(id);
        PortDayCycle dayCycle = index.dayCycle(id);
        // As in reseed, a refusal here (players inside) happens before the index changes.
        if (loaded) unloadLoaded(server, id);
        index.retire(id);
        try {
            // The index change is saved before the files are moved, so a failure here also goes
            // through the restore path below.
            server.overworld().getDataStorage().saveAndJoin();
            if (Files.exists(paths.live(), LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectories(paths.archive().getParent());
                // An atomic move is tried first. If the file system does not support it, as when
                // the archive lies on another one, the files are copied and then deleted.
                try { Files.move(paths.live(), paths.archive(),
                    StandardCopyOption.ATOMIC_MOVE); }
                catch (AtomicMoveNotSupportedException _) {
                    // Files.walk lists a directory before its contents, so folders are copied (as
                    // empty folders) before the files inside them. The first entry is live itself:
                    // it relativizes to the empty path, and resolving that yields the archive
                    // folder. Resolving by string lets the two paths belong to different file
                    // systems.
                    try (var files = Files.walk(paths.live())) {
                        for (Path file : (Iterable<Path>) files::iterator)
                            Files.copy(file, paths.archive().resolve(paths.live().relativize(file).toString()),
                                StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
                    }
                    try (var files = Files.walk(paths.live())) {
                        // Reverse sorting puts children before parents, since a child path sorts
                        // after its parent: for example live/region/r.0.0.mca is deleted before
                        // live/region, and that before live.
                        for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator)
                            Files.delete(file);
                    }
                }
            }
        } catch (IOException | RuntimeException exception) {
            try {
                index.restoreAfterFailedRetirement(id, seed, biomePlan,
                    terrain, rocks, vegetation, dungeons, lakes,
                    terrainFeatures, lighting, sky, colors, dayCycle);
                server.overworld().getDataStorage().saveAndJoin();
            } catch (RuntimeException rollbackFailure) {
                exception.addSuppressed(rollbackFailure);
            }
            if (loaded) {
                try {
                    load(server, id, seed, biomePlan, terrain, rocks,
                        vegetation, dungeons, lakes, terrainFeatures);
                } catch (RuntimeException rollbackFailure) {
                    exception.addSuppressed(rollbackFailure);
                }
            }
            // The cause is wrapped, carrying any rollback failures as suppressed exceptions.
            throw new IllegalStateException("Could not archive Age " + id,
                exception);
        }
        // Run only after the files are moved and the index is saved.
        SereneSeasonsCompatibility.retired(server, id);
        AgeCatalogSync.onCatalogChanged(server);
        Rivencraft.LOGGER.info(
            "Retired 26.3 prototype Age {} (archived at {})", id,
            paths.archive());
    }

    /**
     * Empty when the index holds no display name for the ID; the ID format is not checked here.
     */
    public static java.util.Optional<String> savedAgeName(
        MinecraftServer server, Identifier id) {
        checkServerThread(server);
        return java.util.Optional.ofNullable(
            index(server).displayName(id));
    }

    /**
     * The name is written to the index and flushed to disk at once.
     */
    public static void setAgeDisplayName(
        MinecraftServer server, Identifier id, String name) {
        checkServerThread(server);
        index(server).setDisplayName(id, name);
        server.overworld().getDataStorage().saveAndJoin();
    }

    /**
     * Maps each indexed Age to its seed, as returned by the index.
     */
    public static Map<Identifier, Long> savedAges(MinecraftServer server) {
        checkServerThread(server);
        return index(server).entries();
    }

    public static Map<Identifier, PortAgeColors> savedColors(
        MinecraftServer server) {
        checkServerThread(server);
        return index(server).colors();
    }

    public static Map<Identifier, PortDayCycle> savedDayCycles(
        MinecraftServer server) {
        checkServerThread(server);
        return index(server).dayCycles();
    }

    /**
     * Describes only Ages that are both loaded as PortAgeLevel and present in the index, so
     * retired or unloaded Ages are left out. The result is an immutable copy.
     */
    public static Map<Identifier, PortAgeDescription> loadedDescriptions(
        MinecraftServer server) {
        checkServerThread(server);
        AgeLevelIndex index = index(server);
        HashMap<Identifier, PortAgeDescription> descriptions =
            new HashMap<>();
        Set<Identifier> knownAges = index.entries().keySet();
        for (ServerLevel level : server.getAllLevels()) {
            Identifier id = level.dimension().identifier();
            if (!(level instanceof PortAgeLevel age) || !knownAges.contains(id))
                continue;
            PortBiomePlan biomes = index.biomePlan(id);
            descriptions.put(id, new PortAgeDescription(
                index.terrain(id),
                biomes == null ? PortBiomePlan.Distribution.NATIVE
                    : biomes.distribution(),
                index.lighting(id), age.weatherMode()));
        }
        return Map.copyOf(descriptions);
    }

    public static boolean isNameTaken(MinecraftServer server, Identifier id) {
        checkServerThread(server);
        // Called only for its check: a malformed ID throws instead of answering false.
        ageName(id);
        return index(server).contains(id);
    }

    /**
     * Every saved Age setting comes from this one object in the overworld's storage, created empty
     * on first use; that is why saving the overworld's data storage persists Age changes.
     */
    private static AgeLevelIndex index(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
            AgeLevelIndex.TYPE);
    }

    /**
     * Server levels and saved data are changed without locking, so every public operation is
     * confined to the server thread.
     */
    private static void checkServerThread(MinecraftServer server) {
        if (!server.isSameThread())
            throw new IllegalStateException(
                "Runtime Age operation outside server thread");
    }

    /**
     * Checks the ID format, then returns the indexed seed; a missing entry throws
     * IllegalArgumentException.
     */
    private static long requireSeed(MinecraftServer server, Identifier id) {
        ageName(id);
        Long seed = index(server).seed(id);
        if (seed == null)
            throw new IllegalArgumentException("Age not active: " + id);
        return seed;
    }

    /**
     * Returns the single path segment after age/. For example rivencraft:age/foo gives foo, while
     * rivencraft:age/a/b, rivencraft:age/.., rivencraft:age/ and minecraft:age/foo all throw. The
     * name becomes a folder name in archivePaths, so it must not climb or nest.
     */
    private static String ageName(Identifier id) {
        if (!id.getNamespace().equals("rivencraft")
                || !id.getPath().startsWith("age/"))
            throw new IllegalArgumentException(
                "Expected a rivencraft:age/* dimension ID: " + id);
        String name = id.getPath().substring("age/".length());
        if (name.isBlank() || name.contains("/")
                || name.equals(".") || name.equals(".."))
            throw new IllegalArgumentException(
                "Expected a single safe Age path segment: " + id);
        return name;
    }

    private static ResourceKey<Level> dimensionKey(Identifier id) {
        return ResourceKey.create(Registries.DIMENSION, id);
    }

    /**
     * Unloads an Age with no players: releases its chunk tickets, ticks the chunk source once,
     * saves, closes, and only then removes it from server.levels and posts the unload event. If
     * close throws, the level stays registered and no event is posted.
     */
    private static void unloadLoaded(MinecraftServer server, Identifier id) {
        ResourceKey<Level> key = dimensionKey(id);
        ServerLevel level = server.getLevel(key);
        if (level == null)
            throw new IllegalStateException("Age not loaded: " + id);
        if (!level.players().isEmpty())
            throw new IllegalStateException(
                "Age still contains players; move them before unloading: " + id);
        level.getChunkSource().deactivateTicketsOnClosing();
        level.getChunkSource().tick(() -> true, false);
        level.save(null, true, false);
        try {
            level.close();
        } catch (IOException exception) {
            throw new IllegalStateException("Could not close Age: " + id,
                exception);
        }
        server.levels.remove(key);
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        Rivencraft.LOGGER.info("Unloaded 26.3 prototype Age {}", id);
    }

    /**
     * Places the live folder at <world>/dimensions/rivencraft/age/<name> and the archive beside
     * the world folder. For a world at /saves/World and name foo, the archive is
     * /saves/World-retired-ages/foo. Throws unless both resolve directly under their roots, no
     * folder on the chain is a symbolic link, and the archive does not exist yet.
     */
    private static ArchivePaths archivePaths(
        MinecraftServer server, String name) {
        Path world = server.getWorldPath(LevelResource.ROOT)
            .toAbsolutePath().normalize();
        Path dimensions = world.resolve("dimensions");
        Path namespace = dimensions.resolve("rivencraft");
        Path ageRoot = namespace.resolve("age");
        Path live = ageRoot.resolve(name).normalize();
        Path archiveRoot = world.getParent()
            .resolve(world.getFileName() + "-retired-ages").normalize();
        Path archive = archiveRoot.resolve(name).normalize();
        if (live.getParent().equals(ageRoot)
                && archive.getParent().equals(archiveRoot)
                && !Files.isSymbolicLink(world)
                && !Files.isSymbolicLink(dimensions)
                && !Files.isSymbolicLink(namespace)
                && !Files.isSymbolicLink(ageRoot)
                && !Files.isSymbolicLink(live)
                && !Files.isSymbolicLink(archiveRoot)
                && !Files.exists(archive, LinkOption.NOFOLLOW_LINKS))
            return new ArchivePaths(live, archive);
        throw new IllegalStateException(
            "Unsafe or existing Age archive path for " + name);
    }

    /**
     * The live Age directory and its target in the retired-ages archive.
     */
    private record ArchivePaths(Path live, Path archive) {}

    /**
     * Turns the plan's biome IDs into holders, throwing on any unknown ID, then picks a biome
     * source by distribution.
     */
    private static BiomeSource authoredBiomeSource(MinecraftServer server,
        PortBiomePlan plan, long seed) {
        Registry<Biome> registry = server.registryAccess()
            .lookupOrThrow(Registries.BIOME);
        List<Holder<Biome>> biomes = plan.biomes().stream()
            .<Holder<Biome>>map(id -> registry.get(ResourceKey.create(Registries.BIOME, id))
                .orElseThrow(() -> new IllegalArgumentException(
                    "Unknown authored biome: " + id)))
            .toList();
        return switch (plan.distribution()) {
            // A single native biome needs no noise; several use a scaled source at scale 0.
            case NATIVE -> biomes.size() == 1
                ? new FixedBiomeSource(biomes.getFirst())
                : new PortScaledBiomeSource(HolderSet.direct(biomes), seed, 0);
            // Needs at least one biome: getFirst throws NoSuchElementException on an empty list.
            case SINGLE -> new FixedBiomeSource(biomes.getFirst());
            // GRID passes 0 and TILED passes 4 as the checkerboard size.
            case TILED, GRID -> new CheckerboardColumnBiomeSource(
                HolderSet.direct(biomes),
                plan.distribution() == PortBiomePlan.Distribution.GRID ? 0 : 4);
            // The scale is the distribution's ordinal distance from TINY, so TINY gives 0 and the
            // later values depend on the enum's declaration order.
            case TINY, SMALL, MEDIUM, LARGE, HUGE ->
                new PortScaledBiomeSource(
                    HolderSet.direct(biomes), seed,
                    plan.distribution().ordinal()
                        - PortBiomePlan.Distribution.TINY.ordinal());
        };
    }

    /**
     * Reads lighting, sky, colors and day cycle from the index, so it only works for an Age that
     * already has an index entry.
     */
    private static ServerLevel load(MinecraftServer server, Identifier id,
        long seed, PortBiomePlan biomePlan, PortAgeTerrain terrain,
        PortRockPlan rocks, PortVegetationPlan vegetation, int dungeons,
        PortLakePlan lakes, PortTerrainFeaturePlan terrainFeatures) {
        return load(server, id, seed, biomePlan, terrain, rocks, vegetation,
            dungeons, lakes, terrainFeatures, index(server).lighting(id),
            index(server).sky(id), index(server).colors(id),
            index(server).dayCycle(id));
    }

    /**
     * Builds and registers one Age level. The generator comes from one of three branches: flat or
     * void layers, the overworld's own generator unchanged, or a noise generator with chosen
     * settings and biome source. The result is then wrapped in PortFeatureChunkGenerator. If
     * registration fails, the half-built level is closed.
     */
    private static ServerLevel load(MinecraftServer server, Identifier id,
        long seed, PortBiomePlan biomePlan, PortAgeTerrain terrain,
        PortRockPlan rocks, PortVegetationPlan vegetation, int dungeons,
        PortLakePlan lakes, PortTerrainFeaturePlan terrainFeatures,
        PortLighting lighting, PortSkyStyle sky, PortAgeColors colors,
        PortDayCycle dayCycle) {
        TerraBlenderBiomes.nether(server.registryAccess());
        ResourceKey<Level> key = ResourceKey.create(
            Registries.DIMENSION, id);
        if (server.getLevel(key) != null)
            throw new IllegalArgumentException("Level already loaded: " + id);
        // An explicit biome list under the NATIVE distribution and TERRAIN native kind is accepted
        // only with CAVE terrain.
        if (biomePlan != null
                && biomePlan.distribution() == PortBiomePlan.Distribution.NATIVE
                && !biomePlan.biomes().isEmpty()
                && terrain != PortAgeTerrain.CAVE
                && biomePlan.nativeKind()
                    == net.priredor.rivencraft.shared.NativeBiomeKind.TERRAIN)
            throw new IllegalArgumentException(
                "Only Native Cave terrain may carry an explicit native biome pool");
        // The overworld stem supplies the fallback generator and the base dimension type.
        LevelStem overworldStem = server.registryAccess()
            .lookupOrThrow(Registries.LEVEL_STEM).getValue(LevelStem.OVERWORLD);
        if (overworldStem == null)
            throw new IllegalStateException("Missing Overworld LevelStem");
        ChunkGenerator baseGenerator;
        if (terrain == PortAgeTerrain.FLAT || terrain == PortAgeTerrain.VOID) {
            Registry<Biome> biomes = server.registryAccess()
                .lookupOrThrow(Registries.BIOME);
            // VOID defaults to the void biome and FLAT to plains; the plan's first biome, when
            // present, overrides either.
            Holder<Biome> biome = biomes.getOrThrow(terrain
                == PortAgeTerrain.VOID ? Biomes.THE_VOID : Biomes.PLAINS);
            if (biomePlan != null && !biomePlan.biomes().isEmpty()) {
                Identifier biomeId = biomePlan.biomes().getFirst();
                biome = biomes.get(ResourceKey.create(Registries.BIOME, biomeId))
                    .orElseThrow(() -> new IllegalArgumentException(
                        "Unknown authored biome: " + biomeId));
            }
            FlatLevelGeneratorSettings settings;
            if (terrain == PortAgeTerrain.FLAT) {
                settings = FlatLevelGeneratorSettings.getDefault(
                    biomes, server.registryAccess()
                        .lookupOrThrow(Registries.STRUCTURE_SET),
                    server.registryAccess()
                        .lookupOrThrow(Registries.PLACED_FEATURE));
                // Air layers fill the space below y=0: an overworld with a minimum Y of -64 gets
                // 64 air layers first, so the default layers start at y=0. A minimum Y of 0 or
                // higher adds none.
                int airBelowZero = Math.max(0,
                    -server.overworld().getMinY());
                if (airBelowZero > 0)
                    settings.getLayersInfo().addFirst(new FlatLayerInfo(
                        airBelowZero, Blocks.AIR));
                settings = settings.withBiomeAndLayers(
                    settings.getLayersInfo(),
                    settings.structureOverrides(), biome);
                settings.setDecoration();
            } else {
                // VOID uses an empty layer list, so the level has no blocks beyond what decoration
                // places.
                settings = new FlatLevelGeneratorSettings(
                    java.util.Optional.empty(), biome, List.of());
                settings.updateLayers();
            }
            List<Identifier> netherBiomes =
                TerraBlenderBiomes.nether(server.registryAccess());
            // End and nether biomes count as special ground; the nether check also considers
            // membership in the list of modded nether biome IDs.
            boolean specialGround = FlatBiomeMaterials.isEnd(biome)
                || FlatBiomeMaterials.isNether(biome,
                    biome.unwrapKey().map(biomeKey -> netherBiomes.contains(
                        biomeKey.identifier())).orElse(false));
            // Evaluates as no plan, or (at most one biome and not special ground). For example, a
            // plan with one nether biome still gets PortFlatChunkGenerator, while a single plains
            // biome gets a plain FlatLevelSource.
            baseGenerator = biomePlan == null
                    || biomePlan.biomes().size() <= 1 && !specialGround
                ? new FlatLevelSource(settings)
                : new PortFlatChunkGenerator(
                    authoredBiomeSource(server, biomePlan, seed), settings,
                    netherBiomes);
        } else if ((biomePlan == null
                || biomePlan.distribution() == PortBiomePlan.Distribution.NATIVE
                    && biomePlan.nativeKind()
                        == net.priredor.rivencraft.shared.NativeBiomeKind.TERRAIN)
                    && terrain == PortAgeTerrain.STANDARD) {
            // The overworld's generator is reused unchanged when there is no plan or a native
            // TERRAIN plan, and only for STANDARD terrain.
            baseGenerator = overworldStem.generator();
        } else {
            // Reuses the overworld's noise generator when it has one; otherwise builds one from
            // the overworld multi-noise preset and overworld noise settings.
            NoiseBasedChunkGenerator noise =
                overworldStem.generator() instanceof NoiseBasedChunkGenerator n
                ? n
                : new NoiseBasedChunkGenerator(
                    MultiNoiseBiomeSource.createFromPreset(
                        server.registryAccess().lookupOrThrow(
                            Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
                            .getOrThrow(ResourceKey.create(
                                Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST,
                                Identifier.withDefaultNamespace(
                                    "overworld")))),
                    server.registryAccess().lookupOrThrow(Registries.NOISE_SETTINGS)
                        .getOrThrow(NoiseGeneratorSettings.OVERWORLD));
            // CAVE defaults to lush caves throughout; other terrains keep the overworld's biome
            // layout unless a plan replaces it below.
            BiomeSource biomeSource = terrain == PortAgeTerrain.CAVE
                ? new FixedBiomeSource(
                    server.registryAccess().lookupOrThrow(Registries.BIOME)
                        .getOrThrow(Biomes.LUSH_CAVES))
                : noise.getBiomeSource();
            if (terrain == PortAgeTerrain.CAVE
                    && biomePlan != null
                    && biomePlan.nativeKind()
                        == net.priredor.rivencraft.shared.NativeBiomeKind.TERRAIN) {
                Registry<Biome> biomes =
                    server.registryAccess().lookupOrThrow(Registries.BIOME);
                for (Identifier biomeId : biomePlan.biomes()) {
                    Holder.Reference<Biome> holder = biomes.get(
                        ResourceKey.create(Registries.BIOME, biomeId))
                        .orElseThrow(() -> new IllegalArgumentException(
                            "Unknown authored biome: " + biomeId));
                    // With TERRAIN kind, every listed cave biome must pass the cave-biome check;
                    // the error names Cave or Nether biomes as allowed.
                    if (!net.priredor.rivencraft.writing.PortRegistryPages
                            .isCaveBiome(holder))
                        throw new IllegalArgumentException(
                            "Cave terrain requires a Cave or Nether biome: "
                                + biomeId);
                }
            }
            // The authored source is used when the plan is not native, not of TERRAIN kind, or is
            // a CAVE plan with listed biomes. A CAVE plan that is native TERRAIN with an empty
            // list keeps lush caves.
            if (biomePlan != null
                    && (biomePlan.distribution()
                            != PortBiomePlan.Distribution.NATIVE
                        || biomePlan.nativeKind()
                            != net.priredor.rivencraft.shared.NativeBiomeKind.TERRAIN
                        || terrain == PortAgeTerrain.CAVE
                            && !biomePlan.biomes().isEmpty()))
                biomeSource = authoredBiomeSource(server, biomePlan, seed);
            Holder<NoiseGeneratorSettings> settings = switch (terrain) {
                case STANDARD -> noise.generatorSettings();
                case AMPLIFIED -> server.registryAccess()
                    .lookupOrThrow(Registries.NOISE_SETTINGS)
                    .getOrThrow(NoiseGeneratorSettings.AMPLIFIED);
                case ISLAND -> server.registryAccess()
                    .lookupOrThrow(Registries.NOISE_SETTINGS)
                    .getOrThrow(NoiseGeneratorSettings.FLOATING_ISLANDS);
                // CAVE is dry unless the plan's native kind is NETHER, which keeps the built-in
                // cave settings.
                case CAVE -> biomePlan == null
                        || biomePlan.nativeKind()
                            != net.priredor.rivencraft.shared.NativeBiomeKind.NETHER
                    ? dryCaveSettings(server)
                    : server.registryAccess().lookupOrThrow(Registries.NOISE_SETTINGS)
                        .getOrThrow(NoiseGeneratorSettings.CAVES);
                // Unreachable through this branch, since FLAT and VOID take the flat branch above.
                case FLAT, VOID ->
                    throw new IllegalStateException("Flat terrain should use FlatLevelSource");};
            net.priredor.rivencraft.shared.NativeBiomeKind nativeKind =
                biomePlan == null
                    ? net.priredor.rivencraft.shared.NativeBiomeKind.TERRAIN
                    : biomePlan.nativeKind();
            // Nether and End kinds change the default fluid and sea level before the material
            // rules are applied.
            NoiseGeneratorSettings fluids = nativeFluidSettings(
                settings.value(), nativeKind);
            baseGenerator = new NoiseBasedChunkGenerator(biomeSource,
                PortBiomeMaterialRules.apply(server.registryAccess(),
                    fluids));
        }
        // Every generator is wrapped the same way; the boolean is false only for CAVE terrain, and
        // the library symbols come from the store that create fills before calling load.
        baseGenerator = new PortFeatureChunkGenerator(baseGenerator,
            rocks, vegetation, dungeons, lakes, terrainFeatures, seed,
            terrain != PortAgeTerrain.CAVE,
            PortLibraryWriting.get(server).symbols(id));
        LevelStem stem = new LevelStem(
            lighting.dimensionType(server, terrain, overworldStem.type(), sky),
            baseGenerator, OptionalLong.of(seed));
        // The biome zoom seed comes from the server's world seed, not the Age seed, so it is the
        // same for every Age on the server.
        long biomeZoomSeed = BiomeManager.obfuscateSeed(
            server.getWorldGenSettings().options().seed());
        // Colors and day cycle are set before the level is published in server.levels.
        ServerLevel level = new PortAgeLevel(
            server, key, stem, biomeZoomSeed, terrain);
        ((PortAgeLevel) level).configureColors(colors);
        ((PortAgeLevel) level).configureDayCycle(dayCycle);
        try {
            RuinsCompatibility.registerAge(id, terrainFeatures);
            server.levels.put(key, level);
            level.getWorldBorder().setAbsoluteMaxSize(
                server.getAbsoluteMaxWorldSize());
            server.getPlayerList().addWorldborderListener(level);
            // Posted after registration so listeners can find the level through the server.
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
            TicketStorage tickets = level.getDataStorage()
                .get(TicketStorage.TYPE);
            // Tickets saved in an earlier session are switched back on, including forced chunks; a
            // level with no saved ticket data skips this.
            if (tickets != null) {
                tickets.activateAllDeactivatedTickets();
                ForcedChunkManager
                    .activateAllDeactivatedTickets(level, tickets);
            }
            Rivencraft.LOGGER.info(
                "Loaded 26.3 prototype Age {} with seed {}", id, seed);
            return level;
        } catch (RuntimeException exception) {
            try {
                closeFailedCreation(server, level);
            } catch (RuntimeException cleanup) {
                exception.addSuppressed(cleanup);
                // The wrapper tells create that the level may still hold its files, so create
                // keeps the directory.
                throw new FailedAgeCleanupException(exception);
            }
            throw exception;
        }
    }

    /**
     * Leaves the settings unchanged for kinds other than NETHER and END. NETHER swaps the default
     * fluid to lava and keeps the sea level; END uses air with the sea level one below the minimum
     * Y, so with a minimum Y of -64 it sits at -65 and no sea forms. The Optional argument is
     * passed empty rather than copied.
     */
    static NoiseGeneratorSettings nativeFluidSettings(
        NoiseGeneratorSettings base,
        net.priredor.rivencraft.shared.NativeBiomeKind kind) {
        if (kind != net.priredor.rivencraft.shared.NativeBiomeKind.NETHER
                && kind != net.priredor.rivencraft.shared.NativeBiomeKind.END)
            return base;
        boolean nether = kind
            == net.priredor.rivencraft.shared.NativeBiomeKind.NETHER;
        return new NoiseGeneratorSettings(base.noiseSettings(),
            base.defaultBlock(),
            (nether ? Blocks.LAVA : Blocks.AIR).defaultBlockState(),
            base.noiseRouter(), base.materialRule(), base.spawnTarget(),
            nether ? base.seaLevel()
                : base.noiseSettings().minY() - 1,
            base.disableMobGeneration(), java.util.Optional.empty(),
            base.useLegacyRandomSource(), base.debugFunctions());
    }

    /**
     * Builds the built-in cave settings with air as the default fluid and the sea level just below
     * the minimum Y, so the caves hold no generated water. The result is a direct holder, not a
     * registry entry.
     */
    private static Holder<NoiseGeneratorSettings> dryCaveSettings(
        MinecraftServer server) {
        NoiseGeneratorSettings caves = server.registryAccess()
            .lookupOrThrow(Registries.NOISE_SETTINGS)
            .getOrThrow(NoiseGeneratorSettings.CAVES).value();
        return Holder.direct(new NoiseGeneratorSettings(
            caves.noiseSettings(), caves.defaultBlock(),
            Blocks.AIR.defaultBlockState(), caves.noiseRouter(),
            caves.materialRule(), caves.spawnTarget(),
            caves.noiseSettings().minY() - 1,
            caves.disableMobGeneration(), java.util.Optional.empty(),
            caves.useLegacyRandomSource(), caves.debugFunctions()));
    }
}
