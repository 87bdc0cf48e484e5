/*
 * Profiles block counts of chunks in Age levels and the Overworld, then scores how far an Age's
 * weighted ore density exceeds the Overworld baseline. Chunk loads queue chunks per server, and
 * each post-tick drains up to four of them into PortBlockProfileSavedData after checking that each
 * chunk is still current. Every 20 ticks, while any Age with players still needs samples, one
 * unprofiled spawn-area chunk is generated asynchronously. These generations rotate among the
 * Overworld and those Ages, with one generation in flight per server. score weighs per-chunk
 * excess over the baseline, and difficultyScore scales the result; per-server state sits in
 * WeakHashMaps that are cleared when the server stops.
 */
package net.priredor.rivencraft.age;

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
import net.priredor.rivencraft.shared.MaterialBaselinePolicy;
import net.priredor.rivencraft.writing.PortRegistryPages;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Persistently profiles Age chunks and weighs ores against an Overworld baseline profile. */
@EventBusSubscriber(modid = "rivencraft")
public final class PortBlockInstability {
    /**
     * Fixed weights are checked before any inference, so these IDs are tracked even though other
     * default-namespace IDs are not.
     */
    private static final Map<Identifier, Double> VANILLA_WEIGHTS = weights();
    /**
     * Keys are matched against the underscore- or slash-separated parts of a modded block path,
     * and the first matching part wins: "deepslate_tin_ore" splits into deepslate, tin, ore and
     * gets 60 from "tin".
     */
    private static final Map<String, Double> COMMON_MINERAL_WEIGHTS = Map.ofEntries(
            Map.entry("coal", 5.0), Map.entry("sulfur", 5.0), Map.entry("sulphur", 5.0), Map.entry("salt", 5.0),
            Map.entry("tin", 60.0), Map.entry("lead", 60.0), Map.entry("aluminum", 60.0), Map.entry("aluminium", 60.0),
            Map.entry("zinc", 60.0), Map.entry("copper", 60.0), Map.entry("iron", 60.0),
            Map.entry("nickel", 200.0), Map.entry("osmium", 200.0), Map.entry("silver", 200.0),
            Map.entry("emerald", 200.0), Map.entry("ruby", 200.0), Map.entry("sapphire", 200.0),
            Map.entry("redstone", 250.0), Map.entry("gold", 750.0), Map.entry("uranium", 750.0), Map.entry("platinum", 750.0),
            Map.entry("diamond", 4000.0), Map.entry("iridium", 4000.0), Map.entry("netherite", 8000.0));
    /**
     * Each server's queue is capped at this many chunks, and chunk loads past the cap are dropped
     * without being sampled.
     */
    private static final int MAX_PENDING = 2048;
    /**
     * At four samples per tick, a full queue of 2048 chunks takes 512 ticks to drain.
     */
    private static final int SAMPLES_PER_TICK = 4;
    private static final int GENERATION_INTERVAL_TICKS = 20;
    /**
     * Chunk offsets around a spawn, spiralling outward ring by ring, with the first 1024
     * (MAX_SAMPLES) kept.
     */
    private static final List<ChunkPos> SPAWN_OFFSETS = spawnOffsets();
    private static final Map<MinecraftServer, ArrayDeque<Pending>> PENDING = new WeakHashMap<>();
    /**
     * Per server and dimension, this cursor into SPAWN_OFFSETS only moves forward, so earlier
     * offsets are never retried.
     */
    private static final Map<MinecraftServer, Map<Identifier, Integer>> NEXT_SPAWN_SAMPLE = new WeakHashMap<>();
    /**
     * Holds the index after the last target that launched a generation; it is wrapped with
     * floorMod because the target list can change size between rounds.
     */
    private static final Map<MinecraftServer, Integer> NEXT_TARGET = new WeakHashMap<>();
    /**
     * The entry is present while an async generation runs, and the completion callback removes it
     * on the server thread.
     */
    private static final Map<MinecraftServer, Boolean> GENERATION_IN_FLIGHT = new WeakHashMap<>();

    private PortBlockInstability() { }

    // Bundled defaults stand in for block counts the Overworld profile has not recorded.
    private static final MaterialBaselinePolicy DEFAULT_BASELINE = MaterialBaselinePolicy.load("/assets/rivencraft/instability/default_block_baseline.json");

    public static int baselineSamples(MinecraftServer server) {
        return PortBlockProfileSavedData.get(server.overworld()).count();
    }

    /**
     * Returns fixed text whatever server is passed.
     */
    public static String baselineStatus(MinecraftServer server) {
        return "minecraft:overworld; zero counts use bundled defaults, modded ores use iron";
    }

    /**
     * IDs in the vanilla or rivencraft namespace and unregistered IDs are never modded ores; any
     * other block counts if it has the ores tag or an "_ore" path pattern.
     */
    private static boolean moddedOre(Identifier id) {
        if (id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) || id.getNamespace().equals("rivencraft")
                || !BuiltInRegistries.BLOCK.containsKey(id)) return false;
        BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        return state.is(Tags.BlockItems.ORES.block()) || id.getPath().endsWith("_ore") || id.getPath().contains("_ore_");
    }

    /**
     * Iron and deepslate iron totals are passed along as the fallback for modded ores, and an
     * unrecorded ID passes a count of 0.
     */
    static double baselineAverage(Identifier id, Map<Identifier, Long> baseline, int chunks) {
        long iron = baseline.getOrDefault(Identifier.withDefaultNamespace("iron_ore"), 0L)
                + baseline.getOrDefault(Identifier.withDefaultNamespace("deepslate_iron_ore"), 0L);
        return DEFAULT_BASELINE.average(id.toString(), baseline.getOrDefault(id, 0L), chunks, moddedOre(id), iron);
    }

    /** Returns whether an ID is tracked statistically, including explicit zero-weight overrides. */
    static boolean tracked(Identifier id) {
        if (VANILLA_WEIGHTS.containsKey(id)) return true;
        // Vanilla and rivencraft IDs not listed in VANILLA_WEIGHTS are never tracked.
        if (id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) || id.getNamespace().equals("rivencraft")
                || !BuiltInRegistries.BLOCK.containsKey(id)) return false;
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        // A configured override counts even when it is zero, while an inferred weight must be
        // positive.
        return eligibleMaterial(block) && (configuredOverride(id) != null || inferredModdedWeight(id, block) > 0.0);
    }

    static double weight(Identifier id) {
        Double vanilla = VANILLA_WEIGHTS.get(id);
        if (vanilla != null) return vanilla;
        if (id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) || id.getNamespace().equals("rivencraft")
                || !BuiltInRegistries.BLOCK.containsKey(id)) return 0.0;
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        if (!eligibleMaterial(block)) return 0.0;
        // A configured override replaces the inferred weight.
        return moddedWeight(id, inferredModdedWeight(id, block), PortInstabilityConfig.moddedMaterialOverrides());
    }

    private static boolean eligibleMaterial(Block block) {
        return PortRegistryPages.materialCategory(block) != null;
    }

    private static Double configuredOverride(Identifier id) {
        return configuredOverride(id, PortInstabilityConfig.moddedMaterialOverrides());
    }

    /**
     * Entries take the form "id=weight", split at the last '=' with a non-empty key, and the first
     * match wins: "mod:ruby_ore=300" gives 300.0. A non-integer value makes Integer.parseInt throw
     * NumberFormatException.
     */
    private static Double configuredOverride(Identifier id, List<? extends String> overrides) {
        for (String entry : overrides) {
            int separator = entry.lastIndexOf('=');
            if (separator > 0 && entry.substring(0, separator).equals(id.toString()))
                return (double) Integer.parseInt(entry.substring(separator + 1));
        }
        return null;
    }

    static double moddedWeight(Identifier id, double inferred, List<? extends String> overrides) {
        Double override = configuredOverride(id, overrides);
        return override == null ? inferred : override;
    }

    private static double inferredModdedWeight(Identifier id, Block block) {
        // Blocks in the fluid category are weighted 1.25 before any ore or storage test.
        if ("rivencraft:fluid".equals(PortRegistryPages.materialCategory(block))) return 1.25;
        BlockState state = block.defaultBlockState();
        String path = id.getPath();
        boolean ore = state.is(Tags.BlockItems.ORES.block()) || path.endsWith("_ore") || path.contains("_ore_");
        // Because && binds tighter than ||, the named-mineral requirement applies only to the path
        // test, not to the storage tag.
        boolean storage = state.is(Tags.BlockItems.STORAGE_BLOCKS.block())
                || (path.endsWith("_block") || path.startsWith("block_of_")) && namedMineralWeight(path) != null;
        // The fluid flag is false here because fluids have already returned above.
        return inferredModdedWeight(id, ore, storage, false);
    }

    /**
     * An ore named "deepslate_platinum_ore" gives 750, an unnamed ore gives 60, an unnamed storage
     * block gives 120, and anything else gives 0.
     */
    static double inferredModdedWeight(Identifier id, boolean ore, boolean storage, boolean fluid) {
        if (fluid) return 1.25;
        Double named = namedMineralWeight(id.getPath());
        if (ore) return named == null ? 60.0 : named;
        if (storage) return named == null ? 120.0 : named;
        return 0.0;
    }

    private static Double namedMineralWeight(String path) {
        for (String part : path.split("[/_]")) {
            Double value = COMMON_MINERAL_WEIGHTS.get(part);
            if (value != null) return value;
        }
        return null;
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Queueing could otherwise grow without bound before the next server tick.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) return;
        // Only full server chunks in the Overworld or an Age are queued.
        boolean overworld = level.dimension() == Level.OVERWORLD;
        if (!(overworld || PortInstabilityRuntime.isAge(level))) return;
        // The queue map is shared with the tick handler, and both reach it under this lock.
        synchronized (PENDING) {
            var queue = PENDING.computeIfAbsent(level.getServer(), ignored -> new ArrayDeque<>());
            if (queue.size() < MAX_PENDING) queue.addLast(new Pending(level, chunk));
        }
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        for (int index = 0; index < SAMPLES_PER_TICK; index++) {
            Pending pending;
            synchronized (PENDING) {
                ArrayDeque<Pending> queue = PENDING.get(event.getServer());
                pending = queue == null ? null : queue.pollFirst();
            }
            if (pending == null) break;
            ChunkPos pos = pending.chunk().getPos();
            // A queued entry is skipped if its level has been replaced or the chunk at that
            // position is no longer the same chunk object.
            if (pending.level().getServer().getLevel(pending.level().dimension()) != pending.level()
                    || pending.level().getChunkSource().getChunkNow(pos.x(), pos.z()) != pending.chunk()) continue;
            // sample itself ignores chunks already profiled and profiles that are full.
            PortBlockProfileSavedData.get(pending.level()).sample(pending.chunk());
        }
        if (event.getServer().getTickCount() % GENERATION_INTERVAL_TICKS == 0)
            generateNextSpawnSample(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // After removal, any generation callback that runs later finds no in-flight marker and
        // discards its result.
        synchronized (PENDING) { PENDING.remove(event.getServer()); }
        NEXT_SPAWN_SAMPLE.remove(event.getServer());
        NEXT_TARGET.remove(event.getServer());
        GENERATION_IN_FLIGHT.remove(event.getServer());
    }

    private static void generateNextSpawnSample(MinecraftServer server) {
        // Generation waits while the previous one is still in flight.
        if (GENERATION_IN_FLIGHT.containsKey(server)) return;
        List<SampleTarget> targets = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            // Only Ages that have players and support profiling become targets, centred on the Age
            // spawn or else on the level's respawn position.
            if (!PortInstabilityRuntime.isAge(level) || level.players().isEmpty()) continue;
            PortInstabilityData data = PortInstabilityData.get(server);
            if (!data.supportsProfiling(level)) continue;
            PortInstabilityData.Age age = data.age(level);
            targets.add(new SampleTarget(level, age.spawn().orElseGet(() -> level.getRespawnData().pos()),
                    PortBlockProfileSavedData.MIN_AGE_SAMPLES));
        }
        // With no eligible Age, even the Overworld baseline is not extended.
        if (targets.isEmpty()) return;
        ServerLevel baseline = server.overworld();
        // The Overworld baseline always sits at index 0.
        targets.add(0, new SampleTarget(baseline, baseline.getRespawnData().pos(),
                PortBlockProfileSavedData.MIN_BASELINE_SAMPLES));
        // Round robin: with three targets, a launch from index 2 stores 3, floorMod turns it into
        // 0, and the next round starts at the Overworld.
        int first = Math.floorMod(NEXT_TARGET.getOrDefault(server, 0), targets.size());
        for (int offset = 0; offset < targets.size(); offset++) {
            int index = (first + offset) % targets.size();
            SampleTarget target = targets.get(index);
            // Targets that have reached their minimum or run out of offsets return false and are
            // passed over.
            if (generateNextSpawnSample(target.level(), target.origin(), target.minimum(), server)) {
                NEXT_TARGET.put(server, index + 1);
                return;
            }
        }
    }

    private static boolean generateNextSpawnSample(ServerLevel level, BlockPos origin,
                                                   int minimum, MinecraftServer server) {
        PortBlockProfileSavedData profile = PortBlockProfileSavedData.get(level);
        // Returns false, so no generation starts, once the level has enough samples.
        if (profile.count() >= minimum) return false;
        Map<Identifier, Integer> cursors = NEXT_SPAWN_SAMPLE.computeIfAbsent(server, ignored -> new HashMap<>());
        Identifier dimension = level.dimension().identifier();
        int index = cursors.getOrDefault(dimension, 0);
        ChunkPos center = ChunkPos.containing(origin);
        while (index < SPAWN_OFFSETS.size()) {
            ChunkPos offset = SPAWN_OFFSETS.get(index++);
            ChunkPos target = new ChunkPos(center.x() + offset.x(), center.z() + offset.z());
            if (profile.contains(target)) continue;
            // The cursor is saved before launching, so a chunk that fails is not requested again.
            cursors.put(dimension, index);
            GENERATION_IN_FLIGHT.put(server, true);
            // supplyAsync runs the chunk request on the common pool, and thenCompose flattens the
            // nested future it returns.
            CompletableFuture.supplyAsync(() ->
                            level.getChunkSource().getChunkFuture(target.x(), target.z(), ChunkStatus.FULL, true))
                    .thenCompose(future -> future)
                    .whenComplete((result, error) -> {
                        if (server.isStopped()) return;
                        server.execute(() -> {
                            // If the marker was already removed by server stopping, the result is
                            // dropped; otherwise removing it frees the next generation.
                            if (GENERATION_IN_FLIGHT.remove(server) == null) return;
                            if (error != null) {
                                Rivencraft.LOGGER.warn("Could not profile chunk {} in {}", target, dimension, error);
                                return;
                            }
                            if (server.getLevel(level.dimension()) != level) return;
                            // A chunk result that is not a LevelChunk yields null and is not
                            // sampled.
                            Object chunkResult = result.orElse(null);
                            if (chunkResult instanceof LevelChunk chunk)
                                profile.sample(chunk);
                        });
                    });
            return true;
        }
        return false;
    }

    private static List<ChunkPos> spawnOffsets() {
        List<ChunkPos> offsets = new ArrayList<>(PortBlockProfileSavedData.MAX_SAMPLES);
        offsets.add(new ChunkPos(0, 0));
        // Ring r adds 8r positions: after radius 15 there are 961, radius 16 brings the total to
        // 1089, and the list is cut to 1024, which leaves ring 16 partial.
        for (int radius = 1; offsets.size() < PortBlockProfileSavedData.MAX_SAMPLES; radius++) {
            for (int x = -radius; x <= radius; x++) {
                offsets.add(new ChunkPos(x, -radius));
                offsets.add(new ChunkPos(x, radius));
            }
            for (int z = -radius + 1; z < radius; z++) {
                offsets.add(new ChunkPos(-radius, z));
                offsets.add(new ChunkPos(radius, z));
            }
        }
        return List.copyOf(offsets.subList(0, PortBlockProfileSavedData.MAX_SAMPLES));
    }

    static int score(PortBlockProfileSavedData age, PortBlockProfileSavedData baseline) {
        return score(age.totals(), age.count(), baseline.totals(), baseline.count());
    }

    /**
     * Returns 0 until the Age has 401 sampled chunks and the baseline has 500. Example: 2000
     * diamond ore in 500 Age chunks averages 4.0; against a baseline average of 3.0 the excess is
     * 4.0 − 3.15 = 0.85, and 0.85 × 4000 = 3400.
     */
    static int score(Map<Identifier, Long> age, int ageChunks,
                     Map<Identifier, Long> baseline, int baselineChunks) {
        if (ageChunks < PortBlockProfileSavedData.MIN_AGE_SAMPLES
                || baselineChunks < PortBlockProfileSavedData.MIN_BASELINE_SAMPLES) return 0;
        double result = 0.0;
        // Every ID seen in either profile is considered, though an ID absent from the Age has zero
        // density and adds nothing.
        Set<Identifier> watched = new HashSet<>(age.keySet());
        watched.addAll(baseline.keySet());
        for (Identifier id : watched) {
            double weight = weight(id);
            if (weight <= 0.0) continue;
            // The small guard band prevents population-sample jitter from inventing a hazard.
            double excess = (double) age.getOrDefault(id, 0L) / ageChunks
                    - 1.05 * baselineAverage(id, baseline, baselineChunks);
            if (excess > 0.0) result += excess * weight;
        }
        // The total is capped at 100000 before the int cast.
        return (int) Math.min(100_000, Math.round(result));
    }

    public static int score(ServerLevel level) {
        if (!PortInstabilityRuntime.isAge(level)) return 0;
        // Ages that do not support profiling score 0.
        if (!PortInstabilityData.get(level.getServer()).supportsProfiling(level)) return 0;
        return score(PortBlockProfileSavedData.get(level),
                PortBlockProfileSavedData.get(level.getServer().overworld()));
    }
    public static int sampledChunks(ServerLevel level) { return PortBlockProfileSavedData.get(level).count(); }
    /**
     * Raw 4000 at difficulty 3 gives 7000; a negative raw score clamps to 0, and the result is
     * capped at Integer.MAX_VALUE.
     */
    public static int difficultyScore(long rawScore, int difficulty) {
        double multiplier = switch (difficulty) {
            case 0 -> 0.25;
            case 1 -> 0.5;
            case 2 -> 1.0;
            case 3 -> 1.75;
            default -> throw new IllegalArgumentException("Unknown instability difficulty " + difficulty);
        };
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0.0, rawScore * multiplier));
    }

    private static Map<Identifier, Double> weights() {
        Map<Identifier, Double> values = new HashMap<>();
        add(values, 5, "coal_ore", "deepslate_coal_ore", "lapis_ore", "deepslate_lapis_ore");
        add(values, 60, "iron_ore", "deepslate_iron_ore");
        add(values, 200, "emerald_ore", "deepslate_emerald_ore");
        add(values, 250, "redstone_ore", "deepslate_redstone_ore");
        add(values, 750, "gold_ore", "deepslate_gold_ore");
        add(values, 4000, "diamond_ore", "deepslate_diamond_ore", "diamond_block");
        add(values, 20, "nether_quartz_ore");
        add(values, 50, "glowstone");
        // The only entry outside the default namespace.
        values.put(Identifier.parse("rivencraft:crystal_block"), 20.0);
        add(values, 200, "emerald_block");
        add(values, 750, "gold_block", "raw_gold_block");
        add(values, 4000, "ancient_debris");
        add(values, 60, "iron_block", "raw_iron_block");
        add(values, 8000, "netherite_block");
        return Map.copyOf(values);
    }
    private static void add(Map<Identifier, Double> values, int weight, String... paths) {
        for (String path : paths) values.put(Identifier.withDefaultNamespace(path), (double) weight);
    }

    /**
     * Holds strong references to the level and chunk until the entry is drained or the server
     * stops.
     */
    private record Pending(ServerLevel level, LevelChunk chunk) { }
    private record SampleTarget(ServerLevel level, BlockPos origin, int minimum) { }
}
