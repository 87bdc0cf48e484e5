/*
 * Game test that a number page placed directly before a size page overrides that size for the next
 * celestial body. Size pages on their own keep their fixed values, and any page between the number
 * and the size makes the writing unstable. The test also checks that numbered sizes survive saving
 * and reloading the Age plan.
 */
package net.priredor.rivencraft.book;

import java.util.List;

import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.WritingEntry;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class CelestialSizeGameTests {
    private CelestialSizeGameTests() {
    }

    @GameTest(template = "empty")
    public static void adjacentNumberSetsNextCelestialSize(GameTestHelper helper) {
        // Three number, size and body triples. The expected sizes follow 0.25 + n × 2.75 / 24, so
        // 0, 24 and 12 give 0.25, 3.0 and 1.625.
        OrderedWriting writing = new OrderedWriting(List.of(
                WritingEntry.linkPanel(), page("number/0"), page("size/small"), page("celestial/sun"),
                page("number/24"), page("size/large"), page("celestial/moon"),
                page("number/12"), page("size/normal"), page("celestial/sun")));
        helper.assertValueEqual(WritingGrammar.parse(writing).writingInstability(), 0,
                "Adjacent number and size pages must be valid writing");
        // The same seed, 94, feeds both the trait selection and the plan compile.
        AgeTraits seeded = AgeTraits.select(94L);
        AgeGenerationPlan plan = AgeGenerationPlan.compile(writing, 94L,
                AgeGenerationProfiles.STANDARD, seeded, helper.getLevel().registryAccess());
        AgeSkyProfile sky = AgeSkyProfile.compile(plan, AgeEnvironmentCompiler.apply(plan, seeded));
        helper.assertValueEqual(sky.bodies().size(), 3, "Three authored bodies must remain distinct");
        helper.assertValueEqual(sky.bodies().get(0).size(), 0.25F, "Digit zero selects minimum size");
        helper.assertValueEqual(sky.bodies().get(1).size(), 3.0F, "Digit 24 selects maximum size");
        helper.assertValueEqual(sky.bodies().get(2).size(), 1.625F, "Digit 12 selects midpoint size");
        // Compiles the sky again from a saved and reloaded plan, applying the traits with the
        // original plan, and requires it to equal the first profile.
        helper.assertValueEqual(AgeSkyProfile.compile(
                        AgeGenerationPlan.load(plan.save()), AgeEnvironmentCompiler.apply(plan, seeded)), sky,
                "Numbered sizes must survive an Age-plan save/load round trip");

        OrderedWriting plain = new OrderedWriting(List.of(
                WritingEntry.linkPanel(), page("size/small"), page("celestial/sun"),
                page("size/normal"), page("celestial/moon"), page("size/large"), page("celestial/sun")));
        // The plain writing has no number pages, so its sizes come only from the small, normal and
        // large pages.
        AgeGenerationPlan plainPlan = AgeGenerationPlan.compile(plain, 95L,
                AgeGenerationProfiles.STANDARD, AgeTraits.select(95L), helper.getLevel().registryAccess());
        AgeSkyProfile plainSky = AgeSkyProfile.compile(plainPlan,
                AgeEnvironmentCompiler.apply(plainPlan, AgeTraits.select(95L)));
        helper.assertValueEqual(plainSky.bodies().get(0).size(), 0.5F, "Small retains its fixed value");
        helper.assertValueEqual(plainSky.bodies().get(1).size(), 1.0F, "Normal retains its fixed value");
        helper.assertValueEqual(plainSky.bodies().get(2).size(), 2.0F, "Large retains its fixed value");

        OrderedWriting separated = new OrderedWriting(List.of(
                WritingEntry.linkPanel(), page("number/24"), page("direction/clockwise"),
                page("size/large"), page("celestial/sun")));
        // A direction page between number/24 and size/large breaks the adjacency, and the parser
        // reports instability 100 instead of 0.
        helper.assertValueEqual(WritingGrammar.parse(separated).writingInstability(), 100,
                "An intervening page must not allow a number to modify size");
        helper.succeed();
    }

    /**
     * Builds a symbol entry in the rivencraft namespace from a bare path.
     */
    private static WritingEntry page(String path) {
        return WritingEntry.symbol(new SymbolReference(
                ResourceLocation.fromNamespaceAndPath("rivencraft", path)));
    }
}
