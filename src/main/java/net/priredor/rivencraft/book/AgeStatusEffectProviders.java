/*
 * Applies short-lived mob effects to living entities inside age dimensions as instability
 * providers, and later removes those effects through tracked leases. register hands every spec id
 * to AgeInstabilityRuntime with apply as the callback. apply uses a deterministic seed to pick a
 * loaded chunk and one eligible entity, then records a Lease in a per-level list. The tick,
 * travel, logout and stopping handlers prune or clear those lists from the shared static LEASES
 * map.
 */
package net.priredor.rivencraft.book;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.priredor.rivencraft.config.RivencraftConfig;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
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
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class AgeStatusEffectProviders {
	/**
	 * GENERAL reaches players and non-players under separate config switches, while HOSTILE
	 * reaches only Monster instances.
	 */
	private enum Target { GENERAL, HOSTILE }
	private record Spec(Holder<MobEffect> effect, int legacyDuration, boolean global, Target target) {}
	/**
	 * The short constructor snapshots the instance's amplifier and duration at creation, so
	 * removeOwnedEffect can compare the live instance against them later.
	 */
	private record Lease(ResourceLocation provider, WeakReference<LivingEntity> entity, MobEffectInstance instance, long expiresAt, Target target, int amplifier, int originalDuration) {
		private Lease(ResourceLocation provider, WeakReference<LivingEntity> entity, MobEffectInstance instance, long expiresAt, Target target) {
			this(provider, entity, instance, expiresAt, target, instance.getAmplifier(), instance.getDuration());
		}
	}

	/**
	 * Caps how many levels may hold a lease list; apply returns instead of creating a list once
	 * this many are tracked.
	 */
	private static final int MAX_TRACKED_AGES = 64;
	private static final Map<ResourceLocation, Spec> SPECS = createSpecs();
	/**
	 * WeakHashMap keys let an unloaded level's entry disappear once nothing else references the
	 * level.
	 */
	private static final Map<ServerLevel, List<Lease>> LEASES = new WeakHashMap<>();
	private AgeStatusEffectProviders() {}

	public static void register() {
		SPECS.keySet().forEach(id -> AgeInstabilityRuntime.register(id, false, AgeStatusEffectProviders::apply));
	}

	static void apply(AgeInstabilityRuntime.Context c, ResourceLocation id, int level) {
		if (!RivencraftConfig.statusEffectsEnabled() || !AgeInstabilityRuntime.isAgeDimension(c.level().dimension().location())
				|| !c.age().dimensionId().equals(c.level().dimension().location())) return;
		Spec spec = SPECS.get(id);
		// && binds tighter than ||, so this returns for an unknown id, for a hostile spec with
		// hostiles disabled, or for a general spec with both players and non-players disabled.
		if (spec == null || spec.target() == Target.HOSTILE && !RivencraftConfig.statusEffectsHostiles()
				|| spec.target() == Target.GENERAL && !RivencraftConfig.statusEffectsPlayers() && !RivencraftConfig.statusEffectsNonplayers()) return;
		List<Lease> leases = LEASES.get(c.level());
		if (leases == null) {
			if (LEASES.size() >= MAX_TRACKED_AGES) return;
			leases = new ArrayList<>();
			LEASES.put(c.level(), leases);
		}
		// Pruning first means expired or orphaned leases do not count toward the active limit
		// checked next.
		prune(c.level(), leases, c.serverTick(), false);
		if (leases.size() >= RivencraftConfig.statusEffectsMaxActive()) return;
		// Multiplication binds before XOR, so the tick is scaled and then mixed with the age seed
		// and id hash; the same age, tick and id always pick the same chunk and candidate index.
		Random random = new Random(c.age().seed() ^ c.serverTick() * -7046029254386353131L ^ id.hashCode());
		// loadedChunks must be non-empty here, since Random.nextInt(0) throws
		// IllegalArgumentException.
		ChunkPos chunk = c.loadedChunks().get(random.nextInt(c.loadedChunks().size()));
		// AABB maxima are exclusive, so the +1 covers the last block column and the box spans the
		// chunk's full build height.
		AABB bounds = new AABB(chunk.getMinBlockX(), c.level().getMinBuildHeight(), chunk.getMinBlockZ(),
			chunk.getMaxBlockX() + 1, c.level().getMaxBuildHeight(), chunk.getMaxBlockZ() + 1);
		// For example, wither's 30 ticks with a configured maximum of 20 gives 20, and the lease
		// expires 20 ticks after this tick.
		int duration = Math.min(spec.legacyDuration(), RivencraftConfig.statusEffectsMaxDuration());
		// Level 1 maps to amplifier 0 and level 3 to amplifier 2; a level of 0 or below clamps to
		// 0.
		int amplifier = Math.max(0, level - 1);
		MobEffectInstance instance = new MobEffectInstance(spec.effect(), duration, amplifier);
		List<LivingEntity> candidates = new ArrayList<>();
		// The last argument caps how many matches are collected, so a crowded chunk does not build
		// an unbounded list.
		c.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), bounds,
			entity -> eligible(c.level(), entity, spec, instance), candidates, RivencraftConfig.statusEffectsMaxCandidates());
		if (candidates.isEmpty()) return;
		// Sorting by UUID makes the seeded index independent of the order in which the level
		// returns entities.
		candidates.sort(Comparator.comparing(LivingEntity::getUUID));
		LivingEntity target = candidates.get(random.nextInt(candidates.size()));
		// The budget is claimed before addEffect, so a refused effect still spends one claim,
		// while a failed claim leaves the entity untouched.
		if (c.budget().claim() && target.addEffect(instance)) {
			leases.add(new Lease(id, new WeakReference<>(target), instance, c.serverTick() + duration, spec.target()));
		}
	}

	private static boolean eligible(ServerLevel level, LivingEntity entity, Spec spec, MobEffectInstance instance) {
		// Entities that already carry this effect are skipped, so a lease never covers an effect
		// it did not apply; non-global specs also require open sky.
		return entity.isAlive() && !entity.isRemoved() && entity.level() == level && entity.getEffect(spec.effect()) == null
			&& entity.canBeAffected(instance) && (spec.global() || level.canSeeSky(entity.blockPosition())) && allowedByPolicy(spec.target(), entity);
	}

	private static boolean allowedByPolicy(Target target, LivingEntity entity) {
		// Players are only reached by GENERAL specs, and never while in creative or spectator
		// mode.
		if (entity instanceof Player player) return target == Target.GENERAL && RivencraftConfig.statusEffectsPlayers()
			&& !player.isCreative() && !player.isSpectator();
		return target == Target.GENERAL ? RivencraftConfig.statusEffectsNonplayers()
			: entity instanceof Monster && RivencraftConfig.statusEffectsHostiles();
	}

	public static void onServerTickPost(ServerTickEvent.Post event) {
		// Leases are checked once every 20 server ticks.
		if (event.getServer().getTickCount() % 20 != 0) return;
		boolean disabled = !RivencraftConfig.instabilityEnabled() || !RivencraftConfig.statusEffectsEnabled();
		long tick = event.getServer().getTickCount();
		for (var entry : LEASES.entrySet()) {
			AgeDefinition age = AgeRegistrySavedData.get(entry.getKey()).findByDimension(entry.getKey().dimension().location()).orElse(null);
			// All leases in a level are revoked when instability or status effects are off, no age
			// matches the dimension, or that age's controls are disabled.
			prune(entry.getKey(), entry.getValue(), tick, disabled || age == null || !AgeInstabilityControls.get(entry.getKey()).enabled(age.id()));
		}
		// Dropping empty lists frees their slots under MAX_TRACKED_AGES.
		LEASES.values().removeIf(List::isEmpty);
	}

	public static void onEntityTravel(EntityTravelToDimensionEvent event) {
		// Travel that stays in the current dimension keeps the entity's leases.
		if (event.getEntity() instanceof LivingEntity living && !living.level().dimension().equals(event.getDimension())) clearEntity(living);
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) clearEntity(player);
	}

	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) clearEntity(player);
	}

	public static void onServerStopping(ServerStoppingEvent event) {
		long tick = event.getServer().getTickCount();
		// Every owned effect is revoked before the map is cleared.
		for (var entry : LEASES.entrySet()) prune(entry.getKey(), entry.getValue(), tick, true);
		LEASES.clear();
	}

	private static void clearEntity(LivingEntity entity) {
		for (List<Lease> leases : LEASES.values()) {
			Iterator<Lease> iterator = leases.iterator();
			while (iterator.hasNext()) {
				Lease lease = iterator.next();
				// Identity comparison; a cleared weak reference returns null and never matches.
				if (lease.entity().get() != entity) continue;
				removeOwnedEffect(entity, lease);
				iterator.remove();
			}
		}
	}

	private static void prune(ServerLevel level, List<Lease> leases, long tick, boolean removeAll) {
		Iterator<Lease> iterator = leases.iterator();
		while (iterator.hasNext()) {
			Lease lease = iterator.next();
			LivingEntity entity = lease.entity().get();
			// Leases whose entity is gone, or whose effect already ended, are dropped without any
			// removal call.
			if (entity == null || entity.isRemoved() || entity.getEffect(lease.instance().getEffect()) == null) { iterator.remove(); continue; }
			// A lease is revoked early when its provider is disabled, the entity changed level, or
			// policy no longer allows it; otherwise it stays until expiresAt.
			boolean revoke = removeAll || !RivencraftConfig.instabilityProviderEnabled(lease.provider()) || entity.level() != level || !allowedByPolicy(lease.target(), entity);
			if (!revoke && tick < lease.expiresAt()) continue;
			removeOwnedEffect(entity, lease);
			iterator.remove();
		}
	}

	// Only removes the effect while it is still the exact instance this lease applied.
	private static void removeOwnedEffect(LivingEntity entity, Lease lease) {
		// The amplifier must match the snapshot and the duration must not exceed the original, so
		// an instance raised after application stays on the entity.
		if (entity.getEffect(lease.instance().getEffect()) == lease.instance()
				&& lease.instance().getAmplifier() == lease.amplifier() && lease.instance().getDuration() <= lease.originalDuration())
			entity.removeEffect(lease.instance().getEffect());
	}

	/**
	 * Returns -1 for ids with no spec.
	 */
	static int legacyDuration(ResourceLocation id) { Spec s = SPECS.get(id); return s == null ? -1 : s.legacyDuration(); }
	static boolean localRequiresSky(ResourceLocation id) { Spec s = SPECS.get(id); return s != null && !s.global(); }
	static boolean eligibleTarget(ServerLevel level, LivingEntity entity, ResourceLocation id) {
		Spec spec = SPECS.get(id);
		// Eligibility is probed with amplifier 0 and the spec's unclamped duration.
		return spec != null && eligible(level, entity, spec, new MobEffectInstance(spec.effect(), spec.legacyDuration(), 0));
	}

	/**
	 * Eight pairs plus two hostile regeneration and resistance entries give eighteen specs, and
	 * Map.copyOf makes the result unmodifiable.
	 */
	private static Map<ResourceLocation, Spec> createSpecs() {
		Map<ResourceLocation, Spec> specs = new HashMap<>();
		addPair(specs, "blindness", MobEffects.BLINDNESS, 60);
		addPair(specs, "fatigue", MobEffects.DIG_SLOWDOWN, 80);
		addPair(specs, "hunger", MobEffects.HUNGER, 80);
		addPair(specs, "nausea", MobEffects.CONFUSION, 60);
		addPair(specs, "poison", MobEffects.POISON, 80);
		addPair(specs, "slow", MobEffects.MOVEMENT_SLOWDOWN, 80);
		addPair(specs, "weakness", MobEffects.WEAKNESS, 80);
		addPair(specs, "wither", MobEffects.WITHER, 30);
		specs.put(id("enemyregen_global"), new Spec(MobEffects.REGENERATION, 200, true, Target.HOSTILE));
		specs.put(id("enemyresist_global"), new Spec(MobEffects.DAMAGE_RESISTANCE, 200, true, Target.HOSTILE));
		return Map.copyOf(specs);
	}

	/**
	 * Each name yields a sky-requiring local spec and a "_global" spec that applies anywhere in
	 * the chunk.
	 */
	private static void addPair(Map<ResourceLocation, Spec> specs, String name, Holder<MobEffect> effect, int duration) {
		specs.put(id(name), new Spec(effect, duration, false, Target.GENERAL));
		specs.put(id(name + "_global"), new Spec(effect, duration, true, Target.GENERAL));
	}
	private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("rivencraft", path); }
}
