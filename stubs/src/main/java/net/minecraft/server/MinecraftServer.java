// Stand-in for Minecraft's MinecraftServer: owns the levels, players, clocks and task queue, and ticks them.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.jetbrains.annotations.Nullable;

public class MinecraftServer implements Executor {
    // Private in the game; the mod reaches these directly (access transformer).
    public final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    public final Executor executor = ForkJoinPool.commonPool();
    public final LevelStorageSource.LevelStorageAccess storageSource;

    private final RegistryAccess registryAccess;
    private final WorldData worldData;
    private final WorldGenSettings worldGenSettings;
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ServerClockManager clockManager = new ServerClockManager();
    private final Queue<TickTask> tasks = new ConcurrentLinkedQueue<>();
    // Set by the host once the game's data is loaded.
    public RecipeManager recipeManager;
    public StructureTemplateManager structureTemplateManager;
    public Commands commands;
    /**
     * The thread that constructs this object counts as the server thread for isSameThread, whereas
     * the game uses the thread it starts for its own loop.
     */
    public Thread serverThread = Thread.currentThread();
    private int tickCount;
    private volatile boolean stopped;

    public MinecraftServer(LevelStorageSource.LevelStorageAccess storageSource, RegistryAccess registryAccess, WorldData worldData, WorldGenSettings worldGenSettings) {
        this.storageSource = storageSource;
        this.registryAccess = registryAccess;
        this.worldData = worldData;
        this.worldGenSettings = worldGenSettings;
        this.clockManager.start = () -> worldData.overworldData().getDayTime();
    }

    // Builds a level for each registered LevelStem (overworld first) and posts LevelEvent.Load for each.
    public void createLevels() {
        long zoomSeed = BiomeManager.obfuscateSeed(worldGenSettings.options().seed());
        List<Holder.Reference<LevelStem>> stems = new ArrayList<>(registryAccess.lookupOrThrow(Registries.LEVEL_STEM).listElements().toList());
        stems.sort((a, b) -> Boolean.compare(!a.is(LevelStem.OVERWORLD), !b.is(LevelStem.OVERWORLD)));
        for (Holder.Reference<LevelStem> stem : stems) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, stem.key().identifier());
            boolean overworld = stem.is(LevelStem.OVERWORLD);
            ServerLevel level = new ServerLevel(this, executor, storageSource,
                    overworld ? worldData.overworldData() : new DerivedLevelData(worldData, worldData.overworldData()),
                    overworld ? Level.OVERWORLD : key, stem.value(), worldData.isDebugWorld(), zoomSeed, List.of(), overworld);
            levels.put(level.dimension(), level);
        }
        for (ServerLevel level : List.copyOf(levels.values())) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    @Nullable public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public RegistryAccess registryAccess() { return registryAccess; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public StructureTemplateManager getStructureManager() { return structureTemplateManager; }
    public Commands getCommands() { return commands; }
    public WorldData getWorldData() { return worldData; }
    public WorldGenSettings getWorldGenSettings() { return worldGenSettings; }
    public GameRules getGameRules() { return worldData.getGameRules(); }
    public ServerClockManager clockManager() { return clockManager; }
    public WeatherData getWeatherData() { return overworld().getDataStorage().computeIfAbsent(WeatherData.TYPE); }
    public Path getWorldPath(LevelResource resource) { return storageSource.getLevelPath(resource); }
    public int getAbsoluteMaxWorldSize() { return 29999984; }
    public int getTickCount() { return tickCount; }
    public boolean isStopped() { return stopped; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    // ---- tasks: run at the start of the next tick on the server thread ----
    @Override public void execute(Runnable task) { tell(new TickTask(tickCount, task)); }
    public void tell(TickTask task) { tasks.add(task); }
    public void schedule(TickTask task) { tasks.add(task); }

    public void runAllTasks() {
        // Runs only as many tasks as were queued when the call began, so a task queued by another
        // task waits for the next tick, whereas the game's loop keeps polling until its queue is
        // empty.
        for (int i = tasks.size(); i > 0; i--) {
            TickTask task = tasks.poll();
            if (task == null) break;
            task.run();
        }
    }

    public void tickServer(BooleanSupplier haveTime) {
        // Queued tasks run here at the start of each tick, whereas the game runs them while it
        // waits between ticks; there is no autosave interval or tick-rate handling here either.
        tickCount++;
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(haveTime, this));
        clockManager.tick();
        for (ServerLevel level : getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(haveTime, level));
            level.tick(haveTime);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(haveTime, level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(haveTime, this));
    }

    public void saveAll() {
        // Only levels and players are saved, and the world's level data is not written out as the
        // game's save does.
        for (ServerLevel level : getAllLevels()) level.save(null, true, false);
        playerList.saveAll();
    }

    // Saves everything and unloads the levels.
    public void stopServer() {
        // Players stay connected and in the player list, whereas the game removes them before it
        // saves.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        saveAll();
        for (ServerLevel level : getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            try { level.close(); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
        }
        stopped = true;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
