/*
 * Game tests for the optional Ruins integration, each run on the empty template. They check that
 * Ruins template pages exist exactly when Ruins is loaded and match the creative page list. They
 * also check that duplicate template choices are counted and how duplicates raise per-chunk
 * attempts under a cap. Finally, they check that a template written into an age is accepted in
 * that age's dimension, despite the template's own dimension filter. A test whose precondition is
 * missing succeeds without checking anything.
 */
package net.priredor.rivencraft.compat;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.priredor.rivencraft.book.AgeDefinition;
import net.priredor.rivencraft.book.AgeFeatureSelection;
import net.priredor.rivencraft.book.AgeReference;
import net.priredor.rivencraft.book.AgeRegistrySavedData;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolCatalog;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.WritingEntry;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class RuinsCompatibilityGameTests {
    private RuinsCompatibilityGameTests() {
    }

    @GameTest(template = "empty")
    public static void ruinsPagesMatchInstalledTemplates(GameTestHelper helper) {
        List<String> templates = RuinsTemplatePages.templates();
        // Without Ruins loaded, the only check is that no template pages are offered.
        if (!ModList.get().isLoaded("ruins")) {
            helper.assertTrue(
                templates.isEmpty(),
                "Ruins pages must be absent without the optional mod"
            );
            helper.succeed();
            return;
        }

        List<ItemStack> creativePages = PageItem.creativeSymbolPages(
            helper.getLevel().registryAccess(),
            RuinsTemplatePages.CATEGORY
        );
        // The creative page list must hold exactly one page per template, compared by count.
        helper.assertValueEqual(
            creativePages.size(),
            templates.size(),
            "Creative and JEI must expose exactly one page per Ruins template"
        );
        for (String templateName : templates) {
            ResourceLocation symbol = RuinsTemplatePages.symbolId(templateName);
            helper.assertTrue(
                SymbolCatalog.isKnown(new SymbolReference(symbol)),
                "Ruins template " + templateName + " must be authorable"
            );
            helper.assertTrue(
                PageItem.isUsableWriting(PageItem.createCreativeRuinsPage(templateName)),
                "Ruins template " + templateName + " needs a usable page"
            );
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void duplicatePagesRetainTheirCount(GameTestHelper helper) {
        List<String> templates = RuinsTemplatePages.templates();
        // Succeeds with no checks when no templates are installed.
        if (templates.isEmpty()) {
            helper.succeed();
            return;
        }

        ResourceLocation template = RuinsTemplatePages.symbolId(templates.getFirst());
        // Three identical choices must be counted as 3, not collapsed into one.
        Map<ResourceLocation, Integer> counts = RuinsCompatibility.templateCounts(List.of(
            new AgeFeatureSelection.Choice(template, Optional.empty()),
            new AgeFeatureSelection.Choice(template, Optional.empty()),
            new AgeFeatureSelection.Choice(template, Optional.empty())
        ));

        helper.assertValueEqual(
            counts.get(template),
            3,
            "Three authored Ruins pages must triple that template's relative selection weight"
        );
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void duplicatePagesIncreaseAttemptsWithinBudget(GameTestHelper helper) {
        ResourceLocation firstTemplate = RuinsTemplatePages.symbolId("First.tml");
        ResourceLocation secondTemplate = RuinsTemplatePages.symbolId("Second.tml");

        helper.assertValueEqual(
            RuinsCompatibility.attemptsPerChunk(6, Map.of(firstTemplate, 1)),
            6,
            "One Ruins page must retain the configured attempt count"
        );
        // Configured 6, plus 2 extra for three copies of the first template, plus 0 for the single
        // second one, gives 8.
        helper.assertValueEqual(
            RuinsCompatibility.attemptsPerChunk(6, Map.of(firstTemplate, 3, secondTemplate, 1)),
            8,
            "Only duplicate pages must add one attempt each"
        );
        // 50 copies would give 6 + 49 = 55, which the assertion expects to be capped at 32.
        helper.assertValueEqual(
            RuinsCompatibility.attemptsPerChunk(6, Map.of(firstTemplate, 50)),
            32,
            "Duplicate pages must not exceed the per-chunk attempt budget"
        );
        // A configured value of 40, already above 32, must come back unchanged rather than
        // lowered.
        helper.assertValueEqual(
            RuinsCompatibility.attemptsPerChunk(40, Map.of(firstTemplate, 2)),
            40,
            "The budget must not lower an intentionally higher Ruins configuration"
        );
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void authoredTemplateBypassesOverworldOnlyGate(GameTestHelper helper)
        throws Exception {
        if (!ModList.get().isLoaded("ruins")) {
            helper.succeed();
            return;
        }

        String templateName = "tikihead1.tml";
        // Looks for the template file in the Ruins generic config folder under the game directory.
        Path template = FMLPaths.GAMEDIR.get()
            .resolve("config/ruins_config/generic")
            .resolve(templateName);
        // Succeeds without checking when the file is absent or the template is not among the page
        // symbols.
        if (!Files.exists(template)
            || !RuinsTemplatePages.contains(RuinsTemplatePages.symbolId(templateName))) {
            helper.succeed();
            return;
        }

        // The writing holds a link panel, then terrain, biome and single-biome symbols, then the
        // Ruins template symbol.
        OrderedWriting writing = new OrderedWriting(List.of(
            WritingEntry.linkPanel(),
            WritingEntry.symbol(new SymbolReference(
                ResourceLocation.parse("rivencraft:terrain/standard")
            )),
            WritingEntry.symbol(new SymbolReference(
                ResourceLocation.parse("rivencraft:biome/plains")
            )),
            WritingEntry.symbol(new SymbolReference(
                ResourceLocation.parse("rivencraft:biome/single")
            )),
            WritingEntry.symbol(new SymbolReference(
                RuinsTemplatePages.symbolId(templateName)
            ))
        ));
        AgeDefinition age = AgeRegistrySavedData.resolveOrCreate(
            helper.getLevel(),
            new AgeReference(UUID.randomUUID(), "Ruins Tiki Gate"),
            writing
        );
        // Registers the age with the Ruins integration before the template is loaded.
        RuinsCompatibility.registerAge(age);

        // Ruins types are reached by reflection only, so this class has no compile-time reference
        // to them.
        Class<?> ruinsMod = Class.forName("atomicstryker.ruins.common.RuinsMod");
        Object ruins = ruinsMod.getMethod("getInstance").invoke(null);
        Field levelField = ruinsMod.getDeclaredField("lastLoadedLevel");
        // Opens the declared field for reading and writing whatever its access modifier.
        levelField.setAccessible(true);
        // The current value is saved so the finally block can put it back.
        Object previousLevel = levelField.get(ruins);
        Class<?> ruinTemplate = Class.forName("atomicstryker.ruins.common.RuinTemplate");
        try {
            // Points Ruins at the test level while the template is constructed and queried.
            levelField.set(ruins, helper.getLevel());
            Object loaded = ruinTemplate
                .getConstructor(String.class, String.class)
                .newInstance(template.toString(), templateName);
            // Asks whether the template accepts the age's dimension, passed as the path part of
            // the dimension id.
            boolean accepted = (Boolean) ruinTemplate
                .getMethod("acceptsDimension", String.class)
                .invoke(loaded, age.dimensionId().getPath());
            helper.assertTrue(
                accepted,
                "The authored Tiki Head must load despite dimensionsToSpawnIn=overworld"
            );
        } finally {
            // Restores the previous level even when loading or the assertion throws.
            levelField.set(ruins, previousLevel);
        }
        helper.succeed();
    }
}
