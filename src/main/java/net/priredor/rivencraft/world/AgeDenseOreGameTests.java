/*
 * Runs three game tests against AgeDenseOres and the Age book pipeline, each on an empty template
 * and using the level's registry access. The first compiles an ordered writing that ends in the
 * dense-ores page. It checks that the feature is stored as an authored choice, survives a save and
 * load, and never appears in random choices for seeds 0 through 31. The second passes runtime
 * profiles and biome selections to AgeDenseOres.error and checks which calls return a message and
 * which return null. The third builds keyless placed features through ore and checks that isOre
 * accepts an ore output and rejects a stone output.
 */
package net.priredor.rivencraft.world;

import java.util.List;

import net.priredor.rivencraft.book.AgeBiomeSelection;
import net.priredor.rivencraft.book.AgeFeatureSelection;
import net.priredor.rivencraft.book.AgeGenerationPlan;
import net.priredor.rivencraft.book.AgeGenerationProfiles;
import net.priredor.rivencraft.book.AgeRuntimeProfiles;
import net.priredor.rivencraft.book.AgeTraits;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.WritingEntry;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockMatchTest;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("rivencraft_archive_generation")
@PrefixGameTestTemplate(false)
public final class AgeDenseOreGameTests {
    private AgeDenseOreGameTests() {
    }

    @GameTest(template = "empty")
    public static void denseOresPageCompilesAndPersists(final GameTestHelper helper) {
        final RegistryAccess registries = helper.getLevel().registryAccess();
        // The page must also be offered by the bundled creative symbol list, not just compile when
        // written by hand.
        helper.assertTrue(PageItem.bundledCreativeSymbols().contains("feature/dense_ores"), "Dense Ores must appear in the Creative and JEI page feed");
        // The writing holds a link panel, then terrain, two biome pages and the dense-ores page,
        // so the feature is compiled alongside a standard terrain and a single plains biome.
        final OrderedWriting writing = new OrderedWriting(List.of(
                WritingEntry.linkPanel(),
                page("terrain/standard"),
                page("biome/plains"),
                page("biome/single"),
                page("feature/dense_ores")
        ));
        // Seed 55 goes both to compile and to AgeTraits.select, so the plan and its traits come
        // from the same seed.
        final AgeGenerationPlan plan = AgeGenerationPlan.compile(writing, 55L, AgeGenerationProfiles.STANDARD, AgeTraits.select(55L), registries);
        helper.assertValueEqual(AgeFeatureSelection.resolved(plan).stream().map(AgeFeatureSelection.Choice::id).toList(), List.of(AgeDenseOres.ID), "Dense Ores must be saved as an authored feature");
        // Comparing the resolved choices after a save and load with those of the freshly compiled
        // plan makes any field dropped by save or load show up as a mismatch.
        helper.assertValueEqual(AgeFeatureSelection.resolved(AgeGenerationPlan.load(plan.save())), AgeFeatureSelection.resolved(plan), "Dense Ores must survive Age-plan reload");
        // Thirty-two seeds sample the random roller under the standard profile, and a single roll
        // of the dense-ores id fails the test.
        for (long seed = 0; seed < 32; seed++) {
            helper.assertTrue(AgeFeatureSelection.randomChoices(seed, AgeRuntimeProfiles.resolve(id("standard")), registries).stream()
                    .noneMatch(choice -> choice.id().equals(AgeDenseOres.ID)), "Random Ages must not roll an authored-only Dense Ores page");
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void denseOresRejectsUnsuitableTerrainAndBiome(final GameTestHelper helper) {
        final RegistryAccess registries = helper.getLevel().registryAccess();
        // A null biome selection makes error return right after the terrain check, so these two
        // calls test only the terrain rule.
        helper.assertTrue(AgeDenseOres.error(AgeRuntimeProfiles.resolve(id("flat")), null, registries).contains("noise terrain"), "Flat terrain must reject Dense Ores");
        helper.assertTrue(AgeDenseOres.error(AgeRuntimeProfiles.resolve(id("void")), null, registries).contains("noise terrain"), "Void terrain must reject Dense Ores");
        // The test expects no feature in the End biome's generation settings to pass isOre, which
        // yields the biome message.
        helper.assertTrue(AgeDenseOres.error(AgeRuntimeProfiles.resolve(id("standard")),
                new AgeBiomeSelection(AgeTraits.BiomeDistribution.SINGLE, List.of(ResourceLocation.withDefaultNamespace("the_end"))), registries)
                .contains("biome with registered ore"), "A biome without ore placements must not accept a no-op Dense Ores page");
        // A null result here requires the cave profile to report noise terrain and nether_wastes
        // to list at least one placement that isOre accepts.
        helper.assertTrue(AgeDenseOres.error(AgeRuntimeProfiles.resolve(id("cave")),
                new AgeBiomeSelection(AgeTraits.BiomeDistribution.SINGLE, List.of(ResourceLocation.withDefaultNamespace("nether_wastes"))), registries) == null,
                "Nether ore placements must qualify for a Cave Age");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void recognizesOreTargetsButNotStoneBlobs(final GameTestHelper helper) {
        // The holder comes from ore, so it carries no tag and only the OreConfiguration branch of
        // isOre can decide.
        helper.assertTrue(AgeDenseOres.isOre(ore(Blocks.IRON_ORE.defaultBlockState())), "Any namespace's OreConfiguration yielding an ore block must qualify");
        helper.assertTrue(!AgeDenseOres.isOre(ore(Blocks.STONE.defaultBlockState())), "Ordinary stone replacement must not be doubled as an ore");
        helper.succeed();
    }

    /**
     * Wraps an ore configuration that replaces stone with the given output (size 8, no placement
     * modifiers) in direct holders. Direct holders have no registry key, so place would skip them
     * even though isOre can accept them.
     */
    private static Holder<PlacedFeature> ore(final BlockState output) {
        final OreConfiguration config = new OreConfiguration(new BlockMatchTest(Blocks.STONE), output, 8);
        final ConfiguredFeature<OreConfiguration, Feature<OreConfiguration>> feature = new ConfiguredFeature<>(Feature.ORE, config);
        return Holder.direct(new PlacedFeature(Holder.direct(feature), List.of()));
    }

    /**
     * Every test id lives in the rivencraft namespace; page wraps such an id as a symbol writing
     * entry.
     */
    private static ResourceLocation id(final String path) { return ResourceLocation.fromNamespaceAndPath("rivencraft", path); }
    private static WritingEntry page(final String path) { return WritingEntry.symbol(new SymbolReference(id(path))); }
}
