/*
 * Runs instability effects for Age levels on a fixed tick cadence. Effects register once under an
 * identifier. Each Age tick that passes the cooldown and Age-rotation gates builds a Context with
 * a shared Budget and walks the level's plan from a rotating start, handing each generic provider
 * to invoke. Plans come from the saved age score plus the block profile, or from a per-server test
 * override, and are cached per level. A failing provider is quarantined per level, and the runtime
 * maps are cleared when the server stops.
 */
package net.priredor.rivencraft.age;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.priredor.rivencraft.Rivencraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Dimension-keyed, budgeted registry and dispatcher for progressive environmental instability. */
@EventBusSubscriber(modid = "rivencraft")
public final class PortInstabilityRuntime {
	/**
	 * Per-level plan cache, rebuilt when the score or seed changes.  Weak keys
	 * keep unloaded levels from being retained.
	 */
	private static final Map<ServerLevel, CachedPlan> PLANS = new WeakHashMap<>();

	/**
	 * A cached plan stays valid only while the score and the age seed that produced it are both
	 * unchanged.
	 */
	private record CachedPlan(int score, long seed, PortInstabilityPlan plan) {}

	/** State handed to one provider invocation. */
	public record Context(ServerLevel level, PortInstabilityData.Age age, List<ChunkPos> loadedChunks, long serverTick, Budget budget) {
		/**
		 * Stores an unmodifiable copy, so later edits to the caller's list never reach providers;
		 * List.copyOf also rejects null chunk entries.
		 */
		public Context { loadedChunks = List.copyOf(loadedChunks); }
	}

	/** Bounded work counter shared by the providers run in one dispatch. */
	public static final class Budget {
		private int remaining;
		private int applied;
		public Budget(int maximum) { this.remaining = maximum; }
		/**
		 * Each successful claim takes one unit. Once remaining hits zero every later claim fails,
		 * and the dispatch loop in tick stops starting providers.
		 */
		public boolean claim() { if (remaining <= 0) return false; remaining--; return true; }
		public int remaining() { return remaining; }
		/**
		 * Tally of effects that providers report as applied; it is kept apart from the claim
		 * counter.
		 */
		public void recordApplied() { applied++; }
		public int applied() { return applied; }
	}

	/**
	 * The level argument arrives from invoke already capped at the configured maximum level.
	 */
	public interface ProviderEffect { void apply(Context context, Identifier provider, int level); }
	private record Handler(boolean worldMutating, ProviderEffect effect) {}
	/**
	 * Holds one handler per provider id; register throws on a second registration rather than
	 * replacing the first.
	 */
	private static final Map<Identifier, Handler> HANDLERS = new HashMap<>();
	/**
	 * Maps each level to the server tick, per provider id, before which invoke skips a provider
	 * that has thrown.
	 */
	private static final Map<ServerLevel, Map<Identifier, Long>> FAILURES = new WeakHashMap<>();
	/**
	 * Test overrides, held per server and keyed by dimension identifier; they are not saved and
	 * are dropped when the server stops.
	 */
	private static final Map<MinecraftServer, Map<Identifier, Integer>> TEST_SCORES = new WeakHashMap<>();
	/**
	 * Per server, the last dispatched tick and the Age ids eligible at it, shared by every Age
	 * level ticking in that server tick.
	 */
	private static final Map<MinecraftServer, TickState> TICKS = new WeakHashMap<>();

	private PortInstabilityRuntime() {}

	/** Register a non-world-mutating effect for a provider. */
	public static void register(Identifier id, ProviderEffect handler) { register(id, false, handler); }
	/** Register an effect and classify world-altering work for the world-mutation gate. */
	public static void register(Identifier id, boolean worldMutating, ProviderEffect handler) {
		if (HANDLERS.putIfAbsent(id, new Handler(worldMutating, handler)) != null) {
			throw new IllegalArgumentException("Duplicate instability provider " + id);
		}
	}

	/**
	 * Only PortAgeLevel instances count as Ages, so tick ignores every other dimension.
	 */
	public static boolean isAge(ServerLevel level) { return level instanceof PortAgeLevel; }

	/** Provider plan from the age score plus the block instability profile. */
	public static PortInstabilityPlan plan(ServerLevel level) {
		PortInstabilityData.Age age = PortInstabilityData.get(level.getServer()).age(level);
		Integer test = testScore(level);
		// The block profile is read only without an override, because the override replaces the
		// whole score.
		int profile = test == null ? PortBlockInstability.score(level) : 0;
		int difficulty = PortInstabilityConfig.instabilityDifficulty();
		// Fast path: at difficulty 2 with no block profile and no override, the saved age plan is
		// returned as is, skipping both the cache and the difficulty mapping.
		if (test == null && difficulty == 2 && profile == 0) return age.plan();
		// The sum is widened to long before difficultyScore, so age score plus profile cannot
		// overflow int.
		int score = test != null ? test : PortBlockInstability.difficultyScore((long) age.score() + profile, difficulty);
		CachedPlan cached = PLANS.get(level);
		// The cache is rebuilt when either input differs; for example, an effective score moving
		// from 40 to 45 under the same seed runs PortInstabilityPlan.select again.
		if (cached == null || cached.score() != score || cached.seed() != age.seed()) {
			cached = new CachedPlan(score, age.seed(), PortInstabilityPlan.select(score, age.seed()));
			PLANS.put(level, cached);
		}
		return cached.plan();
	}

	/** Non-persistent instability override for tests. */
	public static Integer testScore(ServerLevel level) { return TEST_SCORES.getOrDefault(level.getServer(), Map.of()).get(level.dimension().identifier()); }
	/** Public status/log score; saved age progress plus runtime block profile. */
	public static int effectiveScore(ServerLevel level) {
		Integer test = testScore(level);
		// Uses the same formula as plan but has no difficulty-2 shortcut; the override still wins.
		if (test != null) return test;
		return PortBlockInstability.difficultyScore(
				(long) PortInstabilityData.get(level.getServer()).age(level).score() + PortBlockInstability.score(level),
				PortInstabilityConfig.instabilityDifficulty());
	}
	/** Set or clear the non-persistent score override for one level. */
	public static void testScore(ServerLevel age, Integer score) {
		// Overrides are grouped per server, so one server's test values never reach another; a
		// null score removes the entry.
		Map<Identifier, Integer> values = TEST_SCORES.computeIfAbsent(age.getServer(), ignored -> new HashMap<>());
		if (score == null) values.remove(age.dimension().identifier());
		else values.put(age.dimension().identifier(), score);
	}

	/** Dispatch budgeted providers for the populated ages selected this tick. */
	@SubscribeEvent
	public static void tick(LevelTickEvent.Post event) {
		// Only server-side Ages with at least one player take part, and only while the global
		// switch is on.
		if (!(event.getLevel() instanceof ServerLevel level) || !isAge(level) || level.players().isEmpty() || !PortInstabilityConfig.instabilityEnabled()) return;
		MinecraftServer server = level.getServer();
		long tick = server.getTickCount();
		int cooldown = PortInstabilityConfig.instabilityCooldown();
		// Work runs only on multiples of the cooldown; for example, a cooldown of 40 dispatches at
		// ticks 0, 40 and 80.
		if (tick % cooldown != 0L) return;
		TickState state = TICKS.computeIfAbsent(server, ignored -> new TickState());
		// The first Age to tick in a given server tick rebuilds the eligible list, and later Ages
		// in that tick reuse it, so all of them see one ordering.
		if (state.tick != tick) {
			state.tick = tick;
			ArrayList<Identifier> eligible = new ArrayList<>();
			for (ServerLevel loaded : server.getAllLevels()) if (isAge(loaded) && !loaded.players().isEmpty()
					&& PortInstabilityData.get(server).age(loaded).enabled() && !plan(loaded).providers().isEmpty()) eligible.add(loaded.dimension().identifier());
			// Sorting by identifier text gives an order that does not depend on how getAllLevels
			// iterates.
			eligible.sort(Comparator.comparing(Identifier::toString));
			state.eligible = List.copyOf(eligible);
		}
		int index = state.eligible.indexOf(level.dimension().identifier());
		if (index < 0) return;
		// When more Ages are eligible than the cap allows, a window of instabilityMaxAges slots
		// advances by one each dispatch. With 5 eligible, a cap of 2 and tick/cooldown 7, the
		// start is 2: indexes 2 and 3 run, while index 0 gives floorMod(-2,5)=3 and is skipped.
		if (state.eligible.size() > PortInstabilityConfig.instabilityMaxAges()
				&& Math.floorMod(index - Math.floorMod(tick / cooldown, state.eligible.size()), state.eligible.size()) >= PortInstabilityConfig.instabilityMaxAges()) return;
		PortInstabilityData.Age age = PortInstabilityData.get(server).age(level);
		if (!age.enabled()) return;
		List<PortInstabilityPlan.ProviderLevel> providers = plan(level).providers();
		// Hazard, meteor and environmental providers receive the whole plan through their own
		// tickPlanned entry points, even with no loaded chunks; the loop below skips their ids.
		PortHazardProviders.tickPlanned(level, age, tick, providers);
		PortMeteorProvider.tickPlanned(level, age, tick, providers);
		PortEnvironmentalProviders.tickPlanned(level, age, tick, providers);
		List<ChunkPos> chunks = loadedChunks(level);
		if (providers.isEmpty() || chunks.isEmpty()) return;
		Context context = new Context(level, age, chunks, tick, new Budget(PortInstabilityConfig.instabilityMaxActions()));
		// The start index rotates each dispatch and is shifted by the age seed. For example, 4
		// providers with tick/cooldown 10 and seed 3 start at floorMod(13,4)=1.
		int first = Math.floorMod(tick / cooldown + age.seed(), providers.size());
		int ran = 0;
		// The loop ends after one full pass, once instabilityMaxProviders calls have returned
		// true, or when providers have claimed the whole budget.
		for (int offset = 0; offset < providers.size() && ran < PortInstabilityConfig.instabilityMaxProviders() && context.budget().remaining() > 0; offset++) {
			PortInstabilityPlan.ProviderLevel provider = providers.get((first + offset) % providers.size());
			if (PortHazardProviders.isHazard(provider.id()) || provider.id().equals(PortMeteorProvider.METEORS)
					|| PortEnvironmentalProviders.isEnvironmental(provider.id())) continue;
			if (invoke(context, provider.id(), provider.level())) ran++;
		}
	}

	/** Run one provider; providers without a handler are intentionally inert. */
	public static boolean invoke(Context context, Identifier id, int level) {
		// Gates are re-read on every call, so a config change applies at the next dispatch.
		if (!PortInstabilityConfig.instabilityEnabled() || !PortInstabilityConfig.instabilityProviderEnabled(id)
				|| !PortInstabilityData.get(context.level().getServer()).age(context.level()).enabled()) return false;
		Handler handler = HANDLERS.get(id);
		// A provider with no handler, or a world-mutating one while world mutation is off, returns
		// false and does not count toward the caller's cap.
		if (handler == null || (handler.worldMutating() && !PortInstabilityConfig.instabilityWorldMutation())) return false;
		Map<Identifier, Long> failures = FAILURES.computeIfAbsent(context.level(), ignored -> new HashMap<>());
		if (context.serverTick() < failures.getOrDefault(id, 0L)) return false;
		// The level is capped at instabilityMaxLevel; for example, plan level 5 with a maximum of
		// 3 runs at 3.
		try { handler.effect().apply(context, id, Math.min(level, PortInstabilityConfig.instabilityMaxLevel())); }
		catch (RuntimeException exception) {
			// Quarantine lasts ten cooldowns but at least 200 ticks: a cooldown of 40 gives 400
			// ticks, and a cooldown of 10 gives 200.
			failures.put(id, context.serverTick() + Math.max(200L, PortInstabilityConfig.instabilityCooldown() * 10L));
			Rivencraft.LOGGER.error("Instability provider {} failed in {}; temporarily quarantined", id,
					context.level().dimension().identifier(), exception);
		}
		// Returns true once the handler was called, whether or not it threw.
		return true;
	}

	/** Human-readable activation gate, including safety switches, for diagnostics. */
	public static String providerStatus(ServerLevel level, Identifier id) {
		// Checks run in a fixed order and only the first failing gate is reported, so later
		// failing gates stay hidden.
		if (!HANDLERS.containsKey(id)) return "not ported yet";
		if (!PortInstabilityConfig.instabilityEnabled()) return "global config off";
		if (!PortInstabilityData.get(level.getServer()).age(level).enabled()) return "Age disabled";
		if (!PortInstabilityConfig.instabilityProviderEnabled(id)) return "provider config off";
		// Hazard, meteor and burning providers have their own switches. Other world-mutating
		// handlers share the world-mutation gate, and every remaining handler is treated as a
		// status effect.
		if (PortHazardProviders.isHazard(id)) {
			if (!PortInstabilityConfig.hazardsEnabled()) return "hazards config off";
		} else if (id.equals(PortMeteorProvider.METEORS)) {
			if (!PortInstabilityConfig.meteorEnabled()) return "meteor config off";
		} else if (id.equals(PortEnvironmentalProviders.BURNING)) {
			if (!PortInstabilityConfig.scorchEnabled()) return "burning config off"; if (PortInstabilityConfig.scorchMaxTargets() == 0) return "burning target budget zero";
		} else if (HANDLERS.get(id).worldMutating()) {
			if (!PortInstabilityConfig.instabilityWorldMutation()) return "world mutation off";
			// Any provider whose path begins with decay also needs the decay switch.
			if (id.getPath().startsWith("decay") && !PortInstabilityConfig.decayEnabled()) return "decay config off";
			if (id.equals(PortEnvironmentalProviders.EROSION)) {
				if (!PortInstabilityConfig.erosionEnabled()) return "erosion config off";
				if (!PortHazardProviders.canMutate(level)) return "mobGriefing off";
				// Erosion also requires the effective score to reach the destructive deck's entry
				// cost.
				if (effectiveScore(level) < InstabilityProviderCatalog.Deck.DESTRUCTIVE.entryCost()) return "erosion threshold not met";
			}
		} else {
			if (!PortInstabilityConfig.statusEffectsEnabled()) return "status effects config off";
			// Paths starting with enemy are treated as hostile buffs. Other status effects are
			// blocked only when both player and non-player targets are off.
			if (id.getPath().startsWith("enemy") && !PortInstabilityConfig.statusEffectsHostiles()) return "hostile buffs disabled";
			if (!id.getPath().startsWith("enemy") && !PortInstabilityConfig.statusEffectsPlayers()
					&& !PortInstabilityConfig.statusEffectsNonplayers()) return "all general targets disabled";
		}
		// Reads the failure map without creating an entry, unlike invoke.
		if (level.getServer().getTickCount() < FAILURES.getOrDefault(level, Map.of()).getOrDefault(id, 0L)) return "quarantined";
		return level.players().isEmpty() ? "no players in Age" : "eligible; sky, targets and budgets still apply";
	}

	static List<ChunkPos> loadedChunks(ServerLevel level) {
		// The insertion-ordered set drops chunks shared by nearby players and keeps the order in
		// which players were scanned.
		LinkedHashSet<ChunkPos> chunks = new LinkedHashSet<>();
		for (ServerPlayer player : level.players()) {
			ChunkPos center = player.chunkPosition();
			for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
				// Only chunks already loaded count, since getChunkNow returns null instead of
				// loading the chunk.
				if (level.getChunkSource().getChunkNow(center.x() + x, center.z() + z) != null)
					chunks.add(new ChunkPos(center.x() + x, center.z() + z));
				// The cap is checked after each of the 3x3 neighbours, so the list never exceeds
				// instabilityMaxChunks; with a cap of 0 it returns empty at the first check.
				if (chunks.size() >= PortInstabilityConfig.instabilityMaxChunks()) return List.copyOf(chunks);
			}
		}
		return List.copyOf(chunks);
	}

	/** Clear runtime state when the server stops. */
	@SubscribeEvent
	public static void stopping(ServerStoppingEvent event) { TEST_SCORES.remove(event.getServer()); TICKS.remove(event.getServer()); FAILURES.clear(); PLANS.clear(); }

	/**
	 * Starting at Long.MIN_VALUE makes the first dispatch on a server always build the eligible
	 * list.
	 */
	private static final class TickState { long tick = Long.MIN_VALUE; List<Identifier> eligible = List.of(); }
}
