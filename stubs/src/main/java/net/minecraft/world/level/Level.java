// Stand-in for Minecraft's Level: stores blocks (in chunks), block entities and entities of one dimension.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    // Named by the mod's LevelBlockEntityTickersAccessor mixin; block entity tickers in insertion order.
    public final List<TickingBlockEntity> blockEntityTickers = new ArrayList<>();
    public final List<Entity> entities = new ArrayList<>();
    public final RandomSource random = RandomSource.create();
    protected final WritableLevelData levelData;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Holder<DimensionType> dimensionTypeRegistration;
    private final boolean isClientSide;
    private final long biomeZoomSeed;
    private final WorldBorder worldBorder = new WorldBorder();
    private final TickRateManager tickRateManager = new TickRateManager();
    private EnvironmentAttributeSystem environmentAttributes;
    protected float oRainLevel, rainLevel, oThunderLevel, thunderLevel;
    private int skyDarken;

    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess,
            Holder<DimensionType> dimensionTypeRegistration, boolean isClientSide, boolean isDebug, long biomeZoomSeed,
            int maxChainedNeighborUpdates) {
        // isDebug and maxChainedNeighborUpdates are ignored; Minecraft uses them to block server
        // setBlock in debug worlds and cap chained neighbour updates.
        this.levelData = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionTypeRegistration = dimensionTypeRegistration;
        this.isClientSide = isClientSide;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    private ChunkSource emptyChunks;

    // Client levels get empty chunks on demand; ServerLevel overrides this with its generating cache.
    public ChunkSource getChunkSource() {
        if (emptyChunks == null) emptyChunks = new ChunkSource() {
            private final java.util.Map<Long, LevelChunk> chunks = new java.util.HashMap<>();
            @Override public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
                long key = (long) x & 0xffffffffL | ((long) z & 0xffffffffL) << 32;
                LevelChunk chunk = chunks.get(key);
                if (chunk == null && create) {
                    chunks.put(key, chunk = new LevelChunk(Level.this, new net.minecraft.world.level.ChunkPos(x, z)));
                    chunk.setPersistedStatus(ChunkStatus.FULL);
                }
                return chunk;
            }
            @Override public int getLoadedChunksCount() { return chunks.size(); }
        };
        return emptyChunks;
    }

    public abstract ClockManager clockManager();
    /**
     * Fixed empty list unless overridden, so entity lookups see no players; in Minecraft this is
     * abstract.
     */
    public List<? extends net.minecraft.world.entity.player.Player> players() { return List.of(); }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public RegistryAccess registryAccess() { return registryAccess; }
    public Holder<DimensionType> dimensionTypeRegistration() { return dimensionTypeRegistration; }
    @Override public DimensionType dimensionType() { return dimensionTypeRegistration.value(); }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public int getMinY() { return dimensionType().minY(); }
    @Override public int getHeight() { return dimensionType().height(); }
    @Override public RandomSource getRandom() { return random; }
    public LevelData getLevelData() { return levelData; }
    public LevelData.RespawnData getRespawnData() { return levelData.getRespawnData(); }
    @Override public long getGameTime() { return levelData.getGameTime(); }
    public long getDayTime() { return levelData.getDayTime(); }
    public long getBiomeZoomSeed() { return biomeZoomSeed; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public TickRateManager tickRateManager() { return tickRateManager; }
    public GameRules getGameRules() { return levelData.getGameRules(); }
    public DamageSources damageSources() { return new DamageSources(registryAccess); }

    public EnvironmentAttributeSystem environmentAttributes() {
        if (environmentAttributes == null)
            environmentAttributes = EnvironmentAttributeSystem.builder().addDefaultLayers(this).build();
        return environmentAttributes;
    }

    // ---- weather and light (plain values) ----
    public boolean canHaveWeather() { return dimensionType().hasSkyLight() && !dimensionType().hasCeiling(); }
    public float getRainLevel(float partialTick) { return oRainLevel + (rainLevel - oRainLevel) * partialTick; }
    public void setRainLevel(float level) { oRainLevel = rainLevel = Math.clamp(level, 0f, 1f); }
    public float getThunderLevel(float partialTick) { return (oThunderLevel + (thunderLevel - oThunderLevel) * partialTick) * getRainLevel(partialTick); }
    public void setThunderLevel(float level) { oThunderLevel = thunderLevel = Math.clamp(level, 0f, 1f); }
    public boolean isRaining() { return getRainLevel(1f) > 0.2; }
    public boolean isThundering() { return canHaveWeather() && getThunderLevel(1f) > 0.9; }
    /**
     * Checks only rain and sky access; Minecraft also needs nothing motion-blocking above and a
     * raining, not snowing, biome there.
     */
    public boolean isRainingAt(BlockPos pos) { return isRaining() && canSeeSky(pos); }
    public int getSkyDarken() { return skyDarken; }
    public void updateSkyBrightness() { skyDarken = (int) ((1 - (1 - getRainLevel(1) * 5 / 16f) * (1 - getThunderLevel(1) * 5 / 16f)) * 11); }

    // ---- chunks ----
    @Override public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) { return getChunkSource().getChunk(x, z, status, create); }
    public LevelChunk getChunk(int x, int z) { return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, true); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    @Override public boolean hasChunk(int x, int z) { return getChunkSource().hasChunk(x, z); }
    public boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }
    public boolean shouldTickBlocksAt(BlockPos pos) { return hasChunkAt(pos); }
    /**
     * Math.abs puts an x or z of exactly -30,000,000 out of bounds here, while Minecraft accepts
     * -30,000,000 through 29,999,999.
     */
    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000; }

    // ---- blocks ----
    @Override public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        LevelChunk chunk = getChunkAt(pos);
        BlockState previous = chunk.getBlockState(pos);
        BlockEntity previousEntity = chunk.getBlockEntity(pos);
        if (previousEntity != null && previous.getBlock() != state.getBlock() && (flags & Block.UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS) == 0)
            previousEntity.preRemoveSideEffects(pos, previous);
        BlockState old = chunk.setBlockState(pos, state, flags);
        if (old == null) return false;
        if (!isClientSide && this instanceof ServerLevel server && old.getBlock() != state.getBlock() && (flags & Block.UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS) == 0)
            old.affectNeighborsAfterRemoval(server, pos, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (!isClientSide && old.getBlock() != state.getBlock()) state.onPlace(this, pos, old, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        // Neighbours get only neighbour-changed calls, gated by recursionLeft; unlike Minecraft,
        // no neighbour shape updates run and sendBlockUpdated is never called.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0 && recursionLeft > 0) updateNeighborsAt(pos, state.getBlock());
        return true;
    }

    /**
     * Runs updates at once in Direction's declared order; Minecraft queues them west, east, down,
     * up, north, south.
     */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : Direction.values()) {
            BlockPos next = pos.relative(direction);
            if (hasChunkAt(next)) getBlockState(next).handleNeighborChanged(this, next, block, null, false);
        }
    }

    @Override public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // Unlike Minecraft, no break effect or game event is emitted and the breaker is not passed
        // to drops.
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos));
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    // ---- scheduled block ticks: run by the server level once due, if the block is still there ----
    public record ScheduledTick(BlockPos pos, Block block, long due) {}
    public final List<ScheduledTick> scheduledTicks = new ArrayList<>();

    /**
     * Appends duplicates for a position and block already pending, with no priority; Minecraft
     * ignores such a duplicate.
     */
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { scheduledTicks.add(new ScheduledTick(pos.immutable(), block, getGameTime() + delay)); }

    public void blockEntityChanged(BlockPos pos) { if (hasChunkAt(pos)) getChunkAt(pos).markUnsaved(); }

    // ---- block entities ----
    // Loads (or generates) the chunk, as the game does on the server thread.
    @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) {
        // There is no thread check; Minecraft's server level returns null for calls from other
        // threads.
        if (isOutsideBuildHeight(pos)) return null;
        return getChunkAt(pos).getBlockEntity(pos);
    }

    // Adds a ticker for a block entity whose block returns one.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void addTicker(BlockEntity blockEntity) {
        BlockState state = blockEntity.getBlockState();
        if (!(state.getBlock() instanceof EntityBlock block)) return;
        BlockEntityTicker ticker = block.getTicker(this, state, blockEntity.getType());
        if (ticker == null) return;
        blockEntityTickers.add(new TickingBlockEntity() {
            @Override public void tick() { if (!blockEntity.isRemoved() && blockEntity.getLevel() == Level.this) ticker.tick(Level.this, blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity); }
            @Override public boolean isRemoved() { return blockEntity.isRemoved(); }
            @Override public BlockPos getPos() { return blockEntity.getBlockPos(); }
            @Override public String getType() { return String.valueOf(blockEntity.getType()); }
        });
    }

    /**
     * Tickers run even while the tick rate manager is frozen or the chunk is not block-ticking;
     * Minecraft skips them then.
     */
    protected void tickBlockEntities() {
        blockEntityTickers.removeIf(TickingBlockEntity::isRemoved);
        for (TickingBlockEntity ticker : List.copyOf(blockEntityTickers)) if (!ticker.isRemoved()) ticker.tick();
    }

    // ---- entities ----
    @Nullable public Entity getEntity(int id) {
        for (Entity entity : entities) if (entity.getId() == id) return entity;
        for (Entity player : players()) if (player.getId() == id) return player;
        return null;
    }

    @Nullable public Entity getEntity(UUID id) {
        for (Entity entity : allEntities()) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    protected List<Entity> allEntities() {
        List<Entity> all = new ArrayList<>(players());
        for (Entity entity : entities) if (!entity.isRemoved() && !all.contains(entity)) all.add(entity);
        return all;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : allEntities())
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) found.add(entity);
        return found;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            T cast = test.tryCast(entity);
            if (cast != null && entity.getBoundingBox().intersects(box) && filter.test(cast)) found.add(cast);
        }
        return found;
    }

    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter, List<? super T> output, int limit) {
        for (T found : getEntities(test, box, filter)) {
            if (output.size() >= limit) return;
            output.add(found);
        }
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(type), box, filter);
    }

    /**
     * Any motion-blocking block in a touched cell counts as a hit, whatever its shape; Minecraft
     * tests actual collision shapes.
     */
    public boolean noCollision(AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX - 1e-7, box.maxY - 1e-7, box.maxZ - 1e-7)))
            if (getBlockState(pos).blocksMotion()) return false;
        return true;
    }

    /**
     * The entity is ignored; Minecraft also tests the world border and other entities' collisions
     * for it.
     */
    public boolean noCollision(@Nullable Entity entity, AABB box) { return noCollision(box); }

    public boolean canSpreadFireAround(BlockPos pos) { return true; }

    // ---- explosions: removes blocks inside the radius that the calculator allows ----
    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator,
            double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // All interactions but NONE map to DESTROY; Minecraft maps TRIGGER to TRIGGER_BLOCK, MOB
        // to KEEP without mob griefing, and decay by game rule.
        Explosion explosion = new Explosion(this, source, damageSource, calculator == null ? new ExplosionDamageCalculator() : calculator,
                new Vec3(x, y, z), radius, fire, interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY);
        explosion.explode();
        return explosion;
    }

    // ---- effects (plain) ----
    @Override public void playSound(@Nullable Entity except, BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {}
    public void playSound(@Nullable Entity except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {}

    public void tick(java.util.function.BooleanSupplier haveTime) { tickBlockEntities(); }

    /**
     * Does nothing; Minecraft closes the level's chunk source here.
     */
    @Override public void close() throws java.io.IOException {}

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.identifier() + "]"; }
}
