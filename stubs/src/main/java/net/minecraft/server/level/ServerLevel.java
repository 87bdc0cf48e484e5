// Stand-in for Minecraft's ServerLevel: a level on the server, with chunk generation, saved data and players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.clock.ServerClockManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final ServerChunkCache chunkSource;
    private final boolean tickTime;
    private final long seed;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final BiomeManager biomeManager;
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);
    private DamageSources damageSources;

    public ServerLevel(MinecraftServer server, Executor executor, LevelStorageSource.LevelStorageAccess storage, ServerLevelData levelData,
            ResourceKey<Level> dimension, LevelStem stem, boolean isDebug, long biomeZoomSeed, List<CustomSpawner> spawners, boolean tickTime) {
        super(levelData, dimension, server.registryAccess(), stem.type(), false, isDebug, biomeZoomSeed, 1_000_000);
        this.server = server;
        this.serverLevelData = levelData;
        this.tickTime = tickTime;
        this.seed = stem.seed().orElseGet(() -> server.getWorldGenSettings().options().seed());
        this.biomeManager = new BiomeManager(this, biomeZoomSeed);
        DimensionDataStorage data = new DimensionDataStorage(storage.getDimensionPath(dimension).resolve("data"), server.registryAccess());
        this.chunkSource = new ServerChunkCache(this, stem.generator(), data, storage.getDimensionPath(dimension).resolve("chunks"));
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public long getSeed() { return seed; }
    @Override public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return chunkSource.getDataStorage(); }
    public StructureTemplateManager getStructureTemplateManager() { return server.getStructureManager(); }
    public BiomeManager getBiomeManager() { return biomeManager; }
    @Override public ServerClockManager clockManager() { return server.clockManager(); }
    @Override public List<ServerPlayer> players() { return players; }
    @Override public GameRules getGameRules() { return server.getGameRules(); }
    @Override public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    @Override public int getMaxLocalRawBrightness(BlockPos pos) { return lightEngine.getRawBrightness(pos, getSkyDarken()); }

    // ---- players and entities ----
    public void addNewPlayer(ServerPlayer player) { if (!players.contains(player)) players.add(player); }
    public void removePlayer(ServerPlayer player) { players.remove(player); }

    @Override public boolean addFreshEntity(Entity entity) { return addEntity(entity, false); }

    // Entities read back with their chunk join with loadedFromDisk set.
    public boolean addEntity(Entity entity, boolean loadedFromDisk) {
        // A player joins without an EntityJoinLevelEvent and goes only into the player list, never
        // the entity list, so the entity loop in tick does not tick it; the game posts the event
        // for players as well.
        if (entity instanceof ServerPlayer player) { addNewPlayer(player); return true; }
        if (entities.contains(entity)) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk)).isCanceled()) return false;
        entities.add(entity);
        entity.onAddedToLevel();
        return true;
    }

    private static boolean removed(Entity entity) { entity.onRemovedFromLevel(); return true; }

    // ---- weather and time ----
    public WeatherData getWeatherData() { return server.getWeatherData(); }

    // Counts the weather timers down (flipping rain/thunder when one runs out), then moves rain and
    // thunder levels a step a tick towards the weather data's state.
    private void advanceWeather() {
        if (!canHaveWeather()) { setRainLevel(0); setThunderLevel(0); return; }
        WeatherData weather = getWeatherData();
        boolean ownsWeather = this == server.overworld() || weather != server.getWeatherData();
        if (ownsWeather && getGameRules().get(GameRules.ADVANCE_WEATHER)) {
            if (weather.getClearWeatherTime() > 0) {
                weather.setClearWeatherTime(weather.getClearWeatherTime() - 1);
                weather.setRaining(false);
                weather.setThundering(false);
            } else {
                int thunder = weather.getThunderTime(), rain = weather.getRainTime();
                if (thunder > 0) { weather.setThunderTime(--thunder); if (thunder == 0) weather.setThundering(!weather.isThundering()); }
                else weather.setThunderTime(weather.isThundering() ? 3600 + random.nextInt(12000) : 12000 + random.nextInt(168000));
                if (rain > 0) { weather.setRainTime(--rain); if (rain == 0) weather.setRaining(!weather.isRaining()); }
                else weather.setRainTime(weather.isRaining() ? 12000 + random.nextInt(12000) : 12000 + random.nextInt(168000));
            }
        }
        oRainLevel = rainLevel;
        rainLevel = Math.clamp(rainLevel + (weather.isRaining() ? 0.01F : -0.01F), 0F, 1F);
        oThunderLevel = thunderLevel;
        thunderLevel = Math.clamp(thunderLevel + (weather.isThundering() ? 0.01F : -0.01F), 0F, 1F);
    }

    @Override public void tick(BooleanSupplier haveTime) {
        if (tickTime) {
            serverLevelData.setGameTime(serverLevelData.getGameTime() + 1);
            if (getGameRules().get(GameRules.ADVANCE_TIME)) serverLevelData.setDayTime(serverLevelData.getDayTime() + 1);
        }
        advanceWeather();
        updateSkyBrightness();
        chunkSource.tick(haveTime, true);
        runScheduledTicks();
        tickChunks();
        tickBlockEntities();
        for (ServerPlayer player : List.copyOf(players)) if (player.level() == this) player.applyEffectsFromBlocks(); // the moves its client reports
        // Every live entity ticks wherever its chunk is, whereas the game ticks only entities in
        // entity-ticking chunks.
        for (Entity entity : List.copyOf(entities)) if (!entity.isRemoved()) entity.tick();
        entities.removeIf(entity -> entity.isRemoved() && removed(entity));
    }

    // Random ticks: random-tick-speed random blocks of each section that has randomly ticking blocks, in the chunks
    // within 8 chunks of a player of this level.
    private void tickChunks() {
        int speed = getGameRules().get(GameRules.RANDOM_TICK_SPEED);
        if (speed <= 0 || players.isEmpty()) return;
        // Only block random ticks run here, with no fluid random ticks and no per-chunk lightning
        // or snow and ice forming as in the game.
        for (LevelChunk chunk : List.copyOf(chunkSource.getLoadedChunks())) {
            ChunkPos at = chunk.getPos();
            if (players.stream().noneMatch(p -> Math.abs(p.chunkPosition().x() - at.x()) <= 8 && Math.abs(p.chunkPosition().z() - at.z()) <= 8)) continue;
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                if (!sections[i].isRandomlyTicking()) continue;
                int baseY = chunk.getSectionYFromSectionIndex(i) << 4;
                for (int n = 0; n < speed; n++) {
                    int x = random.nextInt(16), y = random.nextInt(16), z = random.nextInt(16);
                    net.minecraft.world.level.block.state.BlockState state = sections[i].getBlockState(x, y, z);
                    if (state.isRandomlyTicking()) state.randomTick(this, new BlockPos(at.getMinBlockX() + x, baseY + y, at.getMinBlockZ() + z), random);
                }
            }
        }
    }

    private void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        // All due ticks run in one pass with no per-tick cap or priority order, and a tick whose
        // chunk is not loaded is dropped rather than kept with the chunk as in the game.
        scheduledTicks.removeIf(tick -> tick.due() <= getGameTime() && due.add(tick));
        for (ScheduledTick tick : due) {
            if (!hasChunkAt(tick.pos())) continue;
            net.minecraft.world.level.block.state.BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block())) state.tick(this, tick.pos(), getRandom());
        }
    }

    // ---- effects (plain) ----
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }

    // ---- saving ----
    // The first argument (a progress listener in the game) is unused here.
    public void save(@Nullable Object progress, boolean flush, boolean skipSave) {
        if (!skipSave) chunkSource.save(flush);
    }

    @Override public void close() throws java.io.IOException { chunkSource.close(); }
}
