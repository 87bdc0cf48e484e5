/*
 * Measures how much an age dimension is enriched in valuable blocks compared with the overworld,
 * and turns that into an instability score. Chunk load events queue loaded chunks, and the
 * post-tick handler drains a few per tick into each level's AgeBlockProfileSavedData. Every 20
 * ticks it also requests generation of one unsampled chunk, spiralling out from a spawn point, so
 * that an occupied age and the overworld baseline reach their minimum sample counts. Scoring reads
 * both profiles, weights each tracked block by value, and scales the result by the configured
 * difficulty. Per-server state lives in weak maps keyed by the server and is removed when that
 * server stops.
 */
package net.priredor.rivencraft.book;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.config.RivencraftConfig;
import net.priredor.rivencraft.writing.BlockSymbolPages;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class AgeBlockInstability {
    /**
     * Fixed weights for listed vanilla blocks plus rivencraft:crystal_block; tracked and weight
     * check this table before any inference or config override.
     */
    private static final Map<ResourceLocation, Double> VANILLA_WEIGHTS = weights();

    /**
     * Weights for mineral names found as '/' or '_' separated parts of a modded block path, so
     * "deepslate_tin_ore" matches "tin" and gets 60.
     */
    private static final Map<String, Double> COMMON_MINERAL_WEIGHTS = Map.ofEntries(
            Map.entry("coal", 5.0), Map.entry("sulfur", 5.0), Map.entry("sulphur", 5.0), Map.entry("salt", 5.0),
            Map.entry("tin", 60.0), Map.entry("lead", 60.0), Map.entry("aluminum", 60.0),
            Map.entry("aluminium", 60.0), Map.entry("zinc", 60.0), Map.entry("copper", 60.0), Map.entry("iron", 60.0),
            Map.entry("nickel", 200.0), Map.entry("osmium", 200.0), Map.entry("silver", 200.0),
            Map.entry("emerald", 200.0), Map.entry("ruby", 200.0), Map.entry("sapphire", 200.0),
            Map.entry("redstone", 250.0), Map.entry("gold", 750.0), Map.entry("uranium", 750.0),
            Map.entry("platinum", 750.0), Map.entry("diamond", 4000.0), Map.entry("iridium", 4000.0),
            Map.entry("netherite", 8000.0)
    );

    /**
     * Cap on queued chunk loads per server; loads that arrive while the queue is full are dropped,
     * not delayed.
     */
    private static final int MAX_PENDING = 2048;
    private static final int SAMPLES_PER_TICK = 4;
    private static final int GENERATION_INTERVAL_TICKS = 20;
    private static final List<ChunkPos> SPAWN_OFFSETS = spawnOffsets();
    /**
     * PENDING is only read or changed inside synchronized (PENDING); the other per-server maps are
     * used without locking.
     */
    private static final Map<MinecraftServer, ArrayDeque<Pending>> PENDING = new WeakHashMap<>();
    /**
     * Per server, the next index into SPAWN_OFFSETS for each dimension. It is held only in memory,
     * so a restart begins at index 0 again and relies on profile.contains to skip chunks already
     * sampled.
     */
    private static final Map<MinecraftServer, Map<ResourceLocation, Integer>> NEXT_SPAWN_SAMPLE =
            new WeakHashMap<>();
    /**
     * Index of the target to try first on the next generation pass, stored as one past the target
     * that last started generating.
     */
    private static final Map<MinecraftServer, Integer> NEXT_TARGET = new WeakHashMap<>();
    /**
     * Holds an entry for a server while one chunk generation request is outstanding, so at most
     * one runs per server.
     */
    private static final Map<MinecraftServer, Boolean> GENERATION_IN_FLIGHT = new WeakHashMap<>();
    private AgeBlockInstability() {
    }

    /**
     * Whether a block's count is recorded in chunk profiles. Vanilla and rivencraft blocks count
     * only if listed in VANILLA_WEIGHTS; other registered blocks must be rock or fluid material
     * and have either a config override or a positive inferred weight.
     */
    static boolean tracked(ResourceLocation id) {
        if (VANILLA_WEIGHTS.containsKey(id)) {
            return true;
        }
        if (id.getNamespace().equals("minecraft") || id.getNamespace().equals("rivencraft")) {
            return false;
        }
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            return false;
        }
        Block block = BuiltInRegistries.BLOCK.get(id);
        return eligibleMaterial(block)
                && (configuredOverride(id) != null || inferredModdedWeight(id, block) > 0.0);
    }

    /**
     * Per-block value used by score, following the same order of checks as tracked. Unlisted
     * vanilla or rivencraft ids, unregistered ids and ineligible materials give 0, which score
     * skips; for modded blocks a config override replaces the inferred weight.
     */
    static double weight(ResourceLocation id) {
        Double configured = VANILLA_WEIGHTS.get(id);
        if (configured != null) {
            return configured;
        }
        if (id.getNamespace().equals("minecraft") || id.getNamespace().equals("rivencraft")
                || !BuiltInRegistries.BLOCK.containsKey(id)) {
            return 0.0;
        }
        Block block = BuiltInRegistries.BLOCK.get(id);
        if (!eligibleMaterial(block)) {
            return 0.0;
        }
        return moddedWeight(id, inferredModdedWeight(id, block), RivencraftConfig.moddedMaterialOverrides());
    }

    private static boolean eligibleMaterial(Block block) {
        return BlockSymbolPages.isRockMaterial(block) || BlockSymbolPages.isFluidMaterial(block);
    }

    private static Double configuredOverride(ResourceLocation id) {
        return configuredOverride(id, RivencraftConfig.moddedMaterialOverrides());
    }

    // Entries have the form "namespace:path=weight".
    private static Double configuredOverride(ResourceLocation id, List<? extends String> overrides) {
        // The first entry whose text before the last '=' equals the full id wins, and the text
        // after it is read as a whole number, so "mod:tin_ore=75" gives 75.0. An entry with no '='
        // or a leading '=' has separator -1 or 0 and is skipped.
        for (String entry : overrides) {
            int separator = entry.lastIndexOf('=');
            if (separator > 0 && entry.substring(0, separator).equals(id.toString())) {
                return (double) Integer.parseInt(entry.substring(separator + 1));
            }
        }
        return null;
    }

    /**
     * Returns the matching override from the given list if there is one, otherwise the inferred
     * weight.
     */
    static double moddedWeight(ResourceLocation id, double inferred,
            List<? extends String> overrides) {
        Double configured = configuredOverride(id, overrides);
        return configured == null ? inferred : configured;
    }

    /**
     * Classifies a registered block before delegating. Fluids get 1.25. Ores are found by the ores
     * tag or an "_ore" path part. Storage blocks are found by the storage tag, or by a "_block" or
     * "block_of_" name that also contains a known mineral, so an untagged "marble_block" stays at
     * 0.
     */
    private static double inferredModdedWeight(ResourceLocation id, Block block) {
        if (BlockSymbolPages.isFluidMaterial(block)) {
            return 1.25;
        }
        BlockState state = block.defaultBlockState();
        String path = id.getPath();
        boolean ore = state.is(Tags.Blocks.ORES) || path.endsWith("_ore") || path.contains("_ore_");
        boolean storage = state.is(Tags.Blocks.STORAGE_BLOCKS) || ((path.endsWith("_block")
                || path.startsWith("block_of_")) && namedMineralWeight(path) != null);
        return inferredModdedWeight(id, ore, storage, false);
    }

    /**
     * Ores default to 60 and storage blocks to 120 when no mineral name matches; a named mineral
     * replaces both defaults, so "tin_block" weighs 60 rather than 120. Blocks that are neither
     * get 0 and are not tracked.
     */
    static double inferredModdedWeight(ResourceLocation id, boolean ore, boolean storage, boolean fluid) {
        if (fluid) {
            return 1.25;
        }
        Double named = namedMineralWeight(id.getPath());
        if (ore) {
            return named == null ? 60.0 : named;
        }
        if (storage) {
            return named == null ? 120.0 : named;
        }
        return 0.0;
    }

    /**
     * Scans path parts left to right and returns the weight of the first known mineral;
     * "raw_gold_block" splits into raw, gold and block and returns 750.
     */
    private static Double namedMineralWeight(String path) {
        for (String part : path.split("[/_]")) {
            Double value = COMMON_MINERAL_WEIGHTS.get(part);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Queues full chunks loaded on a server level in the overworld or an age dimension;
     * onServerTickPost samples them later, not during the event.
     */
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        boolean overworld = level.dimension() == Level.OVERWORLD;
        if (!overworld && !AgeInstabilityRuntime.isAgeDimension(level.dimension().location())) {
            return;
        }
        // The queue is created on a server's first load, and the size check runs under the same
        // lock as the poll in onServerTickPost.
        synchronized (PENDING) {
            ArrayDeque<Pending> queue = PENDING.computeIfAbsent(level.getServer(), ignored -> new ArrayDeque<>());
            if (queue.size() < MAX_PENDING) {
                queue.addLast(new Pending(level, chunk));
            }
        }
    }

    /**
     * Drains at most four queued chunks per tick to spread the sampling cost; the lock is held
     * only for each poll, and sampling runs outside it.
     */
    public static void onServerTickPost(ServerTickEvent.Post event) {
        for (int index = 0; index < SAMPLES_PER_TICK; index++) {
            Pending pending;
            synchronized (PENDING) {
                ArrayDeque<Pending> queue = PENDING.get(event.getServer());
                pending = queue == null ? null : queue.pollFirst();
            }
            if (pending == null) {
                break;
            }
            ChunkPos pos = pending.chunk().getPos();
            // A chunk may have unloaded between queueing and now, so only chunks the level still
            // holds are sampled; sample itself ignores duplicates and full profiles.
            if (pending.level().getChunkSource().hasChunk(pos.x, pos.z)) {
                AgeBlockProfileSavedData.get(pending.level()).sample(pending.chunk());
            }
        }
        // Once every 20 server ticks, try to start generating one more chunk toward the sample
        // minimums.
        if (event.getServer().getTickCount() % GENERATION_INTERVAL_TICKS == 0) {
            generateNextSpawnSample(event.getServer());
        }
    }

    /**
     * Removes every per-server structure, so nothing queued, in flight or rotating carries over to
     * a later start.
     */
    public static void onServerStopping(ServerStoppingEvent event) {
        synchronized (PENDING) {
            PENDING.remove(event.getServer());
        }
        NEXT_SPAWN_SAMPLE.remove(event.getServer());
        NEXT_TARGET.remove(event.getServer());
        GENERATION_IN_FLIGHT.remove(event.getServer());
    }

    /**
     * Collects the targets for this pass: each age dimension that has a player and an instability
     * version of 2 or more. Each is sampled around the age's spawn, or the level's shared spawn,
     * until it reaches MIN_AGE_SAMPLES. Returns at once while a generation is still running.
     */
    private static void generateNextSpawnSample(MinecraftServer server) {
        if (GENERATION_IN_FLIGHT.containsKey(server)) {
            return;
        }
        List<SampleTarget> targets = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            if (!AgeInstabilityRuntime.isAgeDimension(level.dimension().location())
                    || level.players().isEmpty()) {
                continue;
            }
            AgeDefinition age = AgeRegistrySavedData.get(level)
                    .findByDimension(level.dimension().location())
                    .orElse(null);
            if (age != null && age.instability().version() >= 2) {
                targets.add(new SampleTarget(level, age.spawn() == null
                        ? level.getSharedSpawnPos() : age.spawn(), AgeBlockProfileSavedData.MIN_AGE_SAMPLES));
            }
        }
        // With no occupied age there is nothing to compare, so the overworld baseline is not grown
        // either; otherwise it is inserted first with MIN_BASELINE_SAMPLES as its target.
        if (targets.isEmpty()) {
            return;
        }
        ServerLevel overworld = server.overworld();
        targets.add(0, new SampleTarget(overworld, overworld.getSharedSpawnPos(),
                AgeBlockProfileSavedData.MIN_BASELINE_SAMPLES));

        // Rotate through the targets so every dimension gets a turn.
        int first = Math.floorMod(NEXT_TARGET.getOrDefault(server, 0), targets.size());
        // Targets that are already full or have used up their spiral return false, and the next
        // target is tried. Storing index + 1 makes the next pass start after the target that just
        // generated. floorMod wraps the start when the list has changed size: with 3 targets and a
        // stored 3, the next pass starts at 0.
        for (int offset = 0; offset < targets.size(); offset++) {
            int index = (first + offset) % targets.size();
            SampleTarget target = targets.get(index);
            if (generateNextSpawnSample(target.level(), target.origin(), target.minimum(), server)) {
                NEXT_TARGET.put(server, index + 1);
                return;
            }
        }
    }

    /**
     * Starts generating the next unsampled chunk around origin and returns true. Returns false
     * when the profile already has minimum chunks or every offset in SPAWN_OFFSETS has been
     * passed.
     */
    private static boolean generateNextSpawnSample(ServerLevel level, BlockPos origin,
            int minimum, MinecraftServer server) {
        AgeBlockProfileSavedData profile = AgeBlockProfileSavedData.get(level);
        if (profile.count() >= minimum) {
            return false;
        }
        Map<ResourceLocation, Integer> cursors = NEXT_SPAWN_SAMPLE.computeIfAbsent(
                server, ignored -> new HashMap<>());
        ResourceLocation dimension = level.dimension().location();
        int index = cursors.getOrDefault(dimension, 0);
        ChunkPos center = new ChunkPos(origin);
        // Offsets already in the profile are skipped. The cursor is saved past the chosen offset
        // before the request, so that offset is not requested again in this session even if
        // generation fails.
        while (index < SPAWN_OFFSETS.size()) {
            ChunkPos offset = SPAWN_OFFSETS.get(index++);
            ChunkPos target = new ChunkPos(center.x + offset.x, center.z + offset.z);
            if (profile.contains(target)) {
                continue;
            }
            cursors.put(dimension, index);
            GENERATION_IN_FLIGHT.put(server, true);
            // The chunk future is requested from a pool thread and the nested future is flattened.
            // Completion is handed back to the server thread, where the in-flight entry is cleared
            // on both success and error, so the next interval can start another request.
            CompletableFuture.supplyAsync(
                            () -> level.getChunkSource().getChunkFuture(
                                    target.x, target.z, ChunkStatus.FULL, true))
                    .thenCompose(future -> future)
                    .whenComplete((result, error) -> server.execute(() -> {
                        GENERATION_IN_FLIGHT.remove(server);
                        if (error != null) {
                            Rivencraft.LOGGER.warn(
                                    "Could not profile chunk {} in {}", target, dimension, error);
                            return;
                        }
                        // Only a full LevelChunk result is sampled; an empty result leaves the
                        // profile unchanged.
                        if (result.orElse(null) instanceof LevelChunk chunk) {
                            profile.sample(chunk);
                        }
                    }));
            return true;
        }
        return false;
    }

    // Chunk offsets in square rings spiralling outward from the origin.
    private static List<ChunkPos> spawnOffsets() {
        // Ring r adds 8r offsets, so after ring r the list holds (2r+1)^2 positions: ring 15
        // reaches 961, and ring 16 would reach 1089, which is cut to MAX_SAMPLES of 1024. Each
        // ring adds its top and bottom rows together, then its left and right columns without the
        // corners.
        List<ChunkPos> offsets = new ArrayList<>(AgeBlockProfileSavedData.MAX_SAMPLES);
        offsets.add(new ChunkPos(0, 0));
        int radius = 1;
        while (offsets.size() < AgeBlockProfileSavedData.MAX_SAMPLES) {
            for (int x = -radius; x <= radius; x++) {
                offsets.add(new ChunkPos(x, -radius));
                offsets.add(new ChunkPos(x, radius));
            }
            for (int z = -radius + 1; z < radius; z++) {
                offsets.add(new ChunkPos(-radius, z));
                offsets.add(new ChunkPos(radius, z));
            }
            radius++;
        }
        return List.copyOf(offsets.subList(0, AgeBlockProfileSavedData.MAX_SAMPLES));
    }

    static int score(AgeBlockProfileSavedData age, AgeBlockProfileSavedData baseline) {
        return score(age.totals(), age.count(), baseline.totals(), baseline.count());
    }

    /**
     * Returns 0 until both profiles reach their minimum chunk counts. For each id in either
     * profile with a positive weight, the age's per-chunk average above 105% of the baseline
     * average is multiplied by the weight and summed; deficits add nothing. Example: 802 iron_ore
     * over 401 age chunks is 2.0 per chunk and 500 over 500 baseline chunks is 1.0, so the excess
     * 2.0 - 1.05 = 0.95 times weight 60 adds 57. The rounded total is capped at 100000.
     */
    static int score(Map<ResourceLocation, Long> age, int ageChunks,
            Map<ResourceLocation, Long> baseline, int baselineChunks) {
        if (ageChunks < AgeBlockProfileSavedData.MIN_AGE_SAMPLES
                || baselineChunks < AgeBlockProfileSavedData.MIN_BASELINE_SAMPLES) {
            return 0;
        }
        double result = 0.0;
        Set<ResourceLocation> watched = new HashSet<>(age.keySet());
        watched.addAll(baseline.keySet());
        for (ResourceLocation id : watched) {
            double weight = weight(id);
            if (weight <= 0.0) {
                continue;
            }
            // Per-chunk amount above 105% of the overworld baseline.
            double excess = (double) age.getOrDefault(id, 0L) / ageChunks
                    - 1.05 * baseline.getOrDefault(id, 0L) / baselineChunks;
            if (excess > 0.0) {
                result += excess * weight;
            }
        }
        return (int) Math.min(100_000L, Math.round(result));
    }

    /**
     * Block score for an age in its own dimension. It is zero for instability versions below 2,
     * for levels not registered as age dimensions, and for levels that do not belong to this age.
     * The baseline is the overworld's profile.
     */
    public static int score(ServerLevel level, AgeDefinition age) {
        if (age.instability().version() < 2
                || !AgeInstabilityRuntime.isAgeDimension(level.dimension().location())
                || !age.dimensionId().equals(level.dimension().location())) {
            return 0;
        }
        return score(AgeBlockProfileSavedData.get(level),
                AgeBlockProfileSavedData.get(level.getServer().overworld()));
    }

    public static int sampledChunks(ServerLevel level) {
        return AgeBlockProfileSavedData.get(level).count();
    }

    /**
     * Adds the saved writing score and the block score as a long before scaling, so the sum cannot
     * wrap.
     */
    public static int effectiveScore(ServerLevel level, AgeDefinition age) {
        return difficultyScore((long) age.instability().score() + score(level, age),
                RivencraftConfig.instabilityDifficulty());
    }

    /**
     * Difficulty 0 to 3 scales the raw score by 0.25, 0.5, 1.0 or 1.75, and any other value
     * throws. The product is clamped to 0..Integer.MAX_VALUE, so 1000 at difficulty 3 gives 1750
     * and a negative raw score gives 0.
     */
    public static int difficultyScore(long rawScore, int difficulty) {
        double multiplier = switch (difficulty) {
            case 0 -> 0.25;
            case 1 -> 0.5;
            case 2 -> 1.0;
            case 3 -> 1.75;
            default -> throw new IllegalArgumentException(
                    "Unknown instability difficulty " + difficulty);
        };
        return (int) Math.min(Integer.MAX_VALUE,
                Math.max(0, rawScore * multiplier));
    }

    /**
     * At block score 0 and difficulty 2, the age's stored plan is returned as is. Otherwise a
     * version-2 instability is built with a single contribution holding the combined score, and a
     * plan is chosen from it using the age seed.
     */
    public static AgeInstabilityPlan effectivePlan(ServerLevel level, AgeDefinition age) {
        int blockScore = score(level, age);
        int difficulty = RivencraftConfig.instabilityDifficulty();
        if (blockScore == 0 && difficulty == 2) {
            return age.instabilityPlan();
        }
        int combined = difficultyScore((long) age.instability().score() + blockScore, difficulty);
        AgeInstability effective = new AgeInstability(
                2,
                combined,
                List.of(new AgeInstability.Contribution("effective_block_profile",
                        -1, combined, "Saved writing score plus sampled excess blocks")));
        return AgeInstabilityPlan.select(effective, age.seed());
    }

    /**
     * Builds the immutable vanilla table. add places each path in the minecraft namespace, so
     * crystal_block is put separately with its rivencraft namespace.
     */
    private static Map<ResourceLocation, Double> weights() {
        Map<ResourceLocation, Double> values = new HashMap<>();
        add(values, 5, "coal_ore", "deepslate_coal_ore", "lapis_ore", "deepslate_lapis_ore");
        add(values, 60, "iron_ore", "deepslate_iron_ore");
        add(values, 200, "emerald_ore", "deepslate_emerald_ore");
        add(values, 250, "redstone_ore", "deepslate_redstone_ore");
        add(values, 750, "gold_ore", "deepslate_gold_ore");
        add(values, 4000, "diamond_ore", "deepslate_diamond_ore", "diamond_block");
        add(values, 20, "nether_quartz_ore");
        add(values, 50, "glowstone");
        values.put(ResourceLocation.parse("rivencraft:crystal_block"), 20.0);
        add(values, 200, "emerald_block");
        add(values, 750, "gold_block", "raw_gold_block");
        add(values, 4000, "ancient_debris");
        add(values, 60, "iron_block", "raw_iron_block");
        add(values, 8000, "netherite_block");
        return Map.copyOf(values);
    }

    private static void add(Map<ResourceLocation, Double> values, int weight, String... paths) {
        for (String path : paths) {
            values.put(ResourceLocation.withDefaultNamespace(path), (double) weight);
        }
    }

    /**
     * A chunk captured at load time together with its level, so the tick handler can check that
     * the level still holds it before sampling.
     */
    private record Pending(ServerLevel level, LevelChunk chunk) {
    }

    /**
     * A level to grow, the block position its spiral is centred on, and the sample count at which
     * it stops.
     */
    private record SampleTarget(ServerLevel level, BlockPos origin, int minimum) {
    }
}
