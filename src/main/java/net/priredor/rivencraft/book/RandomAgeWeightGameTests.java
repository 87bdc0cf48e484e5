/*
 * Checks the random Age generation weights in two ways. First, it drives the rank-based chooser
 * with a stubbed Random, pinning each ticket to an exact terrain option. Second, it runs 4,000
 * seeds through profile, trait and season selection, proving each choice repeats for the same seed
 * and that the tallies keep a common-to-rare order. It ends by pinning the ranks of a few named
 * features and structures.
 */
package net.priredor.rivencraft.book;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("rivencraft_archive_grammar")
@PrefixGameTestTemplate(false)
public final class RandomAgeWeightGameTests {
    private RandomAgeWeightGameTests() {
    }

    @GameTest(template = "empty")
    public static void randomAgeChoicesRespectLegacyRanks(GameTestHelper helper) {
        // Ranks are 1 for normal, 2 for flat and 3 for the other four. The loop below shows these
        // add up to 15 tickets in all.
        List<LegacyRankChoice.Option<String>> terrain = List.of(
                new LegacyRankChoice.Option<>("normal", 1),
                new LegacyRankChoice.Option<>("flat", 2),
                new LegacyRankChoice.Option<>("amplified", 3),
                new LegacyRankChoice.Option<>("island", 3),
                new LegacyRankChoice.Option<>("cave", 3),
                new LegacyRankChoice.Option<>("void", 3));
        // Every ticket from 0 to 14 is forced in turn, so the whole range is checked rather than a
        // sample.
        for (int ticket = 0; ticket < 15; ticket++) {
            int selectedTicket = ticket;
            // This subclass overrides only nextInt(int). It asserts that choose asks for a bound
            // of 15 and returns the forced ticket. selectedTicket copies the loop variable because
            // the anonymous class needs an effectively final value.
            Random fixed = new Random() {
                @Override
                public int nextInt(int bound) {
                    helper.assertValueEqual(bound, 15, "The terrain rank group must have 15 tickets");
                    return selectedTicket;
                }
            };
            // Tickets 0-5 give normal (6 tickets for rank 1) and 6-10 give flat (5 tickets for
            // rank 2). Tickets 11-14 give one rank-3 option each: ticket 11 maps to index 2,
            // amplified, and ticket 14 maps to index 5, void.
            String expected = ticket < 6 ? "normal" : ticket < 11 ? "flat" : terrain.get(ticket - 9).value();
            helper.assertValueEqual(LegacyRankChoice.choose(fixed, terrain), expected,
                    "A fixed ticket must map to its exact Legacy terrain weight");
        }

        Map<net.minecraft.resources.ResourceLocation, Integer> profiles = new HashMap<>();
        Map<AgeTraits.Weather, Integer> weather = new HashMap<>();
        Map<AgeSeasonMode, Integer> seasons = new HashMap<>();
        // 4,000 consecutive seeds supply the tallies for the ordering checks below. Each selector
        // is called twice per seed to prove repeated calls with the same seed agree.
        for (long seed = 0; seed < 4_000; seed++) {
            net.minecraft.resources.ResourceLocation profile = AgeRuntimeProfiles.select(seed);
            helper.assertValueEqual(profile, AgeRuntimeProfiles.select(seed),
                    "The same Age seed must choose the same terrain");
            // The loaded selection is compared with the built-in one only when the loaded profile
            // list has the same size as the built-in list.
            if (AgeRuntimeProfiles.profiles().size() == AgeGenerationProfiles.all().size()) {
                helper.assertValueEqual(profile, AgeGenerationProfiles.select(seed),
                        "The built-in-only fallback must agree with loaded profile selection");
            }
            profiles.merge(profile, 1, Integer::sum);
            AgeTraits traits = AgeTraits.select(seed);
            helper.assertValueEqual(traits, AgeTraits.select(seed),
                    "The same Age seed must choose the same traits");
            weather.merge(traits.weather(), 1, Integer::sum);
            // With the last argument true a policy is expected. The check near the end shows false
            // returns null.
            var season = AgeSeasonMode.select(null, seed, true);
            helper.assertValueEqual(season,
                    AgeSeasonMode.select(null, seed, true),
                    "The same Age seed must choose the same season policy");
            seasons.merge(season, 1, Integer::sum);
        }
        // Only the strict order of the tallies is asserted, not exact counts; a key never selected
        // counts as 0.
        helper.assertTrue(profiles.getOrDefault(AgeGenerationProfiles.STANDARD, 0) >
                        profiles.getOrDefault(AgeGenerationProfiles.FLAT, 0) &&
                        profiles.getOrDefault(AgeGenerationProfiles.FLAT, 0) >
                                profiles.getOrDefault(AgeGenerationProfiles.VOID, 0),
                "Normal terrain must be common, Flat intermediate, and Void rare");
        // Only NORMAL and STORM are compared. Other weather modes are tallied but not checked.
        helper.assertTrue(weather.getOrDefault(AgeTraits.Weather.NORMAL, 0) >
                        weather.getOrDefault(AgeTraits.Weather.STORM, 0),
                "Legacy's normal weather must be more common than a special weather mode");
        // Requires SEASONS above NO_SEASONS above ETERNAL_WINTER. Any other modes in the tally go
        // unchecked.
        helper.assertTrue(seasons.getOrDefault(
                        AgeSeasonMode.SEASONS, 0) >
                        seasons.getOrDefault(
                                AgeSeasonMode.NO_SEASONS, 0) &&
                        seasons.getOrDefault(
                                AgeSeasonMode.NO_SEASONS, 0) >
                                seasons.getOrDefault(
                                        AgeSeasonMode.ETERNAL_WINTER, 0),
                "Normal season cycling must be common, no seasons intermediate, and eternal seasons rare");
        // With the last argument false, select must return null, probed here with seed 42.
        helper.assertTrue(AgeSeasonMode.select(null, 42L, false) == null,
                "No season policy may be selected without Serene Seasons");
        // The remaining checks pin individual ranks by id: surface lakes 1 and floating islands 4
        // for features, villages 1 and trial chambers 3 for structures.
        helper.assertValueEqual(AgeFeatureSelection.randomMaterialRank(
                        net.minecraft.resources.ResourceLocation.parse("rivencraft:surface_lakes")), 1,
                "Surface Lakes must retain their Legacy common rank");
        helper.assertValueEqual(AgeFeatureSelection.randomMaterialRank(
                        net.minecraft.resources.ResourceLocation.parse("rivencraft:floating_islands")), 4,
                "Floating Islands must retain their Legacy rare rank");
        helper.assertValueEqual(AgeStructureSelection.randomRank(
                        net.minecraft.resources.ResourceLocation.parse("rivencraft:villages")), 1,
                "Villages must retain their Legacy common rank");
        helper.assertValueEqual(AgeStructureSelection.randomRank(
                        net.minecraft.resources.ResourceLocation.parse("rivencraft:trial_chambers")), 3,
                "Modern structures must use a rare rank");
        helper.succeed();
    }
}
