/*
 * Game tests for how written Age pages drive structure generation. They check that the
 * structure-set registry is filtered down to just the sets the pages name, that repeated pages
 * raise placement density, and that authored choices keep their order through a plan save and
 * reload. They also cover rejecting terrain a structure cannot use and charging instability when a
 * structure is forced into a biome it would not normally use. Each test builds its input from the
 * shared SETS table and the id, page and repeated helpers, and runs against the live level's
 * registries. Several tests also create Ages in the level's saved data.
 */
package net.priredor.rivencraft.book;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import net.priredor.rivencraft.mixin.StructurePlacementAccessor;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.WritingEntry;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are grouped under this batch name, and the disabled prefix lets every test use the bare
 * "empty" template name rather than one prefixed with the class name.
 */
@GameTestHolder("rivencraft_archive_generation")
@PrefixGameTestTemplate(false)
public final class AgeStructureGameTests {
    /**
     * Maps each structure feature name, a bare path in the rivencraft namespace, to the
     * structure-set id that page must enable. Fortresses and bastions point at rivencraft sets
     * rather than a builtin one, because the vanilla Nether complexes set is expected to stay
     * disabled. Map.ofEntries gives no iteration order, and the loops below do not rely on one.
     */
    private static final Map<String, ResourceLocation> SETS = Map.ofEntries(
            Map.entry("mineshafts", BuiltinStructureSets.MINESHAFTS.location()),
            Map.entry("nether_fortresses", id("fortresses")),
            Map.entry("strongholds", BuiltinStructureSets.STRONGHOLDS.location()),
            Map.entry("villages", BuiltinStructureSets.VILLAGES.location()),
            Map.entry("trial_chambers", BuiltinStructureSets.TRIAL_CHAMBERS.location()),
            Map.entry("bastions", id("bastions")),
            Map.entry("buried_treasure", BuiltinStructureSets.BURIED_TREASURES.location()),
            Map.entry("shipwrecks", BuiltinStructureSets.SHIPWRECKS.location()),
            Map.entry("ocean_ruins", BuiltinStructureSets.OCEAN_RUINS.location()),
            Map.entry("pillager_outposts", BuiltinStructureSets.PILLAGER_OUTPOSTS.location()),
            Map.entry("ruined_portals", BuiltinStructureSets.RUINED_PORTALS.location()),
            Map.entry("nether_fossils", BuiltinStructureSets.NETHER_FOSSILS.location()),
            Map.entry("ancient_cities", BuiltinStructureSets.ANCIENT_CITIES.location()),
            Map.entry("trail_ruins", BuiltinStructureSets.TRAIL_RUINS.location())
    );

    /**
     * Only static test methods live here, so instances are never needed.
     */
    private AgeStructureGameTests() {
    }

    /**
     * For every entry in SETS, a one-page selection must enable exactly its own set and none of
     * the other entries, which is 14 times 14 lookups in all.
     */
    @GameTest(template = "empty")
    public static void structurePagesGateDistinctVanillaSets(GameTestHelper helper) {
        HolderLookup.RegistryLookup<StructureSet> lookup = helper.getLevel().registryAccess()
                .lookupOrThrow(Registries.STRUCTURE_SET);
        for (Map.Entry<String, ResourceLocation> entry : SETS.entrySet()) {
            ResourceKey<StructureSet> setKey = ResourceKey.create(Registries.STRUCTURE_SET, entry.getValue());
            // Checking the unfiltered registry first separates a missing set from a filtering
            // failure.
            helper.assertTrue(lookup.get(setKey).isPresent(), entry.getKey() + " needs a registered structure set");

            // The choice id is the bare feature name, such as rivencraft:villages, which matches
            // the SETS key and not the page path.
            HolderLookup<StructureSet> filtered = AgeStructureSelection.filteredLookup(
                    lookup,
                    List.of(new AgeFeatureSelection.Choice(id(entry.getKey()), Optional.empty())));
            helper.assertTrue(filtered.get(setKey).isPresent(), entry.getKey() + " must enable its structure set");
            // Because the filter adds the fortress and bastion sets separately, the combined
            // vanilla set must be absent for every selection, or both structures would appear
            // together.
            helper.assertTrue(filtered.get(ResourceKey.create(
                            Registries.STRUCTURE_SET,
                            BuiltinStructureSets.NETHER_COMPLEXES.location())).isEmpty(),
                    "Vanilla Nether complexes must stay disabled to keep fortresses and bastions separate");
            for (Map.Entry<String, ResourceLocation> other : SETS.entrySet()) {
                // An entry is skipped against itself, since its own set was already required to be
                // present.
                if (other.getKey().equals(entry.getKey())) continue;
                helper.assertTrue(
                        filtered.get(ResourceKey.create(Registries.STRUCTURE_SET, other.getValue())).isEmpty(),
                        entry.getKey() + " must not enable " + other.getKey());
            }
        }

        // With no choices, none of the SETS ids may survive. Sets outside SETS are not checked
        // here.
        helper.assertTrue(AgeStructureSelection.filteredLookup(lookup, List.of()).listElements()
                        .noneMatch(holder -> SETS.containsValue(holder.key().location())),
                "An Age without structure pages must not inherit these structures from vanilla biomes");
        helper.succeed();
    }

    /**
     * Compiles a full writing into a plan, then checks the feature order, a save and load round
     * trip, the filtered registry, and a terrain compatibility error.
     */
    @GameTest(template = "empty")
    public static void authoredPagesPersistAndRejectIncompatibleTerrain(GameTestHelper helper) {
        RegistryAccess registries = helper.getLevel().registryAccess();
        OrderedWriting written = new OrderedWriting(List.of(
                WritingEntry.linkPanel(),
                page("terrain/standard"),
                page("biome/plains"),
                page("biome/single"),
                page("feature/mineshafts"),
                page("feature/villages"),
                page("feature/trial_chambers")));

        // The seed 149 is given both to the plan and to trait selection, so the compiled plan
        // depends only on this writing and that seed.
        AgeGenerationPlan plan = AgeGenerationPlan.compile(
                written, 149L, AgeGenerationProfiles.STANDARD, AgeTraits.select(149L), registries);
        // The pages "feature/mineshafts" and the others resolve to the bare ids such as
        // rivencraft:mineshafts. The link panel and the terrain and biome pages contribute no
        // choices.
        List<AgeFeatureSelection.Choice> expected = AgeFeatureSelection.resolved(plan);
        helper.assertValueEqual(expected.stream().map(AgeFeatureSelection.Choice::id).toList(),
                List.of(id("mineshafts"), id("villages"), id("trial_chambers")),
                "Authored structure pages must retain their order");
        // Compared with assertValueEqual, so the reloaded plan must give a list equal to the
        // original, element by element and in the same order.
        helper.assertValueEqual(
                AgeFeatureSelection.resolved(AgeGenerationPlan.load(plan.save())),
                expected,
                "Authored structure choices must survive an Age plan reload");

        HolderLookup<StructureSet> filtered = AgeStructureSelection.filteredLookup(
                registries.lookupOrThrow(Registries.STRUCTURE_SET), expected);
        helper.assertTrue(filtered.get(ResourceKey.create(
                Registries.STRUCTURE_SET, BuiltinStructureSets.VILLAGES.location())).isPresent(),
                "Village set must be enabled");
        // Pillager outposts are a separate set from villages, so writing Villages alone must not
        // bring them in.
        helper.assertTrue(filtered.get(ResourceKey.create(
                Registries.STRUCTURE_SET, BuiltinStructureSets.PILLAGER_OUTPOSTS.location())).isEmpty(),
                "Unwritten outposts must stay disabled");

        // Bastions checked against the runtime "standard" profile must produce a non-null message
        // naming Cave terrain. A null return would mean the page is accepted.
        String error = AgeStructureSelection.error(id("bastions"),
                AgeRuntimeProfiles.profiles().get(id("standard")), null, registries);
        helper.assertTrue(error != null && error.contains("Cave terrain"),
                "Bastion page must not silently run on Standard terrain");
        helper.succeed();
    }

    /**
     * Compares each placement rebuilt from two identical pages against the registry's unmodified
     * one-page placement, for three different placement kinds.
     */
    @GameTest(template = "empty")
    public static void repeatedStructurePagesIncreasePlacementFrequency(GameTestHelper helper) {
        HolderLookup.RegistryLookup<StructureSet> lookup = helper.getLevel().registryAccess()
                .lookupOrThrow(Registries.STRUCTURE_SET);
        RandomSpreadStructurePlacement oneVillage = (RandomSpreadStructurePlacement) lookup
                .getOrThrow(BuiltinStructureSets.VILLAGES)
                .value()
                .placement();
        RandomSpreadStructurePlacement twoVillages = (RandomSpreadStructurePlacement) AgeStructureSelection
                .filteredLookup(lookup, repeated("villages", 2))
                .getOrThrow(BuiltinStructureSets.VILLAGES)
                .value()
                .placement();

        // The grid shrinks from 34 to 24 chunks. Cell area goes from 34 times 34, or 1156 chunks,
        // to 24 times 24, or 576 chunks, which is about 2.007 times as many attempts per area.
        helper.assertTrue(oneVillage.spacing() == 34 && twoVillages.spacing() == 24,
                "A second Village page must approximately double density by reducing grid spacing");

        RandomSpreadStructurePlacement oneMineshaft = (RandomSpreadStructurePlacement) lookup
                .getOrThrow(BuiltinStructureSets.MINESHAFTS)
                .value()
                .placement();
        RandomSpreadStructurePlacement twoMineshafts = (RandomSpreadStructurePlacement) AgeStructureSelection
                .filteredLookup(lookup, repeated("mineshafts", 2))
                .getOrThrow(BuiltinStructureSets.MINESHAFTS)
                .value()
                .placement();
        // Mineshafts keep spacing 1, a placement test in every chunk, so density can only rise
        // through frequency. That value is read through the mixin accessor interface.
        float oneFrequency = ((StructurePlacementAccessor) oneMineshaft).rivencraft$frequency();
        float twoFrequency = ((StructurePlacementAccessor) twoMineshafts).rivencraft$frequency();
        // The tolerance absorbs float rounding when the doubled frequency is compared with the
        // computed one times 2.
        helper.assertTrue(oneMineshaft.spacing() == 1 && twoMineshafts.spacing() == 1
                        && Math.abs(twoFrequency - (oneFrequency * 2.0F)) < 0.000001F,
                "A second Mineshaft page must double its per-chunk probability");

        ConcentricRingsStructurePlacement oneStronghold = (ConcentricRingsStructurePlacement) lookup
                .getOrThrow(BuiltinStructureSets.STRONGHOLDS)
                .value()
                .placement();
        ConcentricRingsStructurePlacement twoStrongholds = (ConcentricRingsStructurePlacement) AgeStructureSelection
                .filteredLookup(lookup, repeated("strongholds", 2))
                .getOrThrow(BuiltinStructureSets.STRONGHOLDS)
                .value()
                .placement();
        // Ring distance stays fixed while spread and count double. With vanilla's 3 per ring and
        // 128 in total, the two-page version expects 6 and 256.
        helper.assertTrue(twoStrongholds.distance() == oneStronghold.distance()
                        && twoStrongholds.spread() == oneStronghold.spread() * 2
                        && twoStrongholds.count() == oneStronghold.count() * 2,
                "A second Stronghold page must double positions per ring and total positions");
        helper.succeed();
    }

    /**
     * Four Village pages with no terrain or biome pages must pass validation. Any missing biome
     * must then be filled from the seed with a biome that can host villages.
     */
    @GameTest(template = "empty")
    public static void repeatedStructuresConstrainSeedCompletedBiomes(GameTestHelper helper) {
        OrderedWriting fourVillages = new OrderedWriting(new ArrayList<>(java.util.stream.Stream.concat(
                        java.util.stream.Stream.of(WritingEntry.linkPanel()),
                        IntStream.range(0, 4).mapToObj(ignored -> page("feature/villages")))
                .toList()));
        // Only IllegalArgumentException is turned into a failure with its message. Any other
        // exception still fails the test, just without this explanation.
        try {
            AgeRegistrySavedData.validateNewWriting(helper.getLevel(), "four", fourVillages);
        } catch (IllegalArgumentException exception) {
            helper.fail("Four Village pages without explicit biome pages must use compatible seeded completion: "
                    + exception.getMessage());
        }
        helper.succeed();
    }

    /**
     * Two Villages are forced into a single-biome End Age. Creation must succeed, and the
     * instability must show one forced-biome charge per page.
     */
    @GameTest(template = "empty")
    public static void authoredVillagesOverrideBiomeWithInstability(GameTestHelper helper) {
        OrderedWriting writing = new OrderedWriting(List.of(
                WritingEntry.linkPanel(),
                page("terrain/standard"),
                page("biome/the_end"),
                page("biome/single"),
                page("feature/villages"),
                page("feature/villages")));

        AgeDefinition age;
        try {
            // A random UUID gives each run a fresh reference, so a new Age is created instead of
            // resolving one from an earlier run.
            age = AgeRegistrySavedData.resolveOrCreate(helper.getLevel(),
                    new AgeReference(java.util.UUID.randomUUID(), "Forced End Villages"), writing);
        } catch (IllegalArgumentException exception) {
            helper.fail("Authored Villages must be allowed outside vanilla Village biomes: "
                    + exception.getMessage());
            // The return keeps age definitely assigned for the compiler on the path after fail.
            return;
        }

        // Only contributions with reason forced_biome_villages are summed. Two pages at 100 each
        // give 200.
        helper.assertValueEqual(age.instability().breakdown().stream()
                        .filter(part -> part.reason().equals("forced_biome_villages"))
                        .mapToInt(AgeInstability.Contribution::points).sum(), 200,
                "Each of two Villages forced into The End biome must add 100 instability");
        // Counting entries as well as summing points rules out a single merged 200 charge.
        helper.assertValueEqual(age.instability().breakdown().stream()
                        .filter(part -> part.reason().equals("forced_biome_villages")).count(),
                2L,
                "Every forced Village occurrence must retain its own instability contribution");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void mixedEndAndTaigaVillagesChargeForEndPortion(GameTestHelper helper) {
        for (String firstBiome : List.of("the_end", "plains")) {
            OrderedWriting writing = new OrderedWriting(List.of(
                    WritingEntry.linkPanel(),
                    page("terrain/standard"),
                    page("biome/" + firstBiome),
                    page("biome/taiga"),
                    page("biome/tiled"),
                    page("lighting/normal"),
                    page("feature/villages"),
                    page("feature/villages")));
            AgeDefinition age = AgeRegistrySavedData.resolveOrCreate(helper.getLevel(),
                    new AgeReference(java.util.UUID.randomUUID(), "Mixed " + firstBiome), writing);

            // Other instability, such as any added when missing pages are completed from the seed,
            // is left out by filtering on the reason.
            int expected = firstBiome.equals("the_end") ? 200 : 0;
            helper.assertValueEqual(age.instability().breakdown().stream()
                            .filter(part -> part.reason().equals("forced_biome_villages"))
                            .mapToInt(AgeInstability.Contribution::points).sum(),
                    expected,
                    "Each Village page must charge 100 if any selected biome needs the override; seed-completed celestial instability is independent");
            helper.assertValueEqual(age.instability().breakdown().stream()
                            .filter(part -> part.reason().equals("forced_biome_villages")).count(),
                    firstBiome.equals("the_end") ? 2L : 0L,
                    "Compatible Taiga must not erase the End portion's forced-biome charges");
        }
        helper.succeed();
    }

    /**
     * Builds two structure states from the same End-only biome source to show that the planning
     * biomes, not the real source, let a forced Village through.
     */
    @GameTest(template = "empty")
    public static void forcedVillageSurvivesStructureStateBiomeGate(GameTestHelper helper) {
        RegistryAccess registries = helper.getLevel().registryAccess();
        HolderLookup.RegistryLookup<StructureSet> sets = registries.lookupOrThrow(Registries.STRUCTURE_SET);
        FixedBiomeSource end = new FixedBiomeSource(registries.lookupOrThrow(Registries.BIOME)
                .getOrThrow(Biomes.THE_END));
        List<AgeFeatureSelection.Choice> villages = repeated("villages", 1);
        RandomState random = helper.getLevel().getChunkSource().randomState();

        // With the real End source, the structure state drops the village set, because no possible
        // biome lists a village. This baseline shows the gate that planningBiomes must work
        // around.
        var baseline = net.minecraft.world.level.chunk.ChunkGeneratorStructureState.createForNormal(
                random, 42L, end, AgeStructureSelection.filteredLookup(sets, villages, end));
        helper.assertTrue(baseline.possibleStructureSets().stream()
                        .noneMatch(holder -> holder.unwrapKey()
                                .filter(net.minecraft.world.level.levelgen.structure.BuiltinStructureSets.VILLAGES::equals)
                                .isPresent()),
                "Vanilla rejects a Village structure set in a single End biome before the biome mixin runs");

        // Only the biome source differs from the baseline. The seed 42, the random state and the
        // filtered lookup are the same, so any change comes from planningBiomes.
        var planned = net.minecraft.world.level.chunk.ChunkGeneratorStructureState.createForNormal(
                random, 42L,
                AgeStructureSelection.planningBiomes(end, sets, villages),
                AgeStructureSelection.filteredLookup(sets, villages, end));
        helper.assertTrue(planned.possibleStructureSets().stream()
                        .anyMatch(holder -> holder.unwrapKey()
                                .filter(net.minecraft.world.level.levelgen.structure.BuiltinStructureSets.VILLAGES::equals)
                                .isPresent()),
                "The authored Village must survive the structure-state biome gate");
        // The first structure in the village set stands in for the set when checking that at least
        // one placement was actually produced.
        net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure> village =
                sets.getOrThrow(net.minecraft.world.level.levelgen.structure.BuiltinStructureSets.VILLAGES)
                        .value().structures().getFirst().structure();
        helper.assertTrue(!planned.getPlacementsForStructure(village).isEmpty(),
                "The forced Village must have an actual placement in the Age structure state");
        // Widening the planning biomes must not let biome-gated sets outside the selection, such
        // as desert pyramids, appear.
        helper.assertTrue(planned.possibleStructureSets().stream()
                        .noneMatch(holder -> holder.unwrapKey()
                                .filter(net.minecraft.world.level.levelgen.structure.BuiltinStructureSets.DESERT_PYRAMIDS::equals)
                                .isPresent()),
                "Planning biomes must not enable unrelated desert structures in the End Age");
        // planningBiomes must not change the source it is given. The real Age keeps a single End
        // biome.
        helper.assertTrue(end.possibleBiomes().size() == 1
                        && end.possibleBiomes().contains(registries.lookupOrThrow(Registries.BIOME)
                        .getOrThrow(Biomes.THE_END)),
                "The actual Age biome source must remain End-only");
        helper.succeed();
    }

    /**
     * Runs the same planning checks for shipwrecks and trial chambers, then creates a full End Age
     * for each and expects a total instability of exactly 100.
     */
    @GameTest(template = "empty")
    public static void otherAuthoredStructuresOverrideBiomeWithInstability(GameTestHelper helper) {
        RegistryAccess registries = helper.getLevel().registryAccess();
        HolderLookup.RegistryLookup<StructureSet> sets = registries.lookupOrThrow(Registries.STRUCTURE_SET);
        FixedBiomeSource end = new FixedBiomeSource(registries.lookupOrThrow(Registries.BIOME)
                .getOrThrow(Biomes.THE_END));
        RandomState random = helper.getLevel().getChunkSource().randomState();

        // Map.of gives no order, and each feature is checked on its own, so order does not matter.
        for (var entry : java.util.Map.of(
                "shipwrecks", BuiltinStructureSets.SHIPWRECKS,
                "trial_chambers", BuiltinStructureSets.TRIAL_CHAMBERS).entrySet()) {
            String feature = entry.getKey();
            List<AgeFeatureSelection.Choice> choices = repeated(feature, 1);
            var planned = net.minecraft.world.level.chunk.ChunkGeneratorStructureState.createForNormal(
                    random, 42L, AgeStructureSelection.planningBiomes(end, sets, choices),
                    AgeStructureSelection.filteredLookup(sets, choices, end));
            helper.assertTrue(planned.possibleStructureSets().stream()
                            .anyMatch(holder -> holder.unwrapKey().filter(entry.getValue()::equals).isPresent()),
                    "Authored " + feature + " must survive the structure-state biome gate");
            net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure> structure =
                    sets.getOrThrow(entry.getValue()).value().structures().getFirst().structure();
            helper.assertTrue(!planned.getPlacementsForStructure(structure).isEmpty(),
                    "Authored " + feature + " must have a placement in the End Age");

            // Lighting is set to normal and the terrain and biomes are all written, so the forced
            // structure is expected to be the only source of instability, giving a total score of
            // 100.
            OrderedWriting writing = new OrderedWriting(List.of(
                    WritingEntry.linkPanel(),
                    page("terrain/standard"),
                    page("biome/the_end"),
                    page("biome/single"),
                    page("lighting/normal"),
                    page("feature/" + feature)));
            AgeDefinition age = AgeRegistrySavedData.resolveOrCreate(helper.getLevel(),
                    new AgeReference(java.util.UUID.randomUUID(), "Forced " + feature), writing);
            helper.assertValueEqual(age.instability().score(), 100,
                    "An authored " + feature + " outside its normal biomes must add 100 instability");
        }
        helper.succeed();
    }

    /**
     * Returns count identical choices for the bare feature name. A count of 0 gives an empty list.
     */
    private static List<AgeFeatureSelection.Choice> repeated(String feature, int count) {
        return IntStream.range(0, count)
                .mapToObj(i -> new AgeFeatureSelection.Choice(id(feature), Optional.empty()))
                .toList();
    }

    /**
     * Every id in these tests is in the rivencraft namespace, both bare feature names and category
     * paths such as "biome/plains".
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("rivencraft", path);
    }

    /**
     * The path carries the category prefix, such as "feature/villages", and is wrapped as a symbol
     * entry in a writing.
     */
    private static WritingEntry page(String path) {
        return WritingEntry.symbol(new SymbolReference(id(path)));
    }
}
