/*
 * Runs lightning and explosion hazards in age dimensions. tickPlanned keeps only the hazard
 * providers, gathers loaded chunks around players, and hands each hazard to AgeInstabilityRuntime,
 * which calls back into apply. apply checks the per-level cooldown kept in AgeHazardSavedData,
 * rolls a seeded chance, picks a chunk and position, then strikes or explodes. Explosions go
 * through BoundedExplosion, which confines broken blocks to the target chunk, caps blocks,
 * entities and damage, and posts break events. Fire placement posts place events and rolls back
 * when one is cancelled. pulseForTesting fires the same effects near one player without the chance
 * roll.
 */
package net.priredor.rivencraft.book;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.priredor.rivencraft.config.RivencraftConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class AgeHazardProviders {
    private static final ResourceLocation LIGHTNING = id("lightning");
    private static final ResourceLocation EXPLOSIONS = id("explosions");

    private AgeHazardProviders() {}

    /**
     * Both ids register the same apply callback, which tells them apart by the id it receives.
     */
    public static void register() {
        AgeInstabilityRuntime.register(LIGHTNING, false, AgeHazardProviders::apply);
        AgeInstabilityRuntime.register(EXPLOSIONS, false, AgeHazardProviders::apply);
    }

    static boolean isHazard(ResourceLocation id) { return LIGHTNING.equals(id) || EXPLOSIONS.equals(id); }

    /**
     * Returns early when hazards are disabled, no hazard provider is planned, or no candidate
     * chunk is loaded. Each hazard gets its own Context with a fresh Budget(1), so lightning and
     * explosions do not draw on one shared budget.
     */
    static void tickPlanned(ServerLevel level, AgeDefinition age, long tick, List<AgeInstabilityPlan.ProviderLevel> providers) {
        if (!RivencraftConfig.hazardsEnabled()) return;
        List<AgeInstabilityPlan.ProviderLevel> hazards = providers.stream().filter(p -> isHazard(p.id())).toList();
        if (hazards.isEmpty()) return;
        List<ChunkPos> chunks = loadedChunksNearPlayers(level, RivencraftConfig.hazardsMaxChunks());
        if (chunks.isEmpty()) return;
        for (AgeInstabilityPlan.ProviderLevel hazard : hazards) {
            AgeInstabilityRuntime.Context context = new AgeInstabilityRuntime.Context(
                    level, age, chunks, tick, new AgeInstabilityRuntime.Budget(1));
            AgeInstabilityRuntime.invoke(context, hazard.id(), hazard.level());
        }
    }

    /**
     * Players are sorted by UUID, so the chunk order, and therefore the seeded chunk choice in
     * apply, does not depend on the order of the player list.
     */
    static List<ChunkPos> loadedChunksNearPlayers(ServerLevel level, int maximum) {
        List<ChunkPos> players = level.players().stream().sorted(Comparator.comparing(Entity::getUUID))
                .map(Entity::chunkPosition).toList();
        return candidateChunks(players, maximum, chunk -> level.getChunkSource().hasChunk(chunk.x, chunk.z));
    }

    /**
     * Walks square rings of Chebyshev radius 0 to 4 around every player, ring by ring. Nearer
     * chunks of all players come before farther ones, and the LinkedHashSet drops overlaps while
     * keeping that order. For example, one player at (0,0) with maximum 3 and every chunk loaded
     * yields (0,0), (-1,-1), (-1,0). A maximum of zero or less yields an empty list.
     */
    static List<ChunkPos> candidateChunks(List<ChunkPos> players, int maximum, Predicate<ChunkPos> loaded) {
        if (maximum <= 0) return List.of();
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        for (int radius = 0; radius <= 4; radius++) {
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                // Skips interior cells, so each pass adds only the ring at exactly this radius.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                for (ChunkPos center : players) {
                    ChunkPos chunk = new ChunkPos(center.x + dx, center.z + dz);
                    if (loaded.test(chunk)) chunks.add(chunk);
                    if (chunks.size() >= maximum) return List.copyOf(chunks);
                }
            }
        }
        return List.copyOf(chunks);
    }

    /**
     * Returns -1 when hazards, instability, this age's controls or the provider are off, or when
     * the level is not an age. Returns 0 while on cooldown or when no chunk in the 3x3 around the
     * player passes safeTarget, and 1 after firing. The target is the chunk centre. Lightning uses
     * the motion-blocking height and explosions use the player's Y.
     */
    public static int pulseForTesting(ServerPlayer player, boolean lightning) {
        ServerLevel level = player.serverLevel();
        if (!RivencraftConfig.hazardsEnabled() || !AgeInstabilityRuntime.isAgeDimension(level.dimension().location())) {
            return -1;
        }
        AgeDefinition age = AgeRegistrySavedData.get(level).findByDimension(level.dimension().location()).orElse(null);
        if (age == null) return -1;
        if (!RivencraftConfig.instabilityEnabled() || !AgeInstabilityControls.get(level).enabled(age.id())
                || !RivencraftConfig.instabilityProviderEnabled(lightning ? LIGHTNING : EXPLOSIONS)) {
            return -1;
        }
        AgeHazardSavedData data = AgeHazardSavedData.get(level);
        if (!data.ready(lightning, level.getGameTime(), RivencraftConfig.hazardsMinInterval())) return 0;
        ChunkPos center = player.chunkPosition();
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            ChunkPos chunk = new ChunkPos(center.x + dx, center.z + dz);
            if (!level.getChunkSource().hasChunk(chunk.x, chunk.z)) continue;
            int x = chunk.getMinBlockX() + 8, z = chunk.getMinBlockZ() + 8;
            int y = lightning ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) : player.getBlockY();
            BlockPos pos = new BlockPos(x, y, z);
            AgeInstabilityRuntime.Context context = new AgeInstabilityRuntime.Context(
                    level, age, List.of(chunk), level.getServer().getTickCount(), new AgeInstabilityRuntime.Budget(1));
            if (!safeTarget(context, pos, 8)) continue;
            // Advances the attempt counter and records the time, as apply does, so the cooldown
            // and the later seeds take this pulse into account.
            data.nextAttempt();
            data.record(lightning, level.getGameTime());
            if (lightning) strike(level, age, chunk, pos); else explode(level, age, chunk, pos);
            return 1;
        }
        return 0;
    }

    /**
     * Does nothing unless the context's age owns the current dimension and some chunk is loaded.
     */
    static void apply(AgeInstabilityRuntime.Context context, ResourceLocation id, int effectiveLevel) {
        ServerLevel level = context.level();
        if (!RivencraftConfig.hazardsEnabled() || context.loadedChunks().isEmpty()
                || !AgeInstabilityRuntime.isAgeDimension(level.dimension().location())
                || !context.age().dimensionId().equals(level.dimension().location())) return;
        boolean lightning = id.equals(LIGHTNING);
        if (!lightning && !id.equals(EXPLOSIONS)) return;
        AgeHazardSavedData data = AgeHazardSavedData.get(level);
        long gameTime = level.getGameTime();
        if (!data.ready(lightning, gameTime, RivencraftConfig.hazardsMinInterval())) return;
        // The seed mixes the age seed, the persisted attempt counter and the id hash. Each ready
        // attempt and each hazard therefore gets its own sequence, and the sequence can be
        // reproduced from the saved counter. The counter advances even when the roll below fails.
        Random random = new Random(context.age().seed() ^ (data.nextAttempt() * -7046029254386353131L) ^ id.hashCode());
        // Lightning uses 1 in 5,000 per trial during a thunderstorm and 1 in 100,000 otherwise.
        // Explosions use 1 in 1,000.
        int legacyDenominator = lightning ? (level.isRaining() && level.isThundering() ? 5_000 : 100_000) : 1_000;
        // For example, 10 chunks, an interval of 20 and level 1 against 1,000 give 200 trials, and
        // the chance is 1 - 0.999^200, about 0.18.
        double chance = legacyChance(context.loadedChunks().size(), RivencraftConfig.instabilityCooldown(), effectiveLevel, legacyDenominator);
        if (random.nextDouble() >= chance) return;
        ChunkPos chunk = context.loadedChunks().get(random.nextInt(context.loadedChunks().size()));
        // The margin keeps targets off chunk edges. Lightning lands at offset 2 to 13 within the
        // chunk and explosions at 6 to 9.
        int margin = lightning ? 2 : 6;
        int x = chunk.getMinBlockX() + margin + random.nextInt(16 - margin * 2);
        int z = chunk.getMinBlockZ() + margin + random.nextInt(16 - margin * 2);
        // The explosion height ranges from one above the minimum build height to one below the
        // top, so the outermost layers are never chosen.
        int y = lightning ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z)
                : level.getMinBuildHeight() + 1 + random.nextInt(level.getHeight() - 2);
        BlockPos pos = new BlockPos(x, y, z);
        // Because of short-circuiting, the budget is claimed only for a target that passed, and
        // the time is recorded only after both checks.
        if (!safeTarget(context, pos, 8) || !context.budget().claim()) return;
        data.record(lightning, gameTime);
        if (lightning) strike(level, context.age(), chunk, pos); else explode(level, context.age(), chunk, pos);
    }

    /**
     * Gives the probability of at least one success in loadedChunks × intervalTicks × copies
     * independent trials, each with odds 1/denominator. Any non-positive argument gives 0.
     */
    static double legacyChance(int loadedChunks, int intervalTicks, int copies, int denominator) {
        if (loadedChunks <= 0 || intervalTicks <= 0 || copies <= 0 || denominator <= 0) return 0.0;
        return 1.0 - Math.pow(1.0 - 1.0 / denominator, (double) loadedChunks * intervalTicks * copies);
    }

    /**
     * Rejects positions outside the context's loaded targets. It also rejects positions whose X
     * and Z both lie within spawnMargin of the spawn. Y is ignored, and a null spawn excludes
     * nothing.
     */
    static boolean safeTarget(AgeInstabilityRuntime.Context context, BlockPos pos, int spawnMargin) {
        if (!AgeDecayProviders.isLoadedTarget(context.level(), context.loadedChunks(), pos)) return false;
        BlockPos spawn = context.age().spawn();
        return spawn == null || Math.abs(pos.getX() - spawn.getX()) > spawnMargin || Math.abs(pos.getZ() - spawn.getZ()) > spawnMargin;
    }

    /**
     * Skips the strike if a bolt already exists within the 2-block box. The bolt is visual only,
     * so damage and fire are applied here under the configured caps.
     */
    private static void strike(ServerLevel level, AgeDefinition age, ChunkPos chunk, BlockPos pos) {
        AABB bounds = new AABB(pos).inflate(2.0);
        if (!level.getEntitiesOfClass(LightningBolt.class, bounds).isEmpty()) return;
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt == null) return;
        bolt.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        bolt.setVisualOnly(true);
        if (!level.addFreshEntity(bolt)) return;
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, bounds,
                entity -> entity.isAlive() && entity.level() == level && eligibleEntity(entity));
        // Sorting by UUID makes the entity cap pick the same targets whatever order the query
        // returns.
        targets.sort(Comparator.comparing(Entity::getUUID));
        int count = 0;
        for (LivingEntity target : targets) {
            // A target still counts toward the cap when the damage cap is zero and nothing is
            // hurt. Damage never exceeds 5.
            if (count++ >= RivencraftConfig.hazardsMaxEntities()) break;
            if (RivencraftConfig.hazardsMaxDamage() > 0) {
                target.hurt(level.damageSources().lightningBolt(), Math.min(5, RivencraftConfig.hazardsMaxDamage()));
            }
        }
        // Lighting a fire needs world mutation, mob griefing, the fire config, the fire-tick rule,
        // a position outside spawn protection and a chunk that is still loaded.
        if (canMutate(level) && RivencraftConfig.hazardsFire() && level.getGameRules().getBoolean(GameRules.RULE_DOFIRETICK)
                && !AgeDecayProviders.isSpawnProtected(age, pos) && AgeDecayProviders.isLoadedTarget(level, List.of(chunk), pos)) {
            ignite(level, pos);
        }
    }

    private static void explode(ServerLevel level, AgeDefinition age, ChunkPos chunk, BlockPos pos) {
        explodeBounded(level, age, chunk, pos, RivencraftConfig.hazardsBlockDamage(), RivencraftConfig.hazardsPlayerDamage(),
                RivencraftConfig.hazardsFire(), RivencraftConfig.hazardsMaxBlocks(), RivencraftConfig.hazardsMaxEntities(),
                RivencraftConfig.hazardsMaxDamage(), RivencraftConfig.hazardsExplosionRadius());
    }

    /**
     * Blocks are broken only when all four conditions in destructiveBlocksAllowed hold, and fire
     * also needs block breaking. Otherwise the interaction is NONE and only entities are affected,
     * within the calculator's caps.
     */
    static void explodeBounded(ServerLevel level, AgeDefinition age, ChunkPos chunk, BlockPos pos, boolean blockDamage,
                               boolean playerDamage, boolean ignite, int maxBlocks, int maxEntities, int maxDamage, int radius) {
        boolean grief = destructiveBlocksAllowed(RivencraftConfig.instabilityWorldMutation(), level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING), blockDamage, maxBlocks);
        boolean fire = grief && ignite && level.getGameRules().getBoolean(GameRules.RULE_DOFIRETICK);
        BoundedExplosion calculator = new BoundedExplosion(level, age, chunk, grief, playerDamage, maxBlocks, maxEntities, maxDamage);
        Explosion explosion = level.explode(null, null, calculator, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                radius, false, grief ? Level.ExplosionInteraction.BLOCK : Level.ExplosionInteraction.NONE);
        if (!fire) return;
        int ignited = 0;
        // Lights at most four fires among the positions the explosion affected, skipping
        // spawn-protected ones and those ignite refuses.
        for (BlockPos affected : explosion.getToBlow()) {
            if (ignited >= 4) break;
            if (!AgeDecayProviders.isSpawnProtected(age, affected) && ignite(level, affected)) ignited++;
        }
    }

    /**
     * The target must be air and able to hold fire. The snapshot is taken before setBlock, so a
     * cancelled place event restores the prior state. Flag 3 both updates neighbours and notifies
     * clients.
     */
    private static boolean ignite(ServerLevel level, BlockPos pos) {
        if (!level.getBlockState(pos).isAir() || !Blocks.FIRE.defaultBlockState().canSurvive(level, pos)) return false;
        FakePlayer actor = FakePlayerFactory.getMinecraft(level);
        actor.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        BlockState prior = level.getBlockState(pos);
        if (!level.setBlock(pos, Blocks.FIRE.defaultBlockState(), 3)) return false;
        BlockEvent.EntityPlaceEvent place = new BlockEvent.EntityPlaceEvent(snapshot, prior, actor);
        NeoForge.EVENT_BUS.post(place);
        if (place.isCanceled()) { snapshot.restore(); return false; }
        return true;
    }

    static boolean canMutate(ServerLevel level) {
        return RivencraftConfig.instabilityWorldMutation() && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }

    /**
     * All four must hold. A block cap of zero disables block damage even when everything else
     * allows it.
     */
    static boolean destructiveBlocksAllowed(boolean worldMutation, boolean mobGriefing, boolean blockDamage, int maxBlocks) {
        return worldMutation && mobGriefing && blockDamage && maxBlocks > 0;
    }

    /**
     * Negative destroy speed marks unbreakable blocks. Blocks from the mod's own namespace are
     * always kept.
     */
    static boolean protectedBlock(ServerLevel level, AgeDefinition age, BlockPos pos, BlockState state) {
        return state.isAir() || state.hasBlockEntity() || state.is(Blocks.TNT) || state.is(AgeDecayProviders.PROTECTED)
                || state.is(BlockTags.PORTALS) || AgeDecayProviders.isSpawnProtected(age, pos)
                || state.getDestroySpeed(level, pos) < 0.0F
                || BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("rivencraft");
    }

    private static boolean eligibleEntity(Entity entity) { return eligibleEntity(entity, RivencraftConfig.hazardsPlayerDamage()); }

    /**
     * Non-players are always eligible. Players are eligible only when player damage is on and they
     * are neither in creative nor spectating (&& binds before ||).
     */
    private static boolean eligibleEntity(Entity entity, boolean playerDamage) {
        return !(entity instanceof Player player) || playerDamage && !player.isCreative() && !player.isSpectator();
    }

    /**
     * A new instance is made for each explosion, so the approved set and the damage counters cover
     * that one blast only.
     */
    private static final class BoundedExplosion extends ExplosionDamageCalculator {
        private final ServerLevel level;
        private final AgeDefinition age;
        private final ChunkPos chunk;
        private final boolean grief;
        private final boolean playerDamage;
        private final int maxBlocks;
        private final int maxEntities;
        private final int maxDamage;
        private final Set<BlockPos> approved = new HashSet<>();
        private final Set<UUID> damagedEntities = new HashSet<>();
        private int damaged;

        private BoundedExplosion(ServerLevel level, AgeDefinition age, ChunkPos chunk, boolean grief, boolean playerDamage,
                                 int maxBlocks, int maxEntities, int maxDamage) {
            this.level = level; this.age = age; this.chunk = chunk; this.grief = grief;
            this.playerDamage = playerDamage; this.maxBlocks = maxBlocks; this.maxEntities = maxEntities; this.maxDamage = maxDamage;
        }

        @Override
        public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter reader, BlockPos pos,
                                                           BlockState state, FluidState fluid) {
            // Infinite resistance outside the target chunk stops blast rays at its border, in
            // addition to the refusal in shouldBlockExplode.
            if (!inLoadedChunk(pos)) return Optional.of(Float.MAX_VALUE);
            return super.getBlockExplosionResistance(explosion, reader, pos, state, fluid);
        }

        @Override
        public boolean shouldBlockExplode(Explosion explosion, BlockGetter reader, BlockPos pos, BlockState state, float power) {
            if (!grief || !inLoadedChunk(pos) || protectedBlock(level, age, pos, state)) return false;
            // Already-approved positions are checked before the cap, so a repeated query still
            // returns true once maxBlocks distinct blocks are approved.
            if (approved.contains(pos)) return true;
            if (approved.size() >= maxBlocks) return false;
            FakePlayer actor = FakePlayerFactory.getMinecraft(level);
            actor.setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            // The break event lets protection handlers veto, with a fake player standing at the
            // block as the breaker.
            BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, actor);
            NeoForge.EVENT_BUS.post(event);
            if (event.isCanceled()) return false;
            approved.add(pos.immutable());
            return true;
        }

        @Override
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
            // Every accepted call counts toward maxEntities. A damage cap of zero disables entity
            // damage entirely.
            if (damaged >= maxEntities || !eligibleEntity(entity, playerDamage) || maxDamage == 0) return false;
            damaged++;
            damagedEntities.add(entity.getUUID());
            return true;
        }

        @Override
        public float getEntityDamageAmount(Explosion explosion, Entity entity) {
            return Math.min(super.getEntityDamageAmount(explosion, entity), maxDamage);
        }

        @Override
        public float getKnockbackMultiplier(Entity entity) {
            // Only entities that were allowed damage get knocked back. All others get zero
            // knockback.
            return damagedEntities.contains(entity.getUUID()) ? 1.0F : 0.0F;
        }

        /**
         * True only inside build bounds, in the single target chunk, while that chunk stays
         * loaded.
         */
        private boolean inLoadedChunk(BlockPos pos) {
            return level.isInWorldBounds(pos) && new ChunkPos(pos).equals(chunk) && level.getChunkSource().hasChunk(chunk.x, chunk.z);
        }
    }

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("rivencraft", path); }
}
