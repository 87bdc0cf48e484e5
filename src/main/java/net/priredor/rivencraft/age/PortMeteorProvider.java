/*
 * Schedules at most one falling meteor per age level, animates it for 30 server ticks with
 * particles, then explodes it at its impact point. scheduleMeteor, called from the planned
 * instability tick, the registered runtime callback or the test pulse, fills ACTIVE. The post-tick
 * handler counts each entry down and drops it on explosion or when conditions lapse. Server stop
 * and level unload clear entries.
 */
package net.priredor.rivencraft.age;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.WeakHashMap;

import net.priredor.rivencraft.Rivencraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "rivencraft")
public final class PortMeteorProvider {
	public static final Identifier METEORS = Identifier.fromNamespaceAndPath("rivencraft", "meteors");
	private static final int METEOR_FLIGHT_TICKS = 30;
	/**
	 * At most 16 levels may have a meteor in flight at once, across all ages.
	 */
	private static final int MAX_ACTIVE_AGES = 16;
	/**
	 * Meteor records are immutable, so each tick replaces the entry with a copy whose remaining
	 * count is one lower.
	 */
	private static final Map<ServerLevel, Meteor> ACTIVE = new WeakHashMap<>();

	private PortMeteorProvider() {
	}

	public static void register() {
		PortInstabilityRuntime.register(METEORS, false, (context, id, level) -> {
			if (PortInstabilityRuntime.isAge(context.level()))
				scheduleMeteor(context, level, false);
		});
	}

	/**
	 * Acts only when the plan lists the meteor provider, and passes that card's level as the
	 * effective level with a budget of one.
	 */
	static void tickPlanned(ServerLevel level, PortInstabilityData.Age age, long tick,
		List<PortInstabilityPlan.ProviderLevel> providers) {
		Optional<PortInstabilityPlan.ProviderLevel> card = providers.stream()
			.filter(provider -> provider.id().equals(METEORS)).findFirst();
		if (card.isEmpty() || !PortInstabilityConfig.meteorEnabled())
			return;
		List<ChunkPos> chunks = PortHazardProviders.loadedChunksNearPlayers(level,
			PortInstabilityConfig.hazardsMaxChunks());
		if (!chunks.isEmpty())
			PortInstabilityRuntime.invoke(new PortInstabilityRuntime.Context(level, age, chunks, tick,
				new PortInstabilityRuntime.Budget(1)), METEORS, card.get().level());
	}

	/** @return -1 when unavailable, otherwise successfully scheduled meteors. */
	public static int pulseForTesting(ServerPlayer player) {
		ServerLevel level = player.level();
		if (!PortInstabilityRuntime.isAge(level))
			return -1;
		PortInstabilityData.Age age = PortInstabilityData.get(level.getServer()).age(level);
		if (!PortInstabilityConfig.instabilityEnabled() || !PortInstabilityConfig.meteorEnabled() ||
			!age.enabled() || !PortInstabilityConfig.instabilityProviderEnabled(METEORS))
			return 0;
		// Forces scheduling at effective level 1 over up to 16 loaded chunks, skipping the chance
		// roll but not the cooldown or terrain checks.
		List<ChunkPos> chunks = PortHazardProviders.loadedChunksNearPlayers(level, 16);
		if (chunks.isEmpty())
			return 0;
		return scheduleMeteor(new PortInstabilityRuntime.Context(level, age, chunks, level.getServer().getTickCount(),
			new PortInstabilityRuntime.Budget(1)), 1, true) ? 1 : 0;
	}

	private static boolean scheduleMeteor(PortInstabilityRuntime.Context context, int effectiveLevel, boolean force) {
		if (!PortInstabilityConfig.meteorEnabled() || ACTIVE.containsKey(context.level()) ||
			ACTIVE.size() >= MAX_ACTIVE_AGES)
			return false;
		var data = PortHazardSavedData.get(context.level());
		long gameTime = context.level().getGameTime();
		if (!data.meteorReady(gameTime, 200))
			return false;
		// The draws depend only on the age seed, the saved attempt value and the id hash, so equal
		// inputs give the same chunk and offsets.
		Random random = new Random(context.age().seed() ^ data.nextAttempt() * 0xD1B54A32D192ED03L ^ METEORS.hashCode());
		// Without force, a roll at or above the chance computed from the chunk count, the cooldown
		// and the level ends the attempt.
		if (!force && random.nextDouble() >= PortHazardProviders.legacyChance(context.loadedChunks().size(),
			PortInstabilityConfig.instabilityCooldown(), effectiveLevel, 50_000))
			return false;
		// Tries up to 16 chunks from a random start, wrapping around the list. With 20 chunks and
		// a start of 18, it tries 18, 19, then 0 to 13.
		int start = random.nextInt(context.loadedChunks().size());
		for (int offset = 0; offset < Math.min(16, context.loadedChunks().size()); offset++) {
			ChunkPos chunk = context.loadedChunks().get(
				(start + offset) % context.loadedChunks().size());
			// The impact lands 6 to 9 blocks into the chunk on each axis, never on its edge.
			int x = chunk.getMinBlockX() + 6 + random.nextInt(4);
			int z = chunk.getMinBlockZ() + 6 + random.nextInt(4);
			int surfaceY = context.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			BlockPos impact = new BlockPos(x, surfaceY, z);
			// The impact must lie more than 8 blocks below the build top, and the target check
			// must pass.
			if (surfaceY < context.level().getMaxY() - 8 && PortHazardProviders.safeTarget(context, impact, 8)) {
				// If the budget is spent, the whole attempt fails rather than trying later chunks.
				if (!context.budget().claim())
					return false;
				// The meteor starts 48 blocks above the surface but no higher than 2 below the
				// top. A surface of 70 with a top of 319 gives 118.
				int startY = Math.min(context.level().getMaxY() - 2, surfaceY + 48);
				data.recordMeteor(gameTime);
				ACTIVE.put(context.level(), new Meteor(chunk, impact, startY, METEOR_FLIGHT_TICKS));
				context.level().playSound(null, impact, Rivencraft.METEOR_ROAR.get(), SoundSource.WEATHER, 2.0F, 1.0F);
				context.budget().recordApplied();
				return true;
			}
		}
		return false;
	}

	@SubscribeEvent
	public static void onLevelTickPost(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level))
			return;
		Meteor meteor = ACTIVE.get(level);
		if (meteor == null)
			return;
		// The meteor is dropped without exploding if its chunk is not loaded, the level has no
		// players, or instability is switched off.
		if (!PortInstabilityConfig.instabilityEnabled() || !PortInstabilityConfig.meteorEnabled() ||
			!PortInstabilityRuntime.isAge(level) || level.players().isEmpty() ||
			level.getChunkSource().getChunkNow(meteor.chunk().x(), meteor.chunk().z()) == null) {
			ACTIVE.remove(level);
			return;
		}
		PortInstabilityData.Age age = PortInstabilityData.get(level.getServer()).age(level);
		if (!age.enabled() || !PortInstabilityConfig.instabilityProviderEnabled(METEORS)) {
			ACTIVE.remove(level);
			return;
		}
		int remaining = meteor.remaining() - 1;
		if (remaining <= 0) {
			// The entry is removed before the explosion, so a new meteor can be scheduled even if
			// the explosion fails.
			ACTIVE.remove(level);
			PortHazardProviders.explodeBounded(level, age, meteor.chunk(), meteor.impact(),
				PortInstabilityConfig.meteorBlockDamage(), PortInstabilityConfig.meteorPlayerDamage(),
				PortInstabilityConfig.meteorFire(), PortInstabilityConfig.meteorMaxBlocks(),
				PortInstabilityConfig.meteorMaxEntities(), PortInstabilityConfig.meteorMaxDamage(), 3);
			return;
		}
		// Progress runs from near 0 to 1. With 15 of 30 ticks left, progress is 0.5, y is halfway
		// between startY and the impact, and x and z sit 1 block past the impact centre, closing
		// from 2 blocks to 0.
		double progress = 1.0D - remaining / (double) METEOR_FLIGHT_TICKS;
		double y = meteor.startY() + (meteor.impact().getY() - meteor.startY()) * progress;
		double x = meteor.impact().getX() + 0.5D + (1.0D - progress) * 2.0D;
		double z = meteor.impact().getZ() + 0.5D + (1.0D - progress) * 2.0D;
		level.sendParticles(ParticleTypes.FLAME, x, y, z, 5, 0.25D, 0.25D, 0.25D, 0.01D);
		level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y, z, 2, 0.3D, 0.3D, 0.3D, 0.02D);
		ACTIVE.put(level, new Meteor(meteor.chunk(), meteor.impact(), meteor.startY(), remaining));
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		ACTIVE.clear();
	}

	@SubscribeEvent
	public static void onLevelUnload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level)
			ACTIVE.remove(level);
	}

	private record Meteor(ChunkPos chunk, BlockPos impact, int startY, int remaining) {
	}
}
