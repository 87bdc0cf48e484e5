/*
 * Schedules and carries out the lightning and explosion hazards of an age level. tickPlanned
 * gathers loaded chunks around players and invokes the runtime once per planned hazard with a
 * fresh Budget(1); register gave the runtime apply as the handler. apply checks the per-level
 * cooldown in PortHazardSavedData, rolls a seeded chance, picks a spot in one chunk and then
 * strikes or explodes. pulseForTesting skips the roll and the budget and tries the 3x3 chunks
 * around a position. Explosions run through BoundedExplosion, which keeps block damage inside the
 * chosen chunk and caps broken blocks, hit entities and damage.
 */
package net.priredor.rivencraft.age;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/// Lightning and bounded explosions.
public final class PortHazardProviders {
    /**
     * Both ids are in the rivencraft namespace; isHazard and apply accept only these two.
     */
    private static final Identifier LIGHTNING = id("lightning");
    private static final Identifier EXPLOSIONS = id("explosions");
    private PortHazardProviders() {
    }
    /**
     * Both hazards share the apply handler, which branches on the id it is called with.
     */
    public static void register() {
        PortInstabilityRuntime.register(LIGHTNING, false, PortHazardProviders::apply);
        PortInstabilityRuntime.register(EXPLOSIONS, false, PortHazardProviders::apply);
    }
    static boolean isHazard(Identifier id) {
        return LIGHTNING.equals(id) || EXPLOSIONS.equals(id);
    }
    /**
     * Returns early unless hazards are enabled, at least one planned provider is a hazard and some
     * loaded chunk lies near a player. The chunk list is built once and shared, but each hazard
     * gets its own Budget(1).
     */
    static void tickPlanned(ServerLevel level, PortInstabilityData.Age age, long tick,
                            List<PortInstabilityPlan.ProviderLevel> providers) {
        if (!PortInstabilityConfig.hazardsEnabled()) return;
        List<PortInstabilityPlan.ProviderLevel> hazards = providers.stream()
            .filter(provider -> isHazard(provider.id()))
            .toList();
        if (hazards.isEmpty()) return;
        List<ChunkPos> chunks = loadedChunksNearPlayers(level, PortInstabilityConfig.hazardsMaxChunks());
        if (chunks.isEmpty()) return;
        for (PortInstabilityPlan.ProviderLevel hazard : hazards) {
            PortInstabilityRuntime.Context context =
                new PortInstabilityRuntime.Context(level, age, chunks, tick, new PortInstabilityRuntime.Budget(1));
            PortInstabilityRuntime.invoke(context, hazard.id(), hazard.level());
        }
    }
    static List<ChunkPos> loadedChunksNearPlayers(ServerLevel level, int maximum) {
        // Sorting by UUID keeps the player order, and so which chunks fill the cap first, the same
        // on every call.
        List<ChunkPos> players = level.players().stream()
            .sorted(java.util.Comparator.comparing(Entity::getUUID))
            .map(Entity::chunkPosition)
            .toList();
        return candidateChunks(players, maximum, chunk -> level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) != null);
    }
    /**
     * Walks square rings of Chebyshev radius 0 to 4 around every player, so the nearer rings of
     * all players come before farther ones. The LinkedHashSet drops overlaps between players but
     * keeps that order. Example: with maximum 3 and one player at chunk (0,0), all chunks loaded,
     * the result is (0,0), (-1,-1), (-1,0). Returns an empty list for a maximum of 0 or less.
     */
    static List<ChunkPos> candidateChunks(List<ChunkPos> players, int maximum, Predicate<ChunkPos> loaded) {
        if (maximum <= 0) return List.of();
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        for (int radius = 0; radius <= 4; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Keeps only cells on the ring's border, because inner cells were handled at
                    // smaller radii.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    for (ChunkPos center : players) {
                        ChunkPos candidate = new ChunkPos(center.x() + dx, center.z() + dz);
                        if (loaded.test(candidate)) chunks.add(candidate);
                        // Checked after every player, so the cap can stop partway through a ring.
                        if (chunks.size() >= maximum) return List.copyOf(chunks);
                    }
                }
            }
        }
        return List.copyOf(chunks);
    }
    public static int pulseForTesting(ServerPlayer player, boolean lightning) {
        return pulseForTesting(player.level(), player.blockPosition(), lightning);
    }
    /**
     * Returns -1 when hazards, instability, the age or this provider are disabled or the level is
     * not an age. Returns 0 when the cooldown has not passed, when no loaded chunk in the 3x3
     * yields a target clear of spawn, or when the hazard fails, and 1 when it happens. Only the
     * first usable chunk, in dx-then-dz order, is tried.
     */
    public static int pulseForTesting(ServerLevel level, BlockPos origin, boolean lightning) {
        if (!PortInstabilityConfig.hazardsEnabled() || !PortInstabilityRuntime.isAge(level)) return -1;
        PortInstabilityData.Age age = PortInstabilityData.get(level.getServer()).age(level);
        if (!PortInstabilityConfig.instabilityEnabled() || !age.enabled()
            || !PortInstabilityConfig.instabilityProviderEnabled(lightning ? LIGHTNING : EXPLOSIONS)) return -1;
        PortHazardSavedData data = PortHazardSavedData.get(level);
        if (!data.ready(lightning, level.getGameTime(), PortInstabilityConfig.hazardsMinInterval())) return 0;
        ChunkPos center = ChunkPos.containing(origin);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                ChunkPos chunk = new ChunkPos(center.x() + dx, center.z() + dz);
                if (level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) == null) continue;
                // Aims at the chunk's centre column; lightning lands on the surface, while an
                // explosion keeps the origin's height.
                int x = chunk.getMinBlockX() + 8;
                int z = chunk.getMinBlockZ() + 8;
                int y = lightning
                    ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z)
                    : origin.getY();
                BlockPos pos = new BlockPos(x, y, z);
                PortInstabilityRuntime.Context context = new PortInstabilityRuntime.Context(
                    level, age, List.of(chunk), level.getServer().getTickCount(), new PortInstabilityRuntime.Budget(1));
                if (!safeTarget(context, pos, 8)) continue;
                // Advances the attempt counter so that later seeds in apply differ. Starts the
                // cooldown even if the strike or explosion then fails.
                data.nextAttempt();
                data.record(lightning, level.getGameTime());
                return (lightning ? strike(level, age, chunk, pos) : explode(level, age, chunk, pos)) ? 1 : 0;
            }
        }
        return 0;
    }
    /**
     * Leaves everything untouched until this hazard's cooldown has passed. After that, every call
     * advances the attempt counter, even when the roll fails. The cooldown is recorded only after
     * a target passes safeTarget and the budget grants a claim, and before the hazard runs, so a
     * failed strike still starts it.
     */
    static void apply(PortInstabilityRuntime.Context context, Identifier id, int effectiveLevel) {
        ServerLevel level = context.level();
        if (!PortInstabilityConfig.hazardsEnabled() || context.loadedChunks().isEmpty() || !PortInstabilityRuntime.isAge(level)) return;
        boolean lightning = id.equals(LIGHTNING);
        if (!lightning && !id.equals(EXPLOSIONS)) return;
        PortHazardSavedData data = PortHazardSavedData.get(level);
        long gameTime = level.getGameTime();
        if (!data.ready(lightning, gameTime, PortInstabilityConfig.hazardsMinInterval())) return;
        // The seed mixes the age seed, the attempt number times a fixed multiplier and the id
        // hash, so the two hazards in one age draw different sequences.
        Random random = new Random(context.age().seed()
            ^ (data.nextAttempt() * -7046029254386353131L) ^ id.hashCode());
        // Odds per chunk-tick are 1 in 5,000 for lightning in a thunderstorm, 1 in 100,000 for
        // lightning otherwise and 1 in 1,000 for explosions.
        int legacyDenominator = lightning ? (level.isRaining() && level.isThundering() ? 5_000 : 100_000) : 1_000;
        double chance = legacyChance(context.loadedChunks().size(), PortInstabilityConfig.instabilityCooldown(),
            effectiveLevel, legacyDenominator);
        if (random.nextDouble() >= chance) return;
        ChunkPos chunk = context.loadedChunks().get(random.nextInt(context.loadedChunks().size()));
        // Keeps the spot off chunk edges: lightning lands 2 to 13 blocks into the chunk on each
        // axis, explosions 6 to 9.
        int margin = lightning ? 2 : 6;
        int x = chunk.getMinBlockX() + margin + random.nextInt(16 - margin * 2);
        int z = chunk.getMinBlockZ() + margin + random.nextInt(16 - margin * 2);
        // Explosion height is uniform from getMinY()+1 to getMinY()+getHeight()-2; with minY -64
        // and height 384, that is -63 to 318.
        int y = lightning
            ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z)
            : level.getMinY() + 1 + random.nextInt(level.getHeight() - 2);
        BlockPos pos = new BlockPos(x, y, z);
        // Short-circuiting means a rejected spot never consumes the single budget claim.
        if (!safeTarget(context, pos, 8) || !context.budget().claim()) return;
        data.record(lightning, gameTime);
        if (lightning ? strike(level, context.age(), chunk, pos)
            : explode(level, context.age(), chunk, pos)) {
            // Only a hazard that actually happened counts as applied.
            context.budget().recordApplied();
        }
    }
    /**
     * Gives the chance of at least one success over loadedChunks * intervalTicks * copies trials,
     * each succeeding with probability 1/denominator. Example: 10 chunks, interval 20, one copy
     * and denominator 1,000 give 1 - 0.999^200 ≈ 0.181. Any non-positive input yields 0.
     */
    static double legacyChance(int loadedChunks, int intervalTicks, int copies, int denominator) {
        if (loadedChunks <= 0 || intervalTicks <= 0 || copies <= 0 || denominator <= 0) return 0.0;
        return 1.0D - Math.pow(1.0D - (1.0D / denominator),
            (double) loadedChunks * intervalTicks * copies);
    }
    /**
     * Rejects positions outside the context's loaded chunks. When the age has a spawn, it also
     * rejects positions within spawnMargin blocks of it on both X and Z, ignoring height; margin 8
     * excludes a 17-by-17 column around spawn.
     */
    static boolean safeTarget(PortInstabilityRuntime.Context context, BlockPos pos, int spawnMargin) {
        if (!PortDecayProviders.isLoadedTarget(context.level(), context.loadedChunks(), pos)) return false;
        BlockPos spawn = context.age().spawn().orElse(null);
        return spawn == null
            || Math.abs(pos.getX() - spawn.getX()) > spawnMargin
            || Math.abs(pos.getZ() - spawn.getZ()) > spawnMargin;
    }
    /**
     * Returns false with no effect if another bolt is already inside the 5-block box around pos.
     * The bolt is visual-only, so all damage and fire come from the code below. Returns true once
     * the bolt is added, whatever happens with damage or fire.
     */
    private static boolean strike(ServerLevel level, PortInstabilityData.Age age, ChunkPos chunk, BlockPos pos) {
        AABB bounds = new AABB(pos).inflate(2.0D);
        if (!level.getEntitiesOfClass(LightningBolt.class, bounds).isEmpty()) return false;
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
        if (bolt == null) return false;
        bolt.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        bolt.setVisualOnly(true);
        if (!level.addFreshEntity(bolt)) return false;
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, bounds,
            entity -> entity.isAlive() && entity.level() == level && eligibleEntity(entity));
        targets.sort(java.util.Comparator.comparing(Entity::getUUID));
        int count = 0;
        for (LivingEntity target : targets) {
            // count++ is compared before it increments, so a cap of 0 hurts nobody and a cap of 3
            // hurts the first three by UUID.
            if (count++ >= PortInstabilityConfig.hazardsMaxEntities()) break;
            if (PortInstabilityConfig.hazardsMaxDamage() > 0)
                target.hurtServer(level, level.damageSources().lightningBolt(),
                    Math.min(5, PortInstabilityConfig.hazardsMaxDamage()));
        }
        if (canMutate(level) && PortInstabilityConfig.hazardsFire() && level.canSpreadFireAround(pos)
            && !PortDecayProviders.isSpawnProtected(age, pos)
            && PortDecayProviders.isLoadedTarget(level, List.of(chunk), pos)) ignite(level, pos);
        return true;
    }
    private static boolean explode(ServerLevel level, PortInstabilityData.Age age, ChunkPos chunk, BlockPos pos) {
        return explodeBounded(level, age, chunk, pos, PortInstabilityConfig.hazardsBlockDamage(), PortInstabilityConfig.hazardsPlayerDamage(),
            PortInstabilityConfig.hazardsFire(), PortInstabilityConfig.hazardsMaxBlocks(), PortInstabilityConfig.hazardsMaxEntities(),
            PortInstabilityConfig.hazardsMaxDamage(), PortInstabilityConfig.hazardsExplosionRadius());
    }
    /**
     * Blocks break only when destructiveBlocksAllowed holds; otherwise the explosion uses
     * ExplosionInteraction.NONE and affects entities only, within the calculator's caps. The
     * vanilla fire flag is always false; fire comes afterwards from ignite, which can be
     * cancelled. Returns whether the explosion queried any block resistance.
     */
    static boolean explodeBounded(ServerLevel level, PortInstabilityData.Age age, ChunkPos chunk, BlockPos pos,
                                  boolean blockDamage, boolean playerDamage, boolean ignite, int maxBlocks, int maxEntities,
                                  int maxDamage, int radius) {
        boolean grief = destructiveBlocksAllowed(PortInstabilityConfig.instabilityWorldMutation(),
            level.getGameRules().get(GameRules.MOB_GRIEFING), blockDamage, maxBlocks);
        boolean fire = grief && ignite && level.canSpreadFireAround(pos);
        BoundedExplosion calculator = new BoundedExplosion(level, age, chunk, grief, playerDamage,
            maxBlocks, maxEntities, maxDamage);
        level.explode(null, null, calculator,
            pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, radius, false,
            grief ? Level.ExplosionInteraction.BLOCK : Level.ExplosionInteraction.NONE);
        if (fire) {
            // Ignite at most four of the blocks the explosion was allowed to break.
            int ignited = 0;
            // approved keeps insertion order, so the blocks approved first are tried first.
            for (BlockPos affected : calculator.approved) {
                if (ignited >= 4) break;
                if (level.canSpreadFireAround(affected) && !PortDecayProviders.isSpawnProtected(age, affected)
                    && ignite(level, affected)) ignited++;
            }
        }
        return calculator.started;
    }
    /**
     * Places fire only into air where fire can survive, acting as a fake player so listeners
     * receive a place event. The block is set first; if a listener cancels, the snapshot restores
     * the prior state. Returns true only for a placement that stands.
     */
    private static boolean ignite(ServerLevel level, BlockPos pos) {
        if (!level.getBlockState(pos).isAir()
            || !Blocks.FIRE.defaultBlockState().canSurvive(level, pos)) return false;
        FakePlayer actor = FakePlayerFactory.getMinecraft(level);
        actor.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        BlockState prior = level.getBlockState(pos);
        if (!level.setBlock(pos, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL)) return false;
        BlockEvent.EntityPlaceEvent place = new BlockEvent.EntityPlaceEvent(snapshot, prior, actor);
        NeoForge.EVENT_BUS.post(place);
        if (place.isCanceled()) {
            snapshot.restore();
            return false;
        }
        return true;
    }
    /**
     * Both the config switch and the mob griefing game rule must allow it; this gates lightning
     * fire.
     */
    static boolean canMutate(ServerLevel level) {
        return PortInstabilityConfig.instabilityWorldMutation()
            && level.getGameRules().get(GameRules.MOB_GRIEFING);
    }

    /**
     * A maxBlocks of 0 disables breaking even when every switch allows it.
     */
    static boolean destructiveBlocksAllowed(boolean worldMutation, boolean mobGriefing,
                                            boolean blockDamage, int maxBlocks) {
        return worldMutation && mobGriefing && blockDamage && maxBlocks > 0;
    }
    /**
     * Lists what an explosion must never break: air, anything with a block entity, TNT, the
     * PROTECTED and portal tags, spawn-protected positions, unbreakable blocks (negative destroy
     * speed) and every block registered under rivencraft.
     */
    static boolean protectedBlock(ServerLevel level, PortInstabilityData.Age age, BlockPos pos, BlockState state) {
        return state.isAir() || state.hasBlockEntity() || state.is(Blocks.TNT)
            || state.is(PortDecayProviders.PROTECTED) || state.is(BlockTags.PORTALS)
            || PortDecayProviders.isSpawnProtected(age, pos)
            || state.getDestroySpeed(level, pos) < 0.0F
            || BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("rivencraft");
    }
    private static boolean eligibleEntity(Entity entity) { return eligibleEntity(entity, PortInstabilityConfig.hazardsPlayerDamage()); }
    /**
     * Non-players are always eligible; players only when player damage is on and they are in
     * neither creative nor spectator mode.
     */
    private static boolean eligibleEntity(Entity entity, boolean playerDamage) { return !(entity instanceof Player player)
        || playerDamage && !player.isCreative() && !player.isSpectator(); }
    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("rivencraft", path); }
    /**
     * Created anew for each explosion, so its counters and sets start empty, and explodeBounded
     * reads them afterwards.
     */
    private static final class BoundedExplosion extends ExplosionDamageCalculator {
        private final ServerLevel level;
        private final PortInstabilityData.Age age;
        private final ChunkPos chunk;
        private final boolean grief;
        private final boolean playerDamage;
        private final int maxBlocks;
        private final int maxEntities;
        private final int maxDamage;
        /**
         * Holds the positions cleared to break, in approval order. It answers repeat queries and
         * supplies the fire candidates.
         */
        private final Set<BlockPos> approved = new LinkedHashSet<>();
        /**
         * Only entities recorded here receive knockback.
         */
        private final Set<UUID> damagedEntities = new HashSet<>();
        private int damaged;
        /**
         * Set on the first block-resistance query; explodeBounded returns it as its success value.
         */
        private boolean started;
        private BoundedExplosion(ServerLevel level, PortInstabilityData.Age age, ChunkPos chunk, boolean grief,
                                 boolean playerDamage, int maxBlocks, int maxEntities, int maxDamage) {
            this.level = level; this.age = age; this.chunk = chunk; this.grief = grief; this.playerDamage = playerDamage;
            this.maxBlocks = maxBlocks; this.maxEntities = maxEntities; this.maxDamage = maxDamage;
        }
        @Override
        public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter reader,
                                                           BlockPos pos, BlockState state, FluidState fluid) {
            started = true;
            // Maximal resistance outside the target chunk stops explosion rays at its border.
            if (!inLoadedChunk(pos)) return Optional.of(Float.MAX_VALUE);
            return super.getBlockExplosionResistance(explosion, reader, pos, state, fluid);
        }
        public boolean shouldBlockExplode(Explosion explosion, BlockGetter reader, BlockPos pos,
                                          BlockState state, float power) {
            // A position already approved returns true without posting the event again or counting
            // twice. The cap applies only to new positions, so at most maxBlocks distinct blocks
            // break. Each new block posts a BreakBlockEvent from a fake player standing at it, and
            // a cancelled event keeps the block.
            if (!grief || !inLoadedChunk(pos) || protectedBlock(level, age, pos, state)) return false;
            if (approved.contains(pos)) return true;
            if (approved.size() >= maxBlocks) return false;
            FakePlayer actor = FakePlayerFactory.getMinecraft(level);
            actor.setPos(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
            BreakBlockEvent event = new BreakBlockEvent(level, pos, state, actor);
            NeoForge.EVENT_BUS.post(event);
            if (event.isCanceled()) return false;
            approved.add(pos.immutable());
            return true;
        }
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
            // Counts entities as they are approved, skipping the rest once maxEntities is reached;
            // a maxDamage of 0 skips all of them.
            if (damaged >= maxEntities || !eligibleEntity(entity, playerDamage) || maxDamage == 0) return false;
            damaged++; damagedEntities.add(entity.getUUID()); return true;
        }
        @Override
        public float getEntityDamageAmount(Explosion explosion, Entity entity, float exposure) {
            return Math.min(super.getEntityDamageAmount(explosion, entity, exposure), maxDamage);
        }
        public float getKnockbackMultiplier(Entity entity) {
            return damagedEntities.contains(entity.getUUID()) ? 1.0F : 0.0F;
        }
        /**
         * True only inside world bounds, inside this calculator's single chunk, and while that
         * chunk is loaded.
         */
        private boolean inLoadedChunk(BlockPos pos) { return level.isInWorldBounds(pos)
            && ChunkPos.containing(pos).equals(chunk)
            && level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) != null; }
    }
}
