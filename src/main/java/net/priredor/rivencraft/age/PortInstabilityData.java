/*
 * Keeps per-dimension instability records in saved data held by the overworld, keyed by dimension
 * identifier, so one instance serves every level. create scores a new Age once, adding a
 * Contribution for each writing diagnostic, page-based charge, seeded bright lighting and extra
 * sun, then derives the provider plan from the summed score and the level seed. Later updates
 * replace the immutable Age with a copy that changes one field, then call setDirty so the change
 * is saved. A dimension with no record reads as a zero-score Age marked "predates_instability"
 * with an empty plan.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.priredor.rivencraft.compat.RuinsTemplatePages;
import net.priredor.rivencraft.writing.PortWritingRecovery;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PortInstabilityData extends SavedData {
    /**
     * page is -1 when a contribution is not tied to a page, as with baselines, seeded lighting and
     * extra suns. Decoding rejects negative points.
     */
    public record Contribution(String reason, int page, int points) {
        public static final Codec<Contribution> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("reason").forGetter(Contribution::reason),
                Codec.INT.fieldOf("page").forGetter(Contribution::page),
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("points").forGetter(Contribution::points)
        ).apply(i, Contribution::new));
    }

    public record Age(long seed, List<Contribution> contributions, PortInstabilityPlan plan,
                      boolean enabled, Optional<BlockPos> spawn) {
        public static final Codec<Age> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("seed").forGetter(Age::seed),
                Contribution.CODEC.listOf().fieldOf("contributions").forGetter(Age::contributions),
                PortInstabilityPlan.CODEC.fieldOf("plan").forGetter(Age::plan),
                Codec.BOOL.optionalFieldOf("enabled", true).forGetter(Age::enabled),
                BlockPos.CODEC.optionalFieldOf("spawn").forGetter(Age::spawn)
        ).apply(i, Age::new));
        /**
         * Copying the list and making spawn immutable keeps the record from changing through a
         * caller's list or a mutable position.
         */
        public Age {
            contributions = List.copyOf(contributions);
            spawn = spawn.map(BlockPos::immutable);
        }
        public Age(long seed, List<Contribution> contributions, PortInstabilityPlan plan, boolean enabled) {
            this(seed, contributions, plan, enabled, Optional.empty());
        }
        /**
         * addExact throws ArithmeticException on int overflow instead of wrapping to a negative
         * score.
         */
        public int score() {
            return contributions.stream().mapToInt(Contribution::points).reduce(0, Math::addExact);
        }
    }

    /**
     * Saved as a single "ages" map. An absent file yields an empty map, and encoding writes an
     * immutable copy of the live map.
     */
    private static final SavedDataType<PortInstabilityData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("rivencraft", "instability"),
            () -> new PortInstabilityData(Map.of()),
            Codec.unboundedMap(Identifier.CODEC, Age.CODEC).fieldOf("ages").codec().xmap(
                    PortInstabilityData::new,
                    data -> Map.copyOf(data.ages)
            )
    );
    private final Map<Identifier, Age> ages = new HashMap<>();
    private PortInstabilityData(Map<Identifier, Age> ages) { this.ages.putAll(ages);
    }
    public static PortInstabilityData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }
    /**
     * snapshot and restore pair up to roll back one dimension: restoring null removes the entry,
     * and either way the data is marked dirty.
     */
    Age snapshot(Identifier id) { return ages.get(id); }
    void restore(Identifier id, Age snapshot) {
        if (snapshot == null) ages.remove(id); else ages.put(id, snapshot);
        setDirty();
    }

    /**
     * The fallback for an unrecorded dimension is built fresh on each call and is not stored.
     * Calling enabled or recordSpawn on such a level stores it together with its
     * "predates_instability" marker.
     */
    public Age age(ServerLevel level) {
        Age age = ages.get(level.dimension().identifier());
        return age != null ? age : new Age(level.getSeed(),
                List.of(new Contribution("predates_instability", -1, 0)), PortInstabilityPlan.empty(), true);
    }
    /**
     * True only for a stored Age without the "predates_instability" marker, which in this class
     * means one written by create.
     */
    public boolean supportsProfiling(ServerLevel level) {
        Age state = ages.get(level.dimension().identifier());
        return state != null && state.contributions().stream()
                .noneMatch(cost -> cost.reason().equals("predates_instability"));
    }
    public void enabled(ServerLevel level, boolean enabled) {
        Age previous = age(level);
        ages.put(level.dimension().identifier(), new Age(previous.seed(), previous.contributions(),
                previous.plan(), enabled, previous.spawn()));
        setDirty();
    }
    public void recordSpawn(ServerLevel level, BlockPos spawn) {
        Age previous = age(level);
        // The first recorded spawn wins; later calls leave it unchanged.
        if (previous.spawn().isPresent()) return;
        ages.put(level.dimension().identifier(), new Age(previous.seed(), previous.contributions(),
                previous.plan(), previous.enabled(), Optional.of(spawn.immutable())));
        setDirty();
    }

    public void create(ServerLevel level, List<Identifier> pages, PortAgeTerrain terrain,
            PortLighting lighting, PortDayCycle cycle) {
        Identifier id = level.dimension().identifier();
        // Scoring happens once per dimension; a second create for the same id throws.
        if (ages.containsKey(id)) throw new IllegalArgumentException("Instability already recorded for " + id);
        List<Contribution> costs = new ArrayList<>();
        // The zero-point baseline only records whether the Age was written from pages or generated
        // at random.
        costs.add(new Contribution(pages.isEmpty() ? "random_baseline" : "authored_baseline", -1, 0));
        for (PortWritingRecovery.Diagnostic diagnostic : PortWritingRecovery.recover(pages).diagnostics())
            costs.add(new Contribution("writing_" + diagnostic.code(), diagnostic.index(), diagnostic.points()));
        boolean authoredBright = false;
        Map<Identifier, Integer> structures = new HashMap<>();
        // These are all biomes the generator can place, used later to test whether a structure
        // page forces biomes outside its allowed set.
        List<Identifier> biomes = level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes().stream()
                .flatMap(biome -> biome.unwrapKey().stream()).map(ResourceKey::identifier).toList();
        for (int i = 0; i < pages.size(); i++) {
            Identifier page = pages.get(i);
            if (page.getNamespace().equals("rivencraft")) {
                String path = page.getPath();
                if (path.equals("lighting/bright")) {
                    costs.add(new Contribution("bright_lighting", i, 500));
                    authoredBright = true;
                }
                if (page.equals(PortAcceleratedTicks.PAGE))
                    costs.add(new Contribution("accelerated", i, 1000));
                if (isCorrupted(page))
                    costs.add(new Contribution("corrupted_" + path.substring(10), i,
                            path.endsWith("small") ? 2000 : path.endsWith("medium") ? 1000 : 0));
                if (terrain == PortAgeTerrain.CAVE && (PortWeatherMode.forPage(page) != null
                        || PortDayCycle.isController(page) || PortDayCycle.isPeriod(page)
                        || PortDayCycle.isPhase(page) || PortDayCycle.isAngle(page) || PortDayCycle.isDirection(page)))
                    costs.add(new Contribution("cave_ignored_" + path.replace('/', '_'), i, 100));
                // The merge runs only for symbol pages because && short-circuits. The first three
                // copies of a page are free, and the fourth and each later copy add 100. This
                // counter is shared with the structure-page check below.
                if (RuinsTemplatePages.isSymbol(page) && structures.merge(page, 1, Integer::sum) > 3)
                    costs.add(new Contribution("excess_" + path, i, 100));
                if (PortStructurePages.supports(page)) {
                    int count = structures.merge(page, 1, Integer::sum);
                    if (count > 3) costs.add(new Contribution("excess_" + path, i, 100));
                    var allowed = PortStructurePages.compatibleBiomes(page, level.registryAccess());
                    // An empty allowed set means no restriction. Otherwise a charge applies when
                    // any biome the level can place falls outside the allowed set.
                    if (!allowed.isEmpty() && biomes.stream().anyMatch(biome -> !allowed.contains(biome)))
                        costs.add(new Contribution("forced_biome_" + path, i, 100));
                }
            }
        }
        if (lighting == PortLighting.BRIGHT && !authoredBright)
            costs.add(new Contribution("seeded_bright_lighting", -1, 500));
        int suns = 0;
        // Only bodies whose kind is 1 count. The third adds 1000 and the fourth 2000, so four of
        // them cost 3000 in total.
        for (PortCelestialBody body : cycle.bodies()) if (body.kind() == 1) {
            suns++;
            if (suns > 2) costs.add(new Contribution("extra_sun_" + suns, -1, 1000 * (suns - 2)));
        }
        int score = costs.stream().mapToInt(Contribution::points).reduce(0, Math::addExact);
        // A new Age starts enabled with no spawn, and its plan comes from the exact summed score.
        ages.put(id, new Age(level.getSeed(), costs, PortInstabilityPlan.select(score, level.getSeed()), true));
        setDirty();
    }

    /**
     * Only these three exact rivencraft paths count; any other path or namespace returns false.
     */
    public static boolean isCorrupted(Identifier page) {
        return page.getNamespace().equals("rivencraft")
                && switch (page.getPath()) {
                case "corrupted/large", "corrupted/medium", "corrupted/small" -> true;
                default -> false;
                };
    }
}
