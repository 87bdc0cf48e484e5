/*
 * Exercises the Age instability code through NeoForge game tests that each build fixtures in
 * memory, call static helpers of the hazard, scoring, plan, control and profile classes directly,
 * and assert exact results before calling succeed. The tests place no blocks. The level is needed
 * only for the protection checks and for registry access when serializing. The tests share no
 * state, and a failed assertion throws, so that test ends before succeed is reached.
 */
package net.priredor.rivencraft.book;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.priredor.rivencraft.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The holder value sets the namespace these tests are registered under. Turning off template
 * prefixing lets every test use the shared "empty" structure by name instead of a class-prefixed
 * one.
 */
@GameTestHolder("rivencraft_archive_instability")
@PrefixGameTestTemplate(false)
public final class InstabilityRegressionGameTests {
    private InstabilityRegressionGameTests() {
    }

    @GameTest(template = "empty")
    public static void multiplayerCandidatesStayLoadedDeduplicatedAndCapped(GameTestHelper helper) {
        // Chunks (0,0) and (8,0) stand for two players far apart. (0,1) is left out of the loaded
        // set, so it can never be reported as loaded.
        ChunkPos first = new ChunkPos(0, 0);
        ChunkPos second = new ChunkPos(8, 0);
        ChunkPos unloaded = new ChunkPos(0, 1);
        Set<ChunkPos> loaded = Set.of(first, second, new ChunkPos(1, 0));
        // The first chunk is listed twice with a budget of 2. The duplicate must be dropped and
        // input order kept, so the expected list is [first, second] rather than [first, first].
        List<ChunkPos> selected = AgeHazardProviders.candidateChunks(
                List.of(first, second, first), 2, loaded::contains);
        helper.assertValueEqual(selected, List.of(first, second),
                "Two players in different loaded areas must each contribute one candidate before expansion");
        // Restates the dedup rule as a distinct count of 2, alongside the exclusion of (0,1).
        helper.assertTrue(!selected.contains(unloaded) && selected.stream().distinct().count() == 2,
                "Unloaded and duplicate chunks must never enter the effect context");
        // Both chunks are loaded but the budget is 1, so only the first listed chunk may come
        // back.
        helper.assertValueEqual(
                AgeHazardProviders.candidateChunks(List.of(first, second), 1, loaded::contains),
                List.of(first), "The per-attempt chunk cap must be obeyed with multiple players");
        // A budget of 0 must return an empty list even though the chunk is loaded.
        helper.assertTrue(AgeHazardProviders.candidateChunks(List.of(first), 0, loaded::contains).isEmpty(),
                "A zero work budget must not inspect chunks");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void disablingEffectsCannotRerollFrozenPlan(GameTestHelper helper) {
        // A single fixture contribution of 20,000 gives a fixed score. Select with seed 741 turns
        // it into the plan that the Age record then stores.
        AgeInstability score = new AgeInstability(2, 20_000, List.of(
                new AgeInstability.Contribution("fixture", -1, 20_000, "regression score")));
        AgeInstabilityPlan plan = AgeInstabilityPlan.select(score, 741L);
        UUID id = UUID.randomUUID();
        // The full constructor receives both score and plan, so the later checks compare the
        // record's accessors against these exact values.
        AgeDefinition age = new AgeDefinition(id, "Policy fixture", 741L,
                AgeGenerationProfiles.STANDARD, 17, 0L, AgeDefinition.dimensionId(id), null,
                AgeTraits.LEGACY_DEFAULTS, null, null, List.of(), score, plan);

        // Disabling one Age id must leave a fresh random id enabled. This shows overrides are
        // keyed per Age and unknown ids report enabled.
        AgeInstabilityControls controls = new AgeInstabilityControls();
        controls.setEnabled(id, false);
        helper.assertTrue(!controls.enabled(id) && controls.enabled(UUID.randomUUID()),
                "An Age override must not spill into another Age");
        // Three argument combinations pin the policy. A false first argument blocks the provider,
        // and (true, false, true) also blocks it. (true, false, false) is the only combination
        // here that allows it.
        helper.assertTrue(
                !AgeInstabilityRuntime.policyAllowsProvider(false, true, false) &&
                        !AgeInstabilityRuntime.policyAllowsProvider(true, false, true) &&
                        AgeInstabilityRuntime.policyAllowsProvider(true, false, false),
                "Per-provider disable and world-mutation disable must block only their intended effects");
        // Flipping the control back on and then reading the record confirms that toggling changes
        // the controls object, not the stored score or plan.
        controls.setEnabled(id, true);
        helper.assertValueEqual(age.instability(), score, "Controls must not change the frozen score");
        helper.assertValueEqual(age.instabilityPlan(), plan,
                "Controls must not reroll the frozen provider plan");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void disabledGriefAndProtectedBlocksStayUntouched(GameTestHelper helper) {
        // Each of the four calls turns off one input: one of the three flags, or the budget set to
        // 0. Every one must deny block damage.
        helper.assertTrue(!AgeHazardProviders.destructiveBlocksAllowed(false, true, true, 16) &&
                        !AgeHazardProviders.destructiveBlocksAllowed(true, false, true, 16) &&
                        !AgeHazardProviders.destructiveBlocksAllowed(true, true, false, 16) &&
                        !AgeHazardProviders.destructiveBlocksAllowed(true, true, true, 0),
                "Every disabled destructive policy must prevent block damage");
        // All flags on with a budget of 1 is the smallest case here that must allow damage.
        helper.assertTrue(AgeHazardProviders.destructiveBlocksAllowed(true, true, true, 1),
                "The enabled path must still have a bounded block budget");

        // absolutePos converts the structure-relative (1,1,1) to world coordinates. far is 12
        // blocks away on both X and Z, which the last assertion requires to be outside the
        // protected arrival area.
        BlockPos spawn = helper.absolutePos(new BlockPos(1, 1, 1));
        BlockPos far = spawn.offset(12, 0, 12);
        UUID id = UUID.randomUUID();
        // This shorter constructor is given the spawn position. That is what lets stone at spawn
        // count as protected in the next check while the same stone at far does not.
        AgeDefinition age = new AgeDefinition(id, "Protected fixture", 1L,
                AgeGenerationProfiles.STANDARD, 17, 0L, AgeDefinition.dimensionId(id), spawn,
                AgeTraits.LEGACY_DEFAULTS);
        ServerLevel level = helper.getLevel();
        helper.assertTrue(AgeHazardProviders.protectedBlock(level, age, spawn,
                Blocks.STONE.defaultBlockState()), "Arrival blocks must be protected from an explosion");
        // These four states are checked at far, so their protection must come from the block kind
        // itself rather than from nearness to spawn.
        for (var state : List.of(Blocks.CHEST.defaultBlockState(),
                Blocks.NETHER_PORTAL.defaultBlockState(), Blocks.BEDROCK.defaultBlockState(),
                ModBlocks.CLOUD_PLATFORM.get().defaultBlockState())) {
            helper.assertTrue(AgeHazardProviders.protectedBlock(level, age, far, state),
                    "Block entities, portals, unbreakable blocks, and Rivencraft blocks must be protected");
        }
        helper.assertTrue(!AgeHazardProviders.protectedBlock(level, age, far,
                Blocks.STONE.defaultBlockState()), "Ordinary stone outside the protected arrival area remains eligible");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void generatedDiamondBlocksIncreaseLiveInstability(GameTestHelper helper) {
        ResourceLocation diamond = ResourceLocation.parse("minecraft:diamond_block");
        ResourceLocation ore = ResourceLocation.parse("minecraft:diamond_ore");
        // Exactly 400 sampled chunks must score 0, even at 10 diamond blocks per chunk (4,000 /
        // 400). The map of 2,000 ore over 500 chunks is the baseline sample.
        helper.assertValueEqual(AgeBlockInstability.score(Map.of(diamond, 4_000L), 400,
                        Map.of(ore, 2_000L), 500), 0,
                "Legacy's 400-chunk threshold must gate the live block component");

        // Worked case: 4,010 diamond blocks over 401 chunks is 10 per chunk. 1,604 ore over 401
        // chunks is 4 per chunk, equal to the baseline 2,000 over 500. So the whole 40,000 comes
        // from the diamond blocks.
        int score = AgeBlockInstability.score(Map.of(diamond, 4_010L, ore, 1_604L), 401,
                Map.of(ore, 2_000L), 500);
        helper.assertValueEqual(score, 40_000,
                "Ten generated diamond blocks per sampled chunk add substantial instability");
        // Ore alone at 4 per chunk matches the baseline rate and must add nothing.
        helper.assertValueEqual(AgeBlockInstability.score(Map.of(ore, 1_604L), 401,
                        Map.of(ore, 2_000L), 500), 0,
                "Natural ore abundance equal to the baseline must remain free");

        // The block score is wrapped as a one-contribution instability and fed to select with seed
        // 64. A non-empty provider list shows 40,000 is enough to unlock providers.
        AgeInstability effective = new AgeInstability(2, score, List.of(
                new AgeInstability.Contribution("block_profile", -1, score, "sampled excess")));
        helper.assertTrue(!AgeInstabilityPlan.select(effective, 64L).providers().isEmpty(),
                "A new effective score must unlock providers without replacing the authored base plan");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void commonModdedMaterialWeightsStayBounded(GameTestHelper helper) {
        // Going by the messages, the three flags of inferredModdedWeight are, in order, ore,
        // mineral block and fluid. Tin and an unknown id both yield 60 with only the first flag
        // set, while the unknown id yields 0 with no flag.
        ResourceLocation tin = ResourceLocation.parse("examplemod:deepslate_tin_ore");
        ResourceLocation uranium = ResourceLocation.parse("examplemod:raw_uranium_block");
        ResourceLocation oil = ResourceLocation.parse("examplemod:oil");
        ResourceLocation unknown = ResourceLocation.parse("examplemod:unknown_ore");
        helper.assertValueEqual(AgeBlockInstability.inferredModdedWeight(tin, true, false, false),
                60.0, "Common tin ore should use the low mineral tier");
        helper.assertValueEqual(AgeBlockInstability.inferredModdedWeight(uranium, false, true, false),
                750.0, "A common radioactive mineral block should use its material tier");
        helper.assertValueEqual(AgeBlockInstability.inferredModdedWeight(oil, false, false, true),
                1.25, "Modded source fluids should use the Legacy fluid factor");
        helper.assertValueEqual(AgeBlockInstability.inferredModdedWeight(unknown, true, false, false),
                60.0, "Unknown but tagged ores should use a conservative fallback");
        helper.assertValueEqual(AgeBlockInstability.inferredModdedWeight(unknown, false, false, false),
                0.0, "Uncategorized modded blocks must not be watched automatically");
        // moddedWeight takes the discovered weight and a list of "id=weight" override strings. An
        // empty list keeps 60, a matching override of 750 replaces it, and an override of 0 drops
        // the block to 0.
        helper.assertValueEqual(AgeBlockInstability.moddedWeight(tin, 60.0, List.of()), 60.0,
                "Recognized ore from an installed mod should be scored automatically");
        helper.assertValueEqual(AgeBlockInstability.moddedWeight(tin, 60.0,
                List.of("examplemod:deepslate_tin_ore=750")), 750.0,
                "A block override should replace the discovered weight");
        helper.assertValueEqual(AgeBlockInstability.moddedWeight(tin, 60.0,
                List.of("examplemod:deepslate_tin_ore=0")), 0.0,
                "A zero-weight override should exclude a discovered block");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void blockProfileSamplesPersistWithoutDoubleCounting(GameTestHelper helper) {
        // The second add for chunk (3,4) carries 100 diamonds but must be ignored. Count stays 1
        // and the total stays 12, not 100 or 112.
        AgeBlockProfileSavedData data = new AgeBlockProfileSavedData();
        ResourceLocation diamond = ResourceLocation.parse("minecraft:diamond_block");
        data.add(new ChunkPos(3, 4), Map.of(diamond, 12));
        data.add(new ChunkPos(3, 4), Map.of(diamond, 100));
        helper.assertValueEqual(data.count(), 1, "A reloaded chunk must not be sampled twice");
        helper.assertValueEqual(data.totals().get(diamond), 12L,
                "Duplicate loads cannot inflate abundance");

        // Round-trips through save and load with the level's registry access. The restored chunk
        // count and totals must equal the original's.
        AgeBlockProfileSavedData restored = AgeBlockProfileSavedData.load(
                data.save(new CompoundTag(), helper.getLevel().registryAccess()),
                helper.getLevel().registryAccess());
        helper.assertValueEqual(restored.count(), 1, "The profiled chunk set must survive restart");
        helper.assertValueEqual(restored.totals(), data.totals(), "Block counts must survive restart");
        // Saving again and deleting the Version key mimics an older profile. Loading it must yield
        // 0 chunks, so every chunk gets sampled afresh.
        CompoundTag oldProfile = data.save(new CompoundTag(), helper.getLevel().registryAccess());
        oldProfile.remove("Version");
        helper.assertValueEqual(AgeBlockProfileSavedData.load(oldProfile,
                        helper.getLevel().registryAccess()).count(), 0,
                "Profiles lacking modded candidate counts must resample after migration");
        helper.succeed();
    }
}
