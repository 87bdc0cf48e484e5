/*
 * Runs registered instability effects inside Age dimensions on each server level's post-tick.
 * Every cooldown ticks it admits a rotating subset of eligible Ages. For an admitted Age it walks
 * the Age's planned providers from a rotating start and invokes each registered handler with one
 * shared work budget over loaded chunks near players. A handler that throws is quarantined for its
 * level until a later tick. Static maps hold the handlers, a per-server eligibility cache, the
 * failure deadlines and the unknown ids already logged, and server stop clears them.
 * providerStatus names the first gate that would block a provider.
 */
package net.priredor.rivencraft.book;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.config.RivencraftConfig;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class AgeInstabilityRuntime {
    /**
     * Receives the run's context, the provider id and its level, already capped at the configured
     * maximum level.
     */
    @FunctionalInterface
    public interface ProviderEffect {
        void apply(Context context, ResourceLocation providerId, int level);
    }

    /**
     * One context is built per run, and every provider invoked in that run shares its budget, so
     * claims used by one provider leave fewer for the next.
     */
    public record Context(ServerLevel level, AgeDefinition age, List<ChunkPos> loadedChunks, long serverTick,
            Budget budget) {
        public Context {
            loadedChunks = List.copyOf(loadedChunks);
        }
    }

    /**
     * A countdown of work claims: with maximum 3, claim succeeds three times and then keeps
     * returning false, and a maximum of 0 refuses every claim.
     */
    public static final class Budget {
        private int remaining;
        private int applied;

        public Budget(int maximum) {
            if (maximum < 0) throw new IllegalArgumentException("Negative work budget");
            this.remaining = maximum;
        }

        public boolean claim() {
            if (remaining == 0) return false;
            remaining--;
            return true;
        }

        public int remaining() {
            return remaining;
        }

        /** Counts work that completed, as opposed to work claimed. */
        public void recordApplied() {
            applied++;
        }

        public int applied() {
            return applied;
        }
    }

    /**
     * worldMutating is checked against the world-mutation config before the effect may run.
     */
    private record Handler(boolean worldMutating, ProviderEffect effect) {}

    private static final Map<ResourceLocation, Handler> HANDLERS = new HashMap<>();
    /**
     * Both maps are weakly keyed, so an entry can vanish once its server or level is no longer
     * referenced elsewhere.
     */
    private static final Map<MinecraftServer, TickState> TICKS = new WeakHashMap<>();
    /**
     * For each level, maps a provider id to the server tick before which that provider is skipped.
     */
    private static final Map<ServerLevel, Map<ResourceLocation, Long>> FAILURES = new WeakHashMap<>();
    /**
     * Lets each unknown id be warned about once until the server stops.
     */
    private static final Set<ResourceLocation> UNKNOWN_LOGGED = new HashSet<>();

    private AgeInstabilityRuntime() {
    }

    public static void register(ResourceLocation id, boolean worldMutating, ProviderEffect effect) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(effect, "effect");
        // putIfAbsent keeps the first registration, and a second one for the same id throws
        // instead of replacing it.
        if (HANDLERS.putIfAbsent(id, new Handler(worldMutating, effect)) != null) {
            throw new IllegalArgumentException("Duplicate instability handler " + id);
        }
    }

    public static void onLevelTickPost(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ResourceLocation dimension = level.dimension().location();
        if (!isAgeDimension(dimension) || level.players().isEmpty()) {
            return;
        }
        // Accelerated ticks advance before the instability config check, so they still run when
        // instability is disabled.
        AgeAcceleratedTicks.tick(level);
        if (!RivencraftConfig.instabilityEnabled()) {
            return;
        }
        MinecraftServer server = level.getServer();
        long serverTick = server.getTickCount();
        int cooldown = RivencraftConfig.instabilityCooldown();
        // With a cooldown of 20, runs happen only on ticks 0, 20, 40 and so on.
        if (serverTick % cooldown != 0L) {
            return;
        }

        // TickState starts at Long.MIN_VALUE, so the first Age level ticking on a given server
        // tick rebuilds the eligible list, and other Age levels on that tick reuse it.
        TickState tickState = TICKS.computeIfAbsent(server, ignored -> new TickState());
        if (tickState.tick != serverTick) {
            tickState.tick = serverTick;
            tickState.eligible = loadedPlayerAges(server);
        }
        // For example, tick 60 with cooldown 20 is run 3, which drives the window in admitted.
        long run = serverTick / cooldown;
        int maximumAges = RivencraftConfig.instabilityMaxAges();
        if (!admitted(tickState.eligible, dimension, run, maximumAges)) {
            return;
        }
        AgeDefinition age = AgeRegistrySavedData.get(level).findByDimension(dimension).orElse(null);
        if (age == null || !AgeInstabilityControls.get(level).enabled(age.id())) {
            return;
        }
        List<AgeInstabilityPlan.ProviderLevel> providers = AgeBlockInstability.effectivePlan(level, age).providers();
        if (providers.isEmpty()) {
            return;
        }
        // These two receive the whole plan and pick out their own providers, which the loop below
        // then skips.
        AgeHazardProviders.tickPlanned(level, age, serverTick, providers);
        AgeEnvironmentalProviders.tickPlanned(level, age, serverTick, providers);
        // If no loaded chunk lies near a player, no handler runs, although hazard and
        // environmental providers have already ticked.
        List<ChunkPos> chunks = loadedChunksNearPlayers(level, RivencraftConfig.instabilityMaxChunks());
        if (chunks.isEmpty()) {
            return;
        }
        Budget budget = new Budget(RivencraftConfig.instabilityMaxActions());
        Context context = new Context(level, age, chunks, serverTick, budget);
        // Rotate the starting provider each run so every provider gets a turn.
        int first = Math.floorMod(serverTick / cooldown + age.seed(), providers.size());
        int ran = 0;
        // The loop stops at the provider cap, when the budget is spent, or after one full pass.
        for (int offset = 0; offset < providers.size() && ran < RivencraftConfig.instabilityMaxProviders() && budget.remaining() > 0; offset++) {
            AgeInstabilityPlan.ProviderLevel provider = providers.get((first + offset) % providers.size());
            // Hazard and environmental providers are ticked separately above.
            if (AgeHazardProviders.isHazard(provider.id())
                    || AgeEnvironmentalProviders.isEnvironmental(provider.id())) {
                continue;
            }
            // invoke also returns true when the handler threw, so failed attempts count toward the
            // provider cap.
            if (invoke(context, provider.id(), provider.level())) ran++;
        }
    }

    /**
     * Returns false without calling the handler when a gate blocks it, and true once the handler
     * has been called, whether or not it threw.
     */
    static boolean invoke(Context context, ResourceLocation providerId, int level) {
        if (!RivencraftConfig.instabilityEnabled() || !AgeInstabilityControls.get(context.level()).enabled(context.age().id())) {
            return false;
        }
        Handler handler = HANDLERS.get(providerId);
        if (handler == null) {
            // Ids known to the catalog but lacking a handler are skipped silently, and other ids
            // are warned about only once.
            if (!InstabilityProviderCatalog.contains(providerId) && UNKNOWN_LOGGED.add(providerId)) {
                Rivencraft.LOGGER.warn("Saved Age references unknown instability provider {}; skipping it", providerId);
            }
            return false;
        }
        if (!policyAllowsProvider(
                RivencraftConfig.instabilityProviderEnabled(providerId),
                RivencraftConfig.instabilityWorldMutation(),
                handler.worldMutating())) {
            return false;
        }
        // computeIfAbsent creates the level's map here, which lets the catch below call
        // FAILURES.get without a null check.
        long retryAfter = FAILURES.computeIfAbsent(context.level(), ignored -> new HashMap<>()).getOrDefault(providerId, 0L);
        if (context.serverTick() < retryAfter) {
            return false;
        }
        try {
            handler.effect().apply(context, providerId, Math.min(level, RivencraftConfig.instabilityMaxLevel()));
        } catch (RuntimeException exception) {
            // The quarantine lasts max(200, cooldown × 10) ticks, so a failure at tick 1000 with
            // cooldown 40 is retried from tick 1400. Only RuntimeException is caught.
            FAILURES.get(context.level()).put(providerId, context.serverTick() + Math.max(200L, RivencraftConfig.instabilityCooldown() * 10L));
            Rivencraft.LOGGER.error("Instability provider {} failed in Age {}; temporarily quarantined", providerId, context.age().id(), exception);
        }
        return true;
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        // TICKS loses only this server's entry, while failures and logged ids are cleared for
        // every level.
        TICKS.remove(event.getServer());
        FAILURES.clear();
        UNKNOWN_LOGGED.clear();
    }

    public static boolean isAgeDimension(ResourceLocation id) {
        // For example, rivencraft:age/desert qualifies, but rivencraft:ages/desert and
        // other:age/desert do not.
        return id.getNamespace().equals("rivencraft") && id.getPath().startsWith("age/");
    }

    static boolean policyAllowsProvider(boolean providerEnabled, boolean worldMutation, boolean mutatingHandler) {
        // A disabled provider is always refused, and a mutating handler also needs world mutation
        // enabled.
        return providerEnabled && (!mutatingHandler || worldMutation);
    }

    /**
     * Checks gates in a fixed order and returns the first that blocks. The final message still
     * leaves chance, cooldown and protection to decide. Player and quarantine checks use the level
     * found from the Age's dimension key, not the level passed in.
     */
    public static String providerStatus(ServerLevel level, AgeDefinition age, ResourceLocation providerId) {
        if (!RivencraftConfig.instabilityEnabled()) return "global config off";
        if (!AgeInstabilityControls.get(level).enabled(age.id())) return "Age disabled";
        Handler handler = HANDLERS.get(providerId);
        if (handler == null) return "handler unavailable";
        if (!RivencraftConfig.instabilityProviderEnabled(providerId)) return "provider config off";
        if (handler.worldMutating() && !RivencraftConfig.instabilityWorldMutation()) return "world mutation off";
        String path = providerId.getPath();
        if (path.startsWith("decay") && !RivencraftConfig.decayEnabled()) return "decay config off";
        if ((path.equals("lightning") || path.equals("explosions")) && !RivencraftConfig.hazardsEnabled()) return "hazards config off";
        if (path.equals("meteors") && !RivencraftConfig.meteorEnabled()) return "meteor config off";
        if (path.equals("burning") && !RivencraftConfig.scorchEnabled()) return "burning config off";
        if (path.equals("erosion") && !RivencraftConfig.erosionEnabled()) return "erosion config off";
        // Any path outside the decay, hazard, meteor, burning, erosion and crumble group needs
        // status effects enabled.
        if (!path.startsWith("decay") && !path.equals("lightning") && !path.equals("explosions")
                && !path.equals("meteors") && !path.equals("burning") && !path.equals("erosion")
                && !path.equals("crumble")
                && !RivencraftConfig.statusEffectsEnabled()) return "status effects config off";
        if (path.startsWith("enemy") && !RivencraftConfig.statusEffectsHostiles()) return "hostile status effects config off";
        // These paths report no targets only when status effects are off for both players and
        // non-players, and enemy paths are checked above instead.
        if (!path.startsWith("enemy") && !path.startsWith("decay") && !path.equals("lightning")
                && !path.equals("explosions") && !path.equals("meteors")
                && !path.equals("burning") && !path.equals("erosion")
                && !path.equals("crumble")
                && !RivencraftConfig.statusEffectsPlayers()
                && !RivencraftConfig.statusEffectsNonplayers()) return "status effect targets disabled";
        ServerLevel ageLevel = level.getServer().getLevel(AgeDimensionService.dimensionKey(age));
        if (ageLevel == null) return "Age unloaded";
        if (ageLevel.players().isEmpty()) return "no players in Age";
        // Reads with Map.of() as the default, so querying status never creates a failure entry.
        long retryAfter = FAILURES.getOrDefault(ageLevel, Map.of()).getOrDefault(providerId, 0L);
        if (ageLevel.getServer().getTickCount() < retryAfter) return "quarantined until tick " + retryAfter;
        return "eligible; chance, cooldown, and protection still apply";
    }

    /**
     * A dimension missing from the list, or a maximum below 1, is never admitted.
     */
    static boolean admitted(List<ResourceLocation> eligible, ResourceLocation dimension, long run, int maximum) {
        int index = eligible.indexOf(dimension);
        if (index < 0 || maximum < 1) return false;
        if (eligible.size() <= maximum) return true;
        // Admit a rotating window of at most `maximum` Ages per run.
        return Math.floorMod(index - Math.floorMod(run, eligible.size()), eligible.size()) < maximum;
    }

    /**
     * An Age qualifies when it has players, is in the registry read from the overworld, has a
     * non-empty plan and is enabled, and sorting by id gives every level the same order for
     * rotation.
     */
    private static List<ResourceLocation> loadedPlayerAges(MinecraftServer server) {
        List<ResourceLocation> eligible = new ArrayList<>();
        AgeRegistrySavedData registry = AgeRegistrySavedData.get(server.overworld());
        for (ServerLevel level : server.getAllLevels()) {
            ResourceLocation dimension = level.dimension().location();
            if (isAgeDimension(dimension) && !level.players().isEmpty()
                    && registry.findByDimension(dimension)
                    .filter(age -> !AgeBlockInstability.effectivePlan(level, age).providers().isEmpty())
                    .filter(age -> AgeInstabilityControls.get(level).enabled(age.id()))
                    .isPresent()) {
                eligible.add(dimension);
            }
        }
        eligible.sort(Comparator.comparing(ResourceLocation::toString));
        return List.copyOf(eligible);
    }

    /**
     * Collects the loaded chunks in the 3×3 area around each player, removing duplicates in
     * first-seen order. The cap is checked after each cell, so the list stops growing once it
     * reaches maximum.
     */
    private static List<ChunkPos> loadedChunksNearPlayers(ServerLevel level, int maximum) {
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        for (ServerPlayer player : level.players()) {
            ChunkPos center = player.chunkPosition();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int x = center.x + dx;
                    int z = center.z + dz;
                    if (level.getChunkSource().hasChunk(x, z)) {
                        chunks.add(new ChunkPos(x, z));
                    }
                    if (chunks.size() >= maximum) return List.copyOf(chunks);
                }
            }
        }
        return List.copyOf(chunks);
    }

    /**
     * Caches one server's eligible Age list for the tick in which it was computed.
     */
    private static final class TickState {
        private long tick = Long.MIN_VALUE;
        private List<ResourceLocation> eligible = List.of();
    }
}
