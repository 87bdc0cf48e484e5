/*
 * Checks the obelisks feature from writing to placement site: how an ordered writing with Block
 * and Obelisks pages compiles into feature choices with materials, which terrains accept or reject
 * the feature in authored and random Ages, and the odds and bounds of ObelisksFeature.site.
 * Writings are built from small helpers at the end that put ids in the rivencraft namespace or
 * turn a vanilla block id into a Block symbol. The tests call AgeFeatureSelection,
 * AgeGenerationPlan and ObelisksFeature directly with the level's registries instead of generating
 * an Age.
 */
package net.priredor.rivencraft.world;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.priredor.rivencraft.book.AgeFeatureSelection;
import net.priredor.rivencraft.book.AgeGenerationPlan;
import net.priredor.rivencraft.book.AgeGenerationProfiles;
import net.priredor.rivencraft.book.AgeRuntimeProfiles;
import net.priredor.rivencraft.book.AgeTraits;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.writing.BlockSymbolPages;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.WritingEntry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("rivencraft_archive_generation")
@PrefixGameTestTemplate(false)
public final class ObelisksGameTests {
    private ObelisksGameTests() {
    }

    // Ordered Block symbols must set Obelisk materials, duplicate Obelisk symbols must remain
    // separate choices that survive a plan reload, and only exposed terrains accept Obelisks.
    @GameTest(template = "empty")
    public static void authoredObelisksKeepTheirMaterialAndTerrainRules(GameTestHelper helper) {
        RegistryAccess registries = helper.getLevel().registryAccess();
        helper.assertTrue(PageItem.bundledCreativeSymbols().contains("feature/obelisks"),
                "Obelisks must appear in the Creative and JEI symbol feed");
        // A link panel and a terrain page come first, then one Block page ahead of two Obelisks
        // pages, so only the first Obelisks page has a Block page directly before it.
        OrderedWriting writing = new OrderedWriting(List.of(
                WritingEntry.linkPanel(), page("terrain/standard"), block("obsidian"),
                page("feature/obelisks"), page("feature/obelisks")));
        // Seed 56 is used both for compiling the plan and for selecting its traits.
        AgeGenerationPlan plan = AgeGenerationPlan.compile(
                writing, 56L, AgeGenerationProfiles.STANDARD, AgeTraits.select(56L), registries);
        List<AgeFeatureSelection.Choice> choices = AgeFeatureSelection.resolved(plan);
        // Two choices shows the repeated page was not merged into one.
        helper.assertValueEqual(choices.size(), 2, "Repeated Obelisks pages must remain separate");
        helper.assertValueEqual(choices.getFirst().material(), Optional.of(ResourceLocation.withDefaultNamespace("obsidian")),
                "A preceding Block page must set the first obelisk material");
        // The second Obelisks page has no Block page right before it; materialError returning null
        // means whatever material it received passed validation.
        helper.assertTrue(choices.getLast().material().isPresent()
                        && AgeFeatureSelection.materialError(choices.getLast()) == null,
                "An unmodified Obelisks page must choose a valid material");
        // plan.save followed by AgeGenerationPlan.load round-trips the plan; the resolved list
        // must equal the original, materials and order included.
        helper.assertValueEqual(AgeFeatureSelection.resolved(AgeGenerationPlan.load(plan.save())), choices,
                "Obelisk materials and order must survive Age-plan reload");
        // error returns null when the feature is accepted on a terrain profile and a non-null
        // value when it is rejected.
        for (String terrain : List.of("standard", "amplified", "island", "flat")) {
            helper.assertTrue(AgeFeatureSelection.error(id("obelisks"),
                            AgeRuntimeProfiles.resolve(id(terrain)), registries) == null,
                    "Obelisks should be valid on exposed " + terrain + " terrain");
        }
        for (String terrain : List.of("void", "cave")) {
            helper.assertTrue(AgeFeatureSelection.error(id("obelisks"),
                            AgeRuntimeProfiles.resolve(id(terrain)), registries) != null,
                    "Obelisks must reject " + terrain + " terrain without an exposed surface");
        }
        helper.succeed();
    }

    // Random feature choices may include Obelisks on standard terrain but never on void or cave
    // terrain.
    @GameTest(template = "empty")
    public static void randomAgesOnlyChooseObelisksOnSupportedTerrain(GameTestHelper helper) {
        RegistryAccess registries = helper.getLevel().registryAccess();
        boolean selected = false;
        // Standard terrain needs only one of the 128 seeds to pick obelisks, while void and cave
        // must never pick them on any seed.
        for (long seed = 0L; seed < 128L; seed++) {
            // selected is OR-ed across seeds, so a single hit is enough.
            selected |= AgeFeatureSelection.randomChoices(seed, AgeRuntimeProfiles.resolve(id("standard")), registries)
                    .stream().anyMatch(choice -> AgeFeatureSelection.obelisks(choice.id()));
            for (String terrain : List.of("void", "cave")) {
                helper.assertTrue(AgeFeatureSelection.randomChoices(
                                seed, AgeRuntimeProfiles.resolve(id(terrain)), registries).stream()
                                .noneMatch(choice -> AgeFeatureSelection.obelisks(choice.id())),
                        "Random " + terrain + " Ages must not gain Obelisks");
            }
        }
        helper.assertTrue(selected, "Random surface Ages should be able to select Obelisks");
        helper.succeed();
    }

    // Obelisk sites are rare and deterministic, and the full 4x4 plinth stays inside its chunk.
    @GameTest(template = "empty")
    public static void obeliskSitesAreSeededAndStayInsideTheirChunk(GameTestHelper helper) {
        // Chunk (123, -45) covers block x 1968 to 1983 and z -720 to -705, so site x must fall
        // between 1972 and 1979 and z between -716 and -709.
        ChunkPos chunk = new ChunkPos(123, -45);
        int selected = 0;
        // Over 2048 seeds a 1-in-128 roll expects about 16 hits; the bound of 0 to 64 leaves wide
        // room for chance.
        for (long seed = 0L; seed < 2048L; seed++) {
            // Occurrence stays 0, so only the seed varies.
            ObelisksFeature.Site site = ObelisksFeature.site(seed, chunk, 0);
            helper.assertTrue(Objects.equals(ObelisksFeature.site(seed, chunk, 0), site),
                    "An Age seed must reproduce the same obelisk site");
            if (site != null) {
                selected++;
                // The plinth's last block is site + 3; with offsets up to 11 it ends at local 14
                // at most, one short of the chunk's last block at local 15, as the strict check
                // needs.
                helper.assertTrue(site.x() >= chunk.getMinBlockX() + 4 && site.x() + 3 < chunk.getMaxBlockX(),
                        "The full 4x4 plinth must remain inside its source chunk");
                helper.assertTrue(site.z() >= chunk.getMinBlockZ() + 4 && site.z() + 3 < chunk.getMaxBlockZ(),
                        "The full 4x4 plinth must remain inside its source chunk");
            }
        }
        helper.assertTrue(selected > 0 && selected < 64, "The 1-in-128 roll should remain rare but reachable");
        helper.succeed();
    }

    /**
     * Builds ids in the rivencraft namespace for terrains, features and symbol pages.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("rivencraft", path);
    }

    private static WritingEntry page(String path) {
        return WritingEntry.symbol(new SymbolReference(id(path)));
    }

    /**
     * Turns a vanilla block id such as obsidian into its Block symbol id through BlockSymbolPages.
     */
    private static WritingEntry block(String path) {
        return WritingEntry.symbol(new SymbolReference(
                BlockSymbolPages.symbolId(ResourceLocation.withDefaultNamespace(path))));
    }
}
