/*
 * Game tests that check how AgeRegistrySavedData creates, scores and stores Age definitions, so
 * that an Age keeps its identity, seed, frozen plan and instability score across reloads. Most
 * tests create or look up Ages with resolveOrCreate on the test level. They then write the
 * registry with save, read it back with load, and compare the reloaded definition with the one in
 * memory. Other tests build "Ages" compound lists by hand, or edit saved tags, to drive the load
 * path for older or altered saves. Two helpers support the scoring checks: one builds writings
 * with repeated structure pages, the other sums instability points while leaving out celestial
 * contributions.
 */
package net.priredor.rivencraft.book;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.priredor.rivencraft.compat.RuinsTemplatePages;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.WritingEntry;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTestHolder registers these tests under the rivencraft namespace.
 * PrefixGameTestTemplate(false) makes the template name "empty" resolve as written instead of
 * being prefixed with the class name.
 */
@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class AgePersistenceGameTests {
    /**
     * Only static test methods and helpers live here, so the holder has no instances.
     */
    private AgePersistenceGameTests() {
    }

    @GameTest(template = "empty")
    public static void modifierSeedChangePersistsWithoutChangingAgeIdentity(GameTestHelper helper) {
        // A random UUID gives each run a new Age in the level's shared registry, so it cannot
        // collide with Ages created by other tests.
        UUID id = UUID.randomUUID();
        AgeDefinition original = AgeRegistrySavedData.resolveOrCreate(
                helper.getLevel(), new AgeReference(id, "Reseed " + id));
        AgeRegistrySavedData registry = AgeRegistrySavedData.get(helper.getLevel());
        // Picks a seed that must differ from the rolled one. If the original seed is 987654321 the
        // test uses 987654322, otherwise 987654321, so the equality checks below cannot pass by
        // coincidence.
        long newSeed = original.seed() == 987654321L ? 987654322L : 987654321L;
        helper.assertTrue(registry.reseed(helper.getLevel().getServer(), id, newSeed),
                "An unoccupied Age must accept a new seed");
        // Reads the record back through find instead of reusing original, so the checks see what
        // the registry actually stored after reseed.
        AgeDefinition changed = registry.find(id).orElseThrow();
        helper.assertValueEqual(changed.id(), original.id(),
                "Reseeding must preserve the Age identity");
        helper.assertValueEqual(changed.dimensionId(), original.dimensionId(),
                "Reseeding must preserve its dimension and existing chunk location");
        helper.assertValueEqual(changed.seed(), newSeed, "The new generator seed must be saved");
        // save writes the whole registry into a new CompoundTag and load builds a registry from
        // that tag, so this find sees only what was serialized.
        AgeDefinition restored = AgeRegistrySavedData.load(
                registry.save(new CompoundTag(), helper.getLevel().registryAccess()),
                helper.getLevel().registryAccess()).find(id).orElseThrow();
        helper.assertValueEqual(restored.seed(), newSeed, "The new seed must survive reload");
        // ensureLoaded yields the runtime ServerLevel for a definition, or null when it will not
        // load one, as the retired-Age test relies on. getSeed on the result shows which seed new
        // chunks use.
        ServerLevel ageLevel = AgeDimensionService.ensureLoaded(helper.getLevel().getServer(), changed);
        helper.assertTrue(ageLevel != null, "The reseeded Age must reload");
        helper.assertValueEqual(ageLevel.getSeed(), newSeed,
                "The runtime level must use the saved seed for new chunks");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void retiredAgeIdentitySurvivesSaveAndCannotLoad(GameTestHelper helper) {
        UUID id = UUID.randomUUID();
        AgeReference reference = new AgeReference(id, "Retired " + id);
        AgeDefinition age = AgeRegistrySavedData.resolveOrCreate(helper.getLevel(), reference);
        AgeRegistrySavedData registry = AgeRegistrySavedData.get(helper.getLevel());
        // markDead reports whether the tombstone changed. The first call on an id returns true and
        // a repeat call returns false.
        helper.assertTrue(registry.markDead(id), "The first retirement must set the tombstone");
        helper.assertTrue(!registry.markDead(id), "Retirement must be idempotent");
        // Passes the definition obtained before retirement, the way an old book would still carry
        // it, and expects null instead of a level.
        helper.assertTrue(AgeDimensionService.ensureLoaded(helper.getLevel().getServer(), age) == null,
                "A retired Age must never load from an old book");
        AgeRegistrySavedData restored = AgeRegistrySavedData.load(
                registry.save(new CompoundTag(), helper.getLevel().registryAccess()),
                helper.getLevel().registryAccess());
        // After reload the Age must be flagged dead and still resolve through find, so its UUID
        // stays reserved rather than being dropped from the registry.
        helper.assertTrue(restored.isDead(id) && restored.find(id).isPresent(),
                "Both the retired flag and reserved Age identity must survive reload");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void authoredPlanRetainsResolvedMeaningAndAgeIdentity(GameTestHelper helper) {
        // A link panel followed by five symbol pages. The plan check below expects exactly five
        // resolved symbols, so the link panel is not among them.
        OrderedWriting writing = new OrderedWriting(List.of(
                WritingEntry.linkPanel(),
                WritingEntry.symbol(new SymbolReference(
                        ResourceLocation.parse("rivencraft:terrain/standard"))),
                WritingEntry.symbol(new SymbolReference(
                        ResourceLocation.parse("rivencraft:weather/normal"))),
                WritingEntry.symbol(new SymbolReference(
                        ResourceLocation.parse("rivencraft:lighting/normal"))),
                WritingEntry.symbol(new SymbolReference(
                        ResourceLocation.parse("rivencraft:celestial/normal_time"))),
                WritingEntry.symbol(new SymbolReference(
                        ResourceLocation.parse("rivencraft:feature/flowers")))));
        UUID id = UUID.randomUUID();
        AgeReference reference = new AgeReference(id, "Authored Plan " + id);
        AgeDefinition created = AgeRegistrySavedData.resolveOrCreate(helper.getLevel(), reference, writing);
        helper.assertTrue(created.plan() != null, "Authored writing must create a frozen plan");
        // Plan version 4 is asserted as a literal, so a change to the plan format must update this
        // expectation.
        helper.assertValueEqual(created.plan().version(), 4,
                "The plan format must be explicitly versioned");
        helper.assertValueEqual(created.plan().ageSeed(), created.seed(),
                "The Age seed must be captured in the immutable plan");
        helper.assertValueEqual(created.plan().writing(), writing, "The original page order must be retained");
        helper.assertValueEqual(created.plan().symbols().size(), 5,
                "Every symbol must be resolved in order");
        // The writing contains terrain/standard, so the generation profile must be STANDARD rather
        // than one chosen from the seed.
        helper.assertValueEqual(created.generationProfile(), AgeGenerationProfiles.STANDARD,
                "Authored terrain must replace the seed-selected random terrain");
        // The runtimeProfile stored in the plan must equal what AgeRuntimeProfiles.resolve returns
        // for STANDARD when the Age is created.
        helper.assertValueEqual(created.plan().runtimeProfile(),
                AgeRuntimeProfiles.resolve(AgeGenerationProfiles.STANDARD),
                "The plan must snapshot the runtime profile instead of looking it up after reload");

        // Same UUID, a different name and an empty writing. The test expects the stored definition
        // back unchanged, including its original name and plan.
        AgeDefinition sameId = AgeRegistrySavedData.resolveOrCreate(
                helper.getLevel(), new AgeReference(id, "Renamed"), OrderedWriting.EMPTY);
        helper.assertValueEqual(sameId, created, "The same Age UUID must never reroll from a later book");

        AgeRegistrySavedData registry = AgeRegistrySavedData.get(helper.getLevel());
        AgeDefinition restored = AgeRegistrySavedData.load(
                registry.save(new CompoundTag(), helper.getLevel().registryAccess()),
                helper.getLevel().registryAccess()).find(id).orElseThrow();
        // Compares whole records first, then the instability parts one by one, so a failure
        // message shows which part changed.
        helper.assertValueEqual(restored, created, "The complete plan must survive a saved-data round trip");
        helper.assertValueEqual(restored.instability(), created.instability(),
                "The complete instability breakdown must survive reload");
        helper.assertValueEqual(restored.instabilityPlan(), created.instabilityPlan(),
                "The selected provider levels must not reroll on reload");
        // registry.instability(id) is the diagnostic lookup. It must return the same score that
        // the definition carries.
        helper.assertValueEqual(registry.instability(id).orElseThrow(), created.instability(),
                "The server diagnostic query must return the saved score");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void instabilitySeparatesStableAndDefectiveWriting(GameTestHelper helper) {
        // Stable writing: link panel, terrain, then lighting, with no weather or celestial pages.
        // The test expects it to add no non-celestial points.
        OrderedWriting stable = new OrderedWriting(List.of(
                WritingEntry.linkPanel(),
                WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:terrain/standard"))),
                WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:lighting/normal")))));
        // Lighting comes before terrain and terrain repeats. Page indices count the link panel as
        // 0, so lighting is page 1 and the terrain pages are 2 and 3; the duplicate is reported at
        // page 3.
        OrderedWriting defective = new OrderedWriting(List.of(
                WritingEntry.linkPanel(),
                WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:lighting/normal"))),
                WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:terrain/standard"))),
                WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:terrain/standard")))));

        AgeDefinition stableAge = AgeRegistrySavedData.resolveOrCreate(
                helper.getLevel(), new AgeReference(UUID.randomUUID(), "Stable Writing"), stable);
        AgeDefinition defectiveAge = AgeRegistrySavedData.resolveOrCreate(
                helper.getLevel(), new AgeReference(UUID.randomUUID(), "Defective Writing"), defective);

        // nonCelestialInstability drops extra_sun parts, which can come from seeded celestial
        // traits, so these totals depend only on the written pages.
        helper.assertValueEqual(nonCelestialInstability(stableAge), 0,
                "Missing seeded branches do not add instability");
        // The 600 points are the out-of-order and duplicate terrain contributions taken together.
        helper.assertValueEqual(nonCelestialInstability(defectiveAge), 600,
                "Out-of-order and repeated terrain pages each add their saved penalty");
        helper.assertTrue(defectiveAge.instability().breakdown().stream()
                        .anyMatch(part -> part.reason().equals("duplicate") && part.pageIndex() == 3),
                "The score must explain the offending page");

        // Reuses the defective Age's UUID with the stable writing. The stored defective definition
        // must come back, so a later, better book cannot lower its score.
        AgeDefinition reused = AgeRegistrySavedData.resolveOrCreate(
                helper.getLevel(), new AgeReference(defectiveAge.id(), "Changed Name"), stable);
        helper.assertValueEqual(reused, defectiveAge, "Repeated book use must not rescore an Age");

        // Drop the saved provider selection so the entry only carries its score.
        CompoundTag scoreOnlySave = AgeRegistrySavedData.get(helper.getLevel())
                .save(new CompoundTag(), helper.getLevel().registryAccess());
        // Type 10 is the NBT compound tag id, so this reads the saved Ages list as compounds. The
        // entries are then edited in place inside scoreOnlySave.
        ListTag savedAges = scoreOnlySave.getList("Ages", 10);
        for (int index = 0; index < savedAges.size(); index++) {
            CompoundTag entry = savedAges.getCompound(index);
            // Only the defective Age loses its InstabilityPlan key. Other Ages in the shared
            // registry keep theirs.
            if (entry.getUUID("Id").equals(defectiveAge.id())) entry.remove("InstabilityPlan");
        }
        AgeRegistrySavedData migrated = AgeRegistrySavedData.load(scoreOnlySave, helper.getLevel().registryAccess());
        AgeDefinition migratedAge = migrated.find(defectiveAge.id()).orElseThrow();
        // With the plan key gone, the expected value is AgeInstabilityPlan.select applied to the
        // saved score and seed. This makes the rebuilt selection a pure function of data that is
        // still saved.
        helper.assertValueEqual(migratedAge.instabilityPlan(),
                AgeInstabilityPlan.select(defectiveAge.instability(), defectiveAge.seed()),
                "A score-only save must receive one deterministic provider migration");
        // Saves the migrated registry and loads it again. The selection produced by the migration
        // must come back identical.
        helper.assertValueEqual(AgeRegistrySavedData.load(
                        migrated.save(new CompoundTag(), helper.getLevel().registryAccess()),
                        helper.getLevel().registryAccess()).find(defectiveAge.id()).orElseThrow()
                        .instabilityPlan(), migratedAge.instabilityPlan(),
                "Migrated provider selection must then remain frozen");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void randomBaselineAndBrightBalanceAreFrozen(GameTestHelper helper) {
        // An EMPTY writing takes the random-Age path, which still records a random_baseline
        // contribution worth 0 points.
        AgeDefinition random = AgeRegistrySavedData.resolveOrCreate(
                helper.getLevel(), new AgeReference(UUID.randomUUID(), "Random Score"), OrderedWriting.EMPTY);
        helper.assertTrue(random.instability().breakdown().stream()
                        .anyMatch(part -> part.reason().equals("random_baseline") && part.points() == 0),
                "Random Ages require an explicit baseline entry");
        // The expected score is 500 when the seed rolled BRIGHT lighting and 0 otherwise. Together
        // with the 0-point baseline, this means no other random trait may add points to this Age.
        helper.assertValueEqual(random.instability().score(),
                random.traits().lighting() == AgeTraits.Lighting.BRIGHT ? 500 : 0,
                "Seeded bright lighting must use the audited balance cost");

        // Scores directly, with null as the first argument and traits that differ from
        // LEGACY_DEFAULTS only in BRIGHT lighting. This isolates the 500-point lighting cost.
        AgeInstability bright = AgeInstability.compute(null, new AgeTraits(
                AgeTraits.LEGACY_DEFAULTS.biomeDistribution(),
                AgeTraits.Lighting.BRIGHT,
                AgeTraits.LEGACY_DEFAULTS.weather(),
                AgeTraits.LEGACY_DEFAULTS.celestialPeriod(),
                AgeTraits.LEGACY_DEFAULTS.celestialAngle(),
                AgeTraits.LEGACY_DEFAULTS.celestialPhase()), helper.getLevel().registryAccess());
        helper.assertValueEqual(bright.score(), 500, "Bright lighting has the audited Legacy cost");
        // AgeInstability has its own save and load pair, and the record must compare equal after
        // passing through them.
        helper.assertValueEqual(AgeInstability.load(bright.save()), bright,
                "A score must survive its own versioned round trip");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void auditedSymbolCostsAreCountedAndAgeScoped(GameTestHelper helper) {
        // These four structures are scored through full writings, built by structureWriting with
        // three and with four copies of the feature page.
        List<String> legacyStructures = List.of("mineshafts", "nether_fortresses", "strongholds", "villages");
        for (String structure : legacyStructures) {
            AgeDefinition three = AgeRegistrySavedData.resolveOrCreate(
                    helper.getLevel(), new AgeReference(UUID.randomUUID(), "Three " + structure),
                    structureWriting(structure, 3));
            AgeDefinition four = AgeRegistrySavedData.resolveOrCreate(
                    helper.getLevel(), new AgeReference(UUID.randomUUID(), "Four " + structure),
                    structureWriting(structure, 4));
            helper.assertValueEqual(nonCelestialInstability(three), 0,
                    "The first three " + structure + " pages retain Legacy's zero cost");
            helper.assertValueEqual(nonCelestialInstability(four), 100,
                    "The fourth " + structure + " page must add Legacy's 100-point cost");
            // structureWriting puts five pages before the features (link panel at 0 through
            // lighting at 4), so feature copies land at indices 5, 6, 7 and 8. The fourth copy, at
            // index 8, must carry the excess_ cost.
            helper.assertTrue(four.instability().breakdown().stream()
                            .anyMatch(part -> part.reason().equals("excess_" + structure) && part.pageIndex() == 8),
                    "The excess structure cost must identify its authored page");
        }

        // The remaining structures are checked only through featureCost, whose second argument is
        // the occurrence number. Occurrences 1 and 3 cost 0; occurrences 4 and 5 cost 100 each.
        for (String structure : List.of(
                "bastions", "trial_chambers", "ancient_cities", "shipwrecks", "ocean_ruins",
                "pillager_outposts", "ruined_portals", "nether_fossils", "buried_treasure", "trail_ruins")) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("rivencraft", structure);
            helper.assertTrue(AgeInstability.featureCost(id, 1) == 0
                            && AgeInstability.featureCost(id, 3) == 0
                            && AgeInstability.featureCost(id, 4) == 100
                            && AgeInstability.featureCost(id, 5) == 100,
                    structure + " must follow the selected Legacy Mineshaft repeat rule");
        }
        helper.assertValueEqual(AgeInstability.featureCost(
                        ResourceLocation.parse("rivencraft:trial_chambers"), 4), 100,
                "Modern repeated structures must use the same deterministic scoring path");
        // dungeons stays at 0 even at its fourth occurrence, unlike the structure ids above.
        helper.assertValueEqual(AgeInstability.featureCost(
                        ResourceLocation.parse("rivencraft:dungeons"), 4), 0,
                "A Legacy-neutral feature must remain neutral when repeated");

        // symbolId maps a Ruins template file name to a symbol id. That id must follow the same
        // costs, 0, 0 and 100, at occurrences 1, 3 and 4.
        ResourceLocation ruin = RuinsTemplatePages.symbolId("ZombieHut.tml");
        helper.assertValueEqual(AgeInstability.featureCost(ruin, 1), 0,
                "The first Ruins template page is free like a standard structure");
        helper.assertValueEqual(AgeInstability.featureCost(ruin, 3), 0,
                "The first three copies of a Ruins page are free");
        helper.assertValueEqual(AgeInstability.featureCost(ruin, 4), 100,
                "Each Ruins page beyond the third adds 100 instability");

        // Two bright lighting pages after terrain. The expected 1500 is 500 for each page plus 500
        // for the second lighting controller.
        OrderedWriting duplicateBright = new OrderedWriting(List.of(
                WritingEntry.linkPanel(),
                WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:terrain/standard"))),
                WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:lighting/bright"))),
                WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:lighting/bright")))));
        AgeDefinition bright = AgeRegistrySavedData.resolveOrCreate(
                helper.getLevel(), new AgeReference(UUID.randomUUID(), "Double Bright"), duplicateBright);
        helper.assertValueEqual(nonCelestialInstability(bright), 1500,
                "Each Bright Lighting page costs 500 and the extra controller costs another 500");
        // Counting bright_lighting parts must give 2, so each page keeps its own entry instead of
        // being merged into one.
        helper.assertValueEqual(bright.instability().breakdown().stream()
                        .filter(part -> part.reason().equals("bright_lighting")).count(), 2L,
                "Every authored Bright Lighting occurrence must retain its own cost");
        // totals splits the score into base, stabilityBonus, instabilityPenalty and
        // effectiveScore. With bonus and penalty both 0, the effective score equals the base of
        // 1500.
        AgeInstability.Totals totals = bright.instability().totals();
        helper.assertValueEqual(totals.baseScore(), 1500,
                "Diagnostics must expose the immutable base score");
        helper.assertTrue(totals.stabilityBonus() == 0 && totals.instabilityPenalty() == 0
                        && totals.effectiveScore() == totals.baseScore(),
                "Dormant player bonus classes must not create mutable, cross-Age credit");
        // Saves the whole live registry, reads back the bright Age, and compares its totals
        // record.
        AgeDefinition restored = AgeRegistrySavedData.load(
                        AgeRegistrySavedData.get(helper.getLevel()).save(new CompoundTag(),
                                helper.getLevel().registryAccess()),
                        helper.getLevel().registryAccess()).find(bright.id()).orElseThrow();
        helper.assertValueEqual(restored.instability().totals(), totals,
                "The base/adjustment diagnostic must remain identical after reload");
        helper.succeed();
    }

    /**
     * Builds a writing from a fixed prefix (link panel, terrain, biome, single biome, normal
     * lighting) followed by count copies of rivencraft:feature/<structure>. nether_fortresses
     * switches to cave terrain and the nether_wastes biome; the other structures get standard
     * terrain and plains. With count 4 the writing has 9 entries, indices 0 through 8.
     */
    private static OrderedWriting structureWriting(String structure, int count) {
        boolean nether = structure.equals("nether_fortresses");
        List<WritingEntry> entries = new ArrayList<>(List.of(
                WritingEntry.linkPanel(),
                WritingEntry.symbol(new SymbolReference(ResourceLocation.parse(
                        nether ? "rivencraft:terrain/cave" : "rivencraft:terrain/standard"))),
                WritingEntry.symbol(new SymbolReference(ResourceLocation.parse(
                        nether ? "rivencraft:biome/nether_wastes" : "rivencraft:biome/plains"))),
                WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:biome/single"))),
                WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:lighting/normal")))));
        // A count of 0 or less leaves only the five-entry prefix.
        for (int index = 0; index < count; index++) {
            entries.add(WritingEntry.symbol(new SymbolReference(ResourceLocation.parse(
                    "rivencraft:feature/" + structure))));
        }
        return new OrderedWriting(entries);
    }

    @GameTest(template = "empty")
    public static void missingRegistryEntryDoesNotReinterpretAnOldAge(GameTestHelper helper) {
        UUID id = UUID.randomUUID();
        CompoundTag root = new CompoundTag();
        ListTag entries = new ListTag();
        // A hand-built entry with generation version 15, a UUID-derived dimension and default
        // traits, but without any score or plan keys. This shape makes load handle it as an Age
        // saved before scoring existed.
        entries.add(entry(id, "Old Age", 17L, AgeGenerationProfiles.STANDARD,
                15, 1L,
                AgeDefinition.dimensionId(id), new BlockPos(0, 64, 0), AgeTraits.LEGACY_DEFAULTS));
        root.put("Ages", entries);
        AgeRegistrySavedData old = AgeRegistrySavedData.load(
                root, helper.getLevel().registryAccess());
        // The missing score must become legacyNeutral, and the provider selection derived for it
        // must be empty.
        helper.assertValueEqual(old.instability(id).orElseThrow(), AgeInstability.legacyNeutral(),
                "Old Ages without a score must migrate to a neutral saved value");
        helper.assertTrue(old.instabilityPlan(id).orElseThrow().providers().isEmpty(),
                "Pre-score Ages must not acquire effects during migration");
        // A second save and load must still give the neutral value, so the migrated score is
        // written out and not only kept in memory.
        helper.assertValueEqual(AgeRegistrySavedData.load(
                        old.save(new CompoundTag(), helper.getLevel().registryAccess()),
                        helper.getLevel().registryAccess()).instability(id).orElseThrow(),
                AgeInstability.legacyNeutral(), "Neutral migration must persist after restart");

        OrderedWriting missing = new OrderedWriting(List.of(
                WritingEntry.linkPanel(),
                WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:missing_symbol")))));
        // The resolver returns Optional.empty for every symbol, so parsing must report that no Age
        // can be created. Unknown symbols stay fatal for new writings even though stored Ages
        // tolerate them below.
        helper.assertTrue(!WritingGrammar.parse(missing, symbol -> Optional.empty()).canCreate(),
                "Missing registry symbols remain fatal for new Ages");

        OrderedWriting authored = new OrderedWriting(List.of(
                WritingEntry.linkPanel(),
                WritingEntry.symbol(new SymbolReference(ResourceLocation.parse("rivencraft:terrain/standard")))));
        // Creates an authored Age from a link panel and terrain only. Its saved plan is then
        // edited so that the terrain symbol names an id that is not in the catalog.
        AgeDefinition created = AgeRegistrySavedData.resolveOrCreate(helper.getLevel(),
                new AgeReference(UUID.randomUUID(), "Catalog Snapshot"), authored);
        CompoundTag saved = AgeRegistrySavedData.get(helper.getLevel()).save(new CompoundTag(),
                helper.getLevel().registryAccess());
        ListTag savedAges = saved.getList("Ages", 10);
        for (int index = 0; index < savedAges.size(); index++) {
            CompoundTag savedAge = savedAges.getCompound(index);
            if (savedAge.getUUID("Id").equals(created.id())) {
                // In the saved plan, Writing index 1 is the terrain page after the link panel and
                // Resolved index 0 is the first resolved symbol. Both are rewritten before load.
                CompoundTag plan = savedAge.getCompound("GenerationPlan");
                plan.getList("Resolved", 10).getCompound(0)
                        .putString("Symbol", "rivencraft:removed_from_catalog");
                plan.getList("Writing", 10).getCompound(1)
                        .putString("Symbol", "rivencraft:removed_from_catalog");
            }
        }
        AgeDefinition restored = AgeRegistrySavedData.load(saved, helper.getLevel().registryAccess())
                .find(created.id()).orElseThrow();
        // The reloaded score must match the original, so loading does not rescore the Age from the
        // now-unknown symbol.
        helper.assertValueEqual(restored.instability(), created.instability(),
                "A removed symbol must not reroll or reinterpret the frozen instability score");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void randomFallbackDoesNotCreateAuthoredPlan(GameTestHelper helper) {
        // Neither book has a symbol page: one is EMPTY and the other holds only a link panel. Both
        // must give a null plan.
        AgeDefinition pageFree = AgeRegistrySavedData.resolveOrCreate(
                helper.getLevel(), new AgeReference(UUID.randomUUID(), "Page Free"), OrderedWriting.EMPTY);
        AgeDefinition panelOnly = AgeRegistrySavedData.resolveOrCreate(
                helper.getLevel(), new AgeReference(UUID.randomUUID(), "Panel Only"),
                new OrderedWriting(List.of(WritingEntry.linkPanel())));
        helper.assertTrue(pageFree.plan() == null && panelOnly.plan() == null,
                "Page-free and Link-Panel-only books must retain the random Age path");
        for (AgeDefinition age : List.of(pageFree, panelOnly)) {
            // Caps on the rolled random features: at most two with materials, at most one Skylands
            // filter, and at most two structure features.
            helper.assertTrue(age.randomFeatures().stream()
                            .filter(choice -> choice.material().isPresent()).count() <= 2,
                    "A random Age may roll at most two material features");
            helper.assertTrue(age.randomFeatures().stream()
                            .filter(choice -> AgeFeatureSelection.skylands(choice.id())).count() <= 1,
                    "A random Age may roll at most one Skylands filter");
            helper.assertTrue(age.randomFeatures().stream()
                            .filter(choice -> AgeStructureSelection.feature(choice.id())).count() <= 2,
                    "A random Age may roll at most two distinct structure features");
            // Skylands filters, crystal formations, star fissures and structure features must
            // carry no material. Every other choice needs a material that materialError accepts by
            // returning null.
            for (AgeFeatureSelection.Choice choice : age.randomFeatures()) {
                helper.assertTrue(!AgeFeatureSelection.skylands(choice.id())
                                && !choice.id().equals(AgeFeatureSelection.CRYSTAL_FORMATIONS)
                                && !choice.id().equals(AgeFeatureSelection.STAR_FISSURES)
                                && !AgeStructureSelection.feature(choice.id())
                                ? choice.material().isPresent()
                                && AgeFeatureSelection.materialError(choice) == null
                                : choice.material().isEmpty(),
                        "Random material features need valid blocks or fluids; material-free features need none");
            }
        }
        AgeRegistrySavedData registry = AgeRegistrySavedData.get(helper.getLevel());
        AgeRegistrySavedData restored = AgeRegistrySavedData.load(
                registry.save(new CompoundTag(), helper.getLevel().registryAccess()),
                helper.getLevel().registryAccess());
        // The randomFeatures list of the EMPTY-book Age must be identical after reload.
        helper.assertValueEqual(restored.find(pageFree.id()).orElseThrow().randomFeatures(), pageFree.randomFeatures(),
                "Random material features must survive a saved-data round trip");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void everyTraitCombinationRoundTripsWithoutRerolling(GameTestHelper helper) {
        // One hand-built entry per BiomeDistribution value. Lighting, weather and generation
        // profile cycle by the index modulo their counts, so they wrap around when there are more
        // distributions than values.
        ListTag entries = new ListTag();
        AgeTraits.BiomeDistribution[] distributions = AgeTraits.BiomeDistribution.values();
        AgeTraits.Lighting[] lightingValues = AgeTraits.Lighting.values();
        AgeTraits.Weather[] weatherValues = AgeTraits.Weather.values();
        for (int index = 0; index < distributions.length; index++) {
            // UUIDs are fixed and derived from the index, so the second loop can rebuild the same
            // ids without storing them.
            UUID id = new UUID(5929365240071323648L + index, 4703804202114088960L + index);
            // Celestial period is 0.0 at index 0 and 0.25 + index * 0.15 after that, for example
            // 0.4 at index 1 and 0.55 at index 2. Angle is index * 37.5 (75.0 at index 2) and
            // phase is index * 0.1.
            AgeTraits traits = new AgeTraits(
                    distributions[index],
                    lightingValues[index % lightingValues.length],
                    weatherValues[index % weatherValues.length],
                    index == 0 ? 0.0 : 0.25 + index * 0.15,
                    index * 37.5F,
                    index * 0.1F);
            entries.add(entry(id, "Persistent " + distributions[index], 9000L + index,
                    AgeGenerationProfiles.all().get(index % AgeGenerationProfiles.all().size()),
                    3 + index, 1200L + index,
                    ResourceLocation.fromNamespaceAndPath("rivencraft", "age/persistent_" + index),
                    new BlockPos(index, 70 + index, -index), traits));
        }

        CompoundTag root = new CompoundTag();
        root.put("Ages", entries);
        // The hand-built tags pass through load, then save, then load again. restored is compared
        // with first, which checks that a loaded definition serializes back without change.
        AgeRegistrySavedData first = AgeRegistrySavedData.load(root, helper.getLevel().registryAccess());
        CompoundTag serialized = first.save(new CompoundTag(), helper.getLevel().registryAccess());
        AgeRegistrySavedData restored = AgeRegistrySavedData.load(serialized, helper.getLevel().registryAccess());
        for (int index = 0; index < distributions.length; index++) {
            UUID id = new UUID(5929365240071323648L + index, 4703804202114088960L + index);
            helper.assertValueEqual(restored.find(id).orElseThrow(), first.find(id).orElseThrow(),
                    distributions[index] + " and its weather, lighting, celestial, and identity data must round-trip");
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void legacyDefinitionReceivesStableDefaults(GameTestHelper helper) {
        // A fixed UUID keeps the migrated id known in advance for the assertions below.
        UUID id = UUID.fromString("4d797374-6372-6166-7400-000000000001");
        // The legacy entry holds only Id, Name, Seed, GenerationProfile and CreatedGameTime.
        // Version, dimension, spawn, traits, plan and score are all absent.
        CompoundTag legacy = new CompoundTag();
        legacy.putUUID("Id", id);
        // The spaces on both sides test that migration trims the stored name to "Legacy Age".
        legacy.putString("Name", "  Legacy Age  ");
        legacy.putLong("Seed", 8_675_309L);
        legacy.putString("GenerationProfile", AgeDefinition.RANDOM_VANILLA_PROFILE.toString());
        legacy.putLong("CreatedGameTime", 42L);
        ListTag entries = new ListTag();
        entries.add(legacy);
        CompoundTag root = new CompoundTag();
        root.put("Ages", entries);

        AgeRegistrySavedData migrated = AgeRegistrySavedData.load(root, helper.getLevel().registryAccess());
        AgeDefinition definition = migrated.find(id).orElseThrow();
        helper.assertValueEqual(definition.id(), id, "Migration must retain the Age UUID");
        helper.assertValueEqual(definition.name(), "Legacy Age", "Migration must normalize and retain the Age name");
        helper.assertValueEqual(definition.seed(), 8_675_309L, "Migration must retain the Age seed");
        helper.assertValueEqual(definition.generationProfile(), AgeDefinition.RANDOM_VANILLA_PROFILE,
                "Migration must retain the legacy generation profile for deterministic runtime fallback");
        // A missing GenerationVersion must load as 1.
        helper.assertValueEqual(definition.generationVersion(), 1,
                "Definitions predating generation versions must receive version 1");
        helper.assertValueEqual(definition.dimensionId(), AgeDefinition.dimensionId(id),
                "Definitions predating named dimensions must retain the UUID-derived dimension");
        helper.assertValueEqual(definition.traits(), AgeTraits.LEGACY_DEFAULTS,
                "Definitions predating traits must receive stable legacy defaults");
        helper.assertTrue(definition.plan() == null,
                "Existing Ages must not be reinterpreted as authored plans during migration");
        helper.assertValueEqual(definition.instability(), AgeInstability.legacyNeutral(),
                "Old Ages must not be rescored from modern page rules");

        // A second round trip compares the reloaded definition with the migrated one. The defaults
        // filled in by the first load must be written out and stay fixed.
        CompoundTag serialized = migrated.save(new CompoundTag(), helper.getLevel().registryAccess());
        AgeDefinition reloaded = AgeRegistrySavedData.load(serialized, helper.getLevel().registryAccess())
                .find(id).orElseThrow();
        helper.assertValueEqual(reloaded, definition, "A migrated definition must not reroll on its next restart");
        helper.succeed();
    }

    /**
     * Sums contribution points but skips extra_sun entries, so seeded celestial results do not
     * shift the expected totals in the page-scoring tests. An empty breakdown sums to 0.
     */
    private static int nonCelestialInstability(AgeDefinition age) {
        return age.instability().breakdown().stream()
                .filter(part -> !part.reason().equals("extra_sun"))
                .mapToInt(AgeInstability.Contribution::points)
                .sum();
    }

    /**
     * Writes an entry under the key names that load reads: identity, name, seed, profile, version,
     * creation time, dimension, spawn split into SpawnX, SpawnY and SpawnZ, and a Traits compound.
     * Enums are stored by name(), the period as a double, and angle and phase as floats. No plan,
     * score or provider keys are written, so loading these entries goes through migration for
     * those parts.
     */
    private static CompoundTag entry(
            UUID id, String name, long seed, ResourceLocation profile, int version,
            long createdTime, ResourceLocation dimension, BlockPos spawn, AgeTraits traits) {
        CompoundTag entry = new CompoundTag();
        entry.putUUID("Id", id);
        entry.putString("Name", name);
        entry.putLong("Seed", seed);
        entry.putString("GenerationProfile", profile.toString());
        entry.putInt("GenerationVersion", version);
        entry.putLong("CreatedGameTime", createdTime);
        entry.putString("Dimension", dimension.toString());
        entry.putInt("SpawnX", spawn.getX());
        entry.putInt("SpawnY", spawn.getY());
        entry.putInt("SpawnZ", spawn.getZ());
        CompoundTag serializedTraits = new CompoundTag();
        serializedTraits.putString("BiomeDistribution", traits.biomeDistribution().name());
        serializedTraits.putString("Lighting", traits.lighting().name());
        serializedTraits.putString("Weather", traits.weather().name());
        serializedTraits.putDouble("CelestialPeriod", traits.celestialPeriod());
        serializedTraits.putFloat("CelestialAngle", traits.celestialAngle());
        serializedTraits.putFloat("CelestialPhase", traits.celestialPhase());
        entry.put("Traits", serializedTraits);
        return entry;
    }
}
