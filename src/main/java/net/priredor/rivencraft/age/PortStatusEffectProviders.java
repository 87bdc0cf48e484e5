/*
 * Lets instability providers apply short status effects to living entities in an age and later
 * withdraw them. register hooks apply into PortInstabilityRuntime for each of the 18 provider ids.
 * apply picks a target from a random loaded chunk and records a lease. The tick, travel, logout
 * and stopping handlers prune those leases, removing the effect when it expires, when its provider
 * or policy no longer allows it, or when the entity leaves. LEASES, one list per level, is the
 * state they all share.
 */
package net.priredor.rivencraft.age;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "rivencraft")
public final class PortStatusEffectProviders {
    /**
     * Caps how many levels get a lease list. apply skips any level beyond the cap, and a slot
     * frees once the per-second sweep finds a level's list empty.
     */
    private static final int MAX_TRACKED_AGES = 64;
    private static final Map<Identifier, Spec> SPECS = createSpecs();
    /**
     * Weak keys let an unloaded level's entry drop out without explicit cleanup; clearAge and
     * server stopping also empty it.
     */
    private static final Map<ServerLevel, List<Lease>> LEASES = new WeakHashMap<>();

    private PortStatusEffectProviders() {
    }

    public static void register() {
        SPECS.keySet().forEach(id -> PortInstabilityRuntime.register(id, PortStatusEffectProviders::apply));
    }

    /**
     * The runtime calls this for one provider at a power level, and each call applies at most one
     * effect. It returns silently at each gate: config switches, an unknown id, the tracked-level
     * cap, the per-level active cap, no eligible entity, or an exhausted budget.
     */
    static void apply(PortInstabilityRuntime.Context context, Identifier id, int level) {
        if (!PortInstabilityConfig.statusEffectsEnabled() || !PortInstabilityRuntime.isAge(context.level())) {
            return;
        }
        Spec spec = SPECS.get(id);
        if (spec == null || spec.target() == Target.HOSTILE && !PortInstabilityConfig.statusEffectsHostiles()
                || spec.target() == Target.GENERAL && !PortInstabilityConfig.statusEffectsPlayers()
                && !PortInstabilityConfig.statusEffectsNonplayers()) {
            return;
        }

        List<Lease> leases = LEASES.get(context.level());
        if (leases == null) {
            if (LEASES.size() >= MAX_TRACKED_AGES) {
                return;
            }
            leases = new ArrayList<>();
            LEASES.put(context.level(), leases);
        }
        // Pruning runs first so expired or vanished leases don't count toward the max-active cap.
        prune(context.level(), leases, context.serverTick(), false);
        if (leases.size() >= PortInstabilityConfig.statusEffectsMaxActive()) {
            return;
        }

        // The seed combines the age seed, tick and provider id, so the chunk and target choice
        // repeat for the same tick and the same loaded set.
        Random random = new Random(context.age().seed() ^ (context.serverTick() * -7046029254386353131L)
                ^ id.hashCode());
        ChunkPos chunk = context.loadedChunks().get(random.nextInt(context.loadedChunks().size()));
        var bounds = new AABB(chunk.getMinBlockX(), context.level().getMinY(),
                chunk.getMinBlockZ(), chunk.getMaxBlockX() + 1.0, context.level().getMaxY(),
                chunk.getMaxBlockZ() + 1.0);
        // Duration is the spec's value clipped by config: 80 ticks with a 60-tick maximum gives
        // 60. A power level of 1 or lower becomes amplifier 0, and level 3 becomes 2.
        int duration = Math.min(spec.legacyDuration(), PortInstabilityConfig.statusEffectsMaxDuration());
        int amplifier = Math.max(0, level - 1);
        var instance = new MobEffectInstance(spec.effect(), duration, amplifier);
        List<LivingEntity> candidates = new ArrayList<>();
        context.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), bounds,
                entity -> eligible(context.level(), entity, spec, instance), candidates,
                PortInstabilityConfig.statusEffectsMaxCandidates());
        if (candidates.isEmpty()) {
            return;
        }
        // Entity query order can vary; sorting by UUID makes the seeded index pick the same entity
        // from the same candidates.
        candidates.sort(Comparator.comparing(Entity::getUUID));
        var target = candidates.get(random.nextInt(candidates.size()));
        // The budget is claimed before adding. If addEffect refuses, nothing is recorded as
        // applied and no lease is kept.
        if (!context.budget().claim() || !target.addEffect(instance)) {
            return;
        }
        context.budget().recordApplied();
        // expiresAt is in server ticks, the same unit as the now values prune receives.
        leases.add(new Lease(id, new WeakReference<>(target), instance,
                context.serverTick() + duration, spec.target()));
    }

    private static boolean eligible(ServerLevel level, LivingEntity entity, Spec spec,
                                    MobEffectInstance instance) {
        // Entities already carrying this effect are skipped, so a lease only ever covers an effect
        // it created. Local, non-global specs also need open sky at the entity's block.
        if (!entity.isAlive() || entity.isRemoved() || entity.level() != level
                || entity.getEffect(spec.effect()) != null
                || !entity.canBeAffected(instance)
                || !spec.global() && !level.canSeeSky(entity.blockPosition())) {
            return false;
        }
        return allowedByPolicy(spec.target(), entity);
    }

    /**
     * Players only ever get GENERAL effects, and never in creative or spectator mode. HOSTILE
     * specs reach only Monster instances. prune also calls this to expel leases whose target no
     * longer qualifies after a config change.
     */
    private static boolean allowedByPolicy(Target target, LivingEntity entity) {
        if (entity instanceof Player player) {
            return target == Target.GENERAL && PortInstabilityConfig.statusEffectsPlayers()
                    && !player.isCreative() && !player.isSpectator();
        }
        return target == Target.GENERAL ? PortInstabilityConfig.statusEffectsNonplayers()
                : entity instanceof Monster && PortInstabilityConfig.statusEffectsHostiles();
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        // Runs once every 20 ticks. If instability or status effects are switched off globally, or
        // a level's age is disabled, every lease in that level is force-removed; empty lists are
        // dropped afterward.
        if (event.getServer().getTickCount() % 20 != 0) {
            return;
        }
        boolean disabled = !PortInstabilityConfig.instabilityEnabled()
                || !PortInstabilityConfig.statusEffectsEnabled();
        long now = event.getServer().getTickCount();
        for (var entry : LEASES.entrySet()) {
            boolean expel = disabled || !PortInstabilityData.get(entry.getKey().getServer())
                    .age(entry.getKey()).enabled();
            prune(entry.getKey(), entry.getValue(), now, expel);
        }
        LEASES.values().removeIf(List::isEmpty);
    }

    @SubscribeEvent
    public static void onEntityTravel(EntityTravelToDimensionEvent event) {
        var entity = event.getEntity();
        // Only travel to a different dimension clears leases.
        if (entity instanceof LivingEntity living && !entity.level().dimension().equals(event.getDimension())) {
            clearEntity(living);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearEntity(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearEntity(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        long now = event.getServer().getTickCount();
        for (var entry : LEASES.entrySet()) {
            prune(entry.getKey(), entry.getValue(), now, true);
        }
        LEASES.clear();
    }

    public static void clearAge(ServerLevel level) {
        List<Lease> leases = LEASES.remove(level);
        if (leases != null) {
            prune(level, leases, level.getServer().getTickCount(), true);
        }
    }

    /**
     * Scans every level's list, since the entity may hold leases from the level it is leaving.
     */
    private static void clearEntity(LivingEntity entity) {
        for (List<Lease> leases : LEASES.values()) {
            Iterator<Lease> iterator = leases.iterator();
            while (iterator.hasNext()) {
                Lease lease = iterator.next();
                if (lease.entity().get() == entity) {
                    removeOwnedEffect(entity, lease);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Drops a lease without touching the entity when the entity is gone or the effect has already
     * ended. Otherwise it removes the effect and the lease if removal is forced, the provider is
     * now disabled, the entity changed level, policy no longer allows it, or now has reached
     * expiresAt.
     */
    private static void prune(ServerLevel level, List<Lease> leases, long now, boolean forceRemove) {
        Iterator<Lease> iterator = leases.iterator();
        while (iterator.hasNext()) {
            Lease lease = iterator.next();
            LivingEntity entity = lease.entity().get();
            if (entity == null || entity.isRemoved() || entity.getEffect(lease.instance().getEffect()) == null) {
                iterator.remove();
                continue;
            }
            boolean expel = forceRemove || !PortInstabilityConfig.instabilityProviderEnabled(lease.provider())
                    || entity.level() != level || !allowedByPolicy(lease.target(), entity);
            if (expel || now >= lease.expiresAt()) {
                removeOwnedEffect(entity, lease);
                iterator.remove();
            }
        }
    }

    /**
     * Removes the effect only while it is still the leased instance object, with its original
     * amplifier and no more duration than was granted. If something raised either value on that
     * same instance, or another instance replaced it, the effect is left alone.
     */
    private static void removeOwnedEffect(LivingEntity entity, Lease lease) {
        if (entity.getEffect(lease.instance().getEffect()) == lease.instance()
                && lease.instance().getAmplifier() == lease.amplifier()
                && lease.instance().getDuration() <= lease.originalDuration()) {
            entity.removeEffect(lease.instance().getEffect());
        }
    }

    static int legacyDuration(Identifier id) {
        Spec spec = SPECS.get(id);
        // -1 marks an unknown id.
        return spec == null ? -1 : spec.legacyDuration();
    }

    static boolean localRequiresSky(Identifier id) {
        Spec spec = SPECS.get(id);
        return spec != null && !spec.global();
    }

    /**
     * Checks with amplifier 0 and the spec's own duration rather than the configured values apply
     * would use.
     */
    static boolean eligibleTarget(ServerLevel level, LivingEntity entity, Identifier id) {
        Spec spec = SPECS.get(id);
        return spec != null && eligible(level, entity, spec,
                new MobEffectInstance(spec.effect(), spec.legacyDuration(), 0));
    }

    /**
     * Each addPair adds a local id, which needs open sky, and a _global id without that need; both
     * target GENERAL. The two hostile buffs exist only as global ids. Durations are in ticks, so
     * 60 for blindness is three seconds.
     */
    private static Map<Identifier, Spec> createSpecs() {
        Map<Identifier, Spec> specs = new HashMap<>();
        addPair(specs, "blindness", MobEffects.BLINDNESS, 60);
        addPair(specs, "fatigue", MobEffects.MINING_FATIGUE, 80);
        addPair(specs, "hunger", MobEffects.HUNGER, 80);
        addPair(specs, "nausea", MobEffects.NAUSEA, 60);
        addPair(specs, "poison", MobEffects.POISON, 80);
        addPair(specs, "slow", MobEffects.SLOWNESS, 80);
        addPair(specs, "weakness", MobEffects.WEAKNESS, 80);
        addPair(specs, "wither", MobEffects.WITHER, 30);
        specs.put(id("enemyregen_global"), new Spec(MobEffects.REGENERATION, 200, true, Target.HOSTILE));
        specs.put(id("enemyresist_global"), new Spec(MobEffects.RESISTANCE, 200, true, Target.HOSTILE));
        return Map.copyOf(specs);
    }

    private static void addPair(Map<Identifier, Spec> specs, String name, Holder<MobEffect> effect,
                                int duration) {
        specs.put(id(name), new Spec(effect, duration, false, Target.GENERAL));
        specs.put(id(name + "_global"), new Spec(effect, duration, true, Target.GENERAL));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("rivencraft", path);
    }

    private enum Target {
        GENERAL,
        HOSTILE
    }

    private record Spec(Holder<MobEffect> effect, int legacyDuration, boolean global,
                        Target target) {
    }

    /**
     * The short constructor snapshots amplifier and duration at grant time, because the instance
     * itself changes as it ticks.
     */
    private record Lease(Identifier provider, WeakReference<LivingEntity> entity, MobEffectInstance instance,
                         long expiresAt, Target target, int amplifier, int originalDuration) {
        private Lease(Identifier provider, WeakReference<LivingEntity> entity, MobEffectInstance instance,
                      long expiresAt, Target target) {
            this(provider, entity, instance, expiresAt, target, instance.getAmplifier(),
                    instance.getDuration());
        }
    }
}
