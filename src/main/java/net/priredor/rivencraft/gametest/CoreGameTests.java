/*
 * Registers the mod's server-side game tests under the rivencraft namespace, each on the "empty"
 * template with no class-name prefix. All but one method only forward the helper to a static test
 * in another game-test class. The framework therefore sees test names from this class, while the
 * test logic lives in the delegated classes. The one inline test checks how biome ids map to
 * symbol page ids and which biomes get public pages.
 */
package net.priredor.rivencraft.gametest;

import net.priredor.rivencraft.writing.BiomeSymbolPages;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Game tests covering Rivencraft's server-side behavior. */
@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class CoreGameTests {
    private CoreGameTests() {}
    /**
     * These one-line wrappers call neither succeed nor fail, so completing each test rests
     * entirely on the delegated method.
     */
    @GameTest(template = "empty")
    public static void previewBackendSelection(GameTestHelper helper) { LinkingGameTests.previewBackendSelectionCoversOptionalDependencyMatrix(helper); }
    @GameTest(template = "empty")
    public static void linkTargetPersistence(GameTestHelper helper) { LinkingGameTests.linkTargetSurvivesItemSerialization(helper); }
    @GameTest(template = "empty")
    public static void deterministicAgeDefinition(GameTestHelper helper) { LinkingGameTests.ageDefinitionIsCreatedOnceWithDeterministicData(helper); }
    @GameTest(template = "empty")
    public static void blockedLinkDestination(GameTestHelper helper) { LinkingGameTests.travelRejectsBlockedDestination(helper); }
    @GameTest(template = "empty")
    public static void legacyWritingAndPageFreeBooks(GameTestHelper helper) { WritingDataGameTests.oldBareListWritingAndPageFreeBooksRemainReadable(helper); }
    @GameTest(template = "empty")
    public static void pagePersistenceAndUnknownSymbols(GameTestHelper helper) { WritingDataGameTests.pageItemPreservesContentAndRejectsForgedUnknownSymbols(helper); }

    @GameTest(template = "empty")
    public static void semanticSymbolSchema(GameTestHelper helper) {
        WritingDataGameTests.semanticSchemaIsServerOnlyBoundedAndV1Compatible(helper);
    }

    @GameTest(template = "empty")
    public static void orderedWritingGrammar(GameTestHelper helper) {
        WritingGrammarGameTests.orderedGrammarAcceptsPartialWritingAndDiagnosesInvalidSequences(helper);
    }

    @GameTest(template = "empty")
    public static void notebookPersistence(GameTestHelper helper) {
        WritingDataGameTests.notebookContentsPreserveOrderGapsNamesAndUnknownPages(helper);
    }

    /**
     * The four writing desk tests cover copying costs, forged or stale menu actions, the shared
     * two-block inventory and migration of old desk data.
     */
    @GameTest(template = "empty")
    public static void deskCopyTransaction(GameTestHelper helper) { WritingDeskGameTests.takingCopySpendsPaperAndOneInkThenReturnsGlassBottle(helper); }
    @GameTest(template = "empty")
    public static void deskRejectsForgedAndStaleActions(GameTestHelper helper) { WritingDeskGameTests.forgedDeskSelectionsAndStaleMenuCannotCopy(helper); }
    @GameTest(template = "empty")
    public static void twoBlockDeskDropsOnce(GameTestHelper helper) { WritingDeskGameTests.twoBlockDeskSharesOneInventoryAndBreaksTogether(helper); }
    @GameTest(template = "empty")
    public static void oldDeskMigration(GameTestHelper helper) { WritingDeskGameTests.oldDeskInventoryMigratesAndAll88TabsPersist(helper); }
    /**
     * The book binder tests cover recoverable missing symbols, atomic assembly with page order,
     * and modifiers on panel-only books.
     */
    @GameTest(template = "empty")
    public static void binderKeepsMissingSymbolsRecoverable(GameTestHelper helper) { BookBinderGameTests.missingSymbolPageSurvivesReloadButCannotBeAssembled(helper); }
    @GameTest(template = "empty")
    public static void binderAssemblyTransaction(GameTestHelper helper) { BookBinderGameTests.assemblyIsAtomicAndRetainsPageOrder(helper); }
    @GameTest(template = "empty")
    public static void panelOnlyBookModifiers(GameTestHelper helper) { BookBinderGameTests.panelOnlyBookRetainsApplicableModifiers(helper); }
    /**
     * The only test written inline here, asserting biome page id mapping and public-page filtering
     * directly against BiomeSymbolPages.
     */
    @GameTest(template = "empty")
    public static void biomePageNamespaces(GameTestHelper helper) {
        // A vanilla biome maps to rivencraft:biome/<path> with no namespace segment, so
        // minecraft:desert yields rivencraft:biome/desert.
        helper.assertValueEqual(
                BiomeSymbolPages.symbolId(ResourceLocation.parse("minecraft:desert")),
                ResourceLocation.parse("rivencraft:biome/desert"),
                "Vanilla biome page IDs must remain stable");
        // Two biomes both named orchard in different namespaces must produce different ids, so a
        // non-vanilla namespace has to be part of the generated path.
        helper.assertFalse(
                BiomeSymbolPages.symbolId(ResourceLocation.parse("example:orchard"))
                        .equals(BiomeSymbolPages.symbolId(ResourceLocation.parse("another:orchard"))),
                "Equal biome paths from different mods must not share a page ID");
        // The staging biome must be excluded from public pages, while the real modded orchard
        // checked next must stay included.
        helper.assertFalse(
                BiomeSymbolPages.isPublicPageBiome(
                        ResourceLocation.parse("terrablender:deferred_placeholder")),
                "TerraBlender's internal staging biome must not appear as a creative or JEI page");
        helper.assertTrue(
                BiomeSymbolPages.isPublicPageBiome(ResourceLocation.parse("biomesoplenty:orchard")),
                "Real modded biome pages must remain visible");
        // Reached only when all four checks pass, because each failed assertion throws and ends
        // the test.
        helper.succeed();
    }
    /**
     * Binder tests on conflicting grammar and on forged or replayed actions check that inputs stay
     * recoverable and the output book cannot be duplicated.
     */
    @GameTest(template = "empty")
    public static void binderRejectsConflictingGrammar(GameTestHelper helper) { BookBinderGameTests.conflictingGrammarKeepsBinderInputsRecoverable(helper); }
    @GameTest(template = "empty")
    public static void binderRejectsForgedAndReplayedActions(GameTestHelper helper) { BookBinderGameTests.forgedBinderActionsAndReplayedOutputCannotDuplicateBook(helper); }
    /**
     * Ink mixer tests check that a link panel is gained only by taking the output, and that a
     * modifier click is consumed exactly once.
     */
    @GameTest(template = "empty")
    public static void mixerOutputTransaction(GameTestHelper helper) { InkMixerGameTests.linkPanelRequiresTakingOutputAndPersistsInk(helper); }
    @GameTest(template = "empty")
    public static void mixerModifierTransaction(GameTestHelper helper) { InkMixerGameTests.modifierClickPersistsPreviewAndConsumesOnce(helper); }
    /**
     * The recipe test requires exactly leather plus a link panel for the older linking book
     * recipe.
     */
    @GameTest(template = "empty")
    public static void linkingBookRecipe(GameTestHelper helper) { LinkingBookRecipeGameTests.legacyRecipeRequiresExactlyLeatherAndLinkPanel(helper); }
}
