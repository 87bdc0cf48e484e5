/*
 * Computes an Age's instability as a list of contributions whose points add up to the score.
 * `compute` gathers those contributions from the plan's writing diagnostics, the per-page audited
 * costs, seeded bright lighting and extra suns in the sky profile, then builds the record. The
 * record's constructor rejects any score that differs from the breakdown's sum, and `load` goes
 * through the same constructor. A stored score that disagrees with its stored breakdown therefore
 * fails to load. `legacyNeutral` supplies a version-1, zero-point record for Ages scored before
 * this system existed.
 */
package net.priredor.rivencraft.book;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.priredor.rivencraft.compat.RuinsTemplatePages;
import net.priredor.rivencraft.writing.SymbolSemantics;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** Frozen authored Age instability score. */
public record AgeInstability(int version, int score, List<Contribution> breakdown) {
    /**
     * `compute` always stamps this version, while the constructor accepts any version from 1 up to
     * it.
     */
    public static final int CURRENT_VERSION = 2;
    private static final int BRIGHT_LIGHTING_COST = 500;
    private static final int INEFFECTIVE_CAVE_PAGE_COST = 100;
    private static final int EXCESS_LEGACY_STRUCTURE_COST = 100;
    private static final int FORCED_STRUCTURE_BIOME_COST = 100;
    /**
     * Maps structure page IDs in the rivencraft namespace to the names used in contribution
     * details. Membership also decides which feature pages are eligible for forced-biome and
     * excess-occurrence costs.
     */
    private static final Map<ResourceLocation, String> COUNTED_STRUCTURES = Map.ofEntries(
            Map.entry(id("mineshafts"), "Mineshafts"), Map.entry(id("nether_fortresses"), "Nether Fortresses"),
            Map.entry(id("strongholds"), "Strongholds"), Map.entry(id("villages"), "Villages"),
            Map.entry(id("bastions"), "Bastions"), Map.entry(id("trial_chambers"), "Trial Chambers"),
            Map.entry(id("ancient_cities"), "Ancient Cities"), Map.entry(id("shipwrecks"), "Shipwrecks"),
            Map.entry(id("ocean_ruins"), "Ocean Ruins"), Map.entry(id("pillager_outposts"), "Pillager Outposts"),
            Map.entry(id("ruined_portals"), "Ruined Portals"), Map.entry(id("nether_fossils"), "Nether Fossils"),
            Map.entry(id("buried_treasure"), "Buried Treasure"), Map.entry(id("trail_ruins"), "Trail Ruins"));

    public AgeInstability {
        if (version < 1 || version > CURRENT_VERSION) throw new IllegalArgumentException("Unsupported instability version " + version);
        // The list is copied before it is summed, so the checked invariant cannot be broken later
        // through the caller's list.
        breakdown = List.copyOf(breakdown);
        // The score must equal the breakdown's sum; for example, contributions of 500 and 100
        // require a score of 600.
        if (score < 0 || score != breakdown.stream().mapToInt(Contribution::points).sum()) {
            throw new IllegalArgumentException("Instability score does not match breakdown");
        }
    }

    /** Explicit neutral provenance for an Age that predates frozen instability scoring. */
    public static AgeInstability legacyNeutral() {
        // A page index of -1 marks a contribution that is not tied to any page.
        return new AgeInstability(1, 0, List.of(new Contribution("legacy_neutral", -1, 0, "Age predates frozen instability scoring")));
    }

    static AgeInstability compute(AgeGenerationPlan plan, AgeTraits traits, RegistryAccess registries) {
        // `Long.MIN_VALUE` means no seed, so a plan-less Age gets an inherited sky instead of a
        // seeded random one.
        return compute(plan, traits, registries, Long.MIN_VALUE);
    }

    static AgeInstability compute(
            AgeGenerationPlan plan, AgeTraits traits, RegistryAccess registries, long ageSeed) {
        Objects.requireNonNull(traits, "traits");
        var contributions = new ArrayList<Contribution>();
        // An Age without a plan gets only a zero-point baseline plus any lighting and sun costs
        // below.
        if (plan == null) {
            contributions.add(new Contribution(
                    "random_baseline", -1, 0, "Page-free or Link-Panel-only Age"));
        } else {
            contributions.add(new Contribution("authored_baseline", -1, 0, "Authored Age"));
            // Plans older than version 4 carry only a precomputed writing cost, which is recorded
            // as one lump contribution.
            if (plan.version() < 4) {
                contributions.add(new Contribution("legacy_writing", -1, plan.writingInstability(), "Writing cost frozen by the original Age plan"));
            } else {
                var parsed = WritingGrammar.parse(plan.writing());
                // The writing is reparsed and must still be creatable with the same cost the plan
                // stored; otherwise scoring aborts with an exception.
                if (!parsed.canCreate() || parsed.writingInstability() != plan.writingInstability()) {
                    throw new IllegalArgumentException("Writing changed between Age compilation and scoring");
                }
                // Each grammar diagnostic becomes its own contribution, using its lowercased code
                // as the reason.
                for (var diagnostic : parsed.diagnostics()) {
                    contributions.add(new Contribution(diagnostic.code().name().toLowerCase(Locale.ROOT),
                            diagnostic.index(), diagnostic.instability(), diagnostic.message()));
                }
            }
            addAuditedSymbolCosts(plan, registries, contributions);
        }
        // Bright lighting is charged here only when no lighting page exists, meaning the
        // brightness came from the seed. An authored bright page is charged per page in
        // `addAuditedSymbolCosts` instead.
        if (traits.lighting() == AgeTraits.Lighting.BRIGHT && (plan == null || plan.symbols().stream().noneMatch(
                symbol -> symbol.semantics().role() == SymbolSemantics.Role.LIGHTING))) {
            contributions.add(new Contribution("bright_lighting", -1, BRIGHT_LIGHTING_COST, "Seeded bright lighting"));
        }
        // The sky is seeded-random when there is no plan but a seed is given, inherited and empty
        // when there is neither, and compiled from the plan otherwise.
        var sky = plan == null && ageSeed != Long.MIN_VALUE
                ? AgeSkyProfile.random(ageSeed, traits)
                : plan == null
                ? new AgeSkyProfile(AgeSkyProfile.Style.INHERITED, -1, List.of())
                : AgeSkyProfile.compile(plan, traits);
        int seenSuns = 0;
        // The first two suns are free and each later sun costs 1000 per sun beyond two. The third
        // sun costs 1000 and the fourth 2000, so four suns total 3000.
        for (var body : sky.bodies()) if (body.kind() == AgeSkyProfile.Kind.SUN && ++seenSuns > 2) {
            int points = 1000 * (seenSuns - 2);
            contributions.add(new Contribution("extra_sun", -1, points, "Sun " + seenSuns + " adds growing instability"));
        }
        return new AgeInstability(CURRENT_VERSION, contributions.stream().mapToInt(Contribution::points).sum(),
                contributions);
    }

    /**
     * Walks the plan's pages in order and appends per-page costs. `structureCounts` tracks how
     * many pages of each structure have been seen so far, so each page knows its occurrence
     * number.
     */
    private static void addAuditedSymbolCosts(AgeGenerationPlan plan, RegistryAccess registries,
                                              List<Contribution> contributions) {
        var structureCounts = new HashMap<ResourceLocation, Integer>();
        boolean cave = AgeBiomeSelection.isCave(plan.runtimeProfile());
        for (var symbol : plan.symbols()) {
            // In Cave terrain, each sky, weather or time-modifier page costs 100. Other roles add
            // nothing here, and every page still goes on to the checks below.
            if (cave) switch (symbol.semantics().role()) {
                case WEATHER, SEASON, CELESTIAL, PERIOD_MODIFIER, PHASE_MODIFIER,
                        ANGLE_MODIFIER, DIRECTION_MODIFIER -> contributions.add(new Contribution(
                                "cave_ignored_" + symbol.semantics().role().id(), symbol.index(),
                                INEFFECTIVE_CAVE_PAGE_COST,
                                "Sky or weather page has no effect in Cave terrain"));
                default -> {
                }
            }
            if (symbol.semantics().role() == SymbolSemantics.Role.ENVIRONMENT
                    && symbol.semantics().value() instanceof SymbolSemantics.ChoiceValue envChoice
                    && envChoice.id().equals("accelerated")) {
                // An accelerated-environment page costs a flat 1000 per page.
                contributions.add(new Contribution("accelerated", symbol.index(),
                        1000, "Authored accelerated random ticks"));
            } else if (symbol.semantics().role() == SymbolSemantics.Role.CORRUPTED) {
                String size = ((SymbolSemantics.ChoiceValue) symbol.semantics().value()).id();
                // The page's size choice picks the cost through `corruptedCost`, which throws for
                // an unknown size.
                int cost = corruptedCost(size);
                contributions.add(new Contribution("corrupted_" + size, symbol.index(), cost,
                        "Legacy corrupted " + size + " feature page"));
            } else if (symbol.semantics().role() == SymbolSemantics.Role.LIGHTING
                    && symbol.semantics().value() instanceof SymbolSemantics.ChoiceValue lightingChoice
                    && lightingChoice.id().equals("bright")) {
                contributions.add(new Contribution("bright_lighting", symbol.index(),
                        BRIGHT_LIGHTING_COST, "Authored bright lighting"));
            } else if (symbol.semantics().role() == SymbolSemantics.Role.FEATURE
                    && symbol.semantics().value() instanceof SymbolSemantics.ResourceValue resource) {
                // Named structures are looked up first, then ruins template pages by their
                // fallback name. Any other feature is skipped entirely and never counted.
                String name = COUNTED_STRUCTURES.get(resource.id());
                if (name == null && RuinsTemplatePages.isSymbol(resource.id())) name = RuinsTemplatePages.fallbackName(resource.id());
                if (name == null) continue;
                // The counter is incremented before any cost is applied, so the first page of a
                // structure is occurrence 1.
                int count = structureCounts.merge(resource.id(), 1, Integer::sum);
                // The forced-biome cost applies only to named structures, not ruins template
                // pages. It costs 100 for every such page, whatever its occurrence.
                if (COUNTED_STRUCTURES.containsKey(resource.id())
                        && AgeStructureSelection.requiresBiomeOverride(resource.id(), plan.biomeSelection(), registries)) {
                    contributions.add(new Contribution("forced_biome_" + resource.id().getPath(), symbol.index(),
                            FORCED_STRUCTURE_BIOME_COST, name + " occurrence " + count
                            + " is forced into an unsupported biome"));
                }
                // For example, five Villages pages make occurrences 4 and 5 cost 100 each.
                int cost = featureCost(resource.id(), count);
                if (cost > 0) contributions.add(new Contribution("excess_" + resource.id().getPath(), symbol.index(),
                        cost, name + " occurrence " + count
                        + " exceeds Legacy's first three free occurrences"));
            }
        }
    }

    /**
     * Returns 0 for features that are neither named structures nor ruins template pages, and for
     * the first three occurrences. Returns 100 from the fourth occurrence on, and rejects
     * occurrences below 1.
     */
    static int featureCost(ResourceLocation feature, int occurrence) {
        if (occurrence < 1) throw new IllegalArgumentException("Feature occurrence must be positive");
        return !COUNTED_STRUCTURES.containsKey(feature) && !RuinsTemplatePages.isSymbol(feature)
                || occurrence <= 3
                ? 0
                : EXCESS_LEGACY_STRUCTURE_COST;
    }

    /**
     * Smaller corrupted pages cost more: small costs 2000, medium 1000 and large 0.
     */
    static int corruptedCost(String size) {
        return switch (size) {
            case "small" -> 2000;
            case "medium" -> 1000;
            case "large" -> 0;
            default -> throw new IllegalArgumentException("Unknown corrupted page size " + size);
        };
    }

    public Totals totals() {
        // With no bonus or penalty, the effective score equals the base score. This satisfies the
        // `Totals` check because the score is never negative.
        return new Totals(score, 0, 0, score);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("rivencraft", path);
    }

    /**
     * Writes the version and score, plus one compound per contribution in breakdown order.
     */
    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.putInt("Version", version);
        tag.putInt("Score", score);
        var entries = new ListTag();
        for (var item : breakdown) {
            var entry = new CompoundTag();
            entry.putString("Reason", item.reason());
            entry.putInt("PageIndex", item.pageIndex());
            entry.putInt("Points", item.points());
            entry.putString("Detail", item.detail());
            entries.add(entry);
        }
        tag.put("Breakdown", entries);
        return tag;
    }

    public static AgeInstability load(CompoundTag tag) {
        // A missing list loads as an empty breakdown, and missing numbers read as 0. A missing
        // version therefore fails the constructor's version check.
        var source = tag.getList("Breakdown", Tag.TAG_COMPOUND);
        var breakdown = new ArrayList<Contribution>();
        for (int i = 0; i < source.size(); i++) {
            var entry = source.getCompound(i);
            breakdown.add(new Contribution(entry.getString("Reason"), entry.getInt("PageIndex"),
                    entry.getInt("Points"), entry.getString("Detail")));
        }
        return new AgeInstability(tag.getInt("Version"), tag.getInt("Score"), breakdown);
    }

    public record Contribution(String reason, int pageIndex, int points, String detail) {
        /**
         * The reason must be non-blank, the page index must be -1 or a page position, and the
         * points must be non-negative.
         */
        public Contribution {
            Objects.requireNonNull(reason, "reason");
            Objects.requireNonNull(detail, "detail");
            if (reason.isBlank() || pageIndex < -1 || points < 0) {
                throw new IllegalArgumentException("Invalid instability contribution");
            }
        }
    }

    public record Totals(int baseScore, int stabilityBonus, int instabilityPenalty, int effectiveScore) {
        /**
         * The effective score is clamped at zero; for example, base 600, penalty 100 and bonus
         * 1000 give 0.
         */
        public Totals {
            if (baseScore < 0 || stabilityBonus < 0 || instabilityPenalty < 0
                    || effectiveScore != Math.max(0, baseScore + instabilityPenalty - stabilityBonus)) {
                throw new IllegalArgumentException("Invalid instability totals");
            }
        }
    }
}
