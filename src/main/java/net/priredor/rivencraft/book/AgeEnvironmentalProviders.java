/*
 * Runs three environmental instability effects for age dimensions: meteor strikes, scorching of
 * living entities under open sky, and erosion that lets a neighbouring fluid source flow into a
 * block. The instability runtime calls apply, which dispatches by effect id; tickPlanned feeds it
 * the environmental cards of a plan, and pulseForTesting triggers one effect next to a player. A
 * meteor is only scheduled by the dispatch; it is stored per level in ACTIVE, animated by
 * onLevelTickPost and then detonated, while the unload and stopping handlers drop pending entries.
 * Each effect seeds its own Random from the age seed, the saved attempt counter and its id hash,
 * so one attempt gives the same choices each time it is computed.
 */
package net.priredor.rivencraft.book;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.priredor.rivencraft.block.DecayBlock;
import net.priredor.rivencraft.config.RivencraftConfig;
import net.priredor.rivencraft.registry.ModSounds;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class AgeEnvironmentalProviders {
    private static final ResourceLocation METEORS = id("meteors");
    private static final ResourceLocation BURNING = id("burning");
    private static final ResourceLocation EROSION = id("erosion");
    /**
     * Countdown loaded into a new meteor: onLevelTickPost decrements it once per tick, so 29 ticks
     * draw particles and the 30th tick explodes.
     */
    private static final int METEOR_FLIGHT_TICKS = 30;
    /**
     * Caps how many levels can have a meteor in flight at the same time.
     */
    private static final int MAX_ACTIVE_AGES = 16;
    /**
     * DOWN is left out, so a fluid source below a block never flows up into it.
     */
    private static final Direction[] FLUID_SIDES = {Direction.UP, Direction.NORTH, Direction.SOUTH,
            Direction.EAST, Direction.WEST};
    /**
     * Holds at most one meteor per level, because scheduleMeteor refuses a level that already has
     * an entry; weak keys let an unreferenced level's entry be dropped, and the unload and
     * stopping handlers also remove entries.
     */
    private static final Map<ServerLevel, Meteor> ACTIVE = new WeakHashMap<>();

    private AgeEnvironmentalProviders() {
    }

    /**
     * apply is the one callback for all three ids and picks the effect by comparing the id.
     */
    public static void register() {
        AgeInstabilityRuntime.register(METEORS, false, AgeEnvironmentalProviders::apply);
        AgeInstabilityRuntime.register(BURNING, false, AgeEnvironmentalProviders::apply);
        AgeInstabilityRuntime.register(EROSION, true, AgeEnvironmentalProviders::apply);
    }

    /**
     * Returns -1 outside an age dimension, for an unknown age or for an unknown effect name; 0
     * when a setting blocks the effect or nothing happened; 1 on success; and -2 when a scorch
     * target is wet. The name "meteor" maps to the "meteors" provider id, and other names are used
     * as they are.
     */
    public static int pulseForTesting(ServerPlayer player, String effect) {
        ServerLevel level = player.serverLevel();
        if (!AgeInstabilityRuntime.isAgeDimension(level.dimension().location()))
            return -1;
        AgeDefinition age = AgeRegistrySavedData.get(level).findByDimension(level.dimension().location())
                .orElse(null);
        if (age == null)
            return -1;
        if (!RivencraftConfig.instabilityEnabled() || !AgeInstabilityControls.get(level).enabled(age.id())
                || !RivencraftConfig.instabilityProviderEnabled(ResourceLocation.fromNamespaceAndPath("rivencraft",
                effect.equals("meteor") ? "meteors" : effect)))
            return 0;
        // At most 16 loaded chunks near players, the same limit tickPlanned takes from config.
        List<ChunkPos> chunks = AgeHazardProviders.loadedChunksNearPlayers(level, 16);
        if (chunks.isEmpty())
            return 0;
        // A budget of 1 lets a single pulse produce at most one effect.
        AgeInstabilityRuntime.Context context = new AgeInstabilityRuntime.Context(level, age, chunks,
                level.getServer().getTickCount(), new AgeInstabilityRuntime.Budget(1));
        return switch (effect) {
            // Forcing skips only the random chance roll; the cooldown, the one-meteor-per-level
            // rule and the budget still apply.
            case "meteor" -> RivencraftConfig.meteorEnabled() && scheduleMeteor(context, 1, true) ? 1 : 0;
            case "burning" -> {
                if (!RivencraftConfig.scorchEnabled() || !RivencraftConfig.scorchPlayers()
                        || !eligibleScorch(context, player))
                    yield 0;
                // Checked before igniting, so -2 reports a wet player apart from a plain failure.
                if (player.isInWaterRainOrBubble())
                    yield -2;
                player.igniteForSeconds(4.0F);
                yield 1;
            }
            case "erosion" -> {
                // Uses the same threshold that turns erosion on in tickPlanned: the destructive
                // deck's entry cost.
                if (!RivencraftConfig.erosionEnabled() || !AgeHazardProviders.canMutate(level)
                        || AgeBlockInstability.effectiveScore(level, age) < InstabilityProviderCatalog.Deck.DESTRUCTIVE
                        .entryCost())
                    yield 0;
                // Ray picks up to 6 blocks from the eyes, ignoring fluids; the hit block erodes
                // only if it has a loaded fluid source beside it.
                if (!(player.pick(6.0D, 0.0F, false) instanceof BlockHitResult hit)
                        || hit.getType() == HitResult.Type.MISS)
                    yield 0;
                BlockPos target = hit.getBlockPos();
                yield erodeAt(context, target) ? 1 : 0;
            }
            default -> -1;
        };
    }

    static boolean isEnvironmental(ResourceLocation id) {
        return METEORS.equals(id) || BURNING.equals(id) || EROSION.equals(id);
    }

    /**
     * Each environmental card gets its own Context and Budget, so effects don't share claims.
     * Burning may hit scorchMaxTargets entities, and every other card gets 1.
     */
    static void tickPlanned(ServerLevel level, AgeDefinition age, long tick,
                            List<AgeInstabilityPlan.ProviderLevel> providers) {
        List<AgeInstabilityPlan.ProviderLevel> cards = providers.stream()
                .filter(card -> isEnvironmental(card.id())).toList();
        // Erosion can run at level 1 from the score alone, even when the plan has no erosion card.
        boolean optInErosion = RivencraftConfig.erosionEnabled() && AgeBlockInstability.effectiveScore(level,
                age) >= InstabilityProviderCatalog.Deck.DESTRUCTIVE.entryCost();
        // Returning here skips the chunk scan when there is nothing to run.
        if (cards.isEmpty() && !optInErosion)
            return;
        List<ChunkPos> chunks = AgeHazardProviders.loadedChunksNearPlayers(level,
                RivencraftConfig.hazardsMaxChunks());
        if (chunks.isEmpty())
            return;
        for (AgeInstabilityPlan.ProviderLevel card : cards) {
            int maximum = BURNING.equals(card.id()) ? RivencraftConfig.scorchMaxTargets() : 1;
            AgeInstabilityRuntime.Context context = new AgeInstabilityRuntime.Context(level, age, chunks, tick,
                    new AgeInstabilityRuntime.Budget(maximum));
            AgeInstabilityRuntime.invoke(context, card.id(), card.level());
        }
        // When the plan already holds an erosion card, it is not invoked a second time.
        if (optInErosion && cards.stream().noneMatch(card -> EROSION.equals(card.id()))) {
            AgeInstabilityRuntime.Context context = new AgeInstabilityRuntime.Context(level, age, chunks, tick,
                    new AgeInstabilityRuntime.Budget(1));
            AgeInstabilityRuntime.invoke(context, EROSION, 1);
        }
    }

    /**
     * The loaded-chunk check also keeps the nextInt(size) calls in the helpers away from a zero
     * bound.
     */
    static void apply(AgeInstabilityRuntime.Context context, ResourceLocation id, int effectiveLevel) {
        if (!matchesAge(context.age(), context.level().dimension().location()) || context.loadedChunks().isEmpty())
            return;
        if (METEORS.equals(id))
            scheduleMeteor(context, effectiveLevel, false);
        else if (BURNING.equals(id))
            scorch(context, effectiveLevel);
        else if (EROSION.equals(id))
            erode(context);
    }

    static boolean matchesAge(AgeDefinition age, ResourceLocation dimension) {
        return AgeInstabilityRuntime.isAgeDimension(dimension) && age.dimensionId().equals(dimension);
    }

    /**
     * Checks run in order: the config switch, whether this level already has a meteor, the global
     * cap, the saved cooldown (meteorReady with 200), and finally the chance roll unless forced.
     */
    private static boolean scheduleMeteor(AgeInstabilityRuntime.Context context, int effectiveLevel,
                                          boolean force) {
        if (!RivencraftConfig.meteorEnabled() || ACTIVE.containsKey(context.level()) || ACTIVE.size() >= MAX_ACTIVE_AGES)
            return false;
        AgeHazardSavedData data = AgeHazardSavedData.get(context.level());
        long gameTime = context.level().getGameTime();
        if (!data.meteorReady(gameTime, 200))
            return false;
        Random random = new Random(context.age().seed() ^ data.nextAttempt() * -3335678366873096957L
                ^ METEORS.hashCode());
        if (!force && random.nextDouble() >= AgeHazardProviders.legacyChance(context.loadedChunks().size(),
                RivencraftConfig.instabilityCooldown(), effectiveLevel, 50_000))
            return false;
        // Walks up to 16 chunks from a random start and wraps around; with 5 chunks and start 3 it
        // visits 3, 4, 0, 1, 2.
        int start = random.nextInt(context.loadedChunks().size());
        for (int offset = 0; offset < Math.min(16, context.loadedChunks().size()); offset++) {
            ChunkPos chunk = context.loadedChunks().get((start + offset) % context.loadedChunks().size());
            // The offsets 6 to 9 keep the impact near the middle of the chunk.
            int x = chunk.getMinBlockX() + 6 + random.nextInt(4);
            int z = chunk.getMinBlockZ() + 6 + random.nextInt(4);
            int surfaceY = context.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos impact = new BlockPos(x, surfaceY, z);
            // A surface within 8 blocks of the build limit is skipped, leaving room for the
            // meteor's fall.
            if (surfaceY >= context.level().getMaxBuildHeight() - 8
                    || !AgeHazardProviders.safeTarget(context, impact, 8))
                continue;
            // A failed claim ends the whole attempt instead of moving on to the next chunk.
            if (!context.budget().claim())
                return false;
            // The meteor starts 48 blocks above the surface, clamped below the top; a surface at
            // 300 under a limit of 320 starts at 318.
            int startY = Math.min(context.level().getMaxBuildHeight() - 2, surfaceY + 48);
            // Recorded before the entry is stored, so the next meteorReady check sees this
            // strike's time.
            data.recordMeteor(gameTime);
            ACTIVE.put(context.level(), new Meteor(chunk, impact, startY, METEOR_FLIGHT_TICKS));
            context.level().playSound(null, impact, ModSounds.METEOR_ROAR.get(), SoundSource.WEATHER,
                    2.0F, 1.0F);
            return true;
        }
        return false;
    }

    /**
     * Any failed condition drops the meteor without an explosion, for example when the players
     * leave or its chunk unloads.
     */
    public static void onLevelTickPost(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level))
            return;
        Meteor meteor = ACTIVE.get(level);
        if (meteor == null)
            return;
        if (!RivencraftConfig.instabilityEnabled() || !RivencraftConfig.meteorEnabled()
                || !AgeInstabilityRuntime.isAgeDimension(level.dimension().location()) || level.players().isEmpty()
                || !level.getChunkSource().hasChunk(meteor.chunk().x, meteor.chunk().z)) {
            ACTIVE.remove(level);
            return;
        }
        AgeDefinition age = AgeRegistrySavedData.get(level).findByDimension(level.dimension().location())
                .orElse(null);
        if (age == null || !AgeInstabilityControls.get(level).enabled(age.id())
                || !RivencraftConfig.instabilityProviderEnabled(METEORS)) {
            ACTIVE.remove(level);
            return;
        }
        // Counts down from METEOR_FLIGHT_TICKS; a stored value of 1 becomes 0 here and detonates.
        int remaining = meteor.remaining() - 1;
        if (remaining <= 0) {
            // The entry is removed before the explosion, so the level is free for a new meteor
            // whatever the explosion does.
            ACTIVE.remove(level);
            AgeHazardProviders.explodeBounded(level, age, meteor.chunk(), meteor.impact(),
                    RivencraftConfig.meteorBlockDamage(), RivencraftConfig.meteorPlayerDamage(),
                    RivencraftConfig.meteorFire(), RivencraftConfig.meteorMaxBlocks(),
                    RivencraftConfig.meteorMaxEntities(), RivencraftConfig.meteorMaxDamage(), 3);
            return;
        }
        // With 15 of 30 ticks left, progress is 0.5: y lies halfway between startY and the impact,
        // and x and z are offset by 1 block, shrinking from nearly 2 blocks to 0 by impact.
        double progress = 1.0D - remaining / (double) METEOR_FLIGHT_TICKS;
        double y = meteor.startY() + (meteor.impact().getY() - meteor.startY()) * progress;
        double x = meteor.impact().getX() + 0.5D + (1.0D - progress) * 2.0D;
        double z = meteor.impact().getZ() + 0.5D + (1.0D - progress) * 2.0D;
        level.sendParticles(ParticleTypes.FLAME, x, y, z, 5, 0.25D, 0.25D, 0.25D, 0.01D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y, z, 2, 0.3D, 0.3D, 0.3D, 0.02D);
        // The record is immutable, so a new copy with the lower count replaces the old one.
        ACTIVE.put(level, new Meteor(meteor.chunk(), meteor.impact(), meteor.startY(), remaining));
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        ACTIVE.clear();
    }

    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level)
            ACTIVE.remove(level);
    }

    /**
     * Scans up to 8 chunks from a random start, with at most 8 candidates per chunk, and ignites
     * at most one entity per chunk. It stops once scorchMaxTargets entities burn or the budget is
     * spent.
     */
    private static void scorch(AgeInstabilityRuntime.Context context, int effectiveLevel) {
        if (!RivencraftConfig.scorchEnabled() || RivencraftConfig.scorchMaxTargets() == 0)
            return;
        ServerLevel level = context.level();
        Random random = new Random(context.age().seed()
                ^ AgeHazardSavedData.get(level).nextAttempt() * -7046029254386353131L
                ^ BURNING.hashCode());
        int start = random.nextInt(context.loadedChunks().size());
        int affected = 0;
        for (int offset = 0; offset < Math.min(8, context.loadedChunks().size()); offset++) {
            ChunkPos chunk = context.loadedChunks().get((start + offset) % context.loadedChunks().size());
            AABB bounds = new AABB(chunk.getMinBlockX(), level.getMinBuildHeight(), chunk.getMinBlockZ(),
                    chunk.getMaxBlockX() + 1, level.getMaxBuildHeight(), chunk.getMaxBlockZ() + 1);
            List<LivingEntity> candidates = new ArrayList<>();
            level.getEntities(EntityTypeTest.forClass(LivingEntity.class), bounds,
                    entity -> eligibleScorch(context, entity), candidates, 8);
            // Sorting by UUID makes the order independent of entity lookup, so the seeded rolls
            // land on the same entities.
            candidates.sort(Comparator.comparing(Entity::getUUID));
            for (LivingEntity entity : candidates) {
                if (affected >= RivencraftConfig.scorchMaxTargets() || context.budget().remaining() == 0)
                    return;
                // A failed roll tries the next candidate in the same chunk.
                if (random.nextDouble() >= AgeHazardProviders.legacyChance(1,
                        RivencraftConfig.instabilityCooldown(), 1, 10))
                    continue;
                if (!context.budget().claim())
                    return;
                // Burn time is 4 seconds per level, capped at 12: level 1 gives 4, level 2 gives
                // 8, level 3 or higher gives 12.
                entity.igniteForSeconds(Math.min(12, 4 * effectiveLevel));
                affected++;
                break;
            }
        }
    }

    /**
     * Only living entities in this level under open sky and outside spawn protection qualify;
     * players also need scorchPlayers enabled and must be neither creative nor spectator.
     */
    private static boolean eligibleScorch(AgeInstabilityRuntime.Context context, LivingEntity entity) {
        if (!entity.isAlive() || entity.isRemoved() || entity.level() != context.level()
                || !context.level().canSeeSky(entity.blockPosition())
                || AgeDecayProviders.isSpawnProtected(context.age(), entity.blockPosition()))
            return false;
        if (entity instanceof Player player)
            return RivencraftConfig.scorchPlayers() && !player.isCreative() && !player.isSpectator();
        return true;
    }

    /**
     * Tries up to 8 random positions and stops at the first that erodes.
     */
    private static void erode(AgeInstabilityRuntime.Context context) {
        if (!RivencraftConfig.erosionEnabled() || !AgeHazardProviders.canMutate(context.level()))
            return;
        ServerLevel level = context.level();
        Random random = new Random(context.age().seed()
                ^ AgeHazardSavedData.get(level).nextAttempt() * -4417276706812531889L
                ^ EROSION.hashCode());
        for (int attempt = 0; attempt < 8; attempt++) {
            ChunkPos chunk = context.loadedChunks().get(random.nextInt(context.loadedChunks().size()));
            int x = chunk.getMinBlockX() + random.nextInt(16);
            int z = chunk.getMinBlockZ() + random.nextInt(16);
            // y covers getMinBuildHeight()+1 up to two below the top; with a minimum of -64 and a
            // height of 384 that is -63 to 318.
            int y = level.getMinBuildHeight() + 1 + random.nextInt(level.getHeight() - 2);
            if (erodeAt(context, new BlockPos(x, y, z)))
                return;
        }
    }

    /**
     * The target must be loaded, outside spawn protection and replaceable under the BLUE decay
     * rule. Sides are tried in FLUID_SIDES order, and the first loaded source whose fluid is
     * placed wins.
     */
    private static boolean erodeAt(AgeInstabilityRuntime.Context context, BlockPos pos) {
        ServerLevel level = context.level();
        if (!AgeDecayProviders.isLoadedTarget(level, context.loadedChunks(), pos)
                || AgeDecayProviders.isSpawnProtected(context.age(), pos))
            return false;
        BlockState prior = level.getBlockState(pos);
        if (!AgeDecayProviders.canReplace(level, pos, prior, DecayBlock.Color.BLUE))
            return false;
        // A neighbouring fluid source flows into the eroded block.
        for (Direction direction : FLUID_SIDES) {
            BlockPos neighbor = pos.relative(direction);
            if (!AgeDecayProviders.isLoadedTarget(level, context.loadedChunks(), neighbor))
                continue;
            FluidState fluid = level.getFluidState(neighbor);
            if (fluid.isSource() && replaceFluid(context, pos, prior, fluid.createLegacyBlock()))
                return true;
        }
        return false;
    }

    private static boolean replaceFluid(AgeInstabilityRuntime.Context context, BlockPos pos, BlockState prior,
                                        BlockState fluidBlock) {
        ServerLevel level = context.level();
        // The fake player, placed at the block centre, is the actor reported to break and place
        // listeners.
        FakePlayer actor = FakePlayerFactory.getMinecraft(level);
        actor.setPos(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        // Air has nothing to break, so the break event is only posted for a solid prior block.
        if (!prior.isAir()) {
            BlockEvent.BreakEvent breaking = new BlockEvent.BreakEvent(level, pos, prior, actor);
            NeoForge.EVENT_BUS.post(breaking);
            if (breaking.isCanceled())
                return false;
        }
        // Listeners may change the block, so the state is compared again before a budget claim is
        // spent.
        if (level.getBlockState(pos) != prior || !context.budget().claim())
            return false;
        // The snapshot is taken before the change, so a cancelled place event can restore the
        // prior block.
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        // Flag 3 updates neighbours and sends the change to clients.
        if (!level.setBlock(pos, fluidBlock, 3))
            return false;
        BlockEvent.EntityPlaceEvent placing = new BlockEvent.EntityPlaceEvent(snapshot, prior, actor);
        NeoForge.EVENT_BUS.post(placing);
        if (placing.isCanceled()) {
            snapshot.restore();
            return false;
        }
        return true;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("rivencraft", path);
    }

    /**
     * remaining counts ticks left until impact; onLevelTickPost stores a new copy with the lower
     * count each tick.
     */
    private record Meteor(ChunkPos chunk, BlockPos impact, int startY, int remaining) {
    }
}
