/*
 * Game tests that pin down how writings with Cave terrain compile and persist. The first compiles
 * a plan from a cave writing that also carries pages meaningful only above ground. It checks that
 * environment application, season selection, biome selection and instability ignore or penalize
 * those pages, and that the penalties survive a plan reload. The second creates a real Cave Age
 * through the dimension service for a mock player. It checks that the stored definition, spawn and
 * biome pool survive a registry save and load.
 */
package net.priredor.rivencraft.book;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.WritingEntry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biomes;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class CaveTerrainGameTests {
    private CaveTerrainGameTests() {
    }

    @GameTest(template = "empty")
    public static void caveSkyAndWeatherPagesCostInstabilityButDoNotApply(GameTestHelper helper) {
        // Besides the terrain page and two biome pages, the writing holds biome/tiled, which must
        // not appear in the biome list, plus one weather, one season, one period and one celestial
        // page for cave terrain to discard.
        OrderedWriting cave = writing("terrain/cave", "biome/lush_caves", "biome/nether_wastes",
                "biome/tiled", "weather/storm", "season/eternal_winter", "period/zero", "celestial/normal_time");
        // The seeded traits carry ALWAYS weather, period 0.5 and phase 0.25. The assertions below
        // therefore show that cave application replaces them with OFF, 1.0 and 0.0 instead of
        // keeping the seeded values.
        AgeTraits seeded = new AgeTraits(AgeTraits.BiomeDistribution.SINGLE, AgeTraits.Lighting.NORMAL,
                AgeTraits.Weather.ALWAYS, 0.5D, 0.0F, 0.25F);
        RegistryAccess registries = helper.getLevel().registryAccess();
        AgeGenerationPlan plan = AgeGenerationPlan.compile(cave, 42L,
                AgeGenerationProfiles.CAVE, seeded, registries);
        AgeTraits applied = AgeEnvironmentCompiler.apply(plan, seeded);
        helper.assertValueEqual(applied.weather(), AgeTraits.Weather.OFF, "Cave weather must be off");
        helper.assertValueEqual(applied.celestialPeriod(), 1.0D, "Cave time pages must not alter the clock");
        helper.assertValueEqual(applied.celestialPhase(), 0.0F, "Cave time pages must not set a phase");
        // The third argument is true, yet the cave plan must still select NO_SEASONS.
        helper.assertValueEqual(AgeSeasonMode.select(plan, 42L, true), AgeSeasonMode.NO_SEASONS,
                "Cave seasons must be disabled even when Serene Seasons is present");
        helper.assertValueEqual(plan.biomeSelection().biomes(), List.of(Biomes.LUSH_CAVES.location(),
                Biomes.NETHER_WASTES.location()), "Cave writing must retain exactly its cave and Nether biomes");
        AgeInstability instability = AgeInstability.compute(plan, applied, registries);
        // Counts the breakdown parts whose reason starts with cave_ignored_. Exactly four are
        // expected, one for each ignored page kind.
        helper.assertValueEqual(instability.breakdown().stream()
                .filter(part -> part.reason().startsWith("cave_ignored_")).count(), 4L,
                "Each ineffective weather, season, period, and celestial page must add instability");
        // Round-trips the plan through save and load, then recomputes. The result must equal the
        // instability computed from the live plan.
        helper.assertValueEqual(AgeInstability.compute(AgeGenerationPlan.load(plan.save()), applied, registries),
                instability, "Cave page penalties must survive plan reload");
        AgeGenerationPlan surfaceCaves = AgeGenerationPlan.compile(writing("terrain/standard", "feature/caves"), 42L,
                AgeGenerationProfiles.STANDARD, seeded, registries);
        // In the contrast case, standard terrain with a feature/caves page is not a cave runtime
        // profile, yet it still resolves a caves feature.
        helper.assertTrue(!AgeBiomeSelection.isCave(surfaceCaves.runtimeProfile())
                && AgeFeatureSelection.resolved(surfaceCaves).stream()
                        .anyMatch(choice -> AgeFeatureSelection.caves(choice.id())),
                "The separate Caves feature page must still add caves to surface terrain");
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 600)
    public static void authoredCaveBiomeAndSpawnSurviveSavedDataReload(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        AgeReference reference = new AgeReference(UUID.randomUUID(), "Cave terrain " + UUID.randomUUID());
        // The random UUID and name give each run a fresh Age. orElseThrow fails the test if
        // resolution yields nothing.
        AgeDimensionService.resolve(player, reference, writing("terrain/cave", "biome/nether_wastes",
                "biome/single")).orElseThrow();
        AgeRegistrySavedData registry = AgeRegistrySavedData.get(helper.getLevel());
        AgeDefinition age = registry.find(reference.id()).orElseThrow();
        helper.assertTrue(age.caveTerrain(), "The Age must retain Cave terrain");
        helper.assertTrue(age.spawn() != null && age.spawn().getY() <= 64,
                "Cave spawn search must start at Y=64, not atop the roof");
        helper.assertValueEqual(age.traits().weather(), AgeTraits.Weather.OFF,
                "A new Cave Age must persist disabled weather");
        helper.assertValueEqual(age.seasonMode(), AgeSeasonMode.NO_SEASONS,
                "A new Cave Age must persist disabled seasons");
        // Serializes the whole registry into a fresh tag and loads it back, so the comparison
        // covers the persisted form and not only the live object.
        AgeDefinition reloaded = AgeRegistrySavedData.load(registry.save(new CompoundTag(),
                helper.getLevel().registryAccess()), helper.getLevel().registryAccess())
                .find(reference.id()).orElseThrow();
        helper.assertValueEqual(reloaded, age, "Saved Cave biome, spawn, and environment must survive reload");
        // The biome/single page is not a pool entry, so only the Nether wastes biome remains.
        helper.assertValueEqual(reloaded.plan().biomeSelection().biomes(),
                List.of(Biomes.NETHER_WASTES.location()),
                "The generated Cave Age must preserve its authored-only Nether pool");
        helper.succeed();
    }

    private static OrderedWriting writing(String... pages) {
        ArrayList<WritingEntry> entries = new ArrayList<>();
        // Every writing starts with the link panel entry. Each page then becomes a symbol in the
        // rivencraft namespace; for example, terrain/cave becomes rivencraft:terrain/cave.
        entries.add(WritingEntry.linkPanel());
        for (String page : pages) {
            entries.add(WritingEntry.symbol(new SymbolReference(
                    ResourceLocation.parse("rivencraft:" + page))));
        }
        return new OrderedWriting(entries);
    }
}
