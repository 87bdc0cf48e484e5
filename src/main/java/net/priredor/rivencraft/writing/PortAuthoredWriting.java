/*
 * Decides whether a list of authored Age pages can be built and turns an accepted list into the
 * plans for terrain, rocks, terrain features, lakes, vegetation, dungeons and biomes. Acceptance
 * runs through recovery of the active pages, material completion and then a single ordered pass in
 * supportsExplicit that counts each page kind and rejects bad order or bad terrain combinations.
 * Each plan builder first completes and checks the pages again, so it throws
 * IllegalArgumentException where supports would answer false. Random choices come from the
 * caller's seed mixed with a page hash or a fixed constant, so the same pages and seed always give
 * the same plan.
 */
package net.priredor.rivencraft.writing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.priredor.rivencraft.age.PortAcceleratedTicks;
import net.priredor.rivencraft.age.PortAgeColors;
import net.priredor.rivencraft.age.PortAgeTerrain;
import net.priredor.rivencraft.age.PortBiomePlan;
import net.priredor.rivencraft.age.PortCarverPages;
import net.priredor.rivencraft.age.PortDayCycle;
import net.priredor.rivencraft.age.PortDenseOres;
import net.priredor.rivencraft.age.PortFlooding;
import net.priredor.rivencraft.age.PortInstabilityData;
import net.priredor.rivencraft.age.PortLakePlan;
import net.priredor.rivencraft.age.PortLighting;
import net.priredor.rivencraft.age.PortNativeBiomePools;
import net.priredor.rivencraft.age.PortRandomAgeSelection;
import net.priredor.rivencraft.age.PortRockPlan;
import net.priredor.rivencraft.age.PortSeasonPolicies;
import net.priredor.rivencraft.age.PortSkyStyle;
import net.priredor.rivencraft.age.PortStructurePages;
import net.priredor.rivencraft.age.PortTerrainFeaturePlan;
import net.priredor.rivencraft.age.PortVegetationPlan;
import net.priredor.rivencraft.age.PortWeatherMode;
import net.priredor.rivencraft.compat.RuinsTemplatePages;
import net.priredor.rivencraft.shared.NativeBiomeKind;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
public final class PortAuthoredWriting {
    /**
     * Upper bound on counted biome pages in supportsExplicit; a page past this limit falls through
     * to rejection.
     */
    private static final int MAX_AUTHORED_BIOMES = 252;
    /**
     * Per-writing caps for ROCKS, vegetation, DUNGEONS and lake pages; terrain features, carvers
     * and structures use a literal 32 per distinct page instead.
     */
    private static final int MAX_ROCKS = 32, MAX_VEGETATION = 32, MAX_DUNGEONS = 32, MAX_LAKES = 32;
    private static final Identifier STANDARD_TERRAIN = Identifier.fromNamespaceAndPath(
            "rivencraft", "terrain/standard");
    private static final Identifier AMPLIFIED_TERRAIN = Identifier.fromNamespaceAndPath(
            "rivencraft", "terrain/amplified");
    private static final Identifier ISLAND_TERRAIN = Identifier.fromNamespaceAndPath(
            "rivencraft", "terrain/island");
    private static final Identifier FLAT_TERRAIN = Identifier.fromNamespaceAndPath(
            "rivencraft", "terrain/flat");
    private static final Identifier VOID_TERRAIN = Identifier.fromNamespaceAndPath(
            "rivencraft", "terrain/void");
    private static final Identifier CAVE_TERRAIN = Identifier.fromNamespaceAndPath(
            "rivencraft", "terrain/cave");
    private static final Identifier ROCKS = Identifier.fromNamespaceAndPath(
            "rivencraft", "feature/rocks");
    private static final Identifier DUNGEONS = Identifier.fromNamespaceAndPath(
            "rivencraft", "feature/dungeons");

    private PortAuthoredWriting() {
    }

    /**
     * Answers for a single page, without its neighbours: it must be in the rivencraft namespace
     * and listed in PortSymbolPages, then one of the known handlers must claim it.
     */
    public static boolean isPageImplemented(Identifier page) {
        if (page == null || !page.getNamespace().equals("rivencraft"))
            return false;
        var entry = PortSymbolPages.find(page);
        if (entry == null)
            return false;
        // A season page is usable only in NO_SEASONS mode or when the seasons compatibility layer
        // reports itself available; its answer is final, so later checks never see season pages.
        var season = PortSeasonPolicies.forPage(page);
        if (season != null)
            return season == PortSeasonPolicies.Mode.NO_SEASONS
                    || net.priredor.rivencraft.compat.SereneSeasonsCompatibility.available();
        // Modifier, day-cycle, flooding, accelerated-tick, corrupted, terrain,
        // distribution-controller, weather, lighting and sky pages need no registry lookup.
        if (PortAgeColors.isModifier(page)
                || PortDayCycle.supports(page)
                || page.equals(PortFlooding.PAGE)
                || page.equals(PortAcceleratedTicks.PAGE)
                || PortInstabilityData.isCorrupted(page) || isTerrain(page)
                || controller(page) != null || PortWeatherMode.forPage(page) != null
                || PortLighting.forPage(page) != null || PortSkyStyle.forPage(page) != null)
            return true;
        // A biome page also needs a registry biome id; a symbol entry alone is not enough.
        if (entry.category().equals("rivencraft:biome") && PortRegistryPages.biomeId(page) != null)
            return true;
        // Material pages must live under block/ and be filed as either a block or a fluid.
        if (isBlockPage(page) && (entry.category().equals("rivencraft:block")
                || entry.category().equals("rivencraft:fluid")))
            return true;
        return page.equals(ROCKS) || page.equals(DUNGEONS) || PortLakePlan.isLake(page)
                || PortVegetationPlan.isVegetation(page)
                || PortTerrainFeaturePlan.isSupported(page)
                || page.equals(PortTerrainFeaturePlan.SKYLANDS)
                || page.equals(PortTerrainFeaturePlan.DENSE_ORES)
                || page.equals(PortTerrainFeaturePlan.STAR_FISSURES)
                || PortStructurePages.supports(page)
                || PortCarverPages.supports(page)
                || RuinsTemplatePages.contains(page);
    }

    /**
     * Whole-writing check. It fails on a bad day-cycle layout or when recovery reports
     * unimplemented pages, and otherwise judges only the recovered active pages.
     */
    public static boolean supports(List<Identifier> pages) {
        if (!PortDayCycle.validWriting(pages))
            return false;
        var recovered = PortWritingRecovery.recover(pages);
        if (!recovered.implemented())
            return false;
        var active = recovered.activePages();
        // With no terrain page the writing passes if any randomly selectable terrain accepts it,
        // each trial using seed 0.
        if (active.stream().noneMatch(PortAuthoredWriting::isTerrain))
            return PortRandomAgeSelection.terrains().stream()
                    .anyMatch(terrain -> supportsOnTerrain(active, terrain, 0L));
        // Material completion signals impossible input with IllegalArgumentException, which is
        // turned into a plain false here.
        try {
            return supportsExplicit(PortMaterialCompletion.complete(active, 0L));
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Same check as supports, but pinned to one terrain and seed, so a caller can test a candidate
     * terrain for random selection.
     */
    static boolean supportsOnTerrain(List<Identifier> pages, PortAgeTerrain terrain, long seed) {
        if (!PortDayCycle.validWriting(pages))
            return false;
        var recovered = PortWritingRecovery.recover(pages);
        if (!recovered.implemented())
            return false;
        try {
            return supportsExplicit(PortMaterialCompletion.complete(
                    withTerrain(recovered.activePages(), terrain), seed));
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Adds the terrain's page unless one is already present; for example FLAT adds
     * rivencraft:terrain/flat. The result is always an unmodifiable copy.
     */
    static List<Identifier> withTerrain(List<Identifier> pages, PortAgeTerrain terrain) {
        if (pages.stream().anyMatch(PortAuthoredWriting::isTerrain))
            return List.copyOf(pages);
        var resolved = new ArrayList<>(pages);
        resolved.add(Identifier.fromNamespaceAndPath(
                "rivencraft", "terrain/" + terrain.name().toLowerCase(java.util.Locale.ROOT)));
        return List.copyOf(resolved);
    }

    /**
     * Inverse of withTerrain for the first terrain page: terrain/cave becomes CAVE. Returns null
     * when no terrain page is present.
     */
    static PortAgeTerrain explicitTerrain(List<Identifier> pages) {
        return pages.stream()
                .filter(PortAuthoredWriting::isTerrain).findFirst()
                .map(page -> PortAgeTerrain.valueOf(
                        page.getPath().substring("terrain/".length()).toUpperCase(java.util.Locale.ROOT)))
                .orElse(null);
    }

    /**
     * Single ordered pass over completed pages. Each page must match exactly one accepting branch
     * or the whole writing fails, and after the pass the counts are checked against the chosen
     * terrain.
     */
    private static boolean supportsExplicit(List<Identifier> pages) {
        if (!PortDayCycle.validWriting(pages))
            return false;
        boolean terrain = false;
        int biomes = 0, controllers = 0;
        String pendingMaterial = null;
        int rocks = 0, vegetation = 0, dungeons = 0, lakes = 0, skylands = 0;
        int denseOres = 0, starFissures = 0, weather = 0, season = 0, lighting = 0, sky = 0;
        java.util.Map<Identifier, Integer> terrainFeatures = new java.util.HashMap<>();
        java.util.Map<Identifier, Integer> structures = new java.util.HashMap<>();
        java.util.Map<Identifier, Integer> carvers = new java.util.HashMap<>();
        for (var page : pages) {
            // A material page must be followed directly by a feature that consumes it.
            if (pendingMaterial != null
                    && ((!pendingMaterial.equals("rivencraft:block") || (!page.equals(ROCKS)
                    && !PortTerrainFeaturePlan.acceptsMaterial(page)))
                    && (!pendingMaterial.equals("rivencraft:fluid") || !PortLakePlan.isLake(page))))
                return false;
            // These pages are accepted without counting. The material check above has already run,
            // so one of them placed straight after a material page still rejects.
            if (page.equals(PortFlooding.PAGE) || PortAgeColors.isModifier(page) || PortDayCycle.supports(page)
                    || PortInstabilityData.isCorrupted(page) || page.equals(PortAcceleratedTicks.PAGE))
                continue;
            // Only the first terrain, season, sky, lighting, weather and controller page is taken
            // here; the post-increment test fails for a second one, which then falls to the later
            // branches and is rejected unless one of them accepts it.
            if (isTerrain(page) && !terrain) {
                terrain = true;
            } else if ((PortSeasonPolicies.forPage(page) != null && season++ == 0)
                    || (PortSkyStyle.forPage(page) != null && sky++ == 0)
                    || (PortLighting.forPage(page) != null && lighting++ == 0)
                    || (PortWeatherMode.forPage(page) != null && weather++ == 0)
                    || (controller(page) != null && controllers++ == 0)) {
            } else if (isBlockPage(page) && pendingMaterial == null
                    && PortSymbolPages.find(page) != null
                    && (PortSymbolPages.find(page).category().equals("rivencraft:block")
                    || PortSymbolPages.find(page).category().equals("rivencraft:fluid"))) {
                // Remembers whether the material was a block or a fluid; the check at the top of
                // the next iteration then demands a matching consumer.
                pendingMaterial = PortSymbolPages.find(page).category();
            } else if (page.equals(ROCKS) && rocks < MAX_ROCKS) {
                rocks++;
                // A consumer clears the pending material so the end-of-list check sees it used;
                // skylands, dense ores and star fissures never follow a material because the top
                // check rejects that first.
                pendingMaterial = null;
            } else if (PortLakePlan.isLake(page) && lakes < MAX_LAKES) {
                lakes++;
                pendingMaterial = null;
            } else if (PortTerrainFeaturePlan.isSupported(page)
                    && terrainFeatures.getOrDefault(page, 0) < 32) {
                terrainFeatures.merge(page, 1, Integer::sum);
                pendingMaterial = null;
            } else if (page.equals(PortTerrainFeaturePlan.SKYLANDS) && skylands < 32) {
                skylands++;
            } else if (page.equals(PortTerrainFeaturePlan.DENSE_ORES) && denseOres < 32) {
                denseOres++;
            } else if (page.equals(PortTerrainFeaturePlan.STAR_FISSURES) && starFissures < 32) {
                starFissures++;
            } else if (PortCarverPages.supports(page) && carvers.getOrDefault(page, 0) < 32) {
                carvers.merge(page, 1, Integer::sum);
            } else if (PortStructurePages.supports(page)
                    && structures.getOrDefault(page, 0) < 32) {
                structures.merge(page, 1, Integer::sum);
            } else if (RuinsTemplatePages.contains(page)) {
            } else if (PortVegetationPlan.isVegetation(page) && vegetation < MAX_VEGETATION) {
                vegetation++;
            } else if (page.equals(DUNGEONS) && dungeons < MAX_DUNGEONS) {
                dungeons++;
            } else if (page.getNamespace().equals("rivencraft")
                    && page.getPath().startsWith("biome/")
                    && biomes < MAX_AUTHORED_BIOMES
                    && PortSymbolPages.find(page) != null
                    && PortSymbolPages.find(page).category().equals("rivencraft:biome")
                    && PortRegistryPages.biomeId(page) != null) {
                biomes++;
            } else {
                // Any unmatched page, including one over its cap, rejects the whole writing.
                return false;
            }
        }
        // A trailing material with no consumer fails. Rocks and surface-requiring vegetation also
        // fail on cave or void terrain.
        if (pendingMaterial != null || ((rocks > 0 || pages.stream().anyMatch(PortVegetationPlan::requiresSurface))
                && (pages.contains(CAVE_TERRAIN) || pages.contains(VOID_TERRAIN))))
            return false;
        // Dungeons, dense ores and carvers are refused on flat and void terrain; lakes are refused
        // on flat, void and cave.
        if (dungeons > 0 && (pages.contains(FLAT_TERRAIN) || pages.contains(VOID_TERRAIN)))
            return false;
        if (lakes > 0 && (pages.contains(FLAT_TERRAIN)
                || pages.contains(VOID_TERRAIN) || pages.contains(CAVE_TERRAIN)))
            return false;
        if (denseOres > 0 && (pages.contains(FLAT_TERRAIN) || pages.contains(VOID_TERRAIN)))
            return false;
        if (!carvers.isEmpty() && (pages.contains(FLAT_TERRAIN) || pages.contains(VOID_TERRAIN)))
            return false;
        // Terrain used for structure checks, in priority VOID, FLAT, CAVE; amplified, island and
        // standard all count as STANDARD.
        var structureTerrain = pages.contains(VOID_TERRAIN) ? PortAgeTerrain.VOID
                : pages.contains(FLAT_TERRAIN) ? PortAgeTerrain.FLAT
                : pages.contains(CAVE_TERRAIN) ? PortAgeTerrain.CAVE : PortAgeTerrain.STANDARD;
        if (structures.keySet().stream().anyMatch(
                structure -> !PortStructurePages.supportsTerrain(structure, structureTerrain)))
            return false;
        // Floating islands cannot share a writing with cave terrain, and any surface terrain
        // feature cannot appear with cave or void.
        if (pages.contains(PortTerrainFeaturePlan.FLOATING_ISLANDS)
                && pages.contains(CAVE_TERRAIN))
            return false;
        if (pages.stream().anyMatch(PortTerrainFeaturePlan::isSurface)
                && (pages.contains(CAVE_TERRAIN) || pages.contains(VOID_TERRAIN)))
            return false;
        // Without a controller any number of biome pages is allowed.
        if (controllers == 0)
            return true;
        // The first controller page decides: NATIVE forbids biome pages, SINGLE allows at most
        // one. orElseThrow cannot fire because controllers is above zero here.
        return switch (pages.stream().map(PortAuthoredWriting::controller)
                .filter(value -> value != null).findFirst().orElseThrow()) {
            case NATIVE -> biomes == 0;
            case SINGLE -> biomes <= 1;
            default -> true;
        };
    }

    private static boolean isTerrain(Identifier page) {
        return page.equals(STANDARD_TERRAIN) || page.equals(AMPLIFIED_TERRAIN)
                || page.equals(ISLAND_TERRAIN) || page.equals(FLAT_TERRAIN)
                || page.equals(VOID_TERRAIN) || page.equals(CAVE_TERRAIN);
    }

    private static boolean isBlockPage(Identifier page) {
        return page.getNamespace().equals("rivencraft") && page.getPath().startsWith("block/");
    }

    /**
     * Maps distribution controller paths to their Distribution; all four native variants give
     * NATIVE. Returns null for any other page, including other namespaces.
     */
    private static PortBiomePlan.Distribution controller(Identifier page) {
        if (!page.getNamespace().equals("rivencraft"))
            return null;
        return switch (page.getPath()) {
            case "biome/native", "biome/native_caves",
                    "biome/native_nether", "biome/native_end" ->
                    PortBiomePlan.Distribution.NATIVE;
            case "biome/single" -> PortBiomePlan.Distribution.SINGLE;
            case "biome/tiled" -> PortBiomePlan.Distribution.TILED;
            case "biome/grid" -> PortBiomePlan.Distribution.GRID;
            case "biome/tiny" -> PortBiomePlan.Distribution.TINY;
            case "biome/small" -> PortBiomePlan.Distribution.SMALL;
            case "biome/medium" -> PortBiomePlan.Distribution.MEDIUM;
            case "biome/large" -> PortBiomePlan.Distribution.LARGE;
            case "biome/huge" -> PortBiomePlan.Distribution.HUGE;
            default -> null;
        };
    }

    /**
     * Reads terrain from the raw pages in priority AMPLIFIED, ISLAND, FLAT, VOID, CAVE. A writing
     * with no terrain page yields STANDARD, not a random choice.
     */
    public static PortAgeTerrain terrain(List<Identifier> pages) {
        if (!supports(pages))
            throw new IllegalArgumentException("Unsupported authored Age pages");
        if (pages.contains(AMPLIFIED_TERRAIN))
            return PortAgeTerrain.AMPLIFIED;
        if (pages.contains(ISLAND_TERRAIN))
            return PortAgeTerrain.ISLAND;
        if (pages.contains(FLAT_TERRAIN))
            return PortAgeTerrain.FLAT;
        if (pages.contains(VOID_TERRAIN))
            return PortAgeTerrain.VOID;
        if (pages.contains(CAVE_TERRAIN))
            return PortAgeTerrain.CAVE;
        return PortAgeTerrain.STANDARD;
    }

    /**
     * One material per ROCKS page in page order, or null when no ROCKS page is present.
     */
    public static PortRockPlan rockPlan(List<Identifier> pages, long seed) {
        pages = completedMaterials(pages, seed);
        List<Identifier> materials = solidMaterials(pages, seed, ROCKS);
        return materials.isEmpty() ? null : new PortRockPlan(materials);
    }

    /**
     * Builds one Choice per supported terrain feature page, plus flags and lists for the other
     * world-shaping pages; returns null when none of them occur.
     */
    public static PortTerrainFeaturePlan terrainFeaturePlan(List<Identifier> pages, long seed) {
        pages = completedMaterials(pages, seed);
        var completed = pages;
        Map<Identifier, List<Identifier>> materials = new java.util.HashMap<>();
        Map<Identifier, Integer> occurrences = new java.util.HashMap<>();
        List<PortTerrainFeaturePlan.Choice> choices = new ArrayList<>();
        for (var page : pages) {
            if (!PortTerrainFeaturePlan.isSupported(page))
                continue;
            // Crystal formations always use their fixed material and ignore any preceding material
            // page.
            if (page.equals(PortTerrainFeaturePlan.CRYSTAL_FORMATIONS)) {
                choices.add(new PortTerrainFeaturePlan.Choice(page,
                        PortTerrainFeaturePlan.CRYSTAL_MATERIAL));
                continue;
            }
            // solidMaterials returns one entry per occurrence of the feature, so it runs once per
            // feature and is indexed by occurrence. For example the second such page takes index
            // 1.
            var selected = materials.computeIfAbsent(page, feature ->
                    solidMaterials(completed, seed, feature));
            int occurrence = occurrences.merge(page, 1, Integer::sum) - 1;
            choices.add(new PortTerrainFeaturePlan.Choice(page, selected.get(occurrence)));
        }
        boolean skylands = pages.contains(PortTerrainFeaturePlan.SKYLANDS);
        int denseOres = (int) pages.stream()
                .filter(PortTerrainFeaturePlan.DENSE_ORES::equals).count();
        boolean starFissures = pages.contains(PortTerrainFeaturePlan.STAR_FISSURES);
        var structures = pages.stream().filter(PortStructurePages::supports).toList();
        var carvers = pages.stream().filter(PortCarverPages::supports).toList();
        var ruins = pages.stream().filter(RuinsTemplatePages::contains).toList();
        // The false argument is passed unconditionally by this builder.
        return choices.isEmpty() && !skylands && denseOres == 0
                && !starFissures && structures.isEmpty() && carvers.isEmpty()
                && ruins.isEmpty()
                ? null
                : new PortTerrainFeaturePlan(choices, skylands, denseOres,
                starFissures, structures, carvers, false, ruins);
    }

    /**
     * Material for each occurrence of feature, in order. A block page directly before the feature
     * supplies it; otherwise the next entry of a seed-shuffled pool is used.
     */
    private static List<Identifier> solidMaterials(
            List<Identifier> pages, long seed, Identifier feature) {
        // Returns early so the empty-registry error below only fires when the feature is actually
        // present.
        if (!pages.contains(feature))
            return List.of();
        var randomPool = new ArrayList<>(PortRegistryPages.solidMaterialIds());
        if (randomPool.isEmpty())
            throw new IllegalStateException("No full-block materials are registered");
        // The shuffle seed combines the Age seed with the feature's hash, so different features
        // draw different orders from the same seed.
        java.util.Collections.shuffle(randomPool, new java.util.Random(
                mix(seed ^ feature.hashCode() * -7046029254386353131L)));
        List<Identifier> materials = new ArrayList<>();
        Identifier pending = null;
        int randomIndex = 0;
        // Any page other than a block page or the feature clears pending, so only a directly
        // preceding block counts. Example: block/x, rocks, rocks gives x's id, then the first pool
        // entry.
        for (var page : pages)
            if (isBlockPage(page))
                pending = PortRegistryPages.blockId(page);
            else if (page.equals(feature)) {
                // randomIndex counts only unassigned occurrences and wraps modulo the pool size,
                // so more occurrences than materials repeat earlier picks.
                materials.add(pending != null
                        ? pending
                        : randomPool.get(randomIndex++ % randomPool.size()));
                pending = null;
            } else
                pending = null;
        return List.copyOf(materials);
    }

    /**
     * Like solidMaterials, but for every lake page kind at once and with source fluids; returns
     * null when no lake page is present.
     */
    public static PortLakePlan lakePlan(List<Identifier> pages, long seed) {
        pages = completedMaterials(pages, seed);
        if (pages.stream().noneMatch(PortLakePlan::isLake))
            return null;
        List<Identifier> fluidPool = PortRegistryPages.fluidMaterialIds();
        if (fluidPool.isEmpty())
            throw new IllegalStateException("No source-fluid materials are registered");
        Map<Identifier, List<Identifier>> orders = new java.util.HashMap<>();
        Map<Identifier, Integer> occurrences = new java.util.HashMap<>();
        List<PortLakePlan.Choice> choices = new ArrayList<>();
        Identifier pending = null;
        for (var page : pages)
            if (isBlockPage(page))
                pending = PortRegistryPages.blockId(page);
            else if (PortLakePlan.isLake(page)) {
                // Occurrence is counted per lake page, so each lake kind walks its own shuffled
                // order; for example the third occurrence with two fluids takes index 0.
                int occurrence = occurrences.merge(page, 1, Integer::sum) - 1;
                // Each lake kind's fluid order is shuffled once, seeded by the Age seed and that
                // page's hash.
                var fluids = orders.computeIfAbsent(page, id -> {
                    var shuffled = new ArrayList<>(fluidPool);
                    java.util.Collections.shuffle(shuffled, new java.util.Random(
                            mix(seed ^ id.hashCode() * -7046029254386353131L)));
                    return shuffled;
                });
                // A directly preceding material page wins over the shuffled fluid.
                choices.add(new PortLakePlan.Choice(page,
                        pending != null ? pending : fluids.get(occurrence % fluids.size())));
                pending = null;
            } else
                pending = null;
        return new PortLakePlan(choices);
    }

    /**
     * Shared entry step for the seeded plan builders. Completion may add material pages, and the
     * result must still pass the explicit check.
     */
    private static List<Identifier> completedMaterials(List<Identifier> pages, long seed) {
        var completed = PortMaterialCompletion.complete(pages, seed);
        if (!supportsExplicit(completed))
            throw new IllegalArgumentException("Unsupported authored Age pages");
        return completed;
    }

    /**
     * Vegetation and dungeon plans read the raw pages after the supports check; they are not
     * completed first.
     */
    public static PortVegetationPlan vegetationPlan(List<Identifier> pages) {
        if (!supports(pages))
            throw new IllegalArgumentException("Unsupported authored Age pages");
        List<Identifier> vegetation = pages.stream()
                .filter(PortVegetationPlan::isVegetation).toList();
        return vegetation.isEmpty() ? null : new PortVegetationPlan(vegetation);
    }

    public static int dungeonCount(List<Identifier> pages) {
        if (!supports(pages))
            throw new IllegalArgumentException("Unsupported authored Age pages");
        return (int) pages.stream().filter(DUNGEONS::equals).count();
    }

    // 64-bit xor-shift/multiply finalizer used to derive shuffle seeds.
    private static long mix(long value) {
        // The xor shifts and odd multipliers spread every input bit across the whole result before
        // it seeds a Random.
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return value ^ value >>> 31;
    }

    /**
     * Registry-only variant: with no candidate biomes or fallback distribution, only authored
     * biome pages and native controllers yield a plan.
     */
    public static PortBiomePlan biomePlan(
            List<Identifier> pages, HolderLookup.Provider registries) {
        return biomePlan(pages, registries, 0L, null, null);
    }

    /**
     * Server variant: candidate biomes come from what the writing's terrain allows, and the
     * fallback distribution is drawn from the seed.
     */
    public static PortBiomePlan biomePlan(List<Identifier> pages,
            net.minecraft.server.MinecraftServer server, long seed) {
        return biomePlan(pages, server.registryAccess(), seed,
                PortRandomAgeSelection.eligibleBiomes(server, terrain(pages)),
                PortRandomAgeSelection.distribution(seed));
    }

    /**
     * Resolves authored biomes, picks a distribution, then fills up to a target count from
     * available. Throws IllegalArgumentException for an unsupported writing, an unknown or
     * misplaced biome, or too few distinct biomes.
     */
    private static PortBiomePlan biomePlan(List<Identifier> pages,
            HolderLookup.Provider registries, long seed,
            List<Identifier> available, PortBiomePlan.Distribution fallback) {
        if (!supports(pages))
            throw new IllegalArgumentException(
                    "Unsupported terrain or biome-page combination in this port slice");
        List<Identifier> biomes = new ArrayList<>();
        // Structure and carver pages are checked against the registries before any biome is
        // resolved.
        PortStructurePages.validateRegistry(pages, registries);
        PortCarverPages.validateRegistry(pages, registries);
        PortBiomePlan.Distribution distribution = null;
        net.priredor.rivencraft.compat.TerraBlenderBiomes.nether(registries);
        boolean caveTerrain = pages.contains(CAVE_TERRAIN);
        boolean hasSurfaceBiome = false;
        boolean hasOreBiome = false;
        // A later controller page overrides an earlier one here, while supportsExplicit judged
        // biome counts by the first.
        for (var page : pages) {
            var selected = controller(page);
            if (selected != null) {
                distribution = selected;
                continue;
            }
            var entry = PortSymbolPages.find(page);
            if (entry == null || !entry.category().equals("rivencraft:biome"))
                continue;
            var biome = PortRegistryPages.biomeId(page);
            var registry = registries.lookupOrThrow(Registries.BIOME);
            // Biome pages are looked up in the live biome registry, so a symbol entry whose biome
            // is not registered fails here.
            var holder = registry.get(ResourceKey.create(Registries.BIOME, biome))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown authored biome: " + biome));
            if (caveTerrain && !PortRegistryPages.isCaveBiome(holder))
                throw new IllegalArgumentException(
                        "Cave terrain requires a Cave or Nether biome: " + biome);
            // A biome counts as surface when it is neither a cave biome nor tagged as End.
            if (!PortRegistryPages.isCaveBiome(holder) && !holder.is(
                    net.minecraft.tags.BiomeTags.IS_END))
                hasSurfaceBiome = true;
            if (PortDenseOres.hasOres(holder))
                hasOreBiome = true;
            biomes.add(biome);
        }
        // Both rules apply only to authored biomes; with none, filled biomes are not checked.
        if (pages.stream().anyMatch(PortVegetationPlan::requiresSurface)
                && !biomes.isEmpty() && !hasSurfaceBiome)
            throw new IllegalArgumentException(
                    "Vegetation pages need at least one surface Overworld biome");
        if (pages.contains(PortTerrainFeaturePlan.DENSE_ORES) && !biomes.isEmpty()
                && !hasOreBiome)
            throw new IllegalArgumentException(
                    "Dense Ores needs at least one biome with registered ore placements");
        // The fallback is only used when no controller page was written. Void with no biomes
        // forces SINGLE.
        if (distribution == null && fallback != null) {
            distribution = fallback;
            if (pages.contains(VOID_TERRAIN) && biomes.isEmpty())
                distribution = PortBiomePlan.Distribution.SINGLE;
            // With authored biomes, void terrain, a NATIVE fallback or SINGLE with several biomes,
            // the count decides: 1 gives SINGLE, 2 TILED, 3 or more MEDIUM.
            if (!biomes.isEmpty()
                    && (pages.contains(VOID_TERRAIN)
                    || distribution == PortBiomePlan.Distribution.NATIVE
                    || (distribution == PortBiomePlan.Distribution.SINGLE
                    && biomes.size() > 1)))
                distribution = biomes.size() == 1
                        ? PortBiomePlan.Distribution.SINGLE
                        : biomes.size() == 2
                        ? PortBiomePlan.Distribution.TILED
                        : PortBiomePlan.Distribution.MEDIUM;
        }
        if (distribution == PortBiomePlan.Distribution.NATIVE) {
            // The last native controller page sets the kind from its path after biome/, such as
            // native_caves; with none, TERRAIN is assumed.
            var kind = pages.stream()
                    .filter(candidate -> controller(candidate) == PortBiomePlan.Distribution.NATIVE)
                    .map(candidate -> NativeBiomeKind.controller(
                            candidate.getPath().substring("biome/".length())))
                    .reduce((prior, current) -> current)
                    .orElse(NativeBiomeKind.TERRAIN);
            // Plain native generation on cave terrain switches to the caves pool.
            if (kind == NativeBiomeKind.TERRAIN && caveTerrain)
                kind = NativeBiomeKind.CAVES;
            // TERRAIN needs no pool, so it gets an empty list; other kinds take their native pool
            // from the registries.
            return new PortBiomePlan(distribution,
                    kind == NativeBiomeKind.TERRAIN
                            ? List.of()
                            : PortNativeBiomePools.pool(registries, kind), kind);
        }
        if (distribution != null && available != null) {
            // SINGLE needs one distinct biome and every other distribution two.
            int minimum = distribution == PortBiomePlan.Distribution.SINGLE ? 1 : 2;
            int target = minimum;
            // Only fully random selections grow the target, by one per draw with two-in-three
            // odds, capped at the available size. For example draws 1, 2, 0 raise 2 to 4.
            if (biomes.isEmpty() && distribution != PortBiomePlan.Distribution.SINGLE) {
                var random = new java.util.Random(seed ^ 0x42494f4d45434f55L);
                while (target < available.size() && random.nextInt(3) != 0)
                    target++;
            }
            // distinct rejects duplicates while biomes keeps page order for the plan.
            var distinct = new java.util.HashSet<>(biomes);
            // Structure completion can add biomes to both collections, and the target is then
            // raised so those additions are not treated as overflow.
            PortStructureBiomeCompletion.complete(pages, registries, available,
                    !biomes.isEmpty(), distribution, biomes, distinct, seed);
            target = Math.max(target, distinct.size());
            // Void terrain with authored biomes gets no filler; otherwise the seeded shuffle of
            // available supplies extra biomes until the target is met.
            var filler = new ArrayList<>(pages.contains(VOID_TERRAIN) && !biomes.isEmpty()
                    ? List.<Identifier>of() : available);
            java.util.Collections.shuffle(filler, new java.util.Random(
                    seed ^ 0x42494f4d45504f4fL));
            for (var biome : filler) {
                if (distinct.size() >= target)
                    break;
                if (distinct.add(biome))
                    biomes.add(biome);
            }
            // Raised when the available pool is too small to reach the minimum.
            if (distinct.size() < minimum)
                throw new IllegalArgumentException(distribution
                        + " requires " + minimum
                        + " distinct biomes; supply more biome pages for this terrain");
        }
        // Without biomes the caller keeps its own default biome handling.
        if (biomes.isEmpty())
            return null;
        // With no controller and no fallback, the count picks the distribution by the same 1, 2,
        // 3-or-more rule.
        if (distribution == null)
            distribution = biomes.size() == 1
                    ? PortBiomePlan.Distribution.SINGLE
                    : biomes.size() == 2 ? PortBiomePlan.Distribution.TILED
                    : PortBiomePlan.Distribution.MEDIUM;
        return new PortBiomePlan(distribution, biomes);
    }
}
