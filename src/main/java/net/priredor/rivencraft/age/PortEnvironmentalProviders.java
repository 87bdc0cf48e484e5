/*
 * Runs two environmental instability effects inside ages: burning sets sky-exposed living entities
 * alight, and erosion replaces a block next to a fluid source with that fluid. register hooks both
 * into PortInstabilityRuntime, and tickPlanned invokes them for the plan's environmental cards. It
 * also runs erosion at level 1 when the effective score reaches the destructive deck's entry cost
 * and no erosion card is present. Every pass works over loaded chunks near players and spends a
 * per-invocation Budget, claimed before a change and recorded after it. pulseForTesting applies
 * one effect at a single player directly.
 */
package net.priredor.rivencraft.age;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.priredor.rivencraft.block.DecayBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class PortEnvironmentalProviders {
    public static final Identifier BURNING = Identifier.fromNamespaceAndPath("rivencraft", "burning");
    public static final Identifier EROSION = Identifier.fromNamespaceAndPath("rivencraft", "erosion");
    // Sides from which a fluid source may flow into an eroded block.
    private static final Direction[] FLUID_SIDES = { Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST,
            Direction.WEST };

    private PortEnvironmentalProviders() {
    }

    public static void register() {
        PortInstabilityRuntime.register(BURNING, false, (context, id, level) -> {
            // Both handlers return early outside an age or with no loaded chunks, so scorch and
            // erode can index the chunk list with nextInt of its size, which would throw on zero.
            if (PortInstabilityRuntime.isAge(context.level()) && !context.loadedChunks().isEmpty())
                scorch(context, level);
        });
        PortInstabilityRuntime.register(EROSION, true, (context, id, level) -> {
            if (PortInstabilityRuntime.isAge(context.level()) && !context.loadedChunks().isEmpty())
                erode(context);
        });
    }

    public static boolean isEnvironmental(Identifier id) {
        return id.equals(BURNING) || id.equals(EROSION);
    }

    static void tickPlanned(ServerLevel level, PortInstabilityData.Age age, long tick,
            List<PortInstabilityPlan.ProviderLevel> providers) {
        // Only burning and erosion cards are handled here; all other planned providers are
        // ignored.
        var cards = providers.stream().filter(provider -> isEnvironmental(provider.id())).toList();
        // Erosion can run without a card, provided config enables it and the score reaches the
        // destructive entry cost.
        boolean erosion = PortInstabilityConfig.erosionEnabled()
                && PortInstabilityRuntime.effectiveScore(level) >= InstabilityProviderCatalog.Deck.DESTRUCTIVE
                        .entryCost();
        if (cards.isEmpty() && !erosion)
            return;
        var chunks = PortHazardProviders.loadedChunksNearPlayers(level,
                PortInstabilityConfig.hazardsMaxChunks());
        if (chunks.isEmpty())
            return;
        // Burning may affect up to scorchMaxTargets entities per tick, while erosion changes at
        // most one block.
        for (var provider : cards)
            PortInstabilityRuntime.invoke(new PortInstabilityRuntime.Context(level, age, chunks, tick,
                    new PortInstabilityRuntime.Budget(provider.id().equals(BURNING)
                            ? PortInstabilityConfig.scorchMaxTargets()
                            : 1)), provider.id(), provider.level());
        // Skipped when an erosion card already ran this tick, so erosion never runs twice.
        if (erosion && cards.stream().noneMatch(provider -> provider.id().equals(EROSION)))
            PortInstabilityRuntime.invoke(new PortInstabilityRuntime.Context(level, age, chunks, tick,
                    new PortInstabilityRuntime.Budget(1)), EROSION, 1);
    }

    /**
     * Returns -1 outside an age, -2 when the player is wet, 1 when the effect was applied, and 0
     * for anything disabled, missing or unchanged.
     */
    public static int pulseForTesting(ServerPlayer player, String effect) {
        ServerLevel level = player.level();
        if (!PortInstabilityRuntime.isAge(level))
            return -1;
        var age = PortInstabilityData.get(level.getServer()).age(level);
        Identifier id = effect.equals("burning") ? BURNING : EROSION;
        if (!PortInstabilityConfig.instabilityEnabled() || !age.enabled()
                || !PortInstabilityConfig.instabilityProviderEnabled(id))
            return 0;
        // Uses a fixed limit of 16 chunks here instead of the configured hazard limit.
        var chunks = PortHazardProviders.loadedChunksNearPlayers(level, 16);
        if (chunks.isEmpty())
            return 0;
        var context = new PortInstabilityRuntime.Context(level, age, chunks, level.getServer().getTickCount(),
                new PortInstabilityRuntime.Budget(1));
        if (effect.equals("burning")) {
            if (!PortInstabilityConfig.scorchEnabled() || !PortInstabilityConfig.scorchPlayers()
                    || !eligibleScorch(context, player))
                return 0;
            if (player.isInWaterOrRain())
                return -2;
            // Ignites directly, bypassing the chance roll and the budget that scorch uses.
            player.igniteForSeconds(4.0F);
            return 1;
        }
        if (!effect.equals("erosion") || !PortInstabilityConfig.erosionEnabled()
                || !PortHazardProviders.canMutate(level) || PortInstabilityRuntime.effectiveScore(
                        level) < InstabilityProviderCatalog.Deck.DESTRUCTIVE.entryCost()
                || !(player.pick(6.0, 0, false) instanceof BlockHitResult direct)
                || direct.getType() != HitResult.Type.BLOCK)
            return 0;
        return erodeAt(context, direct.getBlockPos()) ? 1 : 0;
    }

    private static void scorch(PortInstabilityRuntime.Context context, int effectiveLevel) {
        if (!PortInstabilityConfig.scorchEnabled() || PortInstabilityConfig.scorchMaxTargets() == 0)
            return;
        var level = context.level();
        // Because * binds tighter than ^, the attempt value is multiplied first and then XORed
        // with the age seed and the effect id's hash.
        var random = new Random(context.age().seed() ^ PortHazardSavedData.get(level).nextAttempt()
                * 0x9e3779b97f4a7c15L ^ BURNING.hashCode());
        // Walks up to 8 chunks cyclically from a random start; with 3 chunks and start 2 it visits
        // chunks 2, 0 and 1, each once.
        int start = random.nextInt(context.loadedChunks().size());
        int affected = 0;
        for (int step = 0; step < Math.min(8, context.loadedChunks().size()); step++) {
            var chunk = context.loadedChunks().get((start + step) % context.loadedChunks().size());
            // The box spans the level's full height, and the inclusive max block X and Z get +1 so
            // the last column is covered.
            var areaBounds = new AABB(chunk.getMinBlockX(), level.getMinY(), chunk.getMinBlockZ(),
                    chunk.getMaxBlockX() + 1D, level.getMaxY(), chunk.getMaxBlockZ() + 1D);
            var candidates = new ArrayList<LivingEntity>();
            // Collects at most 8 eligible entities per chunk.
            level.getEntities(EntityTypeTest.forClass(LivingEntity.class), areaBounds,
                    target -> eligibleScorch(context, target), candidates, 8);
            // Sorting by UUID fixes the order regardless of lookup order, so a given random
            // sequence picks the same targets.
            candidates.sort(Comparator.comparing(Entity::getUUID));
            for (var entity : candidates) {
                if (affected >= PortInstabilityConfig.scorchMaxTargets()
                        || context.budget().remaining() == 0)
                    return;
                // Each candidate rolls the chance in turn; the first success ignites it and breaks
                // to the next chunk, so at most one entity per chunk burns.
                if (random.nextDouble() < PortHazardProviders.legacyChance(1,
                        PortInstabilityConfig.instabilityCooldown(), 1, 10)) {
                    if (!context.budget().claim())
                        return;
                    // Burns 4 seconds per level, capped at 12: level 1 gives 4, level 2 gives 8,
                    // and level 3 or above gives 12.
                    entity.igniteForSeconds(Math.min(12, 4 * effectiveLevel));
                    context.budget().recordApplied();
                    affected++;
                    break;
                }
            }
        }
    }

    /**
     * Entities qualify only when alive, in this level, under open sky and outside spawn
     * protection. Players additionally need scorchPlayers enabled and must not be in creative or
     * spectator mode.
     */
    private static boolean eligibleScorch(PortInstabilityRuntime.Context context, LivingEntity entity) {
        if (!entity.isAlive() || entity.isRemoved()
                || entity.level() != context.level() || !context.level().canSeeSky(entity.blockPosition())
                || PortDecayProviders.isSpawnProtected(context.age(), entity.blockPosition()))
            return false;
        if (!(entity instanceof Player player))
            return true;
        return PortInstabilityConfig.scorchPlayers() && !player.isCreative() && !player.isSpectator();
    }

    private static void erode(PortInstabilityRuntime.Context context) {
        if (!PortInstabilityConfig.erosionEnabled() || !PortHazardProviders.canMutate(context.level()))
            return;
        var level = context.level();
        var random = new Random(context.age().seed() ^ PortHazardSavedData.get(level).nextAttempt()
                * 0xc2b2ae3d27d4eb4fL ^ EROSION.hashCode());
        for (int attempt = 0; attempt < 8; attempt++) {
            var chunk = context.loadedChunks().get(random.nextInt(context.loadedChunks().size()));
            int x = chunk.getMinBlockX() + random.nextInt(16);
            int z = chunk.getMinBlockZ() + random.nextInt(16);
            // nextInt(height - 2) yields 0 to height-3, which excludes the bottom and top layers:
            // with minY -64 and height 384, y ranges from -63 to 318.
            int y = level.getMinY() + 1 + random.nextInt(level.getHeight() - 2);
            // Stops at the first successful erosion, so each call changes at most one block.
            if (erodeAt(context, new BlockPos(x, y, z)))
                return;
        }
    }

    static boolean erodeAt(PortInstabilityRuntime.Context context, BlockPos pos) {
        var level = context.level();
        // The target must lie in a loaded chunk, sit outside spawn protection and pass the decay
        // replacement rules for the blue color.
        if (!PortDecayProviders.isLoadedTarget(level, context.loadedChunks(), pos)
                || PortDecayProviders.isSpawnProtected(context.age(), pos))
            return false;
        BlockState prior = level.getBlockState(pos);
        if (!PortDecayProviders.canReplace(level, pos, prior, DecayBlock.Color.BLUE))
            return false;
        // Sides are tried in FLUID_SIDES order, so a source above wins over horizontal ones; the
        // block below is never checked.
        for (Direction direction : FLUID_SIDES) {
            var fluidTarget = pos.relative(direction);
            if (!PortDecayProviders.isLoadedTarget(level, context.loadedChunks(), fluidTarget))
                continue;
            FluidState fluid = level.getFluidState(fluidTarget);
            // createLegacyBlock turns the source fluid into its block form, which is then placed
            // at the eroded position.
            if (fluid.isSource() && replaceFluid(context, pos, prior,
                    fluid.createLegacyBlock()))
                return true;
        }
        return false;
    }

    private static boolean replaceFluid(PortInstabilityRuntime.Context context, BlockPos pos,
            BlockState prior, BlockState fluidBlock) {
        var level = context.level();
        // A fake player centred on the block acts as breaker and placer, so protection handlers
        // can cancel the change.
        FakePlayer actor = FakePlayerFactory.getMinecraft(level);
        actor.setPos(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        // Air has nothing to break, so no break event is posted for it.
        if (!prior.isAir()) {
            var breaking = new BreakBlockEvent(level, pos, prior, actor);
            NeoForge.EVENT_BUS.post(breaking);
            if (breaking.isCanceled())
                return false;
        }
        // Re-reads the state because event handlers may have changed the block, and claims budget
        // only after that check passes.
        if (level.getBlockState(pos) != prior || !context.budget().claim())
            return false;
        var snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        // Flag 3 notifies neighbours and sends the change to clients.
        if (!level.setBlock(pos, fluidBlock, 3))
            return false;
        // The place event is posted after the block is set, and a cancel restores the snapshot
        // taken beforehand.
        var placeEvent = new BlockEvent.EntityPlaceEvent(snapshot, prior, actor);
        NeoForge.EVENT_BUS.post(placeEvent);
        if (placeEvent.isCanceled()) {
            snapshot.restore();
            return false;
        }
        // A change counts as applied only after both events went through.
        context.budget().recordApplied();
        return true;
    }
}
