// Stand-in for Minecraft's ServerChunkCache: keeps a server level's chunks and generates missing ones on demand
// through the level's ChunkGenerator. Requests below FEATURES get terrain only; FEATURES and later also get decoration.
// Saving writes the generated or changed chunks to the dimension's chunks folder; a chunk with a file is read, not generated.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import org.jetbrains.annotations.Nullable;

public class ServerChunkCache extends ChunkSource {
    public final ServerLevel level;
    private final ChunkGenerator generator;
    private final DimensionDataStorage dataStorage;
    /**
     * Chunks are never removed from this map, so every generated or read chunk stays in memory,
     * whereas the game unloads chunks that no ticket holds.
     */
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private RandomState randomState;
    private ChunkGeneratorStructureState structureState;
    private StructureManager structureManager;
    private final ChunkStorage storage;
    private int decorating;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, DimensionDataStorage dataStorage, Path chunkFolder) {
        this.level = level;
        this.generator = generator;
        this.dataStorage = dataStorage;
        this.storage = new ChunkStorage(chunkFolder);
    }

    public ChunkGenerator getGenerator() { return generator; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public RandomState randomState() {
        if (randomState == null) randomState = RandomState.create(level.getSeed());
        return randomState;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        if (structureState == null)
            structureState = generator.createState(level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET), randomState(), level.getSeed());
        return structureState;
    }

    public StructureManager structureManager() {
        if (structureManager == null) structureManager = new StructureManager(level);
        return structureManager;
    }

    private static long key(int x, int z) { return (long) x & 0xffffffffL | ((long) z & 0xffffffffL) << 32; }

    public Collection<LevelChunk> getLoadedChunks() { return chunks.values(); }
    @Override public int getLoadedChunksCount() { return chunks.size(); }

    @Override @Nullable public LevelChunk getChunkNow(int x, int z) {
        LevelChunk chunk = chunks.get(key(x, z));
        return chunk != null && chunk.getPersistedStatus() == ChunkStatus.FULL ? chunk : null;
    }

    @Override public boolean hasChunk(int x, int z) { return getChunkNow(x, z) != null; }

    @Override @Nullable public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        long key = key(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk != null && chunk.getPersistedStatus().isOrAfter(status)) return chunk;
        if (!create) return null;
        if (chunk == null) {
            chunk = new LevelChunk(level, new ChunkPos(x, z));
            chunks.put(key, chunk);
            if (!load(chunk)) buildTerrain(chunk);
        }
        if (status.isOrAfter(ChunkStatus.FEATURES) && !chunk.getPersistedStatus().isOrAfter(ChunkStatus.FEATURES)) decorate(chunk);
        return chunk;
    }

    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean create) {
        CompletableFuture<ChunkResult<ChunkAccess>> future = new CompletableFuture<>();
        // The future completes only when the server next runs its queued tasks on the server
        // thread, whereas the game can generate on worker threads.
        level.getServer().execute(() -> {
            try {
                ChunkAccess chunk = getChunk(x, z, status, create);
                future.complete(chunk == null ? ChunkResult.error("Chunk not there") : ChunkResult.of(chunk));
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    // A stored chunk not yet decorated gets its structure starts again (they are not stored), for its decoration.
    private boolean load(LevelChunk chunk) {
        try {
            if (!storage.read(chunk)) return false;
            chunk.tryMarkSaved();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!chunk.getPersistedStatus().isOrAfter(ChunkStatus.FEATURES)) startStructures(chunk);
        else {
            chunk.setLoaded(true);
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, false));
        }
        return true;
    }

    private void startStructures(LevelChunk chunk) {
        ChunkStatus status = chunk.getPersistedStatus();
        generator.createStructures(level.registryAccess(), getGeneratorState(), structureManager(), chunk, level.getServer().getStructureManager(), level.dimension());
        generator.createReferences(level, structureManager(), chunk);
        chunk.setPersistedStatus(status.isOrAfter(ChunkStatus.STRUCTURE_REFERENCES) ? status : ChunkStatus.STRUCTURE_REFERENCES);
    }

    // Structures, biomes and terrain: these steps touch only this chunk.
    private void buildTerrain(LevelChunk chunk) {
        StructureManager structures = structureManager();
        startStructures(chunk);
        generator.createBiomes(randomState(), Blender.empty(), structures, chunk).join();
        chunk.setPersistedStatus(ChunkStatus.BIOMES);
        generator.buildTerrain(chunk, Blender.empty(), randomState(), structures, level.getBiomeManager(),
                new WorldGenRegion(level, chunk), generator.getBiomeSource().possibleBiomes()).join();
        chunk.setPersistedStatus(ChunkStatus.TERRAIN);
        chunk.markUnsaved();
    }

    // Features write through a WorldGenRegion, which reaches neighbours at terrain status only, so
    // decorating one chunk never decorates another.
    private void decorate(LevelChunk chunk) {
        chunk.setPersistedStatus(ChunkStatus.FEATURES);
        decorating++;
        try {
            generator.applyBiomeDecoration(new WorldGenRegion(level, chunk), chunk, structureManager());
        } finally {
            decorating--;
        }
        // Goes straight from features to FULL, so no lighting or initial mob spawning runs, unlike
        // the game's later statuses.
        chunk.setPersistedStatus(ChunkStatus.FULL);
        chunk.markUnsaved();
        chunk.setLoaded(true);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, true));
    }

    // Keeps the chunks within 2 chunks of each player of this level loaded (generating them), as the player's ticket does.
    public void tick(BooleanSupplier haveTime, boolean tickChunks) {
        for (ServerPlayer player : List.copyOf(level.players())) {
            ChunkPos at = player.chunkPosition();
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) getChunk(at.x() + dx, at.z() + dz, ChunkStatus.FULL, true);
        }
    }

    /**
     * The flush flag is ignored, whereas the game uses it to wait for pending chunk writes.
     */
    public void save(boolean flush) { saveChunks(); dataStorage.saveAndJoin(); }

    private void saveChunks() {
        try {
            for (LevelChunk chunk : chunks.values())
                if (chunk.getPersistedStatus().isOrAfter(ChunkStatus.TERRAIN) && (chunk.tryMarkSaved() | storage.hasEntities(chunk))) storage.write(chunk);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void deactivateTicketsOnClosing() {
        TicketStorage tickets = dataStorage.get(TicketStorage.TYPE);
        if (tickets != null) tickets.deactivateTicketsOnClosing();
    }

    @Override public void close() { saveChunks(); dataStorage.close(); }
}
